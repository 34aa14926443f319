/*
 * Turns each saved tweet JSON into one tab-separated line of author, comma-joined mentioned users,
 * quoted creation time and text, and appends it to a rotating UTF-8 log file. Tweets without any
 * user mentions are skipped; get, delete and update neither store nor return anything.
 */
package eu.ralnevan.StorageModules;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class MentionNetworkModule extends StorageModule {

	Logger _mentionNetworkOutput = null;

	public MentionNetworkModule(String filename) throws SecurityException, IOException {
		_mentionNetworkOutput = Logger.getLogger(MentionNetworkModule.class.getName() + "." + filename);
		FileHandler handler = new FileHandler(filename, 100 * 1024 * 1024, 10000, true);
		handler.setEncoding("UTF8");
		handler.setFormatter(new Formatter() {
			@Override
			public synchronized String format(LogRecord record) {
				return record.getMessage() + "\n";
			}
		});
		_mentionNetworkOutput.addHandler(handler);
		_mentionNetworkOutput.setUseParentHandlers(false);
	}

	/**
	 *  Assuming that there is no need to store the entire JSON status object, 
	 *  only "user screen name", "entities user mentions screen names", "date" and "text" 
	 *  is saved for each incoming tweet
	 */
	@Override
	public void save(String json) {
		String[] mentionedUsers = null;
		JsonObject jsonObj = new JsonParser().parse(json).getAsJsonObject();
		JsonElement js = jsonObj.get("entities");
		if (js != null) {
			JsonElement jse  = js.getAsJsonObject().get("user_mentions");	// entities/user_mentions
			if (jse != null) {
				JsonArray jsa = jse.getAsJsonArray();
				mentionedUsers = new String[jsa.size()];
				for (int j = 0; j < jsa.size(); ++j) {
					jse = jsa.get(j).getAsJsonObject().get("screen_name");	// entities/user_mentions[j]/screen_name (mentioned user)
					if (jse != null) {
						mentionedUsers[j] = jse.getAsString();
					} else {
						// A mention lacking screen_name keeps its slot so the indices still line
						// up, and it is later written as the text null.
						mentionedUsers[j] = null;
						System.out.println("WARNING: Mentioned user " + j + " is null!");
					}
				}
			}
		}

		// Null means the tweet had no entities or user_mentions, and length zero means the mention
		// array was empty; either way nothing is written.
		if (mentionedUsers == null || mentionedUsers.length <= 0) {
			return;
		}

		String tweeterer = null;
		js = jsonObj.get("user");	// user
		if (js != null) {
			js = js.getAsJsonObject().get("screen_name");	// user/screen_name (tweeterer's username)
			if (js != null) {
				tweeterer = js.getAsString();
			}
		}
		String dateTime = jsonObj.get("created_at").getAsString();
		// Control and format characters, including tabs and newlines, become spaces so the text
		// cannot break the tab-separated, one-line-per-tweet format.
		String text = jsonObj.get("text").getAsString().replaceAll("\\p{C}", " ");	// tweet text
		StringBuffer buf = new StringBuffer();
		// An author without user/screen_name is written as null. Example: author a mentioning b
		// and c gives a, tab, b,c, tab, the quoted date, tab, then the text.
		buf.append(tweeterer + "\t");
		for (int i = 0; i < mentionedUsers.length; ++i) {
			if (i > 0) {
				buf.append(",");
			}
			buf.append(mentionedUsers[i]);
		}
		buf.append("\t\"" + dateTime + "\"");
		buf.append("\t" + text);
		_mentionNetworkOutput.log(Level.INFO, buf.toString());
	}

	@Override
	public void update(Object id, String json) {

	}

	@Override
	public String get(Object id) {
		return null;
	}

	@Override
	public boolean delete(Object id) {
		return false;
	}
}
