// Starts the replacement price and image servers on free localhost ports and points the app at them.
package net.brisavia.stubs.servers;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

public class StubServers {
	private final HttpServer mTcgPlayer, mCardShark, mImages;

	/** @param dataDir the folder holding tcgplayer.csv, cardshark.csv, images.csv and images/ (stubs/data). */
	public StubServers(File dataDir) throws IOException {
		mTcgPlayer = start("/x3/phl.asmx/p", new TcgPlayerServer(dataDir));
		mCardShark = start("/API/MTGTracker/Get-Price.aspx", new CardSharkServer(dataDir));
		ImageServer images = new ImageServer(dataDir);
		mImages = start("/Handlers/Image.ashx", images);
		mImages.createContext(ImageServer.BY_NAME, images);
	}

	private static HttpServer start(String path, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, handler);
		server.start();
		return server;
	}

	private static String base(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String tcgPlayerBase() {
		return base(mTcgPlayer);
	}

	public String cardSharkBase() {
		return base(mCardShark);
	}

	public String imageBase() {
		return base(mImages);
	}

	/** Writes the app's server settings so that prices and images come from these servers. */
	public void configure(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("priceServerTcgPlayer", tcgPlayerBase() + "/x3/phl.asmx/p?")
				.putString("priceServerCardShark", cardSharkBase() + "/API/MTGTracker/Get-Price.aspx?")
				.putString("imageServerCard", imageBase() + "/Handlers/Image.ashx?type=card&multiverseid=")
				.putString("imageServerCardByName", imageBase() + ImageServer.BY_NAME)
				.putString("imageServerSetSymbol", imageBase() + "/Handlers/Image.ashx?type=symbol&set=").commit();
	}

	public void stop() {
		mTcgPlayer.stop(0);
		mCardShark.stop(0);
		mImages.stop(0);
	}
}
