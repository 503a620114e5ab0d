/*
 * Adds to the sheet-reading view a post-processing step that takes the card, the process and the
 * current activity and returns a string.
 */
package fr.zenbefen.blueeo.services.process.lecturefiche;

import android.app.Activity;

import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.services.process.Process;

public interface ILectureFicheProcessEop extends ILectureFicheProcess {
    public String doOnPostProcess(PojoCarte mCarte, Process mProcess, Activity mActivity);

}
