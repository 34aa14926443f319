/*
 * Checks what the logfile and mention-network modules write to disk and how merge combines two
 * documents.
 */
package eu.ralnevan.StorageModules;

import static eu.ralnevan.TestServers.lines;
import static org.junit.Assert.assertEquals;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StorageModulesTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void logfileWritesOneLinePerSave() throws Exception
	{
		String path = new File(folder.getRoot(), "log.json").getPath();
		LogfileModule module = new LogfileModule(path);
		module.save("{\"id\":1}");
		module.save("{\"id\":2}");
		// Each save appends one line to the path with .0 added.
		assertEquals(Arrays.asList("{\"id\":1}", "{\"id\":2}"), lines(new File(path + ".0")));
	}

	@Test
	public void mentionNetworkWritesOnlyTweetsWithMentions() throws Exception
	{
		String path = new File(folder.getRoot(), "mentions.txt").getPath();
		MentionNetworkModule module = new MentionNetworkModule(path);
		module.save("{\"created_at\":\"Mon Aug 03 10:00:00 +0000 2026\",\"text\":\"hi\\t@b @c\\n\","
				+ "\"user\":{\"screen_name\":\"a\"},\"entities\":{\"user_mentions\":[{\"screen_name\":\"b\"},{\"screen_name\":\"c\"}]}}");
		module.save("{\"created_at\":\"Mon Aug 03 10:00:00 +0000 2026\",\"text\":\"alone\","
				+ "\"user\":{\"screen_name\":\"a\"},\"entities\":{\"user_mentions\":[]}}");
		// The tab and newline inside the text become spaces, so "hi\t@b @c\n" ends as "hi @b @c ".
		// The tweet with an empty user_mentions list writes nothing.
		assertEquals(Arrays.asList("a\tb,c\t\"Mon Aug 03 10:00:00 +0000 2026\"\thi @b @c "), lines(new File(path + ".0")));
	}

	@Test
	public void mergeCombinesNestedObjectsAndLists() throws Exception
	{
		DBObject oldObj = (DBObject) JSON.parse("{a: [1, 2], o: {x: 1, y: 1}, s: 'old', k: 1, n: 1, m: 1}");
		DBObject newObj = (DBObject) JSON.parse("{a: [2, 3], o: {y: 2, z: 3}, s: 'new', b: 5, n: null, m: {x: 1}}");
		DBObject merged = new LogfileModule(new File(folder.getRoot(), "merge").getPath()).merge(oldObj, newObj);
		// Lists are joined without duplicates, so [1, 2] and [2, 3] give [1, 2, 3], and nested
		// objects merge key by key. Other new values, null included, replace old ones, while keys
		// found only in the old object, like k, stay.
		assertEquals(JSON.parse("{a: [1, 2, 3], o: {x: 1, y: 2, z: 3}, s: 'new', k: 1, b: 5, n: null, m: {x: 1}}"), merged);
	}
}
