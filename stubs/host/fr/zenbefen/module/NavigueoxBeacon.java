package fr.zenbefen.module;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import fr.zenbefen.blueeo.access.protocoles.EMP;
import fr.zenbefen.blueeo.access.protocoles.FP;
import fr.zenbefen.blueeo.access.protocoles.PPP;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;

/**
 * Stand-in for a NAVIGUEOX beacon. To the phone's BLE scan it shows an iBeacon advertisement:
 * its region UUID, major and minor. It answers the same PPP/EMP/FP frames as an EOPLUS module,
 * the sheet in chunks of 198 bytes. Over BLE the phone's BleAccess makes up the ACK of each frame
 * it writes and the beacon sends only its answers; over RFCOMM (BTAccess, on a phone without
 * Bluetooth LE) the beacon sends that same ACK itself, then its answers.
 */
public class NavigueoxBeacon extends EoPlusModule {

    public final UUID region;
    public final int major;
    public final int minor;
    /** Requests of this type the beacon, busy, refuses (ERR 0x14, no ACK) the next {@code busyTimes} times. */
    public EMP.Type busy;
    public int busyTimes;

    /** Bluetooth class "...00" (NAVIGUEOX) with the PIN that asks for no pairing. */
    public NavigueoxBeacon(String address, String name, String securityCode, UUID region, int major, int minor) {
        super(address, name, "00", securityCode);
        this.region = region;
        this.major = major;
        this.minor = minor;
    }

    /** The advertisement: flags, then Apple's iBeacon data 02 15, UUID, major, minor, power. */
    public byte[] advertisement() {
        return ByteBuffer.allocate(30)
                .put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(region.getMostSignificantBits()).putLong(region.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59)
                .array();
    }

    /** A log entry of 9 bytes: the date now (s, mn, h, weekday, day, month, yy), type, detail. */
    @Override
    public void log(byte type, byte detail) {
        java.time.LocalDateTime t = java.time.LocalDateTime.now();
        logs.add(new byte[]{(byte) t.getSecond(), (byte) t.getMinute(), (byte) t.getHour(),
                (byte) t.getDayOfWeek().getValue(), (byte) t.getDayOfMonth(), (byte) t.getMonthValue(),
                (byte) (t.getYear() - 2000), type, detail});
    }

    @Override
    protected PojoCarte.Generation generation() {
        return PojoCarte.Generation.NAVIGUEOX;
    }

    @Override
    public void received(byte[] frame, Consumer<byte[]> out) {
        byte[] busyErr = busy(frame);
        if (busyErr != null) {
            out.accept(busyErr);
            return;
        }
        byte[] ack = linkAck(frame);
        if (ack != null) {
            out.accept(ack);
        }
        // the module's own ACKs are replaced by the link's
        super.received(frame, answer -> {
            if (!isAck(answer)) {
                out.accept(answer);
            }
        });
    }

    /** The ERR 0x14 answering a request while the beacon is busy with its type, else null. */
    private byte[] busy(byte[] frame) {
        try {
            PPP ppp = PPP.parse(frame);
            if (busyTimes == 0 || ppp.getProtocole() != EMP.PROTOCOLE) {
                return null;
            }
            EMP request = EMP.parse(ppp.getSousTrame()).get(0);
            if (request.getEmpType() != busy || request.getEmpCode() != EMP.Code.REQ) {
                return null;
            }
            busyTimes--;
            EMP err = new EMP(busy, EMP.Code.ERR, request.getEmpIdentifier());
            err.setEmpData(new byte[]{0x14});
            byte[] out = new byte[frame.length];
            new PPP((byte) -1, securityCode, err).getBytes(out);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** What BleAccess makes up after writing a frame: the frame itself with code ACK. */
    private static byte[] linkAck(byte[] frame) {
        try {
            PPP ppp = PPP.parse(frame);
            byte[] ack = new byte[frame.length];
            if (ppp.getProtocole() == EMP.PROTOCOLE) {
                List<EMP> blocks = EMP.parse(ppp.getSousTrame());
                boolean answer = false;
                for (EMP emp : blocks) {
                    if (emp.getEmpCode() != EMP.Code.ACK && emp.getEmpCode() != EMP.Code.NACK) {
                        emp.setEmpCode(EMP.Code.ACK);
                        answer = true;
                    }
                }
                if (!answer) {
                    return null;
                }
                new PPP(ppp.getAdresse(), ppp.getSecurite(), blocks).getBytes(ack);
            } else {
                FP fp = FP.parse(ppp.getSousTrame());
                if (fp.getCode() == FP.Code.ACK || fp.getCode() == FP.Code.NACK) {
                    return null;
                }
                fp.setCode(FP.Code.ACK);
                new PPP(ppp.getAdresse(), ppp.getSecurite(), fp).getBytes(ack);
            }
            return ack;
        } catch (Exception e) {
            return null; // not a frame: nothing is written
        }
    }

    private static boolean isAck(byte[] frame) {
        try {
            PPP ppp = PPP.parse(frame);
            return ppp.getProtocole() == EMP.PROTOCOLE
                    ? EMP.parse(ppp.getSousTrame()).get(0).getEmpCode() == EMP.Code.ACK
                    : FP.parse(ppp.getSousTrame()).getCode() == FP.Code.ACK;
        } catch (Exception e) {
            return false;
        }
    }
}
