/*
 * Reads an update description XML into three lists: firmware entries, application entries, and
 * blueeoservice entries. The application entries come from elements whose name the running
 * application supplies. parse walks the whole document and hands each matching start tag to a
 * reader method. Each reader loops until its own end tag. Leaf text goes through readLeaf, and
 * unknown children are consumed by skip, so the parser always sits on the element's end tag when
 * the reader returns. Errors are logged, not thrown, and the lists keep whatever was read before
 * the failure. The getters return null until parse has been called.
 */
package fr.zenbefen.blueeo.services.ftp;

import android.util.Log;
import android.util.Xml;

import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.licence.registry.SharedPreferencesManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FirmwareXMLParser {

	private final static String TAG = FirmwareXMLParser.class.getCanonicalName();

	private List<Firmware> firmwares;
	private List<BlueEO> blueEOVersions;
	private List<BlueEOService> blueEOServiceVersions;

	public List<Firmware> getFirmwares() {
		return firmwares;
	}

	public List<BlueEO> getBlueEOVersions() {
		return blueEOVersions;
	}

	public List<BlueEOService> getBlueEOServiceVersions() {
		return blueEOServiceVersions;
	}

	/**
	 * Each call replaces the three lists, so the results of an earlier call are dropped even if
	 * this one fails at once.
	 */
	public void parse(InputStream stream) {
		this.firmwares = new ArrayList<>();
		this.blueEOVersions = new ArrayList<>();
		this.blueEOServiceVersions = new ArrayList<>();

		XmlPullParser parser = Xml.newPullParser();
		try {
			SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(AbstractApplication.getInstance());
			// With namespaces off, getName returns the raw tag text, prefix included, which the
			// string comparisons rely on.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, "UTF-8");
			// Moves onto the root start tag. readFirmwares calls next before testing, so the root
			// element itself is never matched against the names.
			parser.nextTag();
			readFirmwares(parser, "", "",sharedPreferencesManager);

		} catch (Exception e) {
			Log.e(TAG, "erreur ", e);
		} finally {
			// Closes the stream even when parsing failed.
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ignore) {
			}
		}
	}

	private void readFirmwares(XmlPullParser parser, String owner, String repo, SharedPreferencesManager sharedPreferencesManager) throws XmlPullParserException, IOException {
		// Unknown elements are not skipped: their children are scanned as well
		while (parser.next() != XmlPullParser.END_DOCUMENT) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			if (parser.getName().equals("firmware")) {
				Firmware firmware = readFirmware(parser, sharedPreferencesManager);
				this.firmwares.add(firmware);
			} else if (parser.getName().equals(AbstractApplication.getInstance().getXmlNode())) {
				BlueEO blueEO = readBueEO(parser, sharedPreferencesManager);
				this.blueEOVersions.add(blueEO);
			} else if (parser.getName().equals("blueeoservice")) {
				BlueEOService BlueEOService = readBueEOService(parser, sharedPreferencesManager);
				this.blueEOServiceVersions.add(BlueEOService);
			}
		}
	}

	private BlueEOService readBueEOService(XmlPullParser parser, SharedPreferencesManager sharedPreferencesManager) throws XmlPullParserException, IOException {
		BlueEOService blueEOService = new BlueEOService();
		// An empty element such as <blueeoservice/> ends the loop at once and yields an object
		// whose fields are all null.
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Leaves that contain child elements make readLeaf throw, which aborts the whole
			// parse.
			if (name.equals("androidMin")) {
				blueEOService.AndroidMin = readLeaf(parser, "androidMin");
			} else if (name.equals("androidMax")) {
				blueEOService.AndroidMax = readLeaf(parser, "androidMax");
			} else if (name.equals("version")) {
				blueEOService.Version = readLeaf(parser, "version");
			} else if (name.equals("voices")) {
				blueEOService.Voices = readLeaf(parser, "voices");
			} else if (name.equals("apk")) {
				blueEOService.Apk = readLeaf(parser, "apk");
			} else if (name.equals("md5")) {
				blueEOService.Md5 = readLeaf(parser, "md5");

			} else {
				skip(parser);
			}
		}
		return blueEOService;
	}

	private BlueEO readBueEO(XmlPullParser parser, SharedPreferencesManager sharedPreferencesManager) throws XmlPullParserException, IOException {
		BlueEO blueEO = new BlueEO();
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("androidMin")) {
				blueEO.AndroidMin = readLeaf(parser, "androidMin");
			} else if (name.equals("androidMax")) {
				blueEO.AndroidMax = readLeaf(parser, "androidMax");
			} else if (name.equals("version")) {
				blueEO.Version = readLeaf(parser, "version");
			} else if (name.equals("apk")) {
				blueEO.Apk = readLeaf(parser, "apk");
			} else if (name.equals("md5")) {
				blueEO.Md5 = readLeaf(parser, "md5");

			} else {
				skip(parser);
			}
		}
		return blueEO;
	}

	private Firmware readFirmware(XmlPullParser parser, SharedPreferencesManager sharedPreferencesManager) throws XmlPullParserException, IOException {
		Firmware firmware = new Firmware();
		// The first END_TAG seen here is always this element's own, because every child is fully
		// consumed by readLeaf, readMajors, readTypes or skip.
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("type")) {
				firmware.type = readLeaf(parser, "type");
			} else if (name.equals("version")) {
				firmware.version = readLeaf(parser, "version");
				// For "3.2.1" this adds "3". An empty version throws
				// StringIndexOutOfBoundsException and ends parsing. Majors from a majors element
				// are added in document order alongside this value.
				firmware.majors.add(firmware.version.substring(0, 1));
			} else if (name.equals("pair")) {
				firmware.pair = readLeaf(parser, "pair");
			} else if (name.equals("pairsum")) {
				firmware.pairmd5 = readLeaf(parser, "pairsum");
			} else if (name.equals("impair")) {
				firmware.impair = readLeaf(parser, "impair");
			} else if (name.equals("impairsum")) {
				firmware.impairmd5 = readLeaf(parser, "impairsum");
			} else if (name.equals("majors")) {
				readMajors(parser, firmware);
			} else if (name.equals("types")) {
				readTypes(parser, firmware);
			} else {
				skip(parser);
			}
		}
		return firmware;
	}

	private void readMajors(XmlPullParser parser, Firmware firmware) throws IOException, XmlPullParserException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// Any child name is accepted. For example, <majors><m>3</m><m>4</m></majors> adds "3"
			// and then "4".
			firmware.majors.add(readLeaf(parser, parser.getName()));
		}
	}

	private void readTypes(XmlPullParser parser, Firmware firmware) throws IOException, XmlPullParserException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			firmware.types.add(readLeaf(parser, parser.getName()));
		}
	}

	/**
	 * Counts nesting until the matching end tag. For <a><b/></a> entered on a, the depth goes 1,
	 * 2, 1, 0 and stops on </a>.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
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

	private String readLeaf(XmlPullParser parser, String kind) throws XmlPullParserException, IOException {
		// A null namespace matches any namespace. A different event or name throws
		// XmlPullParserException.
		parser.require(XmlPullParser.START_TAG, null, kind);
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, kind);
		return title;
	}

	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		// For an empty element such as <apk></apk>, next is already the END_TAG, so "" is returned
		// and no nextTag is needed. Otherwise nextTag steps past the text to the end tag.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

}
