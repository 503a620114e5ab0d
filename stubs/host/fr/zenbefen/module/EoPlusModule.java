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
    /** The file being written (FP WREQ then DATA), its id and name, and the id of the last file stored. */
    private ByteArrayOutputStream writing;
    private int writingId;
    private String writingName;
    private int lastFileId;

    public EoPlusModule(String address, String name, String profile, String securityCode) {
        super(address, name, profile, securityCode);
    }

    @Override
    public void received(byte[] frame, Consumer<byte[]> out) {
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
                    int fill = fill();
                    res = ByteBuffer.allocate(8).putInt(capacity - fill).putInt(capacity).array(); // free, total (the app's LeftSpace, FullSpace)
                    break;
                case ListFat:
                    listFat(id, size, acks, out);
                    continue;
                case DeleteFile:
                    int gone = ByteBuffer.wrap(request.getEmpData()).getInt();
                    synchronized (fat) {
                        fat.removeIf(f -> f.id == gone);
                    }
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
                false, id, PojoCarte.Generation.EOPLUS);
        chunks.init(data);
        for (FP chunk = chunks.getDataNext(id); chunk != null; chunk = chunks.getDataNext(id)) {
            send(chunk, size, out);
        }
    }

    /**
     * A file written by the app: WREQ opens it, each DATA chunk (1024 bytes at its offset) is
     * ACKed; the last one stores it, as the sheet (id 2) or as a new FAT file with a new id.
     */
    private void write(FP request, int size, Consumer<byte[]> out) throws Exception {
        byte[] nomenclature = request.getNomenclature();
        if (request.getCode() == FP.Code.WREQ) {
            EONomenclature n = new EONomenclature();
            EOFileFactory.parseNomenclature(nomenclature, n);
            writing = new ByteArrayOutputStream();
            writingId = ByteBuffer.wrap(n.id).getInt();
            writingName = n.nom.trim();
        } else {
            byte[] soFar = writing.toByteArray();
            byte[] data = Arrays.copyOf(soFar, Math.max(soFar.length, request.getOffset() * 1024 + request.getData().length));
            System.arraycopy(request.getData(), 0, data, request.getOffset() * 1024, request.getData().length);
            writing = new ByteArrayOutputStream();
            writing.write(data, 0, data.length);
            if (request.getLast() == 1) {
                if (writingId == 2) {
                    sheet = data;
                } else {
                    synchronized (fat) {
                        lastFileId = 10;
                        for (FatFile f : fat) {
                            lastFileId = Math.max(lastFileId, f.id);
                        }
                        lastFileId++;
                        fat.add(new FatFile(lastFileId, writingName, data));
                    }
                }
            }
        }
        send(new FP(FP.Code.ACK, request.getIdentifier(), nomenclature, request.getOffset(), (byte) 0, (byte) 0), size, out);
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
