package com.lanrevel.magcast.helpers;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MCXmlParser
{
	public MCXmlParser()
	{
	}

	/**
	 * Skips the current tag with all its children
	 * @param parser xml pull parser, on the start tag to skip; on return it sits on the matching end tag
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void skip(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		if (parser.getEventType() != XmlPullParser.START_TAG) 
		{
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) 
		{
			switch (parser.next()) 
			{
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
