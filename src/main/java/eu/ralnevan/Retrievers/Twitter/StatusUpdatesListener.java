package eu.ralnevan.Retrievers.Twitter;

import eu.ralnevan.StorageModules.StorageModule;

import java.util.List;

import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.StatusListener;
import twitter4j.TwitterObjectFactory;

/**
 * Hands the raw JSON of every status that the stream delivers to each storage module, in order.
 */
public class StatusUpdatesListener implements StatusListener
{
	private List<StorageModule> _storageModules = null;

	public StatusUpdatesListener(List<StorageModule> storageModules)
	{
		_storageModules = storageModules;
	}

	@Override
	public void onStatus(Status status)
	{
		// The raw JSON is there because TwitterApi enables the JSON store.
		String json = TwitterObjectFactory.getRawJSON(status);
		for(StorageModule module : _storageModules)
		{
			module.save(json);
		}
	}

	@Override
	public void onException(Exception ex)
	{
		ex.printStackTrace();
	}

	@Override
	public void onDeletionNotice(StatusDeletionNotice statusDeletionNotice) {}

	@Override
	public void onTrackLimitationNotice(int numberOfLimitedStatuses) {}

	@Override
	public void onScrubGeo(long userId, long upToStatusId) {}

	@Override
	public void onStallWarning(StallWarning warning) {}
}
