// Replacement-server helper: reads the servers' ';'-separated data files, queries and answers.
package net.brisavia.stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StubData {
	/** Rows of a data file, skipping blank lines and '#' comments. */
	static List<String[]> read(File file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				rows.add(line.split(";", -1));
			}
		}
		return rows;
	}

	/** The first row for a card name (any case) in the given set, or in any set when none is given; null if none. */
	static String[] find(List<String[]> rows, String name, String set) {
		for (String[] r : rows) {
			if (r[0].equalsIgnoreCase(name) && (set.isEmpty() || r[1].equalsIgnoreCase(set))) {
				return r;
			}
		}
		return null;
	}

	/** Form-decoded query parameters; absent ones read as "". */
	static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return q;
	}

	static String get(Map<String, String> q, String key) {
		return q.containsKey(key) ? q.get(key) : "";
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	static String base(HttpExchange ex) {
		return "http://" + ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
	}
}
