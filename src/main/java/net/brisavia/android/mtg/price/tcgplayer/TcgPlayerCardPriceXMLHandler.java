/*
 * SAX handler that turns a product reply into a TcgPlayerCardPrice. A product element creates the
 * object, and the avgprice, lowprice, hiprice, foilavgprice, id and link elements set its fields
 * from their trimmed text. Text is gathered across characters calls and cleared at the start of
 * every element.
 */
package net.brisavia.android.mtg.price.tcgplayer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TcgPlayerCardPriceXMLHandler extends DefaultHandler {

	public TcgPlayerCardPrice info;

	private String mContent = "";

	public TcgPlayerCardPriceXMLHandler() {
		super();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mContent += String.valueOf(ch, start, length);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

		// Prices go through Float.valueOf, so non-numeric text throws NumberFormatException, which
		// getPrice passes on to its caller. foilavgprice fills foilPrice.
		if (localName.equals("avgprice")) {
			info.avgPrice = Float.valueOf(mContent.trim());

		} else if (localName.equals("lowprice")) {
			info.lowPrice = Float.valueOf(mContent.trim());

		} else if (localName.equals("hiprice")) {
			info.hiPrice = Float.valueOf(mContent.trim());

		} else if (localName.equals("foilavgprice")) {
			info.foilPrice = Float.valueOf(mContent.trim());

		} else if (localName.equals("id")) {
			info.tcgPlayerId = mContent.trim();

		} else if (localName.equals("link")) {
			info.setUrl(mContent.trim());
		}

	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		// A later product element replaces info, so the last product in the reply is the one
		// returned.
		if (localName.equals("product")) {
			info = new TcgPlayerCardPrice();
		}
		mContent = "";
	}

}
