/*
 * Evaluates small integer and boolean expressions over a fiche's parameters. Each ${name} is first
 * replaced by that parameter's value. The text is then split on operators, and each piece is
 * evaluated recursively.
 */
package fr.zenbefen.blueeo.services.utils;

import android.content.Context;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.services.fiche.FicheManager;

public class ELUtils {

	/**
	 * Splits on + first, then -, then *, so * binds tightest: "10-2*3+1" gives (10-6)+1 = 5. Text
	 * that is not an integer yields Integer.MAX_VALUE.
	 */
	public static int evalMath(String expression, Fiche fiche, Context context) {
		String value = replaceAll(expression, fiche, context).trim();
		String[] comp = value.split("\\+");
		if (comp.length > 1) {
			int ret = 0;
			for (int i = 0; i < comp.length; i++) {
				ret += evalMath(comp[i], fiche, context);
			}
			return ret;
		}
		comp = value.split("-");
		if (comp.length > 1) {
			int ret = evalMath(comp[0], fiche, context);
			for (int i = 1; i < comp.length; i++) {
				ret -= evalMath(comp[i], fiche, context);
			}
			return ret;
		}
		comp = value.split("\\*");
		if (comp.length > 1) {
			int ret = 1;
			for (int i = 0; i < comp.length; i++) {
				ret *= evalMath(comp[i], fiche, context);
			}
			return ret;
		}
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return Integer.MAX_VALUE;
		}
	}
	
	/**
	 * | binds loosest, then &. A leaf is a:b (case-insensitive equality), a>b or a<b, compared as
	 * strings, so "9">"10" is true; anything else is false.
	 */
	public static boolean evalBool(String expression, Fiche fiche, Context context) {
		String value = replaceAll(expression, fiche, context).trim();
		String[] comp = value.split("\\|");
		if (comp.length > 1) {
			boolean ret = false;
			for (int i = 0; i < comp.length; i++) {
				ret = ret || evalBool(comp[i], fiche, context);
			}
			return ret;
		}
		comp = value.split("\\&");
		if (comp.length > 1) {
			boolean ret = true;
			for (int i = 0; i < comp.length; i++) {
				ret = ret && evalBool(comp[i], fiche, context);
			}
			return ret;
		}
		
		comp = value.split(":");
		if (comp.length == 2) {
			return comp[0].trim().equalsIgnoreCase(comp[1].trim());
		}
		
		comp = value.split(">");
		if (comp.length == 2) {
			return comp[0].trim().compareTo(comp[1].trim()) > 0;
		}
		
		comp = value.split("<");
		if (comp.length == 2) {
			return comp[0].trim().compareTo(comp[1].trim()) < 0;
		}
		
		return false;
	}
	
	/**
	 * Each ${name} is replaced by the mapped value of the matching parameter, or by the bare name
	 * if no parameter has that name. The search restarts from the beginning after each
	 * replacement.
	 */
	private static String replaceAll(String expression, Fiche fiche, Context context) {
		String pattern = "${";
		int p = expression.indexOf(pattern);
		ParametreDataMapper pmap = new ParametreDataMapper(context);
		while(p >= 0){
			String avant =  expression.substring(0, p);
			String a_exploiter = expression.substring( p + pattern.length() , expression.length());
			int fin_p = a_exploiter.indexOf("}");
			String apres = a_exploiter.substring(fin_p+1, a_exploiter.length());
			String nom = a_exploiter.substring(0, fin_p);
			Parametre param = FicheManager.getParam(nom, fiche);
			if(param != null){
				nom = pmap.getValue(param, nom).toString();
			}
			expression = new StringBuilder(avant).append(nom).append(apres).toString();
			p = expression.indexOf(pattern);
		}
		return expression;
	}

}
