package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.fat.EOFile;
import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;
import fr.zenbefen.blueeo.domain.eop.parametres.Date;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.model.validator.FicheValidator;

/** Rules the write rests on. */
@RunWith(RobolectricTestRunner.class)
public class WriteRulesTest {

    /**
     * FicheValidator, before a write: a string too long, an audio id missing from the module's FAT
     * and a range above its maximum (brought down to it) each give a message; the Date becomes now.
     */
    @Test
    public void theValidatorNamesWhatWillChange() {
        PojoCarte card = new PojoCarte("00:0E:EA:00:00:3C", "-60", "", PojoCarte.Generation.EOPLUS, "3C");
        card.Fiche = FicheManager.getFicheForVersion(0x01000003);
        Map<String, String> values = new HashMap<>();
        values.put("nom", "Gare du Nord Ouest");
        FicheManager.setValues(card, values);
        FicheManager.setValue("volume", card.Fiche, 20); // as a module may hold it
        FicheManager.setValue("message1", card.Fiche, new AudioFile(12, "accueil"));
        card.Fat = new HashMap<>();
        card.Fat.put(13, new EOFile());
        Utilisateur user = new Utilisateur();
        user.setName("admin");
        user.setLevel(5);
        long before = System.currentTimeMillis();

        assertEquals(Arrays.asList("volume", "Nom est trop long, il sera tronqué", "accueil est absent de la mémoire"),
                new FicheValidator().validate(card, true, user));
        assertEquals("15", FicheManager.getAllValues(card.Fiche).get("volume"));
        assertTrue(((Date) FicheManager.getParam("dateModification", card.Fiche)).Value >= before);

        // the file in the FAT, a string that fits and a range within bounds: nothing to say
        card.Fat.put(12, new EOFile());
        FicheManager.setValue("nom", card.Fiche, "Gare Nord");
        assertEquals(Arrays.asList(), new FicheValidator().validate(card, true, user));
    }
}
