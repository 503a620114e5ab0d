/*
 * Adds read and write step codes to State and labels the steps above the connection phase by
 * beacon number.
 */
package fr.zenbefen.blueeo.services.process.zonedelete.navigueohifi;

import android.util.Log;

import fr.zenbefen.blueeo.services.process.state.State;

/**
 * Gestion des etats du process de suppression
 */
public class CascadeDeleteState extends State
{
    /**
     * Tag
     */
	private static final String TAG = CascadeDeleteState.class.getCanonicalName();

	/**
	 * Lecture fiche
	 */
    public static final int LECTURE_FICHE = 5;

    /**
     * Ecriture fiche
     */
    public static final int ECRITURE_FICHE = 6;

    /**
     * Obtient le state
     */
    public String getLabel()
    {
        if (mCurrentState < LECTURE_FICHE)
        {
            return "Connexion...";
        }

        // The label number is (code - 7) / 2 with integer division: codes 9 and 10, the read and
        // write of beacon index 0, both give 1; codes 11 and 12 give 2.
        int index = mCurrentState - (ECRITURE_FICHE + 1);

        Log.d(TAG, "index " + index);

        index /= 2;

        Log.d(TAG, "index 2 " + index);

        return "Retrait de la balise " + index;
    }
}
