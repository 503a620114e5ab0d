package fr.zenbefen.blueeo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import fr.zenbefen.R;
import fr.zenbefen.blueeo.converter.Converter;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.parametres.Audio;
import fr.zenbefen.blueeo.services.fiche.FicheManager;

/**
 * J14 on a sheet read from a module: the audio row's file picked in BlueEO/mp3 is converted by
 * SearchActivity's bound ConverterService to the file of the module's family.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class AudioRowTest {

    @Test
    public void aWavPickedOnAnEoPlusAudioRowBecomesItsTrm() throws Exception {
        SearchActivity search = open("Balise Gare", "accueil");
        File dir = new File(Environment.getExternalStorageDirectory(), "BlueEO/mp3");
        Files.write(new File(dir, "Gare.wav").toPath(), wav());
        PojoCarte card = search.getCard();
        long left = card.LeftSpace;
        pick(search, "accueil", "Gare.wav");

        // The WAV becomes Gare.trm; the free space loses it and gets back FAT file 12 ("accueil").
        File trm = new File(dir, "Gare.trm");
        assertArrayEquals("TRM0".getBytes(), Arrays.copyOf(Files.readAllBytes(trm.toPath()), 4));
        assertEquals(trm.getPath(), ((Audio) FicheManager.getParam("message1", card.Fiche)).Value.getPath());
        SimulationTest.Sim.showsOnLastPage(search, "Gare");
        assertEquals(left - trm.length() + "ID3 accueil".length(), card.LeftSpace);
        ProgressBar size = search.findViewById(R.id.pb_size);
        assertEquals(card.FullSpace - card.LeftSpace, size.getSecondaryProgress());
    }

    @Test
    public void anMp3PickedOnAnEo36AudioRowIsItsFile() throws Exception {
        SearchActivity search = open("Balise Musee", "annonce");
        File dir = new File(Environment.getExternalStorageDirectory(), "BlueEO/mp3");
        File wav = new File(dir, "Musee.wav");
        Files.write(wav.toPath(), wav());
        search.getConverter().startConverting(path -> { }, wav.getPath(), Converter.Type.MP3);
        pick(search, "annonce", "Musee.mp3");

        // EO36 takes MP3: the MP3 is the file as it is (no FAT read, so no free space to update).
        SimulationTest.Sim.showsOnLastPage(search, "Musee");
        Audio message = null;
        for (Object p : search.getCard().Fiche.Parameters) {
            if (p instanceof Audio) {
                message = (Audio) p;
            }
        }
        assertEquals(new File(dir, "Musee.mp3").getPath(), message.Value.getPath());
    }

    /** Reads the sheet of the module {@code name}, ConverterService bound. */
    private static SearchActivity open(String name, String audio) throws Exception {
        SearchActivity search = SimulationTest.logIn(true);
        Host.idleUntil(() -> search.getConverter() != null);
        new File(Environment.getExternalStorageDirectory(), "BlueEO/mp3").mkdirs();
        SimulationTest.connect(search, name);
        SimulationTest.Sim.showsOnLastPage(search, audio);
        return search;
    }

    /** Taps the audio row showing {@code value} and picks {@code file} in the FilePickerDialog. */
    private static void pick(SearchActivity search, String value, String file) {
        Host.views(search.getWindow().getDecorView()).stream()
                .filter(row -> row.getId() == R.id.rl_audioclick && row.isShown()
                        && value.equals(((TextView) row.findViewById(R.id.tv_saisie)).getText().toString()))
                .findFirst().get().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Host.pickFile(file);
    }

    /** Half a second of a 440 Hz tone, 16-bit mono PCM WAV at 22050 Hz. */
    private static byte[] wav() {
        int rate = 22050, frames = rate / 2, data = frames * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        for (int i = 0; i < frames; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return b.array();
    }
}
