/*
 * Stand-in for the platform's default SAX parser factory: Android's is namespace-aware, so
 * handlers receive localName; the JVM's default is not. Set with
 * -Djavax.xml.parsers.SAXParserFactory=standin.PlatformSAXParserFactory.
 */
package standin;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class PlatformSAXParserFactory extends SAXParserFactory {
	private final SAXParserFactory delegate = SAXParserFactory.newDefaultInstance();

	public PlatformSAXParserFactory() {
		delegate.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return delegate.newSAXParser();
	}

	/**
	 * The argument is ignored, and isNamespaceAware always answers true, unlike SAXParserFactory,
	 * which stores the given setting and reports it back.
	 */
	@Override
	public void setNamespaceAware(boolean awareness) {
		// the platform parser stays namespace-aware
	}

	@Override
	public boolean isNamespaceAware() {
		return true;
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		delegate.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return delegate.getFeature(name);
	}
}
