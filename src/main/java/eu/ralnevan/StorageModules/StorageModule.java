package eu.ralnevan.StorageModules;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

public abstract class StorageModule {
	
	/**
	 *  Saves a datum
	 *  @param datum : A string describing the datum
	 */
	public abstract void save (String datum);
	
	/**
	 *  Updates a datum
	 *  @param id : The identifier field of the datum
	 *  @param update : A string describing the datum to be updated
	 */
	public abstract void update(Object id, String update);
	
	/**
	 *  Retrieves a datum
	 *  @param id : The identifier field of the datum
	 *  @return : The datum as a string
	 */
	public abstract String get (Object id);
	
	/**
	 *  Deletes a datum
	 *  @param id : The identifier field of the datum
	 *  @return : Whether the datum was deleted
	 */
	public abstract boolean delete (Object id);
	
	
	/**
	 * Merges newObj into oldObj in place and returns oldObj. Nested objects merge key by key,
	 * lists only gain missing elements, and other values are overwritten. Example: old {a:[1,2]}
	 * and new {a:[2,3], b:5} give {a:[1,2,3], b:5}.
	 */
	protected DBObject merge(DBObject oldObj, DBObject newObj) {
		for (String key : newObj.keySet()) {
			if (oldObj.containsField(key)) {
				Object oldValue = oldObj.get(key);
				Object newValue = newObj.get(key);
				
				// Exact class match, with an old value of the same kind; a null or any other value
				// overwrites the old one.
				if (newValue != null && newValue.getClass().equals(BasicDBObject.class) && oldValue instanceof BasicDBObject) {
					oldObj.put(key,merge((DBObject)oldValue, (DBObject)newValue));
				} else if (newValue != null && newValue.getClass().equals(BasicDBList.class) && oldValue instanceof BasicDBList) {
					for (Object object : (BasicDBList)newValue) {
						if (!((BasicDBList)oldValue).contains(object)) 
							((BasicDBList)oldValue).add(object);
					}
					oldObj.put(key,oldValue);
				} else {
					oldObj.put(key, newValue);
				}
			} else {
				oldObj.put(key, newObj.get(key));
			}
			
		}
		return oldObj;
	}
}
