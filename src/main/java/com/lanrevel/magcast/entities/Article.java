package com.lanrevel.magcast.entities;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One article of the text version (an <article> element of articles.xml)
 */
public class Article extends BaseEntity
{
	private String title;
	private String pagePath;

	/**
	 * Reads the article
	 * @param parser xml pull parser on the article start tag; on return it sits on the article end tag
	 * @param pagePath path of the article's page file
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public Article(XmlPullParser parser, String pagePath) throws IOException, XmlPullParserException
	{
		this.pagePath = pagePath;

		parser.require(XmlPullParser.START_TAG, null, "article");
		while (parser.next() != XmlPullParser.END_TAG) 
		{
			if (parser.getEventType() != XmlPullParser.START_TAG) 
			{
				continue;
			}

			if (parser.getName().equals("title")) 
			{
				this.title = this.readTag(parser, "title");
			} 
			else 
			{
				this.skip(parser);
			}
		}
	}

	public String getTitle()
	{
		return this.title;
	}

	public String getPagePath()
	{
		return this.pagePath;
	}
}
