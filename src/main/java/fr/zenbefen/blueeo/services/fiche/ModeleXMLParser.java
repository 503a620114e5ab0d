/*
 * Reads an XML template file into a map from each Parametre element's key attribute to its text.
 * When the root is Template, its type attribute must equal the card type, ignoring case, or
 * TemplateNoMatchException is thrown before any parameter is read. Other elements are skipped with
 * their content, and I/O or parse errors are logged while the map built so far is returned.
 */
package fr.zenbefen.blueeo.services.fiche;

import android.util.Log;
import android.util.Xml;

import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.services.exceptions.TemplateNoMatchException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ModeleXMLParser {

	private static final String TAG = FicheXMLParser.class.getName();

	@SuppressWarnings("deprecation")
	public Map<String, String> parse(File file, PojoCarte.TYPE typeCarte)
			throws TemplateNoMatchException {
		XmlPullParser parser = Xml.newPullParser();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			if (parser.getName().equals("Template")) {
				// A missing type attribute gives null, which never matches, so such a template is
				// rejected too.
				String type = parser.getAttributeValue(null, "type");
				// On vérifie que le template correspond à la carte
				if (!typeCarte.toString().equalsIgnoreCase(type)) {
					// Not caught below, so it reaches the caller; the finally block still closes
					// the stream.
					throw new TemplateNoMatchException();
				}
			}
			readTemplate(parser, typeCarte);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "erreur ", e);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "erreur ", e);
		} catch (IOException e) {
			Log.e(TAG, "erreur ", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return mParameters;
	}

	private void readTemplate(XmlPullParser parser, PojoCarte.TYPE typeCarte)
			throws XmlPullParserException, IOException, TemplateNoMatchException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("Parametre")) {
				// A missing key attribute stores under a null key; a repeated key keeps the last
				// value.
				String key = parser.getAttributeValue(null, "key");
				String value = readLeaf(parser, "Parametre");
				mParameters.put(key, value);
			} else {
				skip(parser);
			}
		}

	}

	/**
	 * Shared by readTemplate and parse and never cleared, so repeated parse calls on one instance
	 * merge their entries.
	 */
	private Map<String, String> mParameters = new HashMap<String, String>();

	// Reads the text content of a leaf element with the given tag.
	private String readLeaf(XmlPullParser parser, String tag)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, tag);
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, tag);
		return title;
	}

	// Extracts the text value of the current element, or an empty string.
	private String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Requires a start tag; counts depth so the element and all its descendants are consumed.
	 */
	private static void skip(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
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
