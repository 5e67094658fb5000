/*
 * SAX handler that builds one CardSharkCardPrice from a price reply: a response element creates
 * the object, and the price, foilprice and url elements fill its fields from their trimmed text.
 */
package net.brisavia.android.mtg.price.cardshark;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CardSharkPriceXMLHandler extends DefaultHandler {

	public CardSharkCardPrice info;

	private String mContent;

	public CardSharkPriceXMLHandler() {
		super();
	}

	/**
	 * The text of one element can arrive over several calls, so each call appends to the buffer
	 * that startElement cleared.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		mContent += String.valueOf(ch, start, length);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		// Float.valueOf throws NumberFormatException on non-numeric text, which stops the parse.
		if (localName.equals("price")) {
			info.price = Float.valueOf(mContent.trim());
		} else if (localName.equals("foilprice")) {
			info.foilPrice = Float.valueOf(mContent.trim());
		} else if (localName.equals("url")) {
			info.url = mContent.trim();
		}

	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		if (localName.equals("response")) {
			info = new CardSharkCardPrice();
		}
		mContent = "";
	}

}
