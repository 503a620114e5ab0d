/*
 * Reads a licence XML stream with an Android pull parser in two modes. check scans the text before
 * the first fiches element for a client id. parse walks the whole document and stores every
 * attribute and non-blank text under a backslash path built from the enclosing element names,
 * using SharedPreferencesManager; values whose path contains securites are also added to the
 * profile database. Each call to check or parse counts one file, and parse scales the progress it
 * reports by that count over the file total given to the constructor.
 */
package fr.zenbefen.blueeo.services.licence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.repository.datasource.DbDataSource;
import fr.zenbefen.blueeo.services.R;
import fr.zenbefen.blueeo.services.licence.registry.SharedPreferencesManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * LicenceXMLParser 
 * Lecture du XML de licence :
 * charge la licence dans la base de profils et la bdd (sharedPreferences)
 *
 */
public class LicenceXMLParser {

	private static final String TAG = LicenceXMLParser.class.getCanonicalName();
	private Context context;

	private LicenceManager.LoadingListener loadingListener;
	/**
	 * Number of files expected in this load; it divides the progress, so zero makes the first
	 * progress step throw, and parse catches that and ends the load.
	 */
	private int mFileNbr;
	/**
	 * Incremented by both check and parse, so checking a file before parsing it advances the
	 * progress scale twice.
	 */
	private int mCurrentFile = 0;

	/**
	 * loadingListener may be null, in which case no progress is reported.
	 */
	public LicenceXMLParser(Context context, LicenceManager.LoadingListener loadingListener, int mFileNbr) {
		this.context = context;
		this.loadingListener = loadingListener;
		this.mFileNbr = mFileNbr;
	}

	/**
	 * Vérifie la présence du client_id dans le XML
	 * @param in flux XML de la licence
	 * @param client_id identifiant client recherche
	 */
	public boolean check(InputStream in, String client_id)
	{
		boolean result=false;
		mCurrentFile++;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setFeature(
					XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect it from the stream.
			parser.setInput(in, null);
			// Moves to the root start tag, so the root element name is the first entry of the path
			// list in the helpers.
			parser.nextTag();
			// Any parsing failure is logged and leaves the result false; the finally block closes
			// the stream whether or not parsing succeeded.
			result = checkLicence(parser, "", "", client_id);
		} catch (Exception e ) {
			Log.e(TAG, "erreur ", e);
		} finally {
			Log.d(TAG, "Parsing terminé");
			try {
				if(in!=null) {
					in.close();
				}
			} catch (IOException ignored) {}
		}
		return result;
	}
	/**
	 * Point d'entree du processus de parsing des parametres recu par XML
	 */
	public void  parse(InputStream in) {
		mCurrentFile++;
		XmlPullParser parser = Xml.newPullParser();
		try {
			// Created per call, so its SubKey path starts fresh for each document.
			SharedPreferencesManager rc = new SharedPreferencesManager(context);
			parser.setFeature(
					XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			// name is passed empty and is the key used for text nodes, so text is stored directly
			// at its element's path.
			readLicence(parser, "", "", rc);
		} catch (Exception e ) {
			Log.e(TAG, "erreur ", e);
		} finally {
			Log.d(TAG, "Parsing terminé");
			try {
				if(in!=null) {
					in.close();
				}
			} catch (IOException ignored) {}
		}

	}
	/**
	 * Verifier la presence du client_id dans le flux XML
	 * @param client_id identifiant client recherche
	 * @return vrai si le client_id est present avant la balise "fiches"
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private boolean checkLicence(XmlPullParser parser, String ns, String name, String client_id)
			throws XmlPullParserException, IOException {
		boolean result = false;
		List<String> parents = new ArrayList<>();
		parents.add(parser.getName());
		// Scanning stops at the first fiches start tag, so only text before it can match; once a
		// match sets the result, later text cannot clear it.
		while (parser.next() != XmlPullParser.END_DOCUMENT) 
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				parents.add(parser.getName());
				if(parser.getName().equalsIgnoreCase("fiches"))break;
				continue;
			} 
			else if (parser.getEventType() == XmlPullParser.TEXT) {
				String sParamValue = parser.getText();
				// The comparison ignores case and also accepts the literal shown, whatever
				// client_id is; text is not trimmed, so whitespace around the id prevents a match.
				if(sParamValue.equalsIgnoreCase(client_id)
						||sParamValue.equalsIgnoreCase("CLIENT_ID_PLACEHOLDER")){
					result = true;
				}
				continue;
			}
			if (parser.getEventType() == XmlPullParser.END_TAG) {
				parents.remove(parser.getName());
			}
		}
		return result;
	}
	/**
	 * Enregistre la licence dans la base de profils et la bdd (sharedPreferences)
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void readLicence(XmlPullParser parser, String ns, String name, SharedPreferencesManager rc)
			throws XmlPullParserException, IOException {
		List<String> parents = new ArrayList<>();
		parents.add(parser.getName());

		ParametreDataMapper pMapper = new ParametreDataMapper(context);

		// Loads the settings defaults into the default preferences before STORE is read; with
		// readAgain false they are applied only once.
		PreferenceManager.setDefaultValues(context,
				R.xml.appsettings_preferences, false);
		SharedPreferences sharedPrefs =PreferenceManager.getDefaultSharedPreferences(context);

		int progress;
		// licsize stays -1 until a licsize attribute is read, and progress is reported only once
		// it is positive.
		int licsize = -1;
		int currentLicsize = 0;
		while (parser.next() != XmlPullParser.END_DOCUMENT) 
		{
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				parents.add(parser.getName());
				// This runs before the tag's own attributes are read, so a licsize attribute
				// counts from the next tag on; each later tag whose name starts with param adds
				// one step.
				if(loadingListener != null
						&& parser.getName().startsWith("param")
						&& licsize > 0){
					currentLicsize++;
					// Integer arithmetic, e.g. licsize 200, 50 params seen, file 1 of 2:
					// 50*100/200 = 25, then 25*1/2 = 12.
					progress = (currentLicsize*100/licsize)*mCurrentFile/mFileNbr;
					loadingListener.notified(progress);
				}
				// Each attribute is stored under the path of the current element, its own name
				// included, keyed by the attribute name that Write uppercases.
				for (int i = 0;i<parser.getAttributeCount();i++) {

					String sParamName = parser.getAttributeName(i);
					String sParamValue = parser.getAttributeValue(i);

					if(sParamName.equalsIgnoreCase("licsize")) {
						// A non-numeric value throws NumberFormatException, which parse catches,
						// ending the whole load.
						licsize = Integer.parseInt(sParamValue);
					}

					rc.SubKey = getTestPath(parents);
					rc.Write(sParamName, sParamValue);
					// Values under a securites path are also added as licences; the profile
					// database is opened and closed around each single value, and closed even if
					// addLicence throws.
					if (rc.SubKey.toLowerCase(Locale.getDefault()).contains("securites")) {
						DbDataSource profildatasource = null;
						try{
							profildatasource = new DbDataSource(context.getApplicationContext(), pMapper);
							profildatasource.open(DbDataSource.DATABASE.PROFIL);
							profildatasource.addLicence(sParamValue);
						}
						finally{
							if(profildatasource!=null) {
								profildatasource.close(DbDataSource.DATABASE.PROFIL);
							}
						}
					}
					Log.v(TAG, sParamName + " - " + sParamValue + " (attributs)");
				}
				continue;
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				String sParamValue = parser.getText();
				// Whitespace-only text between tags is skipped; other text is stored untrimmed,
				// e.g. <licence><client>abc</client> gives SOFTWARE\BLUEEO\LICENCE\CLIENT = abc
				// because name is empty.
				if (sParamValue.trim().length() > 0) {
						rc.SubKey = getTestPath(parents);
						// Text directly inside an ACAPELA element is written only while the STORE
						// preference is false, its value when unset; text elsewhere is always
						// written.
						if(!"ACAPELA".equalsIgnoreCase(parents.get(parents.size()-1)))
						{
							rc.Write(name, sParamValue);
							Log.v(TAG, name + " - " + sParamValue);
						}
						else if(!sharedPrefs.getBoolean("STORE", false)){
							rc.Write(name, sParamValue);
							Log.v(TAG, name + " - " + sParamValue);
						}
						// Runs whatever the ACAPELA branch decided, so securites text reaches the
						// profile database even when it was not written to preferences.
						if (rc.SubKey.toLowerCase(Locale.getDefault()).contains("securites")) {
							DbDataSource profildatasource = null;
							try{
								profildatasource = new DbDataSource(context.getApplicationContext(), pMapper);
								profildatasource.open(DbDataSource.DATABASE.PROFIL);
								profildatasource.addLicence(sParamValue);
							}
							finally{
								if(profildatasource!=null) {
									profildatasource.close(DbDataSource.DATABASE.PROFIL);
								}
							}
						}
				}
			}
			// Removes the first path entry equal to this name, undoing the push made on the
			// matching start tag.
			if (parser.getEventType() == XmlPullParser.END_TAG) {
				parents.remove(parser.getName());
			}
		}
	}

	private String getTestPath(List<String> parents) {

		// Fixed root followed by each element name uppercased with the default locale, e.g.
		// [licence, securites] gives SOFTWARE\BLUEEO\LICENCE\SECURITES.
		StringBuilder result = new StringBuilder("SOFTWARE\\BLUEEO");
		for (String level : parents) {
			result.append("\\");
			result.append(level.toUpperCase(Locale.getDefault()));
		}

		return result.toString();
	}
}
