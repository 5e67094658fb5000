// Replacement for the CardShark price service (API/MTGTracker/Get-Price.aspx): answers from cardshark.csv.
package net.brisavia.stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

class CardSharkServer implements HttpHandler {
	/** Rows: card name;set (sets.cardSharkName);price;foil price. */
	private final List<String[]> mRows;

	CardSharkServer(File dataDir) throws IOException {
		mRows = StubData.read(new File(dataDir, "cardshark.csv"));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = StubData.query(ex);
		String name = StubData.get(q, "CardName");
		String set = StubData.get(q, "CardSet");
		String[] r = StubData.find(mRows, name, set);
		if (r != null) {
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response><price>" + r[2]
					+ "</price><foilprice>" + r[3] + "</foilprice><url>" + StubData.base(ex) + "/card/"
					+ URLEncoder.encode(r[0], "UTF-8") + "</url></response>";
			StubData.send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
			return;
		}
		StubData.notFound(ex);
	}
}
