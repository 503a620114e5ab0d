package fr.zenbefen.blueeo.bueeoservices;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands for AcapelaService of the outside "BlueEO Services" app (package
 * fr.zenbefen.blueeo.bueeoservices), the speech engine that AcapelaFragment drives by explicit
 * service starts and hears from by broadcasts. Its voices and sound come from Debian's espeak-ng
 * where it is installed; without it, one placeholder voice whose recordings are silent WAVs as long
 * as the text takes to say. Recordings are WAV files (no MP3/TRM encoding, so the bitrates sent are
 * not used). Delivered to by ServicesApp.
 */
public class AcapelaService extends Service {

    private static final String ACTION = "fr.zenbefen.blueeo.bueeoservices.AcapelaService.";
    private static final int SAMPLE_RATE = 22050;

    /** Display name to espeak-ng voice (null for the placeholder voice). */
    private final Map<String, String> voices = new LinkedHashMap<>();
    private String voice;
    private boolean espeakNg;

    @Override
    public void onCreate() {
        super.onCreate();
        String[] list = espeak("--voices");
        espeakNg = list != null;
        if (!espeakNg) {
            voices.put("placeholder§" + Locale.getDefault() + "§Silence", null);
        } else {
            // Pty Language Age/Gender VoiceName File Other Languages
            for (int i = 1; i < list.length; i++) {
                String[] col = list[i].trim().split("\\s+");
                if (col.length >= 5) {
                    voices.put("espeak-ng§" + col[1] + "§" + col[3], col[1]);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.hasExtra("VOICE")) {
            for (Map.Entry<String, String> v : voices.entrySet()) {
                if (v.getKey().endsWith("§" + intent.getStringExtra("VOICE"))) {
                    voice = v.getValue();
                }
            }
        } else if (intent.hasExtra("FILENAME")) {
            File folder = new File(Environment.getExternalStorageDirectory(), intent.getStringExtra("DIRECTORY"));
            folder.mkdirs();
            record(intent.getStringExtra("TEXT"), intent.getIntExtra("RATE", 150),
                    new File(folder, intent.getStringExtra("FILENAME") + ".wav"));
            sendBroadcast(new Intent(ACTION + "END"));
        } else if (intent.hasExtra("TEXT")) {
            // Said on this machine's sound output, if there is one.
            espeak(args(intent.getStringExtra("TEXT"), intent.getIntExtra("RATE", 150)));
        } else {
            sendVoices();
        }
        return START_NOT_STICKY;
    }

    private void sendVoices() {
        sendBroadcast(new Intent(ACTION + "VOICES-INIT"));
        int index = 0;
        for (String name : voices.keySet()) {
            sendBroadcast(new Intent(ACTION + "VOICES-ITEM").putExtra("totalSize", voices.size())
                    .putExtra("index", index++).putExtra("voiceName", name.substring(name.lastIndexOf('§') + 1)));
        }
        sendBroadcast(new Intent(ACTION + "VOICES-END"));
        sendBroadcast(new Intent(ACTION + "VOICES").putExtra("voices", voices.keySet().toArray(new String[0])));
    }

    private void record(String text, int rate, File wav) {
        String[] args = args(text, rate);
        String[] withFile = new String[args.length + 2];
        withFile[0] = "-w";
        withFile[1] = wav.getPath();
        System.arraycopy(args, 0, withFile, 2, args.length);
        if (!espeakNg || espeak(withFile) == null) {
            silence(text.trim().split("\\s+").length * 60L * SAMPLE_RATE / rate, wav);
        }
    }

    private String[] args(String text, int rate) {
        return voice == null ? new String[]{"-s", String.valueOf(rate), text}
                : new String[]{"-v", voice, "-s", String.valueOf(rate), text};
    }

    /** Runs espeak-ng; its output lines, or null when it is not installed or fails. */
    private static String[] espeak(String... args) {
        String[] command = new String[args.length + 1];
        command[0] = "espeak-ng";
        System.arraycopy(args, 0, command, 1, args.length);
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
                for (String line; (line = r.readLine()) != null; ) {
                    out.append(line).append('\n');
                }
            }
            return p.waitFor() == 0 ? out.toString().split("\n") : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** A 16-bit mono PCM WAV of the given number of silent samples. */
    private static void silence(long samples, File wav) {
        int data = (int) samples * 2;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + data));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(data));
            out.write(new byte[data]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
