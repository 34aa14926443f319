/*
 * Runs TwitterRetriever.main and TwitterApi against the local HTTP server from
 * TestServers.twitter, then judges the results by the tweet ids or text found in the log files. A
 * log named X is read at X.0. The @Before method must run before main, because it sets the
 * twitter4j base URLs as system properties. The filter helper starts filtering runs of main on a
 * thread, and the test interrupts that thread once the log is full.
 */
package eu.ralnevan.Retrievers.Twitter;

import static eu.ralnevan.TestServers.lines;
import static eu.ralnevan.TestServers.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.ralnevan.TestServers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.XMLConfiguration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import twitter4j.FilterQuery;
import twitter4j.Status;
import twitter4j.StatusAdapter;

public class TwitterRetrieverTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void startStandIn() throws Exception
	{
		TestServers.twitter();
	}

	/**
	 * Lines are written only when some are given. A call without lines just names a file that does
	 * not exist yet, which is what the output and missing-file paths need.
	 */
	private File file(String name, String... lines) throws Exception
	{
		File file = new File(folder.getRoot(), name);
		if(lines.length > 0) Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	// Ids of the tweets in a log file, in order.
	private static List<String> ids(File log) throws Exception
	{
		List<String> ids = new ArrayList<String>();
		// The lazy prefix stops at the first "id": key, so a line such as
		// {"id":101,"user":{"id":11}} becomes 101. A line with no such key is kept whole.
		for(String line : lines(log)) ids.add(line.replaceAll(".*?\"id\":(\\d+).*", "$1"));
		return ids;
	}

	// Runs main's filter loop on a thread until the log has the count of lines.
	private static Thread filter(File log, int count, String... args) throws Exception
	{
		Thread thread = new Thread(() -> TwitterRetriever.main(args));
		thread.start();
		waitFor(() -> lines(log).size() >= count);
		// Late lines get half a second to arrive, so the exact-list assertions also catch lines
		// beyond count.
		Thread.sleep(500);
		return thread;
	}

	private static String run(String... args)
	{
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		System.setErr(new PrintStream(buffer, true));
		try { TwitterRetriever.main(args); }
		finally { System.setOut(out); System.setErr(err); }
		return buffer.toString();
	}

	@Test
	public void samplingSavesEveryStatusToResultsJson() throws Exception
	{
		// Without -file, main logs to results.json.0 in the working directory, outside the
		// temporary folder. The file is deleted first so that lines from earlier runs do not
		// count.
		File log = new File("results.json.0");
		log.delete();
		TwitterRetriever.main(new String[0]);
		// waitFor gives up silently after 30 seconds, so a missing status fails the assertion
		// below rather than hanging.
		waitFor(() -> lines(log).size() >= 4);
		assertEquals(Arrays.asList("101", "102", "103", "104"), ids(log));
	}

	@Test
	public void keywordsTrackTheFilesKeywords() throws Exception
	{
		File log = file("keywords.json.0");
		filter(log, 1, "-keywords", file("keywords.txt", "world").getPath(), "-file", file("keywords.json").getPath()).interrupt();
		assertEquals(Arrays.asList("101"), ids(log));
	}

	@Test
	public void usersAreLookedUpAndFollowed() throws Exception
	{
		File log = file("users.json.0");
		// The name carries a leading @, and only tweet 103 is expected. The server matches follow
		// by user id alone, so main has to look the name up and follow the id it gets back.
		filter(log, 1, "-users", file("users.txt", "@carol").getPath(), "-file", file("users.json").getPath()).interrupt();
		assertEquals(Arrays.asList("103"), ids(log));
	}

	@Test(timeout = 60000)
	public void aChangedFileRestartsTheStreamWithBothFilters() throws Exception
	{
		File log = file("both.json.0");
		File keywords = file("keywords.txt", "world");
		Thread thread = filter(log, 2, "-keywords", keywords.getPath(), "-users", file("users.txt", "carol").getPath(),
				"-file", file("both.json").getPath());
		// Only the timestamp moves, a minute ahead, with the content unchanged. The restart
		// therefore comes from the modification time, and the new stream replays 101 and 103,
		// giving four lines.
		keywords.setLastModified(keywords.lastModified() + 60000);
		waitFor(() -> lines(log).size() >= 4);
		thread.interrupt();
		assertEquals(Arrays.asList("101", "103", "101", "103"), ids(log));
	}

	@Test
	public void mentionNetworkHasALinePerTweetWithMentions() throws Exception
	{
		File log = file("mentions.txt.0");
		// Each line holds the author, the mentioned names joined by commas, the quoted created_at
		// and the text, separated by tabs. Tweets without mentions write no line.
		TwitterRetriever.main(new String[] {"-mentionet", file("mentions.txt").getPath()});
		waitFor(() -> lines(log).size() >= 2);
		assertEquals(Arrays.asList("alice\tbob\t\"Mon Aug 03 10:00:00 +0000 2026\"\tHello World, meet @bob",
				"carol\talice,bob\t\"Mon Aug 03 10:10:00 +0000 2026\"\tGood morning @alice and @bob"), lines(log));
	}

	@Test
	public void helpAndVersionPrintAndReturn() throws Exception
	{
		String help = run("-help");
		assertTrue(help, help.contains("usage: TwitterRetriever") && help.contains("-mentionet"));
		String version = run("-version");
		assertTrue(version, version.startsWith("TwitterRetriever") && !version.contains("Start sampling"));
	}

	@Test(timeout = 20000)
	public void aMissingConfigOrKeywordsFileEndsMain() throws Exception
	{
		String config = run("-config", file("missing.xml").getPath());
		assertTrue(config, config.contains("ConfigurationException") && !config.contains("Start sampling"));
		String keywords = run("-keywords", file("missing.txt").getPath(), "-file", file("none.json").getPath());
		assertTrue(keywords, keywords.contains("FileNotFoundException"));
	}

	@Test
	public void lookupsSkipUnknownIds() throws Exception
	{
		TwitterApi api = new TwitterApi(new XMLConfiguration("crawl.xml"));
		// Ids with no matching user or status are left out, so each array is shorter than its
		// input rather than holding null.
		assertArrayEquals(new String[] {"alice"}, api.getScreennames(new long[] {11, 99}));
		assertArrayEquals(new String[] {"Good morning @alice and @bob"}, api.getTweetsText(new long[] {103, 999}));
	}

	@Test
	public void aSecondStreamIsRefusedUntilTheFirstStops() throws Exception
	{
		TwitterApi api = new TwitterApi(new XMLConfiguration("crawl.xml"));
		List<Long> seen = new ArrayList<Long>();
		StatusAdapter listener = new StatusAdapter()
		{
			@Override
			public void onStatus(Status status) { seen.add(status.getId()); }
		};
		assertTrue(api.startFiltering(listener, new FilterQuery().track("nothing")));
		assertTrue(api.isStreaming());
		// startSampling returns false while the filter stream is open. The final check on 104
		// alone, where sampling would also send 101 to 103, shows that no second stream opened.
		assertFalse(api.startSampling(listener));
		waitFor(() -> !seen.isEmpty());
		api.stopStreaming();
		assertFalse(api.isStreaming());
		assertEquals(Arrays.asList(104L), seen);
	}
}
