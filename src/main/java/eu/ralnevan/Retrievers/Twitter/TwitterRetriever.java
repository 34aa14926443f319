/*
 * Command-line entry point that loads an XML configuration, builds the list of storage modules
 * from the options and then starts a Twitter stream whose listener passes each status to those
 * modules. With neither a keywords nor a users file it starts the sample stream and returns.
 * Otherwise it polls both files every five seconds. When either file's modification time changes,
 * it re-reads that file into one shared FilterQuery and restarts the filtered stream. Any
 * exception ends the run with a printed stack trace.
 */
package eu.ralnevan.Retrievers.Twitter;

import eu.ralnevan.StorageModules.CassandraModule;
import eu.ralnevan.StorageModules.LogfileModule;
import eu.ralnevan.StorageModules.MentionNetworkModule;
import eu.ralnevan.StorageModules.MongoDBModule;
import eu.ralnevan.StorageModules.StorageModule;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.configuration.XMLConfiguration;

import twitter4j.FilterQuery;
import twitter4j.StatusListener;

public class TwitterRetriever
{
	private static final String DEFAULT_XML_CONFIG = "crawl.xml";
	
	public static void main(String[] args)
	{	
		CommandLineParser parser = new GnuParser();
		Options cliOptions = getCliOptions();
		try
		{
			// parse command line
			CommandLine line = parser.parse(cliOptions, args);

			// Help and version are handled before any configuration is read, so they work even
			// when no configuration file exists.
			if(line.hasOption("help"))
			{
				new HelpFormatter().printHelp("TwitterRetriever", cliOptions);
				return;
			}
			if(line.hasOption("version"))
			{
				System.out.println("TwitterRetriever " + TwitterRetriever.class.getPackage().getImplementationVersion());
				return;
			}
	
			// determine configuration file to be used
			String configFile = DEFAULT_XML_CONFIG;
			// The default is a relative name, so it is resolved against the working directory.
			if(line.hasOption("config")) configFile = line.getOptionValue("config");

			// load configuration
			XMLConfiguration config = new XMLConfiguration();
			config.setFileName(configFile);
			// A missing or malformed file throws here and goes to the outer catch, which ends main
			// before any stream starts.
			config.load();
		
			// Set storage layer parameters
			boolean storageEnabled = false;
			List<StorageModule> storageModules = new ArrayList<StorageModule>();
			
			if(line.hasOption("mongo"))
			{
				String[] params = line.getOptionValues("mongo");
				// The mongo option accepts any number of values, but the module is only added when
				// exactly three are given. Any other count is skipped without a message.
				if(params!=null && params.length==3)
				{
					System.out.println("Add mongo db module");
					storageModules.add(new MongoDBModule(params[0], params[1], params[2]));
					storageEnabled = true;
				}
			}

			if(line.hasOption("cassandra"))
			{
				String[] params = line.getOptionValues("cassandra");
				if(params!=null && params.length==5)
				{
					System.out.println("Add cassandra module");
					// Values two and three must parse as integers; a NumberFormatException reaches
					// the outer catch and ends the run. The final argument is always the fixed
					// string "id".
					storageModules.add(new CassandraModule(params[0], Integer.parseInt(params[1]),
							Integer.parseInt(params[2]), params[3], params[4], "id"));
					storageEnabled = true;
				}	
			}
			
			if(line.hasOption("file"))
			{
				String[] params = line.getOptionValues("file");
				if(params!=null && params.length==1)
				{
					System.out.println("Add logfile module");
					storageModules.add(new LogfileModule(params[0]));
					storageEnabled = true;
				}
			}
			
			if(line.hasOption("mentionet"))
			{
				String[] params = line.getOptionValues("mentionet");
				if(params!=null && params.length==1)
				{
					System.out.println("Add mention network module");
					storageModules.add(new MentionNetworkModule(params[0]));
					storageEnabled = true;
				}
			}
			
			// The fallback also applies when storage options were given with the wrong number of
			// values. For example, -mongo with two values leaves the list empty, so output goes to
			// ./results.json.
			if(storageEnabled == false)
			{
				storageModules.add(new LogfileModule("./results.json"));
			}
				
			// Twitter Stream Listener
			StatusListener listener = new StatusUpdatesListener(storageModules);
			
			// Twitter Stream API
			TwitterApi api = new TwitterApi(config);
			
			
			if(!line.hasOption("keywords") && !line.hasOption("users"))
			{
				// SAMPLING
				System.out.println("Start sampling");
				// main returns right after the sample stream is opened; no polling loop runs in
				// this mode.
				api.startSampling(listener);
			}
			else
			{
				// STREAM FILTERING
				long keywords_modified = -1;
				// Both timestamps start at -1, which no file reports, so the first pass always
				// reads each given file. A missing file reports 0, which also differs, so the
				// FileInputStream then throws and the run ends.
				long users_modified = -1; 
				boolean modified = false;
				// One query for the whole loop, so a change to one file keeps the other file's filter.
				FilterQuery query = new FilterQuery();
				while(true)
				{
	
					// FILTER KEYWORDS
					String keywordsFile = line.getOptionValue("keywords");
					if(keywordsFile!=null)
					{
						File file = new File(keywordsFile);
						// Any change in modification time, including one that moves backwards,
						// triggers a re-read.
						if(file.lastModified() != keywords_modified)
						{
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(new DataInputStream(new FileInputStream(file))));
		
							String keyword = null;
							List<String> track = new ArrayList<String>();
							while ((keyword = reader.readLine()) != null)
							{
								track.add(keyword);
							}
							
							System.out.println("Track "+track.size()+" keywords.");
							// track replaces the previous keyword array instead of adding to it,
							// so keywords deleted from the file stop being tracked.
							query.track(track.toArray(new String[track.size()]));
							
							reader.close();
							
							keywords_modified = file.lastModified();
							modified = true;
						}
					}
					
					// FILTER USERS
					String usersFile = line.getOptionValue("users");
					if(usersFile!=null)
					{
						File file = new File(usersFile);
						if(file.lastModified() != users_modified)
						{
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(new DataInputStream(new FileInputStream(file))));
		
							String username = null;
							List<String> usernames = new ArrayList<String>();
							while ((username = reader.readLine()) != null)
							{
								// Every "@" is removed, so "@name" and "name" look up the same
								// user.
								usernames.add(username.replace("@", ""));
							}
							
							// Names the lookup does not return produce no id, so the count printed
							// can be lower than the number of lines in the file.
							long[] ids = api.getUsersIds(usernames);
							System.out.println("Follow "+ids.length+" users.");
							query.follow(ids);
							
							reader.close();
							
							users_modified = file.lastModified();
							modified = true;
						}
					}
					
	
					// The flag gathers changes from both files, so a pass that re-reads both
					// restarts the stream only once.
					if(modified)
					{
						modified = false;
	
						// UPDATE FILTERING
						api.updateFiltering(listener, query);
					}
	
					// An interrupt during the pause ends the loop and returns from main.
					try { Thread.sleep(5000); }
					catch (InterruptedException ex)
					{
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	// Method to initialize and create the command line options
	@SuppressWarnings("static-access")
	private static Options getCliOptions()
	{
		// Options are given with a single dash and their full names, such as -config crawl.xml.
		Options cliOptions = new Options();

		cliOptions.addOption(new Option("help", "print this message"));
		cliOptions.addOption(new Option("version", "print the version information and exit"));

		OptionBuilder.withArgName("config");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("use given file for configuration");
		cliOptions.addOption(OptionBuilder.create("config"));

		OptionBuilder.withArgName("keywords");
		// hasArgs lets the option take several values, but main reads only the first through
		// getOptionValue.
		OptionBuilder.hasArgs();
		OptionBuilder.withDescription("a file that contains keywords to filter for.");
		cliOptions.addOption(OptionBuilder.create("keywords"));
			
		OptionBuilder.withArgName("users");
		OptionBuilder.hasArgs();
		OptionBuilder.withDescription("a file that contains users to filter for.");
		cliOptions.addOption(OptionBuilder.create("users"));

		OptionBuilder.withArgName("mongo");
		OptionBuilder.hasArgs();
		OptionBuilder.withDescription("output in mongo db");
		cliOptions.addOption(OptionBuilder.create("mongo"));
	
		OptionBuilder.withArgName("cassandra");
		OptionBuilder.hasArgs();
		OptionBuilder.withDescription("output in cassandra");
		cliOptions.addOption(OptionBuilder.create("cassandra"));

		OptionBuilder.withArgName("file");
		OptionBuilder.hasArgs();
		OptionBuilder.withDescription("output in logfile");
		cliOptions.addOption(OptionBuilder.create("file"));
		
		OptionBuilder.withArgName("mentionet");
		OptionBuilder.hasArgs();
		OptionBuilder.withDescription("output in mention network file");
		cliOptions.addOption(OptionBuilder.create("mentionet"));
		
		return cliOptions;
	}
}
