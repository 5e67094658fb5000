// Stand-in for Android's platform SAX parser factory, whose parsers report local names (the JDK's
// default ones leave localName empty unless namespace-aware). Install on the host with
// System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName()).
package net.brisavia.stubs;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class AndroidSaxParserFactory extends SAXParserFactory {
	private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

	public AndroidSaxParserFactory() {
		mFactory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return mFactory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mFactory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mFactory.getFeature(name);
	}
}
