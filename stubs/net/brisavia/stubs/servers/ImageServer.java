// Replacement for the card-image and set-symbol hosts: answers placeholder files listed in images.csv.
package net.brisavia.stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

class ImageServer implements HttpHandler {
	static final String BY_NAME = "/global/images/magic/";
	private final File mDir;
	/** Rows: key;file in images/. Keys: card/<multiverseid>, symbol/<set>/<rarity>, magic/<set dir>/<name>. */
	private final Map<String, String> mFiles = new HashMap<String, String>();

	ImageServer(File dataDir) throws IOException {
		mDir = new File(dataDir, "images");
		for (String[] r : StubData.read(new File(dataDir, "images.csv"))) {
			mFiles.put(r[0], r[1]);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = StubData.query(ex);
		String key;
		if (path.startsWith(BY_NAME) && path.endsWith(".jpg")) {
			key = "magic/" + path.substring(BY_NAME.length(), path.length() - 4);
		} else if (StubData.get(q, "type").equals("card")) {
			key = "card/" + StubData.get(q, "multiverseid");
		} else {
			key = "symbol/" + StubData.get(q, "set") + "/" + StubData.get(q, "rarity");
		}
		String file = mFiles.get(key);
		if (file == null) {
			StubData.notFound(ex);
		} else {
			StubData.send(ex, 200, file.endsWith(".png") ? "image/png" : "image/jpeg",
					Files.readAllBytes(new File(mDir, file).toPath()));
		}
	}
}
