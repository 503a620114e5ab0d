/*
 * Maps a pipe-separated header row to column indexes, then reads data rows with them. The
 * constructor takes the header and records where each known column sits; parse splits a row and
 * returns a single entry from its IntituléGB column to its Valeur column. getStandardIntitule
 * separately normalises a label into a lowercase standard form.
 */
package fr.zenbefen.blueeo.services.fiche;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProfilCSVParser {

	/**
	 * Replaces numbered language placeholders with language names in getStandardIntitule.
	 */
	private static Map<String, String> langues = new HashMap<String, String>();
	static {
		langues.put("Langage 1", "French");
		langues.put("Langage 2", "English");
		langues.put("Langage 3", "German");
		langues.put("Langage 4", "Spanish");
		langues.put("Langage 5", "Italian");
	}

	/**
	 * -1 marks a column absent from the header.
	 */
	private int positionOrdre = -1;
	private int positionIntitule = -1;
	private int positionIntitulegb = -1;
	private int positionValeur = -1;
	private int positionType = -1;
	private int positionLongueur = -1;
	private int positionMin = -1;
	private int positionMax = -1;
	private int positionAffiche = -1;
	private int positionNiveau = -1;

	/**
	 * Exact names match ignoring case, while Intitulé and Long columns match anywhere in the name,
	 * case-sensitively; if a column name repeats, the last index wins.
	 */
	public ProfilCSVParser(String ligne) {
		// The pipe is escaped because split takes a regular expression, where a bare | means
		// alternation.
		String[] strings = ligne.split("\\|");
		for (int i = 0; i < strings.length; i++) {
			if (strings[i].equalsIgnoreCase("Ordre")) {
				positionOrdre = i;
			} else if (strings[i].matches(".*IntituléFR.*")) {
				positionIntitule = i;
			} else if (strings[i].matches(".*IntituléGB.*")) {
				positionIntitulegb = i;
			} else if (strings[i].equalsIgnoreCase("Valeur")) {
				positionValeur = i;
			} else if (strings[i].equalsIgnoreCase("Type")) {
				positionType = i;
			} else if (strings[i].equalsIgnoreCase("Min")) {
				positionMin = i;
			} else if (strings[i].equalsIgnoreCase("Max")) {
				positionMax = i;
			} else if (strings[i].matches(".*Long.*")) {
				positionLongueur = i;
			} else if (strings[i].equalsIgnoreCase("Affiche")) {
				positionAffiche = i;
			} else if (strings[i].equalsIgnoreCase("Niveau")) {
				positionNiveau = i;
			}
		}
	}

	public Map<String, String> parse(String ligne) {
		String[] strings = ligne.split("\\|");
		Map<String, String> line = new HashMap<String, String>();
		// Needs both columns found in the header and present in the row, otherwise an
		// ArrayIndexOutOfBoundsException is thrown.
		line.put(strings[positionIntitulegb], strings[positionValeur]);
		return line;
	}

	public int getPositionOrdre() {
		return positionOrdre;
	}

	public int getPositionIntitule() {
		return positionIntitule;
	}

	public int getPositionIntitulegb() {
		return positionIntitulegb;
	}

	public int getPositionValeur() {
		return positionValeur;
	}

	public int getPositionType() {
		return positionType;
	}

	public int getPositionLongueur() {
		return positionLongueur;
	}

	public int getPositionMin() {
		return positionMin;
	}

	public int getPositionMax() {
		return positionMax;
	}

	public int getPositionAffiche() {
		return positionAffiche;
	}

	public int getPositionNiveau() {
		return positionNiveau;
	}

	/**
	 * For Massage Langage 2 size: Massage English size, then Massage English, Message English,
	 * English, and finally english.
	 */
	public static String getStandardIntitule(String intitule) {
		for (String langue : langues.keySet()) {
			intitule = intitule.replace(langue, langues.get(langue));
		}
		intitule = intitule.replace(" size", "");
		intitule = intitule.replace(" Size", "");
		intitule = intitule.replace(" sound", "");
		intitule = intitule.replace(" Sound", "");
		intitule = intitule.replace("Massage", "Message");
		intitule = intitule.replace("massage", "message");
		intitule = intitule.replace("Message ", "");
		intitule = intitule.replace("message ", "");
		intitule = intitule.toLowerCase(Locale.getDefault());
		return intitule;
	}
}
