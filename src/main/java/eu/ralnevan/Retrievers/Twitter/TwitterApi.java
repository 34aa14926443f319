package eu.ralnevan.Retrievers.Twitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;

import twitter4j.ConnectionLifeCycleListener;
import twitter4j.FilterQuery;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.StatusListener;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.User;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The TwitterApi class is responsible for interaction with the Twitter Stream
 * API. It provides methods to create a stream filter or a sampling stream.
 * 
 */
public class TwitterApi
{
	// Authentication parameters in config file
	private static final String CONSUMER_KEY      = "twitter.oauth.consumer[@key]";
	private static final String CONSUMER_SECRET   = "twitter.oauth.consumer[@secret]";

	private static final String ACCESS_TOKEN        = "twitter.oauth.access[@token]";
	private static final String ACCESS_TOKEN_SECRET = "twitter.oauth.access[@secret]";

	private Configuration _config = null;
	// Volatile, as the stream thread's clean-up callback clears it while stopStreaming polls it.
	private volatile TwitterStream _stream = null;
	private Twitter _restApi = null;

	/**
	 * Create an instance Read the configuration of OAuth to Twitter
	 * 
	 * @param config An object that contains the oAuth configuration
	 */
	public TwitterApi(org.apache.commons.configuration.Configuration config)
	{
		// The twitter4j configuration is built first because both the REST client here and every
		// stream opened later are created from it.
		_config = getTwitterConfiguration(config);
		_restApi = new TwitterFactory(_config).getInstance();
	}

	/**
	 * Test if the stream is open.
	 * 
	 * @return true is the stream is open, else false
	 */
	public boolean isStreaming() 
	{
		// This only reports whether a stream object is held. The field becomes null again only
		// when stopStreaming's clean-up callback runs.
		if(_stream == null) { return false; }
		return true;
	}

	/**
	 * Open a stream with filtering parameters.
	 * 
	 * @param sl an object that extends StatusListener
	 * @param query an object that implements the filter query
	 * @return true is stream is open, else false
	 */
	public boolean startFiltering(StatusListener sl, FilterQuery query)
	{		
		if(isStreaming())
		{
			System.out.println("Stream is already open.");
			return false;
		}
		
		// A new stream instance is made on every start, so listeners added to an earlier stream
		// are not carried over.
		_stream = new TwitterStreamFactory(_config).getInstance();

		_stream.addListener(sl);
		_stream.filter(query);

		return true;
	}
	
	/**
	 * Close the open stream and open a new one with different filtering parameters.
	 * 
	 * @param sl an object that extends StatusListener
	 * @param query an object that implements the filter query
	 */
	public void updateFiltering(StatusListener sl, FilterQuery query)
	{
		// stopStreaming blocks until the old stream is cleared, so the isStreaming check in
		// startFiltering passes and a new stream opens.
		stopStreaming();
		startFiltering(sl, query);
	}

	/**
	 * Open a stream feed from the sample stream which is a filter without track, follow or locations.
	 * 
	 * @param sl an object that extends StatusListener
	 * @return true is stream is open, else false
	 * @throws IllegalStateException
	 * @throws TwitterException
	 */
	public boolean startSampling(StatusListener sl) throws IllegalStateException, TwitterException
	{
		if(isStreaming())
		{
			System.out.println("Stream is already open.");
			return false;
		}

		_stream = new TwitterStreamFactory(_config).getInstance();
		_stream.addListener(sl);
		_stream.sample();

		return true;
	}

	/**
	 * Close the open stream and clear memory.
	 */
	public void stopStreaming()
	{		
		if(_stream == null) { return; }

		// The onCleanUp callback is the only place that clears _stream after a shutdown. The wait
		// loop below depends on it.
		_stream.addConnectionLifeCycleListener(new ConnectionLifeCycleListener()
		{
			@Override
			public void onConnect() {}
			
			@Override
			public void onDisconnect() {}
			
			@Override
			public void onCleanUp()
			{
				_stream = null;
			}
		});
		
		_stream.shutdown();

		// This polls every 100 ms until the clean-up callback has run. An interrupt does not end
		// the wait.
		while(_stream != null)
		{
			try { Thread.sleep(100); }
			catch (InterruptedException ex) {}
		}
	}

	/**
	 * Add a status listener to stream.
	 * 
	 * @param sl an object that extends StatusListener
	 */
	public void addListener(StatusListener sl)
	{
		// When no stream is open this does nothing, and the listener is not kept for streams
		// opened later.
		if(_stream == null) { return; }
		
		_stream.addListener(sl);
	}
	
	/**
	 * Convert usernames to userids
	 * 
	 * (Suitable for the follow parameter of filter endpoint)
	 * 
	 * @param usernames a list of usernames
	 * @return an array with userids
	 * @throws TwitterException 
	 */
	public long[] getUsersIds(List<String> usernames) throws TwitterException
	{	
		List<Long> ids = new ArrayList<Long>();
		// Names are looked up in slices of 100 per request. For example, 250 names give the slices
		// [0,100), [100,200) and [200,250).
		for(int i=0;i<usernames.size();i+=100)
		{
			int toIndex = Math.min(usernames.size(), i+100);
			
			List<String> slice = usernames.subList(i, toIndex);
			ResponseList<User> users = _restApi.lookupUsers(slice.toArray(new String[slice.size()]));
			
			for(User user : users)
			{
				// Only users that the lookup returns are added. The result can be shorter than the
				// input, and its positions need not match the given names.
				ids.add(user.getId());
			}
		}

		long[] return_ids = new long[ids.size()];
		for(int i=0;i<ids.size();i++)
		{
			return_ids[i] = ids.get(i);
		}
		return return_ids;
	}
	
	/**
	 * Convert userids to screennames
	 * 
	 * @param ids an array with userids
	 * @return a list of screennames
	 * @throws TwitterException
	 */	
	public String[] getScreennames(long[] ids) throws TwitterException
	{
		List<String> screennames = new ArrayList<String>();
		
		// Ids are looked up in slices of 100 per request, as in getUsersIds.
		for(int i=0;i<ids.length;i+=100)
		{
			ResponseList<User> users = _restApi.lookupUsers(Arrays.copyOfRange(ids, i, Math.min(ids.length, i+100)));
			for(User user : users)
			{
				System.out.println(user.getId() + " - " + user.getScreenName());
				screennames.add(user.getScreenName());
			}
		}

		return screennames.toArray(new String[screennames.size()]);
	}
	
	/**
	 * Convert tweetids to tweets' text
	 * 
	 * @param ids an array with tweetids
	 * @return a list of tweets text
	 * @throws TwitterException
	 */
	public String[] getTweetsText(long[] ids) throws TwitterException
	{
		List<String> text = new ArrayList<String>();
		
		for(long id : ids)
		{
			try
			{
				// Ids whose lookup throws are skipped, so the result can be shorter than the input
				// and is not aligned with it by index.
				Status status = _restApi.showStatus(id);
				text.add(status.getText());
				
				System.out.println(status.getId() + " - " + status.getText());
			}
			catch (Exception e)
			{
				continue;
			}
		}
		
		return text.toArray(new String[text.size()]);
	}

	/**
	 * Create a twitter4j Configuration object with the OAuth token's
	 * credentials.
	 * 
	 * @param config the configuration that holds the OAuth credentials
	 * @return an object of type Configuration with the twitter credentials
	 */
	private Configuration getTwitterConfiguration(org.apache.commons.configuration.Configuration config)
	{
		ConfigurationBuilder tConfig = new ConfigurationBuilder();

		tConfig.setOAuthConsumerKey(config.getString(CONSUMER_KEY));
		tConfig.setOAuthConsumerSecret(config.getString(CONSUMER_SECRET));

		tConfig.setOAuthAccessToken(config.getString(ACCESS_TOKEN));
		tConfig.setOAuthAccessTokenSecret(config.getString(ACCESS_TOKEN_SECRET));
		
		// Failed HTTP requests are retried up to 5 times. GZIP compression is enabled, and the
		// JSON store keeps the raw JSON of responses available.
		tConfig.setHttpRetryCount(5);
		tConfig.setGZIPEnabled(true);
		tConfig.setJSONStoreEnabled(true);
		
		return tConfig.build();
	}

	public static void main(String[] args) throws ConfigurationException, IllegalStateException, TwitterException
	{
		
	}
}
