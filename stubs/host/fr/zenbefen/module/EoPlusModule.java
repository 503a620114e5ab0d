package fr.zenbefen.module;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.FP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.services.file.EOFileFactory;
import fr.zenbefen.blueeo.services.file.EONomenclature;

/**
 * Stand-in for an EOPLUS module (profiles 3C, 40, 44, 1C): PPP frames carrying EMP commands and
 * FP file transfers, read and built with the app's own protocol classes. Every request is ACKed,
 * then answered from the module's memory; the answer frame is as long as the request. What the
 * app writes (files, the sheet, deletes) is stored, so a later read gives it back.
 */
public class EoPlusModule extends Module {

    public static final byte ERR_SECURITY = 0x21;
    public static final byte ERR_REJECTED = 0x22;
    private static final byte PPP_FLAG = 0x7E;

    /** One file of the module's FAT. */
    public static class FatFile {
        public final int id;
        public final String name;
        public final byte[] data;

        public FatFile(int id, String name, byte[] data) {
            this.id = id;
            this.name = name;
            this.data = data;
        }
    }

    public byte firmwareType;
    public byte[] firmwareVersion;
    public byte[] sheetVersion;
    public String serial;
    public byte[] sheet;
    public final List<FatFile> fat = Collections.synchronizedList(new ArrayList<>());
    public int capacity = 4 * 1024 * 1024;
    /** Statistics: date (ms) then ten counters. */
    public long statisticsDate;
    public final int[] statistics = new int[10];
    /** The partition the module runs from (Emplacement): 1 odd, 0 even. */
    public byte slot = 1;
    /** The firmware image last written, kept as the module keeps it. */
    public byte[] image;
    /** How long a reboot keeps the module out of range. */
    public long rebootMillis = 1000;
    private final java.util.TreeMap<Integer, byte[]> incoming = new java.util.TreeMap<>();
    private int lastFileId;

    /** Log entries, 6 bytes each: uptime (ms, 4), type, detail; the first is the power-up. */
    public final List<byte[]> logs = Collections.synchronizedList(new ArrayList<>());
    /** When the module last started: the uptime of its log entries counts from here. */
    public long startedAt = System.currentTimeMillis();
    /** Triggers received over Bluetooth. */
    public int triggers;
    /** The etalon being played: its request type and data (file id 4, level 2); null when stopped. */
    public EMP.Type etalonType;
    public byte[] etalon;

    public EoPlusModule(String address, String name, String profile, String securityCode) {
        super(address, name, profile, securityCode);
        log((byte) 1, (byte) 3); // Reset: power-up
    }

    /** Adds a log entry at the current uptime. */
    public void log(byte type, byte detail) {
        logs.add(ByteBuffer.allocate(6).putInt((int) (System.currentTimeMillis() - startedAt)).put(type).put(detail).array());
    }

    /** A software reset: the module starts again and logs it. */
    public void reset() {
        startedAt = System.currentTimeMillis();
        log((byte) 1, (byte) 2);
    }

    /** A Terminal command in plain text: the module echoes it, then does it. */
    private void terminal(String command, Consumer<byte[]> out) {
        out.accept(command.getBytes(StandardCharsets.US_ASCII));
        if (command.equals("FAT ERASE")) {
            fat.clear();
        } else if (command.equals("LOG_CLEAR_ALL")) {
            logs.clear();
        } else if (command.equals("RESET")) {
            reset();
        }
    }

    @Override
    public void received(byte[] frame, Consumer<byte[]> out) {
        if (frame.length > 0 && frame[0] != PPP_FLAG) {
            terminal(new String(frame, StandardCharsets.US_ASCII), out);
            return;
        }
        PPP ppp;
        try {
            ppp = PPP.parse(frame);
        } catch (Exception e) {
            return; // a bad frame is dropped, as the module does
        }
        try {
            if (ppp.getProtocole() == FP.PROTOCOLE) {
                file(FP.parse(ppp.getSousTrame()), frame.length, out);
            } else {
                List<EMP> blocks = EMP.parse(ppp.getSousTrame());
                if (!blocks.isEmpty()) {
                    commands(ppp.getSecurite(), blocks, frame.length, out);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void commands(String security, List<EMP> blocks, int size, Consumer<byte[]> out) {
        EMP.Code code = blocks.get(0).getEmpCode();
        if (code == EMP.Code.ACK || code == EMP.Code.NACK) {
            return; // the app's echo of an answer
        }
        List<EMP> acks = new ArrayList<>();
        List<EMP> answers = new ArrayList<>();
        for (EMP request : blocks) {
            byte id = request.getEmpIdentifier();
            EMP.Type type = request.getEmpType();
            byte[] res = null;
            byte[] err = null;
            switch (type) {
                case Securite:
                    if (!securityCode.equals(security)) {
                        err = new byte[]{ERR_SECURITY};
                    }
                    break;
                case SessionEnd:
                    break;
                case Version:
                    res = concat(new byte[]{firmwareType}, firmwareVersion);
                    break;
                case VersionFiche:
                    res = sheetVersion;
                    break;
                case NumSerie:
                    res = concat(new byte[6], serial.getBytes(StandardCharsets.US_ASCII));
                    break;
                case Size:
                    // left, then the full size (PojoCarte.FullSpace: the bar's maximum, the info's total)
                    res = ByteBuffer.allocate(8).putInt(capacity - fill()).putInt(capacity).array();
                    break;
                case ListFat:
                    listFat(id, size, acks, out);
                    continue;
                case Emplacement:
                    res = new byte[]{slot};
                    break;
                case Effacement:
                    fat.clear();
                    break;
                case DeleteFile:
                    int gone = ByteBuffer.wrap(request.getEmpData()).getInt();
                    fat.removeIf(f -> f.id == gone);
                    break;
                case LastFileID:
                    res = ByteBuffer.allocate(4).putInt(lastFileId).array();
                    break;
                case Statistiques:
                    ByteBuffer stats = ByteBuffer.allocate(48).putLong(statisticsDate);
                    for (int counter : statistics) {
                        stats.putInt(counter);
                    }
                    res = stats.array();
                    break;
                case Logs:
                    logs(id, size, out);
                    continue;
                case ResetLog:
                    logs.clear();
                    break;
                case Reset:
                    reset();
                    break;
                case ResetStatistiques:
                    statisticsDate = ByteBuffer.wrap(request.getEmpData()).getLong();
                    for (int i = 1; i < statistics.length; i += 2) {
                        statistics[i] = 0; // the counters since the date; the totals stay
                    }
                    break;
                case Declenchement:
                    triggers++;
                    statistics[2]++; // Bluetooth, total and since the date
                    statistics[3]++;
                    break;
                case LectureEtalonDb:
                case LectureEtalonHexa:
                    etalonType = type;
                    etalon = request.getEmpData();
                    break;
                case StopEtalon:
                    etalonType = null;
                    etalon = null;
                    break;
                default:
                    err = new byte[]{ERR_REJECTED};
            }
            if (err != null) {
                answers.add(emp(type, EMP.Code.ERR, id, err));
            } else {
                acks.add(emp(type, EMP.Code.ACK, id, new byte[0]));
                if (res != null) {
                    answers.add(emp(type, EMP.Code.RES, id, res));
                }
            }
        }
        if (!acks.isEmpty()) {
            send(acks, size, out);
        }
        for (EMP answer : answers) {
            send(Collections.singletonList(answer), size, out);
        }
    }

    /** One RES per FAT file [id | size | name], then the end entry (id 10). */
    private void listFat(byte id, int size, List<EMP> acks, Consumer<byte[]> out) {
        send(Collections.singletonList(emp(EMP.Type.ListFat, EMP.Code.ACK, id, new byte[0])), size, out);
        List<FatFile> files;
        synchronized (fat) {
            files = new ArrayList<>(fat);
        }
        for (FatFile f : files) {
            send(Collections.singletonList(emp(EMP.Type.ListFat, EMP.Code.RES, id, fatEntry(f.id, f.data.length, f.name))), size, out);
        }
        send(Collections.singletonList(emp(EMP.Type.ListFat, EMP.Code.RES, id, fatEntry(10, 0, ""))), size, out);
    }

    /** One RES per log entry, then the end of the list [0, 0, 0, 0x0A]. */
    private void logs(byte id, int size, Consumer<byte[]> out) {
        send(Collections.singletonList(emp(EMP.Type.Logs, EMP.Code.ACK, id, new byte[0])), size, out);
        List<byte[]> entries;
        synchronized (logs) {
            entries = new ArrayList<>(logs);
        }
        for (byte[] entry : entries) {
            send(Collections.singletonList(emp(EMP.Type.Logs, EMP.Code.RES, id, entry)), size, out);
        }
        send(Collections.singletonList(emp(EMP.Type.Logs, EMP.Code.RES, id, new byte[]{0, 0, 0, 0x0A})), size, out);
    }

    /** A FAT entry as the module lists it: id(4), size(4), name(12, right-aligned). */
    public static byte[] fatEntry(int id, int size, String name) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] entry = ByteBuffer.allocate(20).putInt(id).putInt(size).array();
        System.arraycopy(n, 0, entry, 20 - n.length, n.length);
        return entry;
    }

    private void file(FP request, int size, Consumer<byte[]> out) throws Exception {
        if (request.getCode() == FP.Code.WREQ || request.getCode() == FP.Code.DATA) {
            write(request, size, out);
            return;
        }
        if (request.getCode() != FP.Code.RREQ) {
            return; // the app's ACK of a DATA chunk
        }
        int fileId = ByteBuffer.wrap(request.getNomenclature(), 0, 4).getInt();
        byte[] data = fileId == 2 ? sheet : null;
        String name = "Fiche";
        synchronized (fat) {
            for (FatFile f : fat) {
                if (f.id == fileId) {
                    data = f.data;
                    name = f.name;
                }
            }
        }
        byte id = request.getIdentifier();
        if (data == null) {
            FP err = new FP(FP.Code.ERR, id, request.getNomenclature(), (short) 0, (byte) 0, (byte) 0);
            err.setData(new byte[]{ERR_REJECTED});
            send(err, size, out);
            return;
        }
        send(new FP(FP.Code.ACK, id, request.getNomenclature(), (short) 0, (byte) 0, (byte) 0), size, out);
        EOFileFactory chunks = new EOFileFactory(data.length, Arrays.copyOf(request.getNomenclature(), 4), name,
                false, id, generation());
        chunks.init(data);
        for (FP chunk = chunks.getDataNext(id); chunk != null; chunk = chunks.getDataNext(id)) {
            send(chunk, size, out);
        }
    }

    /** The generation whose chunk size the sheet is sent in. */
    protected PojoCarte.Generation generation() {
        return PojoCarte.Generation.EOPLUS;
    }

    /**
     * A file the app writes: WREQ, then DATA chunks (offset = chunk index) each ACKed; the chunk
     * flagged last completes it. Firmware (id 1) is flashed, the sheet (id 2) replaced, any other
     * file added to the FAT under a new id.
     */
    private void write(FP request, int size, Consumer<byte[]> out) throws Exception {
        byte[] nomenclature = request.getNomenclature();
        if (request.getCode() == FP.Code.WREQ) {
            incoming.clear();
        } else {
            incoming.put(request.getOffset() & 0xFFFF, request.getData());
        }
        send(new FP(FP.Code.ACK, request.getIdentifier(), nomenclature, request.getOffset(), (byte) 0, (byte) 0), size, out);
        if (request.getCode() != FP.Code.DATA || request.getLast() != 1) {
            return;
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (byte[] chunk : incoming.values()) {
            file.write(chunk, 0, chunk.length);
        }
        incoming.clear();
        int fileId = ByteBuffer.wrap(nomenclature, 0, 4).getInt();
        if (fileId == 1) {
            flash(file.toByteArray());
        } else if (fileId == 2) {
            sheet = file.toByteArray();
        } else {
            lastFileId = 11;
            synchronized (fat) {
                for (FatFile f : fat) {
                    lastFileId = Math.max(lastFileId, f.id + 1);
                }
            }
            EONomenclature n = new EONomenclature();
            EOFileFactory.parseNomenclature(nomenclature, n);
            fat.add(new FatFile(lastFileId, n.nom.trim(), file.toByteArray()));
        }
    }

    /**
     * Keeps the image and reboots: out of range for a moment, then back running the image's
     * version from the partition its header names ("EOFW TYPE a.b.c.d pair|impair").
     */
    private void flash(byte[] data) {
        image = data;
        int end = 0;
        while (end < data.length && data[end] != '\n') {
            end++;
        }
        String[] header = new String(data, 0, end, StandardCharsets.US_ASCII).split(" ");
        Modules.inRange().remove(this);
        Thread reboot = new Thread(() -> {
            try {
                Thread.sleep(rebootMillis);
            } catch (InterruptedException e) {
                return;
            }
            String[] v = header[2].split("\\.");
            for (int i = 0; i < v.length; i++) {
                firmwareVersion[i] = Byte.parseByte(v[i]);
            }
            slot = (byte) ("impair".equals(header[3]) ? 1 : 0);
            Modules.inRange().add(this);
        });
        reboot.setDaemon(true);
        reboot.start();
    }

    private int fill() {
        int fill = 0;
        synchronized (fat) {
            for (FatFile f : fat) {
                fill += f.data.length;
            }
        }
        return fill;
    }

    private void send(List<EMP> blocks, int size, Consumer<byte[]> out) {
        byte[] frame = new byte[size];
        new PPP((byte) -1, securityCode, blocks).getBytes(frame);
        out.accept(frame);
    }

    private void send(FP fp, int size, Consumer<byte[]> out) {
        byte[] frame = new byte[size];
        new PPP((byte) -1, securityCode, fp).getBytes(frame);
        out.accept(frame);
    }

    private static EMP emp(EMP.Type type, EMP.Code code, byte id, byte[] data) {
        EMP emp = new EMP(type, code, id);
        emp.setEmpData(data);
        return emp;
    }

    static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(a, 0, a.length);
        o.write(b, 0, b.length);
        return o.toByteArray();
    }
}
