package fr.zenbefen.module;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the modules within Bluetooth range of the phone (there are none on the host).
 * Tests may add, remove or change them; the shadows' resetter puts the defaults back.
 */
public final class Modules {

    private static final List<Module> IN_RANGE = new CopyOnWriteArrayList<>();

    static {
        reset();
    }

    private Modules() {
    }

    public static List<Module> inRange() {
        return IN_RANGE;
    }

    public static Module at(String address) {
        for (Module m : IN_RANGE) {
            if (m.address.equalsIgnoreCase(address)) {
                return m;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Module> T named(String name) {
        for (Module m : IN_RANGE) {
            if (m.name.equals(name)) {
                return (T) m;
            }
        }
        return null;
    }

    public static void reset() {
        IN_RANGE.clear();
        IN_RANGE.add(eoPlus("00:0E:EA:00:00:3C", "Balise Gare", "3C", "14921492", "EOP00042", "Gare Nord"));
        IN_RANGE.add(eoPlus("00:0E:EA:00:00:1C", "Balise Poste", "1C", "55667788", "EOP00077", "La Poste"));
        IN_RANGE.add(eoPlus("00:0E:EA:00:00:40", "Feu Mairie", "40", "14921492", "EOP00108", "Mairie"));
        IN_RANGE.add(eo36("00:0E:EA:00:00:2C", "Balise Musee", "2C", "20003042", false));
        IN_RANGE.add(eo36("00:0E:EA:00:00:24", "Feu Ecole", "24", "20003042", false));
        IN_RANGE.add(eo36("00:0E:EA:00:00:20", "Balise Parc", "20", "20001234", true));
        IN_RANGE.add(eo36("00:0E:EA:00:00:10", "Feu Pont", "10", "20001234", true));
    }

    /** An EOPLUS module with sheet version 01000003 (asset Fiche01000003.xml). */
    public static EoPlusModule eoPlus(String address, String name, String profile, String code, String serial, String label) {
        EoPlusModule m = new EoPlusModule(address, name, profile, code);
        m.firmwareType = 2;
        m.firmwareVersion = new byte[]{1, 5, 9, 2};
        m.sheetVersion = new byte[]{1, 0, 0, 3};
        m.serial = serial;
        m.fat.add(new EoPlusModule.FatFile(12, "accueil", "ID3 accueil".getBytes(StandardCharsets.US_ASCII)));
        m.statisticsDate = 1700000000000L;
        Arrays.fill(m.statistics, 3);
        m.sheet = sheet(label, 12, "accueil");
        return m;
    }

    /** The sheet bytes in the layout of Fiche01000003.xml. */
    public static byte[] sheet(String label, int audioId, String audioName) {
        ByteBuffer b = ByteBuffer.allocate(SHEET_SIZE);
        b.put((byte) 4);                          // zone (RangeByte)
        b.putShort((short) 30);                    // dureeInhibitionAudioAvantDeclenchement (RangeShort)
        b.put((byte) 1).put((byte) 2);             // indexInSequence, nextIndexInSequence (RangeByte)
        b.putInt(45);                              // dureeTelecommandeMessageSuivant (RangeInt)
        b.put((byte) 7);                           // volume (RangeByte)
        b.put((byte) -1);                          // repetitions (InfinitRangeByte, infinite)
        b.putInt(600);                             // dureeDiffusion (InfinitRangeInt)
        b.put(right(label, 16));                   // nom (Chaine 16)
        b.putInt(audioId).put(right(audioName, 12)); // message1 (Audio)
        b.putLong(1700000000000L);                 // dateModification (Date)
        b.put((byte) 0x01);                        // BitField: isAutorisationDeclenchementTelecommande on
        b.put((byte) 0);                           // surVolume (RangeByte)
        return b.array();
    }

    /** Size of a sheet of Fiche01000003.xml. */
    public static final int SHEET_SIZE = 1 + 2 + 1 + 1 + 4 + 1 + 1 + 4 + 16 + 16 + 8 + 1 + 1;

    private static byte[] right(String s, int width) {
        byte[] out = new byte[width];
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(in, 0, out, width - in.length, in.length);
        return out;
    }

    /**
     * A NAVIGUEOX beacon of the given region, major and minor: firmware type 8 version 2.0.0.5,
     * sheet version 08000001 (asset Fiche08000001.xml: volume, then the 16-character Bluetooth name NomBT); a numeric serial.
     */
    public static NavigueoxBeacon navigueox(String address, String name, String region, int major, int minor, String label) {
        NavigueoxBeacon b = new NavigueoxBeacon(address, name, "14921492", java.util.UUID.fromString(region), major, minor);
        b.firmwareType = 8;
        b.firmwareVersion = new byte[]{2, 0, 0, 5};
        b.sheetVersion = new byte[]{8, 0, 0, 1};
        b.serial = "800" + address.replace(":", "").substring(7);
        b.sheet = ByteBuffer.allocate(17).put((byte) 12).put(right(label, 16)).array();
        return b;
    }

    /** An EO36 module whose configuration fits Profil&lt;xx&gt;.xml. */
    public static Eo36Module eo36(String address, String name, String profile, String pin, boolean version1) {
        Eo36Module m = new Eo36Module(address, name, profile, pin, version1);
        m.parameters = "00010000" + "000000000000000000";
        // Volume (B, 2), Repetitions (C ++, 2), Mode (C 0/1, 1), Langue (M, 1), Name (A, 12), Message (F, 12)
        m.fields.addAll(Arrays.asList("12", "+ ", "1", "2", String.format("%-12s", name.split(" ")[1]), String.format("%-12s", "annonce")));
        if (profile.equals("28")) { // Errors log (A, 12), its size (N, 6), Jingle (A, 12), its size (N, 6)
            m.fields.addAll(Arrays.asList(String.format("%-12s", ""), "000000", String.format("%-12s", ""), "000000"));
        }
        return m;
    }
}
