/*
 * Converts audio files on disk, to MP3 through a native LAME encoder and to TRM through a WAV to
 * Opus to TRM pipeline in TrmUtils. convertToMp3 and convertToTrm derive a sibling output path
 * with the new extension and delete any file already there. They then pass both files to convert,
 * which picks the encoder by Type. Each encoder writes only when the output is absent, which is
 * why that delete comes first. MP3 input on the TRM path is first decoded to a temporary WAV with
 * JLayer. Bitrates come from the default shared preferences, and the returned File is the target
 * path whether or not anything was written.
 */
package fr.zenbefen.blueeo.converter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;

import javazoom.jl.decoder.JavaLayerException;

public class Converter  {
    static {
        // Runs when the class initialises, before any native method can be called; if the library
        // cannot be found, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary("Lame");
    }

    /**
     * TOUS has no case in convert, so passing it reaches the default branch and writes nothing.
     */
    public enum Type {
        MP3, TRM, TOUS
    }

    /**
     * Sample rate in Hz passed to the native MP3 encoder on every conversion.
     */
    public static final int SAMPLE_RATE = 22050;

    private native static void convertMP3(String wavfile, String mp3file,
                                          String progFile, int sampleRate,int bitRate);

    private native static void kill();

    /**
     * Returns in unchanged when its name already ends in .mp3 in any case. Otherwise it returns
     * the sibling .mp3 path, for example /a/song.wav gives /a/song.mp3, even when in is missing or
     * not a WAV and nothing gets written.
     */
    public File convertToMp3(File in, Context mContext) {
        File file = in;
        if (!file.getName().toLowerCase().endsWith(".mp3")) {
            file = new File(Tools.createAudioFile(file.getPath(), ".mp3"));
            // delete if file exists
            if (file.exists()) {
                // encodeMP3 skips when out exists, so a stale file left here would block a fresh
                // encode.
                file.delete();
            }
            if (in.exists()) {
                convert(in, file, Type.MP3,mContext);

            }
        }


        return file;
    }


    public File convertToTrm(File in, Context mContext) {


        File file;

        // getExtension keeps the dot, so the name is compared against .trm rather than trm.
        if (Tools.getExtension(in.getName()).equalsIgnoreCase(".trm")){
            return in;
        }
        else{
            file = new File(Tools.createAudioFile(in.getPath(), ".trm"));
        }
        // delete if file exists
        if (file.exists()) {
            file.delete();
        }
        if (in.exists()) {
            convert(in, file, Type.TRM,mContext);
        }
        return file;

    }



    private void convert(File in, File out, Type type, Context mContext) {
        // Skips work when input and output name the same path, compared ignoring case, so an
        // encoder never writes over its own source.
        if (!out.getPath().equalsIgnoreCase(in.getPath())) {
            switch (type) {
            case MP3:
                encodeMP3(in, out,mContext);
                break;
            case TRM:
                encodeTRM(in, out,mContext);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Appelle TrmUtils
     */
    private  void encodeTRM(File in, File out, Context mContext) {
        String extension = Tools.getExtension(in.getName());
        // Defaults to 32 when the BITRATE EO+ preference is unset; a stored value that is not an
        // integer makes parseInt throw NumberFormatException.
        int bitrate = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("BITRATE EO+", "32"));

        // Does nothing if out already exists, which is why callers delete it first.
        if (!out.exists()) {

            //get or create the path
            File opus = new File(in+".opus");
            // Temporary names are built by appending to the full input path, so /a/x.mp3 uses
            // /a/x.mp3.wav and /a/x.mp3.opus beside it.
            if (extension.equalsIgnoreCase(".mp3")) {
                File fileWav = new File(in+".wav");
                if (fileWav.exists()) {
                    fileWav.delete();
                }
                // Decode errors are only printed, and in is switched to the WAV path, so the
                // in.exists() check below skips encoding when no WAV was written.
                decodeMp3(in, fileWav);
                in = fileWav;
            }else if(!extension.equalsIgnoreCase(".wav")){
                // Input that is neither .mp3 nor .wav is left unconverted.
                return;
            }

            // delete opus if it already exists
            if (opus.exists()) { opus.delete(); }

            if (in.exists()) {
                // Both calls take argv-style arrays with the tool name first. Stage one writes a
                // mono, variable-bitrate Opus file at the preference bitrate, and stage two turns
                // that Opus file into out, so the order is fixed.
                TrmUtils.getInstance().wavtoopus(new String[] {
                        "wavtoopus", "--bitrate", Integer.toString(bitrate),
                        "--downmix-mono", "--vbr",
                        in.getPath(), opus.getPath() });

                TrmUtils.getInstance().opustotrm(new String[] {
                        "opustotrm",
                        opus.getPath(), out.getPath() });

            }

            // テンポラリのopusファイルを消す
            if (opus.exists()) { opus.delete(); }
            // At this point in refers to the intermediate WAV, so only that temporary file is
            // removed and the source MP3 is kept.
            if (extension.equalsIgnoreCase(".mp3")){
                if (in.exists()){
                    in.delete();
                }
            }

        }
    }

    private  void encodeMP3(File in, File out, Context mContext) {
        String extension = Tools.getExtension(in.getName());
        // Defaults to 80 when BITRATE EO36 is unset; a non-numeric value makes parseInt throw.
        int bitrate = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("BITRATE EO36", "80"));
        String progFile;
        // Gives a timestamped path of the form workdir/timestamp + prog.txt, and creates the
        // working directory as a side effect.
        progFile = Tools.createPath("prog", ".txt",mContext);

        if (!out.exists()) {
            // Only WAV input is encoded; any other extension leaves out unwritten.
            if (extension.equalsIgnoreCase(".wav")){
                Log.d("LAME ENCODER", "doInBackground");

                convertMP3(in.getPath(), out.getPath(), progFile, SAMPLE_RATE, bitrate );
            }
        }
    }
    private void decodeMp3(File in, File out){

        javazoom.jl.converter.Converter c = new javazoom.jl.converter.Converter();
        javazoom.jl.converter.Converter.ProgressListener l = new javazoom.jl.converter.Converter.PrintWriterProgressListener(new PrintWriter(System.out, true), 0);
        try
        {
            c.convert(in.getPath(), out.getPath(), l);
        }
        catch (JavaLayerException e)
        {
            // The failure is printed and not rethrown, so encodeTRM carries on after it.
            System.err.println("Convertion failure: " + e);
        }
    }

}
