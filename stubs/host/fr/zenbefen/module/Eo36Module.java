package fr.zenbefen.module;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for an EO36 module, which speaks plain ASCII (no PPP). Version 2/3 (profiles 14, 18,
 * 2C, 30, 24, 28): "EP0>" gives the 26-character parameters, "EC0>" the configuration, fields of
 * fixed width in the order of the profile. Version 1 (profiles 10, 20): "<\u0006>" gives
 * "^field%field%...%>". Its security code is its PIN, carried in its Bluetooth class. A write
 * (v2/3: "IC0<crc>>" then the configuration, stored if its CRC matches and answered "O"; v1:
 * "^fields>" without separators) replaces the fields, cut at their widths.
 */
public class Eo36Module extends Module {

    public final boolean version1;
    /** 26 characters; 8 switch characters, the fourth is the security level. */
    public String parameters;
    /** The configuration fields, each at its width in the profile. */
    public final List<String> fields = new ArrayList<>();
    /** Triggers received over Bluetooth ("ID0>", or "@\u0006>" for version 1); there is no answer. */
    public int triggers;
    /** The memory's files by slot (0..35): audio files, the errors log. */
    public final java.util.Map<Integer, byte[]> slots = new java.util.concurrent.ConcurrentHashMap<>();
    /** The CRC announced by "IC0<crc>>", awaiting the configuration (version 2/3). */
    private Integer announcedCrc;

    public Eo36Module(String address, String name, String profile, String pin, boolean version1) {
        super(address, name, profile, pin);
        this.version1 = version1;
    }

    @Override
    protected int pinOffset() {
        return Integer.parseInt(securityCode) - 19980000;
    }

    @Override
    public void received(byte[] data, Consumer<byte[]> out) {
        String command = new String(data, StandardCharsets.ISO_8859_1);
        String answer = null;
        if (!version1 && command.startsWith("IC0") && command.endsWith(">")) {
            announcedCrc = Integer.valueOf(command.substring(3, command.length() - 1));
        } else if (!version1 && announcedCrc != null) {
            // the configuration: stored only when its CRC is the one announced
            if (crc(data) == announcedCrc) {
                store(command);
                answer = "O";
            } else {
                answer = "N";
            }
            announcedCrc = null;
        } else if (version1 && command.startsWith("^") && command.endsWith(">")) {
            store(command.substring(1, command.length() - 1));
        } else if (!version1 && command.equals("EP0>")) {
            answer = parameters;
        } else if (!version1 && command.equals("EC0>")) {
            answer = String.join("", fields);
        } else if (version1 && command.equals("<\u0006>")) {
            answer = "^" + String.join("%", fields) + "%>";
        }
        if (command.equals(version1 ? "@\u0006>" : "ID0>")) {
            triggers++;
        }
        if (!version1 && command.length() == 4 && command.startsWith("EF") && command.endsWith(">")
                && slots.containsKey((int) command.charAt(2))) {
            out.accept(slots.get((int) command.charAt(2))); // "EF<slot>>": the file, raw
        }
        if (answer != null) {
            out.accept(answer.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** Cuts a configuration into the module's fields, each at its width. */
    private void store(String configuration) {
        int at = 0;
        for (int i = 0; i < fields.size(); i++) {
            int width = fields.get(i).length();
            fields.set(i, configuration.substring(at, at + width));
            at += width;
        }
    }

    /** CRC-16/CCITT-FALSE (init FFFF, polynomial 1021). */
    static int crc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
