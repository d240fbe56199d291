/*
 * Streams assets/phonetic.xml once through an XmlPullParser and builds the Data object in a single
 * pass. The root's attributes become the letter classes, and every pattern, rule and match is
 * attached to the most recently opened element of the enclosing kind. Nesting is read from the
 * order of start tags alone; end tags, text and other events are skipped. The asset stream is
 * closed in every case, and any parse or I/O error propagates to the caller.
 */
package com.cytalia.avro;

import android.content.Context;
import android.util.Xml;

import com.cytalia.avro.phonetic.Data;
import com.cytalia.avro.phonetic.Match;
import com.cytalia.avro.phonetic.Pattern;
import com.cytalia.avro.phonetic.Rule;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phonetic table from the app's assets/phonetic.xml: a root element "phonetic" with the
 * attributes vowel, consonant and casesensitive, holding "pattern" elements (find, replace), each
 * with optional "rule" elements (replace) holding "match" elements (type, scope, value,
 * negative).
 */
public class PhoneticXmlLoader implements PhoneticLoader {
	private static final String FILE = "phonetic.xml";

	private Context context;

	public PhoneticXmlLoader(Context context) {
		this.context = context;
	}

	@Override
	public Data getData() throws Exception {
		InputStream in = context.getAssets().open(FILE);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");

			List<Pattern> patterns = new ArrayList<Pattern>();
			// These start empty, so a file whose root lacks these attributes, or has no "phonetic"
			// element at all, still yields non-null strings.
			String vowel = "", consonant = "", casesensitive = "";
			Pattern pattern = null;
			Rule rule = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				if (tag.equals("phonetic")) {
					vowel = attribute(parser, "vowel");
					consonant = attribute(parser, "consonant");
					casesensitive = attribute(parser, "casesensitive");
				} else if (tag.equals("pattern")) {
					pattern = new Pattern(attribute(parser, "find"), attribute(parser, "replace"));
					patterns.add(pattern);
				} else if (tag.equals("rule")) {
					rule = new Rule(attribute(parser, "replace"));
					// The rule joins the pattern opened most recently, because the loop tracks
					// only the latest pattern and ignores end tags.
					pattern.getRules().add(rule);
				} else if (tag.equals("match")) {
					// negative is true only for the exact text "true"; "TRUE", "1" or a missing
					// attribute all read as false.
					rule.getMatches().add(new Match(attribute(parser, "type"), attribute(parser, "scope"),
							attribute(parser, "value"), "true".equals(attribute(parser, "negative"))));
				}
			}
			return new Data(patterns, vowel, consonant, casesensitive);
		} finally {
			in.close();
		}
	}

	/**
	 * A missing attribute reads as the empty string.
	 */
	private static String attribute(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		return value == null ? "" : value;
	}
}
