/*
 * Checks and corrects the parameters of a card's fiche. validate(PojoCarte, ...) walks the
 * parameters in order, asks validate(Parametre, Fiche) for a verdict and uses validateRange for
 * numeric ranges, collecting French messages for the user. Out-of-range numbers are clamped in
 * place through FicheManager.setValue, and in auto mode an "auteur" string and every Date are
 * overwritten, so the pass both reports on the fiche and changes it.
 */
package fr.zenbefen.blueeo.services.model.validator;

import android.util.Log;

import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.parametres.AbstractRange;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.Chaine;
import fr.zenbefen.blueeo.domain.eop.parametres.Date;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeByte;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeByte;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeShort;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.model.DisplayableParametre;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FicheValidator {
    private static final String TAG = FicheValidator.class.getName();

    @Inject
    public FicheValidator() {

    }

    /**
     * Reads the raw value as unsigned when the range is not signed and compares it with the
     * fiche-dependent bounds from FicheManager, then clamps to whichever bound it crosses. The
     * list holds the parameter name once if it was clamped, and is empty otherwise.
     */
    public List<String> validateRange(final AbstractRange parametre, final Fiche fiche) {
        List<String> messages = new ArrayList<>();
        // Stays 0 when the parameter is not a RangeByte, RangeShort or RangeInt, so such a range
        // is checked as if its value were 0.
        long displayValue = 0;
        if (parametre instanceof RangeByte) {
            RangeByte rg = (RangeByte) parametre;
            long value = rg.Value;
            if (!rg.isSigned())
                if (value < 0)
                    value += 256;
            displayValue = value;
        }

        if (parametre instanceof RangeShort) {
            RangeShort rg = (RangeShort) parametre;
            long value = rg.Value;
            if (!rg.isSigned())
                if (value < 0)
                    value += 65536;
            displayValue = value;
        }

        if (parametre instanceof RangeInt) {
            RangeInt rg = (RangeInt) parametre;
            long value = rg.Value;
            if (!rg.isSigned())
                if (value < 0)
                    value += (65536L * 65536);
            displayValue = value;
        }

        long valueMax = FicheManager.getMaxValue(parametre, fiche);
        int valueMin = FicheManager.getMinValue(parametre, fiche);

        if (displayValue > valueMax) {
            FicheManager.setValue(parametre, parametre.getNom(), valueMax);
            messages.add(parametre.getNom());
        } else if ((!(parametre instanceof InfinitRangeByte))
                && (!(parametre instanceof InfinitRangeInt))) {
            // Reached only for types other than InfinitRangeByte and InfinitRangeInt, so those two
            // are never raised to a minimum.
            if (displayValue < valueMin) {
                FicheManager.setValue(parametre, parametre.getNom(), valueMin);
                messages.add(parametre.getNom());
            }
        }

        return messages;
    }

    /**
     * Returns false only for a string whose UTF-8 encoding is longer than its maximum, or for a
     * required audio that is empty; every other parameter type passes.
     */
    public boolean validate(Parametre parametre, final Fiche fiche) {
        if (parametre instanceof Chaine) {
            final Chaine chaine = (Chaine) parametre;

            try {
                // Length is counted in UTF-8 bytes, not characters: "été" has 3 characters but 5
                // bytes, so it fails a maximum of 4.
                return chaine.Value.getBytes("UTF-8").length <= chaine.getMaxLen();
            } catch (Throwable e) {
                Log.w(TAG, "impossible de valider la taille de " + chaine.Value);
                return false;
            }
        } else if (parametre instanceof Audio) {
            Audio audio = (Audio) parametre;

            final String empty = audio.getNotEmptyCondition();

            // The audio is required only when its condition is non-empty and
            // FicheManager.checkRelational finds it true for the fiche; it then counts as empty
            // when its ID is 0 and its path is null or empty.
            if (null != empty && empty.length() > 0) {
                if (FicheManager.checkRelational(empty, fiche)) {
                    if (audio.Value.getAudioID() == 0 && (audio.Value.getPath() == null || audio.Value.getPath().length() == 0)) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Returns the messages in parameter order; an empty list means nothing was reported. The auto
     * flag turns on filling in the author and stamping dates.
     */
    public List<String> validate(final PojoCarte carte, boolean auto, final Utilisateur utilisateur) {
        List<String> messages = new ArrayList<>();

        boolean valid;
        Parametre param;
        // A null parameter list is handled as an empty one.
        for (int i = 0; carte.Fiche.Parameters != null && i < carte.Fiche.Parameters.size(); i++) {
            param = carte.Fiche.Parameters.get(i);
            valid = validate(param, carte.Fiche);

            if (param instanceof Chaine) {
                Chaine chaine = (Chaine) param;
                // Messages use the display label when one exists for the name and fall back to the
                // raw parameter name.
                DisplayableParametre parametre = FicheManager.getDisplayParametre(chaine.getNom(), carte.Fiche);
                if (!valid) {
                    if (null == parametre) {
                        messages.add(chaine.getNom() + " est trop long, il sera tronqué");
                    } else {
                        messages.add(parametre.getLibelle() + " est trop long, il sera tronqué");
                    }
                } else if ("auteur".equalsIgnoreCase(chaine.getNom()) && auto) {
                    // Only a valid string named "auteur", in any case, gets the user's name, and
                    // only in auto mode.
                    FicheManager.setValue(param, chaine.getNom(), utilisateur.getName());
                }
            } else if (param instanceof Audio) {
                Audio audio = (Audio) param;
                DisplayableParametre displayParam = FicheManager.getDisplayParametre(audio.getNom(), carte.Fiche);

                if (!valid) {
                    if (null == displayParam) {
                        messages.add(audio.getNom() + " ne doit pas être vide");
                    } else {
                        messages.add(displayParam.getLibelle() + " ne doit pas être vide");
                    }
                }

                // Reuses valid: a positive audio ID must be among the keys of carte.Fat, searched
                // one by one; when there is no Fat the check is skipped and no message is added.
                if (audio.Value.getAudioID() > 0) {
                    if (carte.Fat != null) {
                        valid = false;
                        for (int key : carte.Fat.keySet()) {
                            if (key == audio.Value.getAudioID()) {
                                valid = true;
                                break;
                            }
                        }

                        if (!valid) {
                            messages.add(audio.Value.getName() + " est absent de la mémoire");
                        }
                    }
                }
            } else if (param instanceof AbstractRange) {
                AbstractRange rp = (AbstractRange) param;
                List<String> msgs = validateRange(rp, carte.Fiche);

                messages.addAll(msgs);
            } else if (param instanceof Date) {
                Date date = (Date) param;

                if (auto) {
                    // Dates get the current time in epoch milliseconds, boxed as a Long for
                    // setValue.
                    Long val = System.currentTimeMillis();
                    FicheManager.setValue(param, date.getNom(), val);
                }
            }
        }

        return messages;
    }
}
