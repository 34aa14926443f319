package eu.ralnevan.StorageModules;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import me.prettyprint.hector.api.Keyspace;

/**
 *  Implementation of {@link StorageModule} based on Apache Cassandra
 *  
 *  This class provides a storage feature as per the {@link StorageModule} abstract class using 
 *  the Cassandra database system
 *
 */
public class CassandraModule extends StorageModule  {
	
	//Handler that interacts with the Cassandra Database
	private CassandraClient client;
	
	
	Keyspace ksp;
	
	// Keyspace name and column family name
	private String keyspace;
	private String columnFamily;
	
	//The field containing the object ID (used as row key in Cassandra)
	private String idField;
	
	public CassandraModule(String hostname, int port, int replication, String keyspace, 
									String columnFamily, String idField) {
		client = new CassandraClient("Test Cluster", hostname, port, replication);
		this.keyspace = keyspace;
		this.columnFamily = columnFamily;
		this.idField = idField;
		// Every get, save, delete and update goes through this one keyspace handle and column
		// family.
		ksp = client.createSchema(this.keyspace, this.columnFamily);

	}

	// Returns an object from the database
	@Override
	public String get(Object id) {
		// Each document is stored whole as a JSON string in the single column "json", keyed by the
		// id's string form.
		return client.getRow(ksp, columnFamily, "json", id.toString());
	}
	
	//Saves an object to the database
	@Override
	public void save(String json) {
		DBObject obj = (DBObject) JSON.parse(json);
		Object id = obj.get(idField);
		// The row key comes from idField, so a document without that field is not stored at all.
		if (id != null) {
			client.save(ksp, columnFamily,"json", id.toString(), json);
			
		}
	}

	// Deletes an object from the database
	@Override
	public boolean delete(Object id) {
		client.deleteRow(ksp, columnFamily, "json", id.toString());
		// Returns true whether or not a row existed for this id.
		return true;
	}

	// Updates an object in the database by merging it with the stored one
	@Override
	public void update(Object id, String json) {
		
		// The stored JSON and the new JSON are merged, then written back whole under the same key.
		String row=client.getRow(ksp, columnFamily, "json",id.toString());
		
		DBObject oldObj = (DBObject) JSON.parse(row);
		DBObject newObj = (DBObject) JSON.parse(json);
		DBObject mergedObj = merge(oldObj, newObj);
		client.save(ksp, columnFamily,"json", id.toString(), mergedObj.toString());
	}
	public static void main(String[] args){
		
	}
}
