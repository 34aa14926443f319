/*
 * Checks CassandraClient's schema, row and file-copy calls and CassandraModule's document calls
 * against the embedded Cassandra on localhost:9160, and the retriever's -cassandra option end to
 * end. The @Before method starts the servers once per run and builds a new client for each test.
 * Keyspaces outlive tests on the one shared server, so each test works in its own keyspace.
 */
package eu.ralnevan.StorageModules;

import static eu.ralnevan.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import eu.ralnevan.Retrievers.Twitter.TwitterRetriever;
import eu.ralnevan.TestServers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.prettyprint.hector.api.Keyspace;
import me.prettyprint.hector.api.ddl.ColumnFamilyDefinition;
import me.prettyprint.hector.api.factory.HFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CassandraTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CassandraClient client;

	@Before
	public void startServers() throws Exception
	{
		TestServers.cassandra();
		TestServers.twitter();
		client = new CassandraClient("Test Cluster", "localhost", 9160, 1);
	}

	private static List<String> families(String keyspace)
	{
		List<String> names = new ArrayList<String>();
		// The schema is read through Hector directly, not through the client under test. The names
		// are sorted so that creation order does not matter.
		for(ColumnFamilyDefinition cf : HFactory.getOrCreateCluster("Test Cluster", "localhost:9160")
				.describeKeyspace(keyspace).getCfDefs()) names.add(cf.getName());
		names.sort(null);
		return names;
	}

	@Test
	public void schemaCallsCreateKeyspacesAndFamilies() throws Exception
	{
		assertFalse(client.exists("Schema"));
		client.createKeyspace("Schema");
		assertTrue(client.exists("Schema"));
		client.addColumnFamily("Schema", "a");
		// Adding a family that already exists changes nothing: a is added three times and listed
		// once. createSchema adds families to an existing keyspace and creates a keyspace that is
		// missing.
		client.addColumnFamily("Schema", "a");
		client.addColumnFamilies("Schema", new String[] {"a", "b", "c"});
		client.createSchema("Schema", new String[] {"d", "e"});
		client.createSchema("Schema", "f");
		assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f"), families("Schema"));
		client.createSchema("SchemaNew", new String[] {"g"});
		client.createSchema("SchemaOne", "h");
		assertEquals(Arrays.asList("g"), families("SchemaNew"));
		assertEquals(Arrays.asList("h"), families("SchemaOne"));
	}

	@Test
	public void saveGetAndDeleteRows() throws Exception
	{
		Keyspace ksp = client.createSchema("Rows", "cf");
		client.save(ksp, "cf", "json", "k1", "v1");
		client.save("Rows", "cf", "json", "k2", "v2");
		assertEquals("v1", client.getRow(ksp, "cf", "json", "k1"));
		assertEquals("v2", client.getRow(ksp, "cf", "json", "k2"));
		client.deleteRow(ksp, "cf", "json", "k1");
		assertNull(client.getRow(ksp, "cf", "json", "k1"));
	}

	@Test
	public void importedLinesExportToAFileEach() throws Exception
	{
		File input = folder.newFile("lines.txt");
		Files.write(input.toPath(), Arrays.asList("x", "y"));
		// Each line of the file is stored as a value, and copyToLocal brings each one back in its
		// own file with the suffix, so line x lands in x.out.
		client.copyFromLocal(input.getPath(), "Copy", "lines", "json");
		client.copyToLocal(folder.getRoot().getPath(), "Copy", "lines", "json", ".out");
		assertEquals(Arrays.asList("x"), Files.readAllLines(new File(folder.getRoot(), "x.out").toPath()));
		assertEquals(Arrays.asList("y"), Files.readAllLines(new File(folder.getRoot(), "y.out").toPath()));
	}

	@Test
	public void mainWritesFourDemoRows() throws Exception
	{
		CassandraClient.main(new String[0]);
		// createSchema on the existing keyspace hands back its Keyspace, so the rows main wrote
		// can be read.
		Keyspace ksp = client.createSchema("TestKeyspace", "tweets");
		for(int id = 1; id <= 4; id++)
		{
			assertEquals("{'id':'" + id + "', 'text':'this is a tweet'}", client.getRow(ksp, "tweets", "json", "" + id));
		}
	}

	@Test
	public void moduleGetsMergesAndDeletes() throws Exception
	{
		CassandraModule module = new CassandraModule("localhost", 9160, 1, "Module", "docs", "id");
		module.save("{id: 7, tags: ['a'], text: 'old'}");
		// update merges rather than replaces: the tags lists are joined to [a, b] and text is
		// overwritten. Parsed objects are compared so that spacing does not matter.
		module.update(7, "{tags: ['b'], text: 'new'}");
		assertEquals(JSON.parse("{id: 7, tags: ['a', 'b'], text: 'new'}"), JSON.parse(module.get(7)));
		assertTrue(module.delete(7));
		assertNull(module.get(7));
	}

	@Test
	public void retrieverStoresEveryStatus() throws Exception
	{
		TwitterRetriever.main(new String[] {"-cassandra", "localhost", "9160", "1", "Retriever", "statuses"});
		CassandraModule module = new CassandraModule("localhost", 9160, 1, "Retriever", "statuses", "id");
		// The test waits for the last sampled status, 104, since rows are keyed by the field named
		// id in the module.
		waitFor(() -> module.get(104) != null);
		for(int id = 101; id <= 104; id++)
		{
			assertEquals(id, ((DBObject) JSON.parse(module.get(id))).get("id"));
		}
	}
}
