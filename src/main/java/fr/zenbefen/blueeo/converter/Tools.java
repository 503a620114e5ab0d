/*
 * Path helpers for the converter: a timestamped file path inside a working directory on external
 * storage, a sibling path with a replaced extension, and extension extraction that keeps the dot.
 */
package fr.zenbefen.blueeo.converter;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Tools {

    public static final String DATE_STRING = "yyyy-MM-dd-HH_mm_ss";

    /**
     * Builds the storage directory path, a slash, the time in yyyy-MM-dd-HH_mm_ss form, then
     * object and type. Two calls with the same object and type within the same second return the
     * same path.
     */
    public static String createPath(String object, String type,Context mContext) {
        File p;
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
                DATE_STRING);

        String path;
        Date mdate = new Date(System.currentTimeMillis());
        path = getStorageDir(mContext).getAbsolutePath();
        p = new File(path);
        p.mkdirs();
        path += "/";
        path += mSimpleDateFormat.format(mdate);
        path = path + object + type;
        return path;

    }
    /**
     * Trace: /a/song.wav with .mp3 keeps /a, takes /song.wav, trims it to /song and yields
     * /a//song.mp3, which java.io.File reduces to /a/song.mp3. The path needs a slash and the name
     * needs a dot, or substring throws StringIndexOutOfBoundsException.
     */
    public static String createAudioFile(String filePath, String type) {
        String newFilePath = filePath.substring(0, filePath.lastIndexOf("/"));
        String name = filePath.substring(filePath.lastIndexOf("/"));
        name = name.substring(0, name.lastIndexOf("."));
        newFilePath = newFilePath + "/" + name + type;
        return newFilePath;
    }

    public static File getStorageDir(Context mContext) {
        // Working directory on external storage, created if missing.
        File file = new File(Environment.getExternalStorageDirectory().toString() + "/"
                + mContext.getResources().getString(R.string.mp3workdir));
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }


    public static String getExtension(String filePath) {
        int i = filePath.lastIndexOf(".");
        // Example: song.tar.WAV gives .WAV; a name with no dot gives the empty string, which
        // matches none of the extensions callers compare against.
        if (i > -1) return filePath.substring(i, filePath.length());
        else return "";

    }
}
