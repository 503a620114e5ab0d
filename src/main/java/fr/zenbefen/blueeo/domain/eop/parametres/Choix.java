package fr.zenbefen.blueeo.domain.eop.parametres;

/**
 * A parameter with predefined choices given.
 * 
 * 
 */
public class Choix extends Chaine {
	private static final long serialVersionUID = -1044697436674056683L;
	/** Predefined choices */
	public String[] Choix = new String[0];

	/**
	 * The choices start as an empty array, not null, until assigned.
	 */
	public Choix(String nom, String old_value, int max_len) {
		super(nom, old_value, max_len);

	}

}
