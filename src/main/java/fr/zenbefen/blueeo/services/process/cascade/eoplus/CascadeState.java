/*
 * Step values set by CascadeProcess: LECTURE_FICHE first, then ECRITURE_FICHE.
 */
package fr.zenbefen.blueeo.services.process.cascade.eoplus;

import fr.zenbefen.blueeo.services.process.state.State;

public class CascadeState extends State {

	public static final int LECTURE_FICHE = 5;
	public static final int ECRITURE_FICHE = 6;

}
