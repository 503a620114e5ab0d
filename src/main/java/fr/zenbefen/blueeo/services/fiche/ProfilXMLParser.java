/*
 * Reads a profile XML asset into a list of descriptors, one for each "Table1" element. parse opens
 * the asset, readProfil walks the root's children, and readParameters turns each table's child
 * elements into a map from decoded tag name to text. readParameter then picks a builder from the
 * "Type" entry, and the builder wraps a Chaine, RangeInt, InfinitRangeInt, Choix or Audio in a
 * Descriptor. An exception anywhere is logged and stops the reading, and parse returns whatever
 * descriptors were collected before it.
 */
package fr.zenbefen.blueeo.services.fiche;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import fr.zenbefen.blueeo.domain.eop.descriptors.AbstractDescriptor;
import fr.zenbefen.blueeo.domain.eop.descriptors.Descriptor;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;
import fr.zenbefen.blueeo.domain.eop.parametres.Chaine;
import fr.zenbefen.blueeo.domain.eop.parametres.Choix;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeInt;
import fr.zenbefen.blueeo.services.AbstractApplication;
import fr.zenbefen.blueeo.services.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfilXMLParser {
	private static final String TAG = FicheXMLParser.class.getName();
	
	/**
	 * Static and filled on the first call, so every instance reuses the AssetManager of the first
	 * Context passed in.
	 */
	public static AssetManager Templates = null;

	private static InputStream getFromAssets(String fichier,Context pContext) throws UnsupportedEncodingException, IOException {
		if (Templates == null) {
			Templates = pContext.getAssets();
		}
		InputStream result;
		result = Templates.open(fichier);
		return result;
	}

	/**
	 * Never returns null: on any failure the list holds only the tables read before the error.
	 */
	public List<AbstractDescriptor> parse(String pAssetName) {
		List<AbstractDescriptor> fiche = new ArrayList<AbstractDescriptor>();
		XmlPullParser parser = Xml.newPullParser();
		InputStream stFichierXML = null;
		try {
			stFichierXML = getFromAssets(pAssetName, AbstractApplication.getInstance());
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stFichierXML, null);
			// Moves to the root start tag, so readProfil's loop starts among the root's children.
			parser.nextTag();
			readProfil(parser, fiche);
		} catch (Exception e) {
			Log.e(TAG, "erreur ", e);
		}
		finally {
			if (stFichierXML!=null) {
				try {
					stFichierXML.close();
				} catch (IOException e) {}
			}
		}
		return fiche;
	}

	/**
	 * Consumes a whole element by counting depth. For <a><b/></a>: b's start makes depth 2, b's
	 * end makes it 1, and a's end makes it 0, so the loop stops just after a's end tag.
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

	private void readProfil(XmlPullParser parser, List<AbstractDescriptor> fiche)
			throws XmlPullParserException, IOException {
		// Every child start tag is fully consumed by readParameters or skip, so the next END_TAG
		// seen here is the root's own.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("Table1")) {
				readParameters(parser, fiche);
			} else {
				skip(parser);
			}
		}
	}

	private void readParameters(XmlPullParser parser,
			List<AbstractDescriptor> fiche) throws XmlPullParserException,
			IOException {
		Map<String, String> infos = new HashMap<String, String>();
		// Each child is consumed through its end tag by readLeaf, so this loop ends on the table's
		// END_TAG.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// decode escaped characters of the form _xHHHH_ in tag names
			while (name.indexOf("_x")>=0) {
				// Example: "Long_x002E_" takes the four hex digits "002E", which give '.'. The
				// rest is taken from index+7, which drops the trailing underscore and leaves
				// "Long.".
				char c = (char)Integer.parseInt(name.substring(name.indexOf("_x")+2, name.indexOf("_x")+6),16);
				name = name.substring(0, name.indexOf("_x"))+c+name.substring(name.indexOf("_x")+7, name.length());
			}
			name = StringUtils.crypt(name);
			// Passes the raw tag name, because readLeaf's require checks it against the parser and
			// the decoded name no longer matches.
			String data = StringUtils.crypt(readLeaf(parser, parser.getName()));
			data = data.replaceAll("ÿ", "");
			if (data.equalsIgnoreCase("Errors")) {
				System.out.println("ici");
			}
			// If a tag repeats, the later value replaces the earlier one.
			infos.put(name, data);
		}
		readParameter(infos, fiche);
	}

	private void readParameter(Map<String, String> infos,
			List<AbstractDescriptor> fiche) {
		// A missing or unknown Type leaves d null, so that table adds nothing.
		String type = infos.get("Type");
		AbstractDescriptor d = null;
		if ("A".equals(type) || "S".equals(type) || "D".equals(type) || "T".equals(type)) {
			d = readParameterChaine(infos);
		}
		else if ("B".equals(type)) {
			d = readParameterRangeValue(infos);
		}
		else if ("C".equals(type)) {
			// ++
			if (infos.get("Max").startsWith("+") || infos.get("Max").equals("V")) {
				// Max "+", "++" or "V" selects a range of choices. Any other Max makes Min and Max
				// the two choices.
				d = readParameterRangeValueChoix(infos);
			}
			// 0,1
			else {
				d = readParameterChoixValue(infos,new String[]{infos.get("Min") , infos.get("Max")});
			}
		}
		else if ("M".equals(type)) {
			// Example: Min "a,b,c" gives three choices. Max is not used for this type.
			d = readParameterChoixValue(infos,infos.get("Min").split(","));
		}
		else if ("F".equals(type) || "X".equals(type)) {
			d = readParameterAudioValue(infos);
		}
		if (d!=null)
			fiche.add(d);
	}

	private AbstractDescriptor readParameterRangeValueChoix(Map<String, String> infos) {
		Descriptor d = new Descriptor();
		// A missing or non-numeric "Long." throws here. The exception reaches parse and ends the
		// whole read, not just this table.
		int length = (Integer.parseInt(infos.get("Long.")));
		String comment = infos.get("IntituléGB");

		// A Valeur that starts with "+" gives 0 instead of a parsed number.
		final int valeur = infos.get("Valeur").trim().startsWith("+") ? 0  : Integer.parseInt(infos.get("Valeur").trim());
		final int min =Integer.parseInt((infos.get("Min")));
		String str = infos.get("Max");
		// "++" or "V" give 19 and any other Max, such as "+", gives 9.
		final int max = (str.equals("++") || str.equals("V")) ? 19 : 9;
		final String comment_fr=infos.get("IntituléFR");
		final String access=infos.get("Affiche");
		final String modify=infos.get("Niveau");
		InfinitRangeInt ic = new InfinitRangeInt(comment, valeur, min, max);
		ic.setSize(length);
		d.setClassOf(ic);
		d.setDefaultModifiable(modify);
		d.setDefaultVisible(access);
		d.setDefaultLibelle(comment_fr);
		return d;
	}

	private AbstractDescriptor readParameterAudioValue(Map<String, String> infos) {
		Descriptor d = new Descriptor();
		int length = (Integer.parseInt(infos.get("Long.")));
		String description = infos.get("IntituléGB");
		String comment_fr=infos.get("IntituléFR");
		String access=infos.get("Affiche");
		String modify=infos.get("Niveau");
		final String datas=infos.get("Valeur");
		// Min is read as the frame count for AudioFile, and length serves as its MaxLength and as
		// both sizes.
		final int nbrTrames =Integer.parseInt(infos.get("Min"));
		AudioFile mySpeaker = new AudioFile(nbrTrames,datas);
		mySpeaker.MaxLength = length;
		Audio ic = new Audio(description,mySpeaker);
		ic.setSize(length);
		ic.setSpecialSize(length);
		d.setClassOf(ic);
		d.setDefaultModifiable(modify);
		d.setDefaultVisible(access);
		d.setDefaultLibelle(comment_fr);
		return d;
	}

	private AbstractDescriptor readParameterChoixValue(Map<String, String> infos,String[] choix) {
		Descriptor d = new Descriptor();
		int length = (Integer.parseInt(infos.get("Long.")));
		String comment = infos.get("IntituléGB");
		final String datas=infos.get("Valeur");
		final String comment_fr=infos.get("IntituléFR");
		final String access=infos.get("Affiche");
		final String modify=infos.get("Niveau");
		Choix ic = new Choix(comment, datas, length);
		// Replaces the choices with the array given by readParameter.
		ic.Choix = choix;
		ic.setSize(length);
		d.setClassOf(ic);
		d.setDefaultModifiable(modify);
		d.setDefaultVisible(access);
		d.setDefaultLibelle(comment_fr);
		return d;
	}

	private AbstractDescriptor readParameterRangeValue(Map<String, String> infos) {
		Descriptor d = new Descriptor();
		int length = (Integer.parseInt(infos.get("Long.")));
		String comment = infos.get("IntituléGB");
		int valeur=0;
		try {
			// Unlike the other builders, a bad Valeur is only logged and the value falls back to
			// 0.
			valeur = Integer.parseInt(infos.get("Valeur").trim());
		}
		catch(Exception e) {
			Log.w(TAG, "Erreur parsing profile");
		}
		// A missing or empty Min gives 1.
		final int min =StringUtils.isNullOrEmpty(infos.get("Min")) ? 1 : Integer.parseInt((infos.get("Min")));
		final int max =Integer.parseInt((infos.get("Max")));
		final String comment_fr=infos.get("IntituléFR");
		final String access=infos.get("Affiche");
		final String modify=infos.get("Niveau");
		RangeInt ic = new RangeInt(comment, valeur, min, max);
		ic.setSize(length);
		d.setClassOf(ic);
		d.setDefaultModifiable(modify);
		d.setDefaultVisible(access);
		d.setDefaultLibelle(comment_fr);
		return d;
	}

	private AbstractDescriptor readParameterChaine(Map<String, String> infos) {
		Descriptor d = new Descriptor();
		int length = (Integer.parseInt(infos.get("Long.")));
		String description = infos.get("IntituléGB");
		String comment_fr=infos.get("IntituléFR");
		String access=infos.get("Affiche");
		String modify=infos.get("Niveau");
		final String datas=infos.get("Valeur");
		Chaine mySpeaker = new Chaine(description,datas,length);
		// Max is stored as text without being parsed.
		mySpeaker.extra = infos.get("Max");
		mySpeaker.setSize(length);
		d.setClassOf(mySpeaker);
		d.setDefaultModifiable(modify);
		d.setDefaultVisible(access);
		d.setDefaultLibelle(comment_fr);
		return d;
	}



	private String readLeaf(XmlPullParser parser, String name)
			throws XmlPullParserException, IOException {
		// Fails unless the parser is on the start tag of this name.
		parser.require(XmlPullParser.START_TAG, null, name);
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, name);
		return title;
	}

	private String readText(XmlPullParser parser) throws IOException,XmlPullParserException {
		String result = "";
		// For an empty element, next() already lands on END_TAG and the result is "". With text,
		// nextTag moves on to the end tag. Either way readLeaf's second require sees the end tag.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
}
