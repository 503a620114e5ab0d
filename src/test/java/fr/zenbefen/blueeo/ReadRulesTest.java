package fr.zenbefen.blueeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.fat.EOFile;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.domain.eop.parametres.BitField;
import fr.zenbefen.blueeo.domain.eop.parametres.Chaine;
import fr.zenbefen.blueeo.domain.eop.parametres.Date;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeByte;
import fr.zenbefen.blueeo.domain.eop.parametres.InfinitRangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeInt;
import fr.zenbefen.blueeo.domain.eop.parametres.RangeShort;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.services.fiche.FicheManager;
import fr.zenbefen.blueeo.services.file.EOFileFactory;
import fr.zenbefen.blueeo.services.licence.LicenceManager;
import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessEventListener;
import fr.zenbefen.blueeo.services.process.ProcessFactory;
import fr.zenbefen.blueeo.services.process.state.State;
import fr.zenbefen.blueeo.services.process.lecturefiche.eoplus.LectureFicheProcess;
import fr.zenbefen.module.EoPlusModule;
import fr.zenbefen.module.Modules;

/** The rules an EOPLUS read rests on: frame cutting, the FAT listing, the sheet against its template. */
@RunWith(RobolectricTestRunner.class)
public class ReadRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Utilisateur user = new Utilisateur();

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        user.setLevel(5);
    }

    /**
     * Builds one RES frame with identifier 1 and the given type and data in a 64-byte buffer, the
     * frame size the test sets on the process; the unused tail stays zero.
     */
    private static byte[] res(EMP.Type type, byte... data) {
        EMP emp = new EMP(type, EMP.Code.RES, (byte) 1);
        emp.setEmpData(data);
        byte[] frame = new byte[64];
        new PPP((byte) -1, "14921492", emp).getBytes(frame);
        return frame;
    }

    /**
     * Joins the arrays in order by growing a copy for each part; with no arguments it returns an
     * empty array.
     */
    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            byte[] n = Arrays.copyOf(out, out.length + p.length);
            System.arraycopy(p, 0, n, out.length, p.length);
            out = n;
        }
        return out;
    }

    @Test
    public void receivedBytesAreCutIntoFramesOfTheFrameSize() {
        List<EMP> got = new CopyOnWriteArrayList<>();
        PojoCarte card = new PojoCarte("00:0E:EA:00:00:3C", "-60", "19989999", PojoCarte.Generation.EOPLUS, "3C");
        // The anonymous subclass records every EMP the process passes to OnEMPRESReceived, so the
        // test sees decoded frames without a module.
        Process process = new LectureFicheProcess(((BlueEOApplication) app).getApplicationComponent(), user, card, null, false) {
            @Override
            public void OnEMPRESReceived(EMP emp) {
                got.add(emp);
            }
        };
        // Received bytes are cut every 64 bytes, matching the size res builds.
        process.setFrameSize(64);
        byte[] version = res(EMP.Type.Version, (byte) 2, (byte) 1, (byte) 5, (byte) 9, (byte) 2);
        byte[] size = res(EMP.Type.Size, new byte[8]);
        // bytes before the first 7E are dropped; a frame cut across two reads is joined
        byte[] first = concat(new byte[]{1, 2, 3}, version, Arrays.copyOf(size, 30));
        process.OnDataReceived(first, first.length);
        byte[] rest = Arrays.copyOfRange(size, 30, 64);
        process.OnDataReceived(rest, rest.length);
        assertEquals(2, got.size());
        assertEquals(EMP.Type.Version, got.get(0).getEmpType());
        assertEquals(EMP.Type.Size, got.get(1).getEmpType());
        // a frame with a bad FCS drops everything buffered with it
        byte[] bad = version.clone();
        // A flipped bit at byte 30 breaks the version frame's FCS, and the valid size frame in the
        // same read is dropped with it, so the count stays at 2.
        bad[30] ^= 1;
        byte[] both = concat(bad, size);
        process.OnDataReceived(both, both.length);
        assertEquals(2, got.size());
    }

    @Test
    public void theReadListsTheModuleFatWithoutItsEndEntry() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Host.licence(new String[]{"2"}, "14921492");
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("BALISES", true).commit();
        LicenceManager.getInstance().load(app);
        EoPlusModule gare = Modules.named("Balise Gare");
        // A second file, id 13 of 3000 bytes, next to the module's file 12.
        gare.fat.add(new EoPlusModule.FatFile(13, "sortie", new byte[3000]));
        BluetoothAdapter.getDefaultAdapter().startDiscovery(); // the phone learns the module's class
        Host.idleUntil(() -> !BluetoothAdapter.getDefaultAdapter().isDiscovering());

        PojoCarte card = new PojoCarte(gare.address, "-60", "19989999", PojoCarte.Generation.EOPLUS, gare.profile);
        Process read = new ProcessFactory(((BlueEOApplication) app).getApplicationComponent()).getLectureFicheProcess(user, card, false);
        // done[0] marks an end of either kind and done[1] marks success only, so the wait also
        // ends on failure and the assert then tells which happened.
        boolean[] done = new boolean[2];
        read.getProcessEventListeners().add(new ProcessEventListener() {
            public void onSucceed() { done[0] = done[1] = true; }
            public void onStepChanged(State state, int step) { }
            public void onFailed(State state, Process.ErrorType error) { done[0] = true; }
            public void onPrompt(List<String> msgs) { }
        });
        read.start();
        Host.idleUntil(() -> done[0]);
        assertTrue(done[1]);

        LectureFicheProcess process = (LectureFicheProcess) read;
        // Keys 12 and 13 only, in that order: the FAT's end entry is not kept as a file.
        assertEquals(Arrays.asList(12, 13), new ArrayList<>(process.getFat().keySet()));
        EOFile sortie = process.getFat().get(13);
        assertEquals("sortie", sortie.getName());
        assertEquals(3000, sortie.getSize());
        assertEquals(gare.capacity, process.getFillSize());
        // Space left = capacity − 3000 − 11, where 11 is the length of "ID3 accueil".
        assertEquals(gare.capacity - 3000 - "ID3 accueil".length(), process.getLeftSize());
    }

    @Test
    public void theSheetDecodesAgainstItsTemplate() throws Exception {
        // The template is chosen by a four-byte version.
        Fiche fiche = FicheManager.getFicheForVersion(new byte[]{1, 0, 0, 3});
        assertEquals(Modules.SHEET_SIZE, fiche.size());
        // Decodes the bytes from Modules.sheet against the template's signature; the indexes below
        // follow the signature's order.
        List<Parametre> p = new ParametreDataMapper(app).transformByteArray(Modules.sheet("Gare Nord", 12, "accueil"), fiche.Signature);
        assertEquals(30, ((RangeShort) p.get(1)).Value);
        assertEquals(45, ((RangeInt) p.get(4)).Value);
        assertEquals(-1, ((InfinitRangeByte) p.get(6)).Value);
        assertEquals(600, ((InfinitRangeInt) p.get(7)).Value);
        assertEquals("Gare Nord", ((Chaine) p.get(8)).Value);
        assertEquals(12, ((Audio) p.get(9)).Value.getAudioID());
        assertEquals("accueil", ((Audio) p.get(9)).Value.getName());
        assertEquals(1700000000000L, ((Date) p.get(10)).Value);
        assertEquals(1, ((BitField) p.get(11)).Value[0]);
    }

    @Test
    public void aFileIsWholeOnlyForTheSessionThatAskedForIt() throws Exception {
        // Built for session 5; get returns null for a session whose file is not yet whole.
        EOFileFactory file = new EOFileFactory(3, EOFileFactory.FICHE_ID, EOFileFactory.FICHE_NAME, false, (byte) 5, PojoCarte.Generation.EOPLUS);
        // a late frame of an earlier request is dropped and does not end this one
        file.add(new byte[]{1, 2, 3}, 0, (byte) 4);
        // The frame for session 4 is dropped, so nothing is whole for 4 and the request for 5 is
        // still open.
        assertNull(file.get((byte) 4));
        file.add(new byte[]{1, 2, 3}, 0, (byte) 5);
        // The same three bytes under session 5 complete the file.
        assertNotNull(file.get((byte) 5));
    }
}
