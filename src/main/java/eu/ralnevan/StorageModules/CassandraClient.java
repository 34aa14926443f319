/*
 * Wraps a Hector connection to one Cassandra cluster, to create schema and to store string columns
 * under string row keys. Keyspaces are created with SimpleStrategy and the replication factor
 * given to the constructor. Column families use a UTF-8 comparator, and most failures to add them
 * are swallowed, such as when they already exist. The save, getRow and deleteRow methods expect
 * the family to exist already, so createSchema or addColumnFamily comes first. copyToLocal and
 * copyFromLocal call createSchema themselves, then move one column per row between the cluster and
 * local files.
 */
package eu.ralnevan.StorageModules;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.Iterator;

import me.prettyprint.cassandra.serializers.ByteBufferSerializer;
import me.prettyprint.cassandra.serializers.StringSerializer;
import me.prettyprint.cassandra.service.CassandraHostConfigurator;
import me.prettyprint.cassandra.service.KeyIterator;
import me.prettyprint.cassandra.service.template.ColumnFamilyResult;
import me.prettyprint.cassandra.service.template.ColumnFamilyTemplate;
import me.prettyprint.cassandra.service.template.ThriftColumnFamilyTemplate;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.Keyspace;
import me.prettyprint.hector.api.ddl.ColumnFamilyDefinition;
import me.prettyprint.hector.api.ddl.ComparatorType;
import me.prettyprint.hector.api.ddl.KeyspaceDefinition;
import me.prettyprint.hector.api.exceptions.HectorException;
import me.prettyprint.hector.api.factory.HFactory;
import me.prettyprint.hector.api.mutation.Mutator;

import org.apache.cassandra.utils.ByteBufferUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CassandraClient
{
	public final static Logger LOG = LoggerFactory.getLogger(CassandraClient.class);
	
	private Cluster cluster = null;
	
	/**
	 * Used only when createKeyspace makes a new keyspace; an existing keyspace keeps its own
	 * replication.
	 */
	private int replicationFactor;
	
    /**
     * Serializes row keys for the mutators in both save overloads.
     */
    static final StringSerializer ss = StringSerializer.get();
	
	// Constructor
	public CassandraClient(String ClusterName, String  CassandraHosts,int port,int replicationFactor)
	{
		// The connection pool holds at most 20 connections. A call waits up to 4000 ms for a free
		// one, and a Thrift socket times out after 3000 ms.
		CassandraHostConfigurator cassandraHostConfigurator = new CassandraHostConfigurator();
		cassandraHostConfigurator.setHosts(CassandraHosts);
		cassandraHostConfigurator.setPort(port);
		cassandraHostConfigurator.setMaxActive(20);
		cassandraHostConfigurator.setCassandraThriftSocketTimeout(3000);
		cassandraHostConfigurator.setMaxWaitTimeWhenExhausted(4000);
		this.replicationFactor=replicationFactor;
		// getOrCreateCluster returns the cluster already registered under this name if there is
		// one, so the host settings only take effect for the first client with that name.
		cluster = HFactory.getOrCreateCluster(ClusterName, cassandraHostConfigurator);
		
		LOG.info("Cluster object: " + cluster.toString());
	}
	
	public boolean exists(String keyspace)
	{
		KeyspaceDefinition keyspaceDef = cluster.describeKeyspace(keyspace);
		if(keyspaceDef==null)
		{
			return false;
		}
		else
		{
			return true;
		}
				
	}
	
	/**
	 * Safe to call repeatedly: an existing keyspace is returned unchanged, and only a missing one
	 * is created and added.
	 */
	public KeyspaceDefinition createKeyspace(String keyspace)
	{
		KeyspaceDefinition keyspaceDef = cluster.describeKeyspace(keyspace);
		if (keyspaceDef == null)
		{		
			// The null leaves the new definition without column families; they are added
			// afterwards by the callers.
			keyspaceDef = HFactory.createKeyspaceDefinition(keyspace, "org.apache.cassandra.locator.SimpleStrategy", replicationFactor, null);
			cluster.addKeyspace(keyspaceDef, true);
		}
		return keyspaceDef;
	}
	
	public void addColumnFamily(String keyspace, String CF)
	{		
		KeyspaceDefinition keyspaceDef = createKeyspace(keyspace);
		
		ColumnFamilyDefinition cfDefinition = HFactory.createColumnFamilyDefinition(keyspace,
                CF, 
                ComparatorType.UTF8TYPE); 
		
		try
		{
			// Any failure skips the keyspace update in the same try and is silently ignored.
			cluster.addColumnFamily(cfDefinition, false);
			cluster.updateKeyspace(keyspaceDef);
		}
		catch(Exception e){}
		
	}
	/**
	 * Each family is added in its own try, so one that already exists does not stop the rest from
	 * being added.
	 */
	public void addColumnFamilies(String keyspace, String[] CFs)
	{
		KeyspaceDefinition keyspaceDef = createKeyspace(keyspace);
		for(String CF :CFs)
		{
			ColumnFamilyDefinition cfDefinition = HFactory.createColumnFamilyDefinition(keyspace,
	                CF, 
	                ComparatorType.UTF8TYPE); 
			try
			{
				cluster.addColumnFamily(cfDefinition);
	
			}
			catch(Exception e){}		
		}
		try
		{
			cluster.updateKeyspace(keyspaceDef);
		}
		catch(Exception e){}	
	}
	
	/**
	 * Returns a Keyspace handle for the save and getRow overloads that take one.
	 */
	public Keyspace createSchema(String keyspace, String[] CFs)
	{
		if(exists(keyspace))
		{
			KeyspaceDefinition keyspaceDef = cluster.describeKeyspace(keyspace);
			for(String CF :CFs)
			{
				ColumnFamilyDefinition cfDefinition = HFactory.createColumnFamilyDefinition(keyspace,
		                CF, 
		                ComparatorType.UTF8TYPE); 
				try
				{
					cluster.addColumnFamily(cfDefinition);
				}
				catch(HectorException e){}
			}
			// The described keyspace holds its families, which Cassandra refuses in an update, so
			// its failure is swallowed as in addColumnFamilies.
			try
			{
				cluster.updateKeyspace(keyspaceDef);
			}
			catch(HectorException e){}
		}
		else
		{
			KeyspaceDefinition keyspaceDef = createKeyspace(keyspace);
			for(String CF :CFs)
			{
				ColumnFamilyDefinition cfDefinition = HFactory.createColumnFamilyDefinition(keyspace,
		                CF, 
		                ComparatorType.UTF8TYPE); 
				try
				{
					cluster.addColumnFamily(cfDefinition);
				}
				catch(HectorException e){}
			}
			// Unlike the other updates, this one is outside a try, so a failure here reaches the
			// caller.
			cluster.updateKeyspace(keyspaceDef);

		}

		return HFactory.createKeyspace(keyspace, cluster);
	}
	public Keyspace createSchema(String keyspace, String CF)
	{
		if(exists(keyspace))
		{
			KeyspaceDefinition keyspaceDef = cluster.describeKeyspace(keyspace);
			ColumnFamilyDefinition cfDefinition = HFactory.createColumnFamilyDefinition(keyspace,
	                CF, 
	                ComparatorType.UTF8TYPE); 
			try
			{
				cluster.addColumnFamily(cfDefinition);
				cluster.updateKeyspace(keyspaceDef);
			}
			catch(HectorException e){}
		}
		else
		{
			KeyspaceDefinition keyspaceDef = createKeyspace(keyspace);
			
			ColumnFamilyDefinition cfDefinition = HFactory.createColumnFamilyDefinition(keyspace,
					CF, 
		                ComparatorType.UTF8TYPE); 
			try
			{
				cluster.addColumnFamily(cfDefinition);
				cluster.updateKeyspace(keyspaceDef);
			}
			catch(Exception e){}
		}

		return HFactory.createKeyspace(keyspace, cluster);
	}
	
	/**
	 * Builds a new Keyspace handle on every call; the overload below reuses one handle across many
	 * saves. Saving the same key and column again overwrites the earlier value.
	 */
	public void save(String keyspace,String  CF, String columnName,String key,String value)
	{
		
		Keyspace ksp = HFactory.createKeyspace(keyspace, cluster);
		Mutator<String> m = HFactory.createMutator(ksp, ss);
		m.addInsertion(key, CF, HFactory.createStringColumn(columnName, value));
		m.execute();
		
	}
	public void save(Keyspace ksp,String  CF, String columnName,String key,String value)
	{
					
		Mutator<String> m = HFactory.createMutator(ksp, ss);
		m.addInsertion(key, CF, HFactory.createStringColumn(columnName, value));
		m.execute();
		
	}
	
	public String getRow(Keyspace ksp,String  CF, String columnName, String key)
	{
		ColumnFamilyTemplate<ByteBuffer, String> template =new ThriftColumnFamilyTemplate<ByteBuffer, String>(ksp,
	            CF,                    
	            ByteBufferSerializer.get(),
	            StringSerializer.get());
		// The key is turned into UTF-8 bytes, the same form StringSerializer writes in save, so
		// rows stored by save are found here.
		ColumnFamilyResult<ByteBuffer, String> row = template.queryColumns(ByteBufferUtil.bytes(key));
		return row.getString(columnName);
	}
	public void deleteRow(Keyspace ksp,String  CF, String columnName, String key)
	{
		ColumnFamilyTemplate<ByteBuffer, String> template =new ThriftColumnFamilyTemplate<ByteBuffer, String>(ksp,
	            CF,                    
	            ByteBufferSerializer.get(),
	            StringSerializer.get());
		
		// Removes the whole row with all its columns.
		template.deleteRow(ByteBufferUtil.bytes(key));
		
	}
	
	public void copyToLocal(String outputDir, String keyspace,String columnFamily, String columnName,String FileExtension)
	{
		
			// Calling createSchema first means a missing keyspace or family is created, and the
			// export then writes no files.
			Keyspace ksp = createSchema(keyspace,columnFamily);
			
			ColumnFamilyTemplate<ByteBuffer, String> template =new ThriftColumnFamilyTemplate<ByteBuffer, String>(ksp,
		            columnFamily,                    
		            ByteBufferSerializer.get(),
		            StringSerializer.get());
			  KeyIterator<ByteBuffer> keyIterator = new KeyIterator(ksp, columnFamily, ByteBufferSerializer.get());
			  Iterator<ByteBuffer> it = keyIterator.iterator();
			
		
			while(it.hasNext()){
				ByteBuffer key;
				String rowId;
				key= it.next();
				try {
					 // If one key is not valid UTF-8, the whole export stops here, and rows after
					 // it are not written.
					 rowId=ByteBufferUtil.string(key);
				} catch (CharacterCodingException e1) {
					return;
				}
			     // The extension is appended as given, so it needs its own dot. For example, row
			     // "42" with ".json" becomes outputDir/42.json.
			     String localPath = outputDir +File.separator+rowId+FileExtension;
				ColumnFamilyResult<ByteBuffer, String> row = template.queryColumns(key);
				String column=row.getString(columnName);
				// A row without the column, such as a deleted row's leftover key, is not exported.
				if (column == null) continue;
				File outputFile = new File(localPath);
				
				// A failed write is skipped for that row only, and the export continues with the
				// next key. The writer is closed either way.
				try (BufferedWriter outputWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile.getAbsolutePath()), "UTF8"))) {
					outputWriter.write(column);
				} catch (UnsupportedEncodingException e1) {
				} catch (FileNotFoundException e) {
				} catch (IOException e) {}
			}
			
	}
	public void copyFromLocal(String inputFile, String keyspace,String columnFamily, String columnName)
	{
		BufferedReader inputReader = null;
		try
		{
			Keyspace ksp = createSchema(keyspace,columnFamily);
			// The file is read with the platform's default charset, while the export writes UTF-8.
			inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
			Mutator<ByteBuffer> mutator=HFactory.createMutator(ksp,ByteBufferSerializer.get());
			String line=null;
			while((line= inputReader.readLine())!=null)
			{
				System.out.println(line);
				// Each line is both the row key and the column value, so duplicate lines write the
				// same row again. The insert is sent immediately, so lines read before a failure
				// stay stored.
				mutator.insert(ByteBufferUtil.bytes(line), columnFamily, HFactory.createStringColumn(columnName, line));
			}
		
		}
		
	
		catch (UnsupportedEncodingException e)
		{
			return;
		}
		catch (FileNotFoundException e)
		{
			return;
		}
		catch (IOException e)
		{
			return;
		}
		finally
		{
			// The reader is closed on every path, also when an insert throws.
			if (inputReader != null) try { inputReader.close(); } catch (IOException e) {}
		}
	
		
	}
	 
	/**
	 * Demo against a local cluster on Thrift port 9160 with replication factor 1. It creates a
	 * keyspace and one family, then saves four JSON strings under row keys "1" to "4".
	 */
	public static void main(String[] args)
	{
		 CassandraClient client = new CassandraClient("Test Cluster","localhost", 9160,1);

		 String keyspace = "TestKeyspace";
		 String tweetsCF = "tweets";
		 String column   = "json";

		 client.createKeyspace(keyspace);
		 client.addColumnFamily(keyspace, tweetsCF);

		 String json1 = "{'id':'1', 'text':'this is a tweet'}";
		 String json2 = "{'id':'2', 'text':'this is a tweet'}";
		 String json3 = "{'id':'3', 'text':'this is a tweet'}";
		 String json4 = "{'id':'4', 'text':'this is a tweet'}";

		 client.save(keyspace, tweetsCF, column, "1", json1);
		 client.save(keyspace, tweetsCF, column, "2", json2);
		 client.save(keyspace, tweetsCF, column, "3", json3);
		 client.save(keyspace, tweetsCF, column, "4", json4);
		 	 
	}
}
