/*
 * Reads an XML file with a pull parser into one map from English label to value. Each Table1 child
 * of the root is a row: the names of its child elements, with _xHHHH_ escapes decoded, and their
 * texts pass through StringUtils.crypt into a row map. readParameter picks a branch from the row's
 * Type, and each branch stores Valeur under IntituléGB in the shared mParameters field. Other root
 * children are skipped whole.
 */
package fr.zenbefen.blueeo.services.fiche;

import android.util.Log;
import android.util.Xml;

import fr.zenbefen.blueeo.services.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("deprecation")
public class ModeleEO36Parser {

	private static final String TAG = ModeleEO36Parser.class.getName();

	/**
	 * Filled across all rows and never cleared, so calling parse twice on one instance merges both
	 * files' entries.
	 */
	private Map<String, String> mParameters = new HashMap<String, String>();

	public Map<String, String> parse(File file)  {
		XmlPullParser parser = Xml.newPullParser();

		InputStream in = null;
		// Any exception, from a missing file to a bad escape or a missing Max entry, is only
		// logged, so callers get a possibly partial or empty map.
		try {
			in = new FileInputStream(file);
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// Moves onto the root element so readProfil iterates over its children.
			parser.nextTag();
			readProfil(parser);
		} catch (Exception e) {
			Log.e(TAG, "erreur ", e);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
		return mParameters;
	}

	/**
	 * Consumes the current element and all its descendants by counting depth; for <a><b/></a> the
	 * depth goes 1, 2, 1, 0 and stops after </a>.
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

	private void readProfil(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("Table1")) {
				readParameters(parser);
			} else {
				skip(parser);
			}
		}
	}

	// Parses the contents of a parameter.
	private void readParameters(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Holds one row's child values; a repeated child name keeps only the last value.
		Map<String, String> param = new HashMap<String, String>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			// En cas de valeur non ASCII ou caractère interdit dans un tag XML il est encodé :
			// On recherche les caractère qui commencent par _x
			while (name.indexOf("_x") >= 0) {
				// On décode la chaine de hexadécimal
				int code = Integer
						.parseInt(name.substring(name.indexOf("_x") + 2,
								name.indexOf("_x") + 6), 16);
				// Takes the four hex digits after _x and drops seven characters, so A_x0020_B
				// becomes A, char 32 (a space), then B.
				name = name.substring(0, name.indexOf("_x")) + (char) code
						+ name.substring(name.indexOf("_x") + 7, name.length());
			}

			// Keys and values are stored as crypt returns them, so the later lookups of Type,
			// IntituléGB and Valeur compare against that output.
			String title = StringUtils.crypt(name);
			// Passes the undecoded element name so require matches; readLeaf leaves the parser on
			// the end tag for the loop's next call.
			String value = StringUtils.crypt(readLeaf(parser, parser.getName()));

			if(value.equalsIgnoreCase("Errors")){
				System.out.println("ici");
			}
			param.put(title, value);
		}

		readParameter(param);
	}

	/**
	 * Rows with a missing or unlisted Type add nothing; for C, a Max not starting with + and not V
	 * is handled as a Min/Max choice, otherwise as a range, and M splits Min on commas.
	 */
	private void readParameter(Map<String, String> param) {
		// On extrait le type
		String type = param.get("Type");
		if ("A".equals(type) || "S".equals(type) || "D".equals(type)
				|| "T".equals(type)) {
			readParameterChaine(param);
		} else if ("B".equals(type)) {
			readParameterRangeValue(param);
		} else if ("C".equals(type)) {

			if (!param.get("Max").startsWith("+")
					&& !param.get("Max").equals("V")) {
				readParameterChoixValue(param, new String[] {
						param.get("Min"), param.get("Max") });
			} else {
				readParameterRangeValueChoix(param);
			}
		} else if ("M".equals(type)) {
			readParameterChoixValue(param, param.get("Min").split(","));
		} else if ("F".equals(type) || "X".equals(type)) {
			readParameterAudioValue(param);
		}
	}

	/**
	 * Only this branch trims the value; the others store Valeur exactly as read.
	 */
	private void readParameterRangeValueChoix(Map<String, String> param) {
		String key = param.get("IntituléGB");
		String value = param.get("Valeur");
		value = value.trim();
		mParameters.put(key, value);
	}

	private void readParameterAudioValue(Map<String, String> param) {
		String key = param.get("IntituléGB");
		String value = param.get("Valeur");
		mParameters.put(key, value);
	}

	private void readParameterChoixValue(Map<String, String> param,
			String[] strings) {
		String key = param.get("IntituléGB");
		String value = param.get("Valeur");
		mParameters.put(key, value);
	}

	private void readParameterRangeValue(Map<String, String> param) {
		String key = param.get("IntituléGB");
		String value = param.get("Valeur");
		mParameters.put(key, value);
	}

	private void readParameterChaine(Map<String, String> param) {
		String key = param.get("IntituléGB");
		String value = param.get("Valeur");
		mParameters.put(key, value);
	}

	// Reads the text content of a leaf element with the given tag.
	private String readLeaf(XmlPullParser parser, String tag)
			throws XmlPullParserException, IOException {
		// Fails with XmlPullParserException if the element holds child elements instead of plain
		// text.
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
}
