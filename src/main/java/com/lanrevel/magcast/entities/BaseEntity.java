package com.lanrevel.magcast.entities;

import com.lanrevel.magcast.helpers.MCXmlParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseEntity extends MCXmlParser
{
	/**
	 * Reads a tag as a string
	 * @param parser xml pull parser
	 * @param tag the tag to read
	 * @return the text between the start and end tag
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	protected String readTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException 
	{
		// The parser must be on a start tag with this name. On return it sits on the matching end
		// tag. Otherwise require throws.
		parser.require(XmlPullParser.START_TAG, null, tag);
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, tag);
		return text;
	}
	
	/**
	 * Reads text as string
	 * @param parser xml pull parser
	 * @return string value between start and end tag 
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	protected String readText(XmlPullParser parser) throws IOException, XmlPullParserException 
	{
		String result = "";
		// An empty element yields no TEXT event, so "" is returned and the parser already sits on
		// the end tag.
		if (parser.next() == XmlPullParser.TEXT) 
		{
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
}
