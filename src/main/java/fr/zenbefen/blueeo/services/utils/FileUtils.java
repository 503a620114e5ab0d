package fr.zenbefen.blueeo.services.utils;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import fr.zenbefen.blueeo.domain.eop.parametres.AudioFile;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class FileUtils {

	private static final String TAG = FileUtils.class.getName();

	/**
	 * The path is always stored. Only mp3 files get a length, in milliseconds, and a missing mp3
	 * gets 0; other extensions leave the length unchanged.
	 */
	public static void positionAudioFile(AudioFile audioFile, String path) {
		// le nom du fichier à jouer
		audioFile.setPath(path);

		if (StringUtils.isNullOrEmpty(path)) {
			return;
		}

		// on calcul la taille du fichier
		String extension = FilenameUtils.getExtension(path);

		// si je n'ai pas d'extension, alors pas de fichier en fait
		if (StringUtils.isNullOrEmpty(extension)) {
			return;
		}

		//Pour l'instant seul les fichiers mp3 ont leur durée calculée
		if(extension.equalsIgnoreCase("mp3")){
			
			// replaceLast treats the extension as a regex and forces it to lowercase, e.g. "a.MP3"
			// becomes "a.mp3".
			String mp3path = StringUtils.replaceLast(path, extension, "mp3");
			File file = new File(mp3path);
			if(file.exists())
				audioFile.setLength( getAudioLength(file));
			else
				audioFile.setLength( 0L);
			
		}
	}

	
	/**
	 * Returns 0 when the metadata cannot be read or parsed.
	 */
	private static long getAudioLength(File f) {
		
		long ret = 0;
		MediaMetadataRetriever retriever = null;
		try {
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(f.getPath());
			
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			Log.v(TAG, duration);
			long parsed = Long.parseLong(duration);
			
			ret = parsed;
			
		} catch (Throwable e) {
			Log.w(TAG, "Impossible de connaître la durée du message", e);
		} finally {
			if (retriever != null) {
				try {
					retriever.release();
				} catch (Throwable e) {
					Log.w(TAG, "Impossible de libérer le lecteur de métadonnées", e);
				}
			}
		}
		return ret;
	}

	
}
