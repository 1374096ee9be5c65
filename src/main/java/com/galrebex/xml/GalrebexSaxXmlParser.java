/*
 * Runs one SAX parse of the stored stream through a new GalrebexSaxXmlHandler, passing the
 * optional Handler on to it. parse swallows every failure: it logs it, sends XML_ERROR when a
 * Handler exists, and returns null. parse2 wraps SAX and configuration errors in
 * ParseFailedException and lets IOException through. When a Handler is given, the returned list is
 * empty because results go out as messages.
 */
package com.galrebex.xml;

import android.os.Handler;
import android.util.Log;

import com.galrebex.common.Common;
import com.galrebex.exception.ParseFailedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class GalrebexSaxXmlParser {

	private InputStream inputStream;
	private Handler handler;
	/**
	 * The message what value sent to the Handler when parse fails.
	 */
	private final int XML_ERROR = 20;

	public GalrebexSaxXmlParser(InputStream inputStream, Handler handler) {
		this.inputStream = inputStream;
		this.handler = handler;
	}

	/**
	 * Returns null on any failure.
	 */
	public List<Object> parse() {
		List<Object> result = null;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = factory.newSAXParser();
			GalrebexSaxXmlHandler xmlHandler = new GalrebexSaxXmlHandler(this.handler);
			parser.parse(inputStream, xmlHandler);
			result = xmlHandler.getResult();
		} catch (Exception e) {
			// String.valueOf turns a null message into the text "null".
			Log.e("GalrebexXml", String.valueOf(e.getMessage()));
			if (handler != null) {
				handler.sendEmptyMessage(XML_ERROR);
			}
		}
		return result;
	}

	public List<Object> parse2() throws IOException, ParseFailedException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			GalrebexSaxXmlHandler xmlHandler = new GalrebexSaxXmlHandler(this.handler);
			XMLReader xr = parser.getXMLReader();
			xr.setContentHandler(xmlHandler);
			// Only the content handler is set on the reader; an IOException from reading the
			// stream propagates unwrapped.
			xr.parse(new InputSource(inputStream));
			return xmlHandler.getResult();
		} catch (SAXException e) {
			throw new ParseFailedException(Common.wrap(e));
		} catch (ParserConfigurationException e) {
			throw new ParseFailedException(Common.wrap(e));
		}
	}
}
