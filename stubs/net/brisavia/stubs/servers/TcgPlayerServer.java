// Replacement for the TCGPlayer partner price service (x3/phl.asmx/p): answers from tcgplayer.csv.
package net.brisavia.stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

class TcgPlayerServer implements HttpHandler {
	/** Rows: card name;set (sets.tcg_player_id);product id;low;avg;high;foil avg. */
	private final List<String[]> mRows;

	TcgPlayerServer(File dataDir) throws IOException {
		mRows = StubData.read(new File(dataDir, "tcgplayer.csv"));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = StubData.query(ex);
		String name = StubData.get(q, "p").trim();
		String set = StubData.get(q, "s");
		String[] r = StubData.find(mRows, name, set);
		if (r != null) {
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<products><product><id>" + r[2]
					+ "</id><hiprice>" + r[5] + "</hiprice><lowprice>" + r[3] + "</lowprice><avgprice>" + r[4]
					+ "</avgprice><foilavgprice>" + r[6] + "</foilavgprice><link>" + StubData.base(ex)
					+ "/product/" + r[2] + "</link></product></products>";
			StubData.send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
			return;
		}
		StubData.notFound(ex);
	}
}
