/*
 * Appends each saved JSON string as one line to a size-limited, rotating log file; get always
 * returns null, delete always reports true and update does nothing, so the file can only be
 * written.
 */
package eu.ralnevan.StorageModules;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogfileModule extends StorageModule {

	Logger _crawlOutput = null;

	public LogfileModule(String filename) throws SecurityException, IOException {
		_crawlOutput = Logger.getLogger(LogfileModule.class.getName() + "." + filename);
		// Rotates after 100 MB per file across up to 10000 files, appending to any existing file
		// rather than truncating it.
		FileHandler handler = new FileHandler(filename, 100 * 1024 * 1024, 10000,true);
		handler.setFormatter(new Formatter() {
			@Override
			public synchronized String format(LogRecord record) {
				return record.getMessage() + "\n";
			}
		});
		_crawlOutput.addHandler(handler);
		_crawlOutput.setUseParentHandlers(false);
	}

	@Override
	public String get(Object id) {
		return null;
	}

	@Override
	public boolean delete(Object id) {
		return true;
	}

	@Override
	public void save(String json) {
		_crawlOutput.log(Level.INFO, json);
	}

	@Override
	public void update(Object id, String json) {

	}

}
