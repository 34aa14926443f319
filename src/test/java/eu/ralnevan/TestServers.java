package eu.ralnevan;

import eu.ralnevan.stubs.MongoStandIn;
import eu.ralnevan.stubs.TwitterStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.cassandra.service.EmbeddedCassandraService;

/**
 * Starts, once a test run, the servers the tests talk to: the Twitter stand-in (twitter4j pointed
 * at it), the in-memory MongoDB server on localhost:27017 and Cassandra on localhost:9160.
 */
public class TestServers
{
	private static boolean twitter, mongo, cassandra;

	public static synchronized void twitter() throws IOException
	{
		if(twitter) return;
		String url = "http://localhost:" + new TwitterStandIn("stubs/tweets.json", 0).getPort() + "/1.1/";
		System.setProperty("twitter4j.streamBaseURL", url);
		System.setProperty("twitter4j.restBaseURL", url);
		twitter = true;
	}

	public static synchronized void mongo()
	{
		if(!mongo) MongoStandIn.main(new String[0]);
		mongo = true;
	}

	public static synchronized void cassandra() throws IOException
	{
		if(!cassandra) new EmbeddedCassandraService().start();
		cassandra = true;
	}

	// Polls for 30 seconds at most.
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for(int i = 0; i < 300 && !condition.call(); i++) Thread.sleep(100);
	}

	public static List<String> lines(File file) throws IOException
	{
		return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
	}
}
