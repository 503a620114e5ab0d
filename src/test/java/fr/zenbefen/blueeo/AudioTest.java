/*
 * Drives audio conversion end to end under Robolectric. A SearchActivity is started for a level-5
 * user, and the test waits until the activity's converter is bound. It then writes a generated
 * stereo WAV into BlueEO/mp3 on external storage and asks the converter first for an MP3 and then
 * for a TRM made from that MP3. Each conversion goes through convert, which only sees a result if
 * the callback has run before startConverting returns. The outputs are checked by their headers
 * only: the MP3 frame's rate and bitrate, then the TRM's magic, length field and the Opus header
 * inside it.
 */
package fr.zenbefen.blueeo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import fr.zenbefen.ConverterService;
import fr.zenbefen.blueeo.converter.Converter;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

/**
 * J14 through SearchActivity's bound ConverterService, called as the audio row calls it
 * (RecycleParametresAdapter.onAudioFilePicked): the row itself needs a sheet read from a module.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
    }

    @Test
    public void pickedWavAndMp3BecomeTheFilesOfTheModulesFamily() throws Exception {
        // ConverterService is made bindable before the activity is built, because the activity's
        // binding is what the wait on getConverter depends on.
        Host.bindable(ConverterService.class);
        Utilisateur user = new Utilisateur();
        user.setName("tech");
        user.setLevel(5);
        // The user travels as the "user" extra of the starting Intent, with level 5.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("user", user)).setup().get();
        // The service binding completes asynchronously, so getConverter stays null until this poll
        // sees it set.
        Host.idleUntil(() -> search.getConverter() != null);
        File dir = new File(Environment.getExternalStorageDirectory(), "BlueEO/mp3");
        dir.mkdirs();
        File wav = new File(dir, "Gare.wav");
        // wav(44100, 2, 0.5) gives 22050 frames of 2 channels of 2 bytes, which is 88200 data
        // bytes plus the 44-byte header.
        Files.write(wav.toPath(), wav(44100, 2, 0.5));

        // Not EOPLUS: a WAV becomes an MP3 at 22050 Hz and the "BITRATE EO36" default (80 kbit/s).
        File mp3 = new File(convert(search, wav, Converter.Type.MP3));
        assertEquals(new File(dir, "Gare.mp3"), mp3);
        try (FileInputStream in = new FileInputStream(mp3)) {
            Header h = new Bitstream(in).readFrame();
            assertEquals(22050, h.frequency());
            assertEquals(80000, h.bitrate());
        }

        // EOPLUS: the MP3 is decoded (jlayer) and becomes a TRM holding mono Opus; the temporary
        // WAV and Opus files are gone, the MP3 stays.
        File trm = new File(convert(search, mp3, Converter.Type.TRM));
        assertEquals(new File(dir, "Gare.trm"), trm);
        byte[] b = Files.readAllBytes(trm.toPath());
        assertArrayEquals("TRM0".getBytes(), Arrays.copyOf(b, 4));
        // Bytes 4 to 7 hold a little-endian count of everything after the first 8 bytes, so a file
        // of N bytes must carry N - 8.
        assertEquals(b.length - 8, ByteBuffer.wrap(b, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // The Opus header starts at 8 + 28: past the 8-byte TRM header and an Ogg page header with
        // a one-entry segment table.
        assertEquals("OpusHead", new String(b, 8 + 28, 8));
        // Byte 9 of an OpusHead packet is its channel count, so 1 means the stereo source was
        // mixed to mono.
        assertEquals(1, b[8 + 28 + 9]);
        assertTrue(mp3.exists());
        // The temporary files are named after the full MP3 path with ".wav" or ".opus" appended.
        assertFalse(new File(mp3 + ".wav").exists());
        assertFalse(new File(mp3 + ".opus").exists());
    }

    private static String convert(SearchActivity search, File picked, Converter.Type type) {
        String[] created = new String[1];
        // A lambda cannot assign a local variable, so the one-element array carries the path out
        // of the callback.
        search.getConverter().startConverting(path -> created[0] = path, picked.getPath(), type);
        // A callback that had not run before startConverting returned would leave null here and
        // fail the test.
        assertNotNull(created[0]);
        return created[0];
    }

    /** A 440 Hz tone as 16-bit PCM WAV. */
    private static byte[] wav(int rate, int channels, double seconds) {
        // For example, rate 44100 for 0.5 s gives 22050 frames, and with 2 channels that is 88200
        // bytes of 16-bit samples.
        int frames = (int) (rate * seconds), data = frames * channels * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + data, which is the whole file minus the 8 bytes of "RIFF" and that
        // size field. The fmt chunk is 16 bytes: format 1 (PCM), channels, rate, byte rate, block
        // align and 16 bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(data);
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channels; c++) {
                // Each channel gets the same sample, a sine of amplitude 8000 at sample i / rate
                // seconds, which stays well inside the 16-bit range.
                b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
            }
        }
        return b.array();
    }
}
