package eu.ralnevan.StorageModules;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoException;
import com.mongodb.util.JSON;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 *  Implementation of {@link StorageModule} based on MongoDB
 *  
 *  This class provides a storage feature as per the {@link StorageModule} abstract class using 
 *  the MongoDB database system
 *
 */
public class MongoDBModule extends StorageModule {

	// Reference to the MongoDB database
	private DB db = null;
	
	//Reference to a collection inside the database
	private DBCollection collection = null;

	//The field containing the object ID
	private String id_field = null;
	
	// Constructor, using localhost as database host
	public MongoDBModule(String dbName, String collectionName, String id_field) throws UnknownHostException, MongoException {
		Mongo m = new Mongo();
		db = m.getDB(dbName);
		collection = db.getCollection(collectionName);
		this.id_field = id_field;
	}

	// Constructor, using a host to create a Connection
	public MongoDBModule(String host, String dbName, String collectionName, String id_field) throws UnknownHostException, MongoException {
		Mongo m = new Mongo(host);
		db = m.getDB(dbName);
		collection = db.getCollection(collectionName);
		this.id_field = id_field;

	}

	// Saves an object to the database.
	// If the ID field is present, its value is used as "_id"
	@Override
	public void save(String json) {
		DBObject doc = (DBObject) JSON.parse(json);
		Object id = doc.get(id_field);
		// Copying the id into _id makes it the primary key, so ids must be unique in the
		// collection; without it the driver assigns its own _id.
		if (id!=null)
			doc.put("_id", id);
		collection.insert(doc);
	}

	// Queries the database for a specific Object id 
	@Override
	public String get(Object id) {
		DBObject q = new BasicDBObject();
		// Matches the stored id field, not "_id".
		q.put(id_field, id);
		DBObject result = collection.findOne(q);
		if (result == null) {
			return null;
		}
		return result.toString();
	}
	
	//Deletes an object from the database
	@Override
	public boolean delete(Object id) {
		DBObject q = new BasicDBObject();
		q.put(id_field, id);
		// Counting first lets the method return false when nothing matched.
		if (collection.getCount(q)>0) {
			collection.remove(q);
			return true;
		}
		return false;
	}

	//Updates an object in the database
	@Override
	public void update(Object id, String json) {
		DBObject q = new BasicDBObject();
		// Looks up by _id, so the id must equal the value save copied from the id field.
		q.put("_id", id);
		DBObject oldObj = collection.findOne(q);
		if (oldObj == null) {
			// With no stored document, update falls back to an insert of the given JSON.
			save(json);
		} else {
			DBObject newObj = (DBObject) JSON.parse(json);
			DBObject mergedObj = merge(oldObj, newObj);
			// The merged object replaces the whole stored document.
			collection.update(q, mergedObj);
		}
		
	}
	
	public static void main(String[] args) throws MongoException, IOException {
	}


}
