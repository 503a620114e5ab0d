package fr.zenbefen.blueeo.bueeoservices;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;

import fr.zenbefen.blueeo.converter.Converter;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands for AcapelaService of the outside "BlueEO Services" app (package
 * fr.zenbefen.blueeo.bueeoservices), the speech engine that AcapelaFragment drives by explicit
 * service starts and hears from by broadcasts. It lists the voices of Debian's espeak-ng and speaks
 * the text with the chosen voice at the rate sent. A save has espeak-ng record a WAV and encodes it
 * with the program's own converter.Converter (the Lame and Wav2Trm stand-ins of stubs/native) into
 * DIRECTORY/FILENAME.mp3 at the "BITRATE EO36" sent and DIRECTORY/FILENAME.trm at the "BITRATE EO+"
 * sent, then sends END. Delivered to by ServicesApp.
 */
public class AcapelaService extends Service {

    private static final String ACTION = "fr.zenbefen.blueeo.bueeoservices.AcapelaService.";

    /** Display name to espeak-ng voice. */
    private final Map<String, String> voices = new LinkedHashMap<>();
    private String voice;

    @Override
    public void onCreate() {
        super.onCreate();
        String[] list = espeak("--voices");
        // Pty Language Age/Gender VoiceName File Other Languages
        for (int i = 1; list != null && i < list.length; i++) {
            String[] col = list[i].trim().split("\\s+");
            if (col.length >= 5) {
                voices.put("espeak-ng§" + col[1] + "§" + col[3], col[1]);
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
            File wav = new File(folder, intent.getStringExtra("FILENAME") + ".wav");
            record(intent.getStringExtra("TEXT"), intent.getIntExtra("RATE", 150), wav);
            // The app's own settings (its package's default preferences) carry the bitrates sent.
            Context app = new ContextWrapper(this) {
                @Override
                public String getPackageName() {
                    return ServicesApp.PACKAGE;
                }
            };
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("BITRATE EO36", intent.getStringExtra("BITRATE EO36"))
                    .putString("BITRATE EO+", intent.getStringExtra("BITRATE EO+")).commit();
            new Converter().convertToMp3(wav, app);
            new Converter().convertToTrm(wav, app);
            wav.delete();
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
        espeak(withFile);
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

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
