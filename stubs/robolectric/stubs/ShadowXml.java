package stubs;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Stand-in for Android's native Expat parser behind Xml.parse(String, ContentHandler), which
 * Robolectric lacks: a Robolectric shadow over the JDK's namespace-aware SAX parser. Registered
 * in the tests' robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml
{
	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(new InputSource(new StringReader(xml)));
		}
		catch(ParserConfigurationException | IOException e)
		{
			// Failures become a SAXException here, whereas Android's own Xml.parse turns an
			// IOException into an AssertionError.
			throw new SAXException(e);
		}
	}
}
