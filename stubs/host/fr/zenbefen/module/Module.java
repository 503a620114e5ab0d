package fr.zenbefen.module;

import java.util.function.Consumer;

/**
 * Stand-in for one of the maker's Bluetooth modules (no module exists on the host): what it
 * shows to a Bluetooth search and the memory it answers from. Subclasses read the app's frames.
 */
public abstract class Module {

    public final String address;
    public final String name;
    /** Two hex digits, the last two of the Bluetooth class. */
    public final String profile;
    public String securityCode;
    public short rssi = -60;

    protected Module(String address, String name, String profile, String securityCode) {
        this.address = address;
        this.name = name;
        this.profile = profile;
        this.securityCode = securityCode;
    }

    /** The Bluetooth class: PIN - 19980000 in the four hex digits before the profile. */
    public int bluetoothClass() {
        return (pinOffset() << 8) | Integer.parseInt(profile, 16);
    }

    /** 9999: the PIN "19989999", the one that asks for no pairing. */
    protected int pinOffset() {
        return 9999;
    }

    /** Reads what the app wrote and answers through {@code out}. */
    public abstract void received(byte[] data, Consumer<byte[]> out);
}
