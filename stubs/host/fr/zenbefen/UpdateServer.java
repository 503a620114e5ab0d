package fr.zenbefen;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

/**
 * Stands in for the maker's update server: the FTP host ftp.updates.example that
 * VersionUtils.TaskUpdate.connectFTP logs in to (the run's hosts file, stubs/host/hosts, points
 * the name at 127.0.0.1). Apache FtpServer serves, on 127.0.0.1:21, to the program's one login, a
 * folder made at start: a firmware image for each module type and slot (Pair, Impair), the
 * application's APK (its xmlNode entry, blueeostore) and the services app's APK (blueeoservice),
 * and firmwares.xml listing them with their versions and MD5 sums as FirmwareXMLParser reads it.
 */
public final class UpdateServer {
    public static final String USER = "FTP_USER";
    public static final String PASSWORD = "FTP_PASSWORD";
    /** Card type codes (PojoCarte.TYPE_*) and their names. */
    public static final String[] TYPES = {"", "FEUR12", "BALISE", "BALISESOLAIRE", "NAVIKEA", "FEUR25",
            "KBEOP", "FEUR25v2", "NAVIGUEOX", "KB"};
    public static final String FIRMWARE_VERSION = "2.1.0.3";
    public static final String APP_VERSION = "1.0-2";

    public final File root;
    private final FtpServer server;

    private UpdateServer(File root, FtpServer server) {
        this.root = root;
        this.server = server;
    }

    public static UpdateServer start(File root) throws IOException, FtpException {
        root.mkdirs();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<firmwares>\n");
        for (int type = 1; type < TYPES.length; type++) {
            xml.append(" <firmware><type>").append(type).append("</type><version>").append(FIRMWARE_VERSION)
                    .append("</version>");
            for (String slot : new String[]{"pair", "impair"}) {
                String name = TYPES[type].toLowerCase() + "_" + FIRMWARE_VERSION + "_" + slot + ".bin";
                String md5 = write(new File(root, name), image(TYPES[type] + " " + FIRMWARE_VERSION + " " + slot, 2048));
                xml.append('<').append(slot).append('>').append(name).append("</").append(slot).append('>')
                        .append('<').append(slot).append("sum>").append(md5).append("</").append(slot).append("sum>");
            }
            xml.append("<majors><m>").append(FIRMWARE_VERSION.charAt(0)).append("</m></majors><types/></firmware>\n");
        }
        xml.append(" <blueeostore>").append(apk(root, "BlueEOBalise.apk", APP_VERSION)).append("</blueeostore>\n");
        xml.append(" <blueeoservice>").append(apk(root, "BlueEOServices.apk", "1.0-1"))
                .append("<voices>1</voices></blueeoservice>\n</firmwares>\n");
        write(new File(root, "firmwares.xml"), xml.toString().getBytes(StandardCharsets.UTF_8));

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        return new UpdateServer(root, server);
    }

    public void stop() {
        server.stop();
    }

    private static String apk(File root, String name, String version) throws IOException {
        String md5 = write(new File(root, name), image(name + " " + version, 4096));
        return "<androidMin>21</androidMin><androidMax>99</androidMax><version>" + version + "</version><apk>"
                + name + "</apk><md5>" + md5 + "</md5>";
    }

    /** A header naming the image, then bytes that depend on it. */
    private static byte[] image(String header, int size) {
        byte[] data = new byte[size];
        byte[] head = ("EOFW " + header + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, data, 0, head.length);
        for (int i = head.length; i < size; i++) {
            data[i] = (byte) (i * 31 + header.hashCode());
        }
        return data;
    }

    private static String write(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
