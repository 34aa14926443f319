/*
 * LAUNCHER of the in-memory MongoDB server mongo-java-server (memory backend), which stands in for
 * MongoDB here: MongoDBModule connects to localhost:27017. It stays up until it is stopped, and
 * keeps nothing when it stops.
 *
 * Start: MongoStandIn [PORT]   (port 27017 when none is given)
 */
package eu.ralnevan.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn
{
	public static void main(String[] args)
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		new MongoServer(new MemoryBackend()).bind("localhost", port);
		System.out.println("MongoDB stand-in on localhost:" + port);
	}
}
