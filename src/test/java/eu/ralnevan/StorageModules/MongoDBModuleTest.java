/*
 * Checks MongoDBModule against the in-memory server that TestServers.mongo binds to
 * localhost:27017, and the retriever's -mongo option end to end.
 */
package eu.ralnevan.StorageModules;

import static eu.ralnevan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import eu.ralnevan.Retrievers.Twitter.TwitterRetriever;
import eu.ralnevan.TestServers;

import org.junit.Before;
import org.junit.Test;

public class MongoDBModuleTest
{
	@Before
	public void startServers() throws Exception
	{
		TestServers.mongo();
		TestServers.twitter();
	}

	@Test
	public void saveGetUpdateDelete() throws Exception
	{
		MongoDBModule module = new MongoDBModule("localhost:27017", "test", "docs", "id");
		module.save("{id: 1, tags: ['a'], text: 'old'}");
		module.update(1, "{tags: ['b'], text: 'new'}");
		// The stored document gains an _id equal to its id field, and update joins the tags lists
		// and replaces text.
		assertEquals(JSON.parse("{_id: 1, id: 1, tags: ['a', 'b'], text: 'new'}"), JSON.parse(module.get(1)));
		// update on an id not yet stored saves the document.
		module.update(2, "{id: 2, text: 'saved'}");
		assertEquals("saved", ((DBObject) JSON.parse(module.get(2))).get("text"));
		assertTrue(module.delete(1));
		assertFalse(module.delete(1));
		assertNull(module.get(1));
	}

	@Test
	public void retrieverStoresEveryStatus() throws Exception
	{
		// No host is given here, yet the module reads what main stored, so both reach the same
		// server.
		MongoDBModule module = new MongoDBModule("tweets", "statuses", "id");
		TwitterRetriever.main(new String[] {"-mongo", "tweets", "statuses", "id"});
		waitFor(() -> module.get(104) != null);
		for(int id = 101; id <= 104; id++)
		{
			assertEquals(id, ((DBObject) JSON.parse(module.get(id))).get("_id"));
		}
	}
}
