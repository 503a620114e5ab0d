package fr.zenbefen.blueeo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.descriptors.Descriptor;
import fr.zenbefen.blueeo.domain.eop.fat.EOFile;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;
import fr.zenbefen.blueeo.domain.eop.parametres.Chaine;
import fr.zenbefen.blueeo.domain.eop.parametres.Date;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeInt;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.model.validator.FicheValidator;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessEventListener;
import fr.zenbefen.blueeo.services.process.ProcessFactory;
import fr.zenbefen.blueeo.services.process.lecturefiche.ILectureFicheProcess;
import fr.zenbefen.blueeo.services.process.state.State;
import fr.zenbefen.blueeo.services.utils.StringUtils;
import fr.zenbefen.module.Eo36Module;
import fr.zenbefen.module.EoPlusModule;
import fr.zenbefen.module.Modules;

/** Rules the write rests on. */
@RunWith(RobolectricTestRunner.class)
public class WriteRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Modules.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Host.licence(new String[]{"2", "1"}, "14921492", "20003042", "20001234");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("BALISES", true).commit();
        LicenceManager.getInstance().load(app);
        BluetoothAdapter.getDefaultAdapter().startDiscovery(); // the phone learns the modules' classes
        Host.idleUntil(() -> !BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    private static Utilisateur admin() {
        Utilisateur user = new Utilisateur();
        user.setName("admin");
        user.setLevel(5);
        return user;
    }

    private ProcessFactory factory() {
        return new ProcessFactory(((BlueEOApplication) app).getApplicationComponent());
    }

    /** Runs {@code process} to its end, going on past the validator's prompt: null on success. */
    private static Process.ErrorType run(Process process) throws InterruptedException {
        Object[] end = new Object[1];
        process.getProcessEventListeners().add(new ProcessEventListener() {
            public void onSucceed() { end[0] = "ok"; }
            public void onStepChanged(State state, int step) { }
            public void onFailed(State state, Process.ErrorType error) { end[0] = error; }
            public void onPrompt(List<String> msgs) { process.continuer(); }
        });
        process.start();
        Host.idleUntil(() -> end[0] != null);
        return end[0] == "ok" ? null : (Process.ErrorType) end[0];
    }

    private Process.ErrorType write(PojoCarte card) throws InterruptedException {
        return run(factory().getEcritureFicheProcess(admin(), card));
    }

    /** An EOPLUS card as the read leaves it: its sheet decoded, its code; {@code extra} audio rows added to the template's. */
    private PojoCarte readCard(EoPlusModule module, AudioFile... extra) throws Exception {
        PojoCarte card = new PojoCarte(module.address, "-60", "19989999", PojoCarte.Generation.EOPLUS, module.profile);
        card.setType(module.firmwareType);
        card.CodeSecurite = module.securityCode;
        card.Fiche = FicheManager.getFicheForVersion(module.sheetVersion);
        card.Fiche.Parameters = new ParametreDataMapper(app).transformByteArray(module.sheet, card.Fiche.Signature);
        int row = card.Fiche.Parameters.size() - 4; // message1, before dateModification, the bit field and surVolume
        for (int i = 0; i < extra.length; i++) {
            card.Fiche.Signature.add(card.Fiche.Signature.get(row));
            card.Fiche.Parameters.add(new Audio("message" + (i + 2), extra[i]));
        }
        return card;
    }

    /** The user's pick of a new file of {@code size} bytes for an audio row (ConnectedFragment: id 0 and a path). */
    private void pick(PojoCarte card, int row, String name, int size) throws Exception {
        File file = new File(app.getFilesDir(), name + ".trm");
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) name.charAt(0));
        Files.write(file.toPath(), data);
        AudioFile picked = new AudioFile(0, name);
        picked.setPath(file.getPath());
        ((Audio) card.Fiche.Parameters.get(row)).Value = picked;
    }

    private static List<String> names(EoPlusModule module) {
        List<String> names = new ArrayList<>();
        for (EoPlusModule.FatFile f : module.fat) {
            names.add(f.id + " " + f.name);
        }
        return names;
    }

    /**
     * checkFAT's plan: files lighter than the ones they replace go first, then heavier ones by
     * their growth relative to their size, files new to the card last; before sending, every FAT
     * file no audio row names any more is deleted, the files the sheet keeps stay.
     */
    @Test
    public void theWriteSendsLighterFilesFirstThenByGrowthAndDeletesWhatNoRowNames() throws Exception {
        EoPlusModule gare = Modules.named("Balise Gare");
        gare.sheet = Modules.sheet("Gare Nord", 0, "");
        gare.fat.clear();
        gare.fat.add(new EoPlusModule.FatFile(12, "accueil", new byte[300]));
        gare.fat.add(new EoPlusModule.FatFile(13, "quai", new byte[100]));
        gare.fat.add(new EoPlusModule.FatFile(14, "sortie", new byte[100]));
        gare.fat.add(new EoPlusModule.FatFile(15, "musique", new byte[20]));
        gare.fat.add(new EoPlusModule.FatFile(16, "vieux", new byte[10]));
        PojoCarte card = readCard(gare, new AudioFile(13, "quai"), new AudioFile(14, "sortie"),
                new AudioFile(12, "accueil"), new AudioFile(15, "musique"));
        int row = card.Fiche.Parameters.size() - 4;
        pick(card, row - 4, "nouveau", 50);   // new to the card
        pick(card, row, "quai long", 400);    // 4 times heavier
        pick(card, row + 1, "sortie2", 200);  // twice as heavy
        pick(card, row + 2, "bref", 100);     // lighter than accueil

        assertNull(write(card));
        // 16 is free again once vieux is deleted: the deletes come before the files
        assertEquals(Arrays.asList("15 musique", "16 bref", "17 sortie2", "18 quai long", "19 nouveau"), names(gare));
        assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), "bref.trm").toPath()), gare.fat.get(1).data);
    }

    /** A file that no longer fits in what the earlier ones leave stops the write before anything is deleted or sent. */
    @Test
    public void aPlanThatDoesNotFitWritesNothing() throws Exception {
        EoPlusModule gare = Modules.named("Balise Gare");
        gare.capacity = 1000;
        gare.fat.clear();
        gare.fat.add(new EoPlusModule.FatFile(12, "accueil", new byte[100]));
        byte[] sheet = gare.sheet;
        PojoCarte card = readCard(gare, new AudioFile(0, "message2"));
        int row = card.Fiche.Parameters.size() - 1;
        pick(card, row - 4, "long", 600);
        pick(card, row, "autre", 700);

        assertEquals(Process.ErrorType.FileSize, write(card));
        assertEquals(Arrays.asList("12 accueil"), names(gare));
        assertArrayEquals(sheet, gare.sheet);
    }

    /** The plan counts from the card's free space, not its size: a new file bigger than what the kept files leave is refused. */
    @Test
    public void aNewFileMustFitInTheFreeSpace() throws Exception {
        EoPlusModule gare = Modules.named("Balise Gare");
        gare.capacity = 1000;
        gare.fat.clear();
        gare.fat.add(new EoPlusModule.FatFile(12, "accueil", new byte[600]));
        PojoCarte card = readCard(gare, new AudioFile(0, "message2"));
        pick(card, card.Fiche.Parameters.size() - 1, "autre", 500);

        assertEquals(Process.ErrorType.FileSize, write(card));
        assertEquals(Arrays.asList("12 accueil"), names(gare));
    }

    /** An EO36 card as the factory's read leaves it (its sheet from the module's configuration). */
    private PojoCarte readEo36(Eo36Module module, PojoCarte.Generation generation) throws Exception {
        PojoCarte card = new PojoCarte(module.address, "-60", module.securityCode, generation, module.profile);
        card.setType(PojoCarte.TYPE_BALISE);
        Process read = factory().getLectureFicheProcess(admin(), card, false);
        assertNull(run(read));
        card.Fiche = ((ILectureFicheProcess) read).getFiche();
        return card;
    }

    /**
     * The EO36 configuration: the sheet's fields in the profile's order, each at its width;
     * numbers zero-padded, the infinite value as '+', text padded with spaces or cut, an audio row
     * as its file's name. Version 2 announces its CRC first (the module stores only a matching
     * string); version 1 sends it without its '%' and must read the same fields back.
     */
    @Test
    public void theEo36ConfigurationIsTheSheetInFixedWidthFields() throws Exception {
        Eo36Module musee = Modules.named("Balise Musee");
        Eo36Module parc = Modules.named("Balise Parc");
        for (PojoCarte card : new PojoCarte[]{readEo36(musee, PojoCarte.Generation.EO36V2), readEo36(parc, PojoCarte.Generation.EO36V1)}) {
            List<Parametre> p = card.Fiche.Parameters;
            ((RangeInt) p.get(0)).Value = 7;
            assertEquals(0, ((InfinitRangeInt) p.get(1)).Value); // "+ " read: infinite
            ((Chaine) p.get(4)).Value = "Gare du Nord Ouest";
            ((Audio) p.get(5)).Value = new AudioFile(0, "quai");
            assertNull(write(card));
        }
        for (Eo36Module m : new Eo36Module[]{musee, parc}) {
            assertEquals(Arrays.asList("07", "++", "1", "2", "Gare du Nord", "quai        "), m.fields);
        }
    }

    /**
     * An audio row with a file writes the file's length in its size field; a file above that
     * field's maximum stops the write with FileSize before anything is sent.
     */
    @Test
    public void anEo36FileSetsItsSizeFieldAndMustNotExceedItsMaximum() throws Exception {
        Eo36Module feu = Modules.eo36("00:0E:EA:00:00:28", "Feu Gare", "28", "20003042", false);
        feu.fields.addAll(Arrays.asList(String.format("%-12s", "errors"), "000000", String.format("%-12s", "jingle"), "000000"));
        Modules.inRange().add(feu);
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        Host.idleUntil(() -> !BluetoothAdapter.getDefaultAdapter().isDiscovering());
        PojoCarte card = readEo36(feu, PojoCarte.Generation.EO36V3);
        List<String> before = new ArrayList<>(feu.fields);
        int max = Integer.parseInt((String) ((Chaine) ((Descriptor) card.Fiche.Signature.get(9)).getClassOf()).extra);

        pick(card, 8, "jingle", 11);
        String configuration = StringUtils.getFicheConfiguration(card.Fiche, PojoCarte.Generation.EO36V3, admin());
        assertEquals("11", configuration.substring(configuration.length() - 6).trim());

        pick(card, 8, "jingle", max + 1);
        assertEquals(Process.ErrorType.FileSize, write(card));
        assertEquals(before, feu.fields);
    }

    /** A name longer than its field reaches the module cut at its end, whole characters kept. */
    @Test
    public void aNameTooLongForItsFieldIsCutAtItsEnd() throws Exception {
        EoPlusModule gare = Modules.named("Balise Gare");
        PojoCarte card = readCard(gare);
        FicheManager.setValue("nom", card.Fiche, "Arrêt Gare Saint-Étienne");
        assertNull(write(card));
        List<Parametre> p = new ParametreDataMapper(app).transformByteArray(gare.sheet, card.Fiche.Signature);
        assertEquals("Arrêt Gare Sain", ((Chaine) p.get(8)).Value);
    }

    /** A sheet carried over to the template of the module's version keeps its modification date. */
    @Test
    public void aSheetCarriedToItsVersionsTemplateKeepsItsDate() throws Exception {
        PojoCarte card = readCard(Modules.named("Balise Gare"));
        Map<String, String> values = FicheManager.getAllValues(card.Fiche);
        card.Fiche = FicheManager.getFicheForVersion(0x01000003);
        FicheManager.setValues(card, values, null);
        assertEquals(1700000000000L, ((Date) FicheManager.getParam("dateModification", card.Fiche)).Value);
    }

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
