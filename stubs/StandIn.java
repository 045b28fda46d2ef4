/*
 * Routes every request through handle. It reads the method, path, decoded query and body, lets
 * answer pick a reply by path, turns any exception into a 500 carrying the exception text, and
 * writes a 204 with no body.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in, on this machine, for the servers that the two libraries talk to and no machine here
 * can reach: the Aspen analytics server (config, hello, batches), Adobe Pass's clientless REST API
 * (registration codes, authentication, authorization, media tokens, logout, plus /activate playing
 * the subscriber's second screen), the host of the provider list (mvpdConfigUrl, serving
 * stubs/mvpd-config.json) and the token service (tokenServiceUrl). It answers from what it is sent
 * and keeps the codes, devices and sessions it hands out in memory.
 *
 * Run from the project's root: java stubs/StandIn.java [port]   (port 8099 unless given)
 */
public class StandIn
{
	static final long HOUR = 3600000;
	static String base;
	static final Set<String> sessions = ConcurrentHashMap.newKeySet();
	/** registration code: {deviceId, requestor} */
	static final Map<String, String[]> codes = new ConcurrentHashMap<>();
	/** deviceId: {mvpd, userId, expires} of the signed-in device */
	static final Map<String, String[]> devices = new ConcurrentHashMap<>();
	static final Random random = new Random();

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		base = "http://127.0.0.1:" + port;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StandIn::handle);
		server.start();
		System.out.println("stand-in listening on " + base);
	}

	static void handle(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Object[] answer;
		try
		{
			answer = answer(exchange, method, path, query, body);
		}
		catch (Exception e)
		{
			answer = new Object[] {500, e.toString()};
		}
		int status = (Integer)answer[0];
		byte[] bytes = ((String)answer[1]).getBytes(StandardCharsets.UTF_8);
		System.out.println(method + " " + path + " -> " + status);
		exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			if (status != 204)
			{
				out.write(bytes);
			}
		}
	}

	static Object[] answer(HttpExchange exchange, String method, String path, Map<String, String> query, String body) throws Exception
	{
		long now = System.currentTimeMillis();
		String[] parts = path.split("/");

		// Aspen analytics server
		if (path.startsWith("/aspen/config/") && path.endsWith("/aspenanalytics.json"))
		{
			return ok("standInConfig({\"default\": {\"enabled\": true, \"servicesUrl\": \"" + base + "/aspen/\", \"helloApi\": \"hello\", "
				+ "\"batchApi\": \"batch\", \"batchMode\": \"timed\", \"batchModeAmount\": 2, \"aspenFailureCount\": 3, "
				+ "\"progressReportInterval\": 20, \"adProgressReportInterval\": 20}, \"qa\": {\"progressReportInterval\": 10}})");
		}
		if (path.equals("/aspen/hello"))
		{
			Map<?, ?> hello = (Map<?, ?>)new Json(form(body).get("aspenJson")).value();
			String sessionId = UUID.randomUUID().toString();
			sessions.add(sessionId);
			System.out.println("  hello from " + hello.get("applicationName") + " (" + hello.get("propertyName") + "): session " + sessionId);
			return ok(object("sessionId", sessionId, "throttled", "no", "timestamp", Long.toString(now)));
		}
		if (path.equals("/aspen/batch"))
		{
			Map<?, ?> batch = (Map<?, ?>)new Json(form(body).get("aspenJson")).value();
			if (!sessions.contains(batch.get("sessionId")))
			{
				return new Object[] {400, "{\"error\": \"unknown session\"}"};
			}
			for (Object event : (List<?>)batch.get("events"))
			{
				System.out.println("  event " + ((Map<?, ?>)event).get("eventType") + " " + ((Map<?, ?>)event).get("eventData"));
			}
			return ok("{}");
		}

		// Provider list and token service
		if (path.equals("/mvpd/config.json"))
		{
			return ok(new String(Files.readAllBytes(Paths.get("stubs", "mvpd-config.json")), StandardCharsets.UTF_8));
		}
		if (path.equals("/token"))
		{
			if (query.get("accessToken") == null || query.get("accessToken").isEmpty())
			{
				return ok("<auth><error><code>403</code><msg>accessToken missing</msg></error></auth>");
			}
			String token = "exp=" + (now + HOUR) / 1000 + "~acl=" + query.get("path") + "~mvpd=" + query.get("mvpd");
			return ok("<auth><token>" + token + "~hmac=" + sha256(token + query.get("accessToken")) + "</token></auth>");
		}

		// Adobe Pass: the subscriber's second screen
		if (path.equals("/activate"))
		{
			String[] code = codes.get(String.valueOf(query.get("code")));
			if (code == null || query.get("mvpd") == null)
			{
				return new Object[] {404, "unknown code"};
			}
			devices.put(code[0], new String[] {query.get("mvpd"), "user-" + sha256(code[0] + query.get("mvpd")).substring(0, 8), Long.toString(now + 24 * HOUR)});
			return ok("device " + code[0] + " signed in with " + query.get("mvpd"));
		}

		// Adobe Pass clientless REST API
		if (!path.startsWith("/reggie/") && !path.startsWith("/api/"))
		{
			return new Object[] {404, "not found"};
		}
		// Only the header's presence is checked here, never its HMAC signature. The real
		// clientless API, by contrast, rejects a request whose signature does not match.
		if (exchange.getRequestHeaders().getFirst("Authorization") == null)
		{
			return new Object[] {401, "{\"error\": \"Authorization header missing\"}"};
		}
		if (path.startsWith("/reggie/v1/") && parts.length == 6 && method.equals("DELETE"))
		{
			return new Object[] {codes.remove(parts[5]) != null ? 204 : 404, ""};
		}
		if (path.startsWith("/reggie/v1/") && parts.length == 5 && method.equals("POST"))
		{
			Map<String, String> params = form(body);
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < 7; i++)
			{
				code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
			}
			codes.put(code.toString(), new String[] {params.get("deviceId"), parts[3]});
			long ttl = Long.parseLong(params.getOrDefault("ttl", "1800"));
			return new Object[] {201, "{\"code\": \"" + code + "\", \"requestor\": \"" + parts[3] + "\", \"expires\": " + (now + ttl * 1000)
				+ ", \"info\": " + object("deviceId", params.get("deviceId"), "registrationURL", params.get("registrationURL")) + "}"};
		}
		String[] device = devices.get(String.valueOf(query.get("deviceId")));
		if (path.equals("/api/v1/logout"))
		{
			devices.remove(String.valueOf(query.get("deviceId")));
			return new Object[] {204, ""};
		}
		if (device == null)
		{
			return new Object[] {path.equals("/api/v1/tokens/authn") ? 404 : 403, "{\"error\": \"device not signed in\"}"};
		}
		String requestor = query.get("requestor"), resource = query.get("resource");
		switch (path)
		{
			case "/api/v1/tokens/authn":
				return ok("{\"requestor\": \"" + requestor + "\", \"mvpd\": \"" + device[0] + "\", \"userId\": \"" + device[1] + "\", \"expires\": " + device[2] + "}");
			case "/api/v1/checkauthn":
				return ok("");
			case "/api/v1/authorize":
			case "/api/v1/tokens/authz":
				return ok("{\"resource\": \"" + resource + "\", \"requestor\": \"" + requestor + "\", \"mvpd\": \"" + device[0] + "\", \"expires\": " + (now + HOUR) + "}");
			case "/api/v1/tokens/media":
				String token = "<mediaToken><resource>" + resource + "</resource><mvpd>" + device[0] + "</mvpd><issued>" + now + "</issued></mediaToken>";
				return ok("{\"mvpdId\": \"" + device[0] + "\", \"userId\": \"" + device[1] + "\", \"resource\": \"" + resource + "\", \"requestor\": \"" + requestor
					+ "\", \"expires\": " + (now + HOUR) + ", \"serializedToken\": \"" + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)) + "\"}");
			case "/api/v1/tokens/usermetadata":
				return ok("{\"userId\": \"" + device[1] + "\", \"mvpd\": \"" + device[0] + "\"}");
			default:
				return new Object[] {404, "not found"};
		}
	}

	static Object[] ok(String body)
	{
		return new Object[] {200, body};
	}

	static Map<String, String> form(String text) throws IOException
	{
		Map<String, String> values = new LinkedHashMap<>();
		if (text != null && !text.isEmpty())
		{
			for (String pair : text.split("&"))
			{
				int equals = pair.indexOf('=');
				String key = equals < 0 ? pair : pair.substring(0, equals);
				values.put(URLDecoder.decode(key, "UTF-8"), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return values;
	}

	/** A JSON object of string values, from key, value, key, value... */
	static String object(String... pairs)
	{
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2)
		{
			json.append(i > 0 ? ", " : "").append('"').append(pairs[i]).append("\": ");
			json.append(pairs[i + 1] == null ? "null" : "\"" + pairs[i + 1].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
		}
		return json.append("}").toString();
	}

	static String sha256(String text) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
		{
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** Reads the JSON that Aspen posts into maps, lists and strings. */
	static class Json
	{
		final String text;
		int at;

		Json(String text)
		{
			this.text = text;
		}

		Object value()
		{
			skip();
			char c = text.charAt(at);
			if (c == '{')
			{
				Map<String, Object> map = new LinkedHashMap<>();
				at++;
				while (skip() != '}')
				{
					String key = (String)value();
					skip();
					at++;
					map.put(key, value());
					if (skip() == ',')
					{
						at++;
					}
				}
				at++;
				return map;
			}
			if (c == '[')
			{
				List<Object> list = new ArrayList<>();
				at++;
				while (skip() != ']')
				{
					list.add(value());
					if (skip() == ',')
					{
						at++;
					}
				}
				at++;
				return list;
			}
			if (c == '"')
			{
				StringBuilder string = new StringBuilder();
				while ((c = text.charAt(++at)) != '"')
				{
					if (c == '\\')
					{
						c = text.charAt(++at);
						if (c == 'u')
						{
							c = (char)Integer.parseInt(text.substring(at + 1, at + 5), 16);
							at += 4;
						}
						else if ("bfnrt".indexOf(c) >= 0)
						{
							c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
						}
					}
					string.append(c);
				}
				at++;
				return string.toString();
			}
			int start = at;
			while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0)
			{
				at++;
			}
			// Numbers, true and false are kept as their text.
			String word = text.substring(start, at);
			return word.equals("null") ? null : word;
		}

		char skip()
		{
			while (Character.isWhitespace(text.charAt(at)))
			{
				at++;
			}
			return text.charAt(at);
		}
	}
}
