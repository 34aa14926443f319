/*
 * STAND-IN for the Twitter API, which cannot be reached from here. It is not Twitter: a small HTTP
 * server on localhost that serves the tweets of a JSON-lines file (one tweet object a line) to
 * twitter4j: the sample and filter streams, users/lookup and statuses/show. Any OAuth header is
 * accepted. Point twitter4j at it with -Dtwitter4j.streamBaseURL=http://localhost:PORT/1.1/ and
 * -Dtwitter4j.restBaseURL=http://localhost:PORT/1.1/
 *
 * Start: TwitterStandIn TWEETS_FILE [PORT]   (port 8089 when none is given)
 */
package eu.ralnevan.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class TwitterStandIn
{
	private final List<JsonObject> tweets = new ArrayList<JsonObject>();
	private final HttpServer server;

	public TwitterStandIn(String tweetsFile, int port) throws IOException
	{
		for(String line : Files.readAllLines(Paths.get(tweetsFile), StandardCharsets.UTF_8))
		{
			if(!line.trim().isEmpty()) tweets.add(JsonParser.parseString(line).getAsJsonObject());
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/1.1/", this::handle);
		// Each open stream holds a thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, List<String>> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));

		if(path.endsWith("/statuses/sample.json"))
		{
			// Twitter's sample stream sends a small random share of live tweets, but this one
			// sends every tweet of the file once, in file order, and then only keep-alive lines.
			stream(exchange, tweets);
		}
		else if(path.endsWith("/statuses/filter.json"))
		{
			List<String> track = params.getOrDefault("track", new ArrayList<String>());
			List<String> follow = params.getOrDefault("follow", new ArrayList<String>());
			List<JsonObject> matched = new ArrayList<JsonObject>();
			for(JsonObject tweet : tweets)
			{
				// Twitter matches track terms as whole words, but here any term found as a
				// substring of the lower-cased text keeps a tweet, so "or" would match "world".
				String text = tweet.get("text").getAsString().toLowerCase();
				boolean keep = follow.contains(tweet.getAsJsonObject("user").get("id").getAsString());
				for(String term : track) keep |= text.contains(term);
				if(keep) matched.add(tweet);
			}
			stream(exchange, matched);
		}
		else if(path.endsWith("/users/lookup.json"))
		{
			List<String> names = params.getOrDefault("screen_name", new ArrayList<String>());
			List<String> ids = params.getOrDefault("user_id", new ArrayList<String>());
			Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
			for(JsonObject tweet : tweets)
			{
				JsonObject user = tweet.getAsJsonObject("user");
				String id = user.get("id").getAsString();
				String name = user.get("screen_name").getAsString().toLowerCase();
				if(ids.contains(id) || names.contains(name)) users.put(id, user);
			}
			JsonArray array = new JsonArray();
			for(JsonObject user : users.values()) array.add(user);
			// When no user matches, this sends 200 with an empty array, whereas Twitter answers
			// users/lookup with 404.
			send(exchange, 200, array.toString());
		}
		else if(path.contains("/statuses/show/"))
		{
			String id = path.substring(path.lastIndexOf('/') + 1).replace(".json", "");
			for(JsonObject tweet : tweets)
			{
				if(tweet.get("id").getAsString().equals(id))
				{
					send(exchange, 200, tweet.toString());
					return;
				}
			}
			send(exchange, 404, "{\"errors\":[{\"code\":144,\"message\":\"No status found with that ID.\"}]}");
		}
		else
		{
			send(exchange, 404, "{}");
		}
	}

	// Sends each tweet as a line, then keeps the connection open with a keep-alive line every few
	// seconds until the client closes it.
	private void stream(HttpExchange exchange, List<JsonObject> matched) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		try
		{
			for(JsonObject tweet : matched)
			{
				out.write((tweet.toString() + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
			out.flush();
			while(true)
			{
				Thread.sleep(3000);
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}
		catch(IOException | InterruptedException e)
		{
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	// Form or query parameters; comma-separated values are split, and names are lower-cased.
	private static Map<String, List<String>> parse(String form) throws IOException
	{
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		if(form == null || form.isEmpty()) return params;
		for(String pair : form.split("&"))
		{
			String[] kv = pair.split("=", 2);
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8").toLowerCase() : "";
			params.put(kv[0], new ArrayList<String>(Arrays.asList(value.split(","))));
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for(int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
		return buffer.toByteArray();
	}

	public static void main(String[] args) throws IOException
	{
		TwitterStandIn standIn = new TwitterStandIn(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8089);
		System.out.println("Twitter stand-in on http://localhost:" + standIn.getPort() + "/1.1/");
	}
}
