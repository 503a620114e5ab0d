package fr.zenbefen.blueeo.domain.eop.parametres;

import java.io.Serializable;

/**
 * Used in {@link Audio} for the audio file structure
 * 
 *
 */
public class AudioFile implements Serializable {
	//Id of a new file
	public static final int ID_NEW_FILE = 0;
	
	private static final long serialVersionUID = 2711957211799055978L;
	/** Id of the file */
	private int mAudioID;
	/** Title displayed in the list in settings */
	private String mName;
	/** Length of audio file */
	private long length;
	/** Path of the audio file */
	private String Path;
	/** Maximum length of the audio */
	public int MaxLength = 12;
	
	/**
	 * Length starts at 0, and the path stays null until setPath or setFile is called.
	 */
	public AudioFile(int audioID, String name){
		this.length = 0;
		setAudioID(audioID);
		setName(name);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof AudioFile && o!=null) {
			AudioFile af = (AudioFile)o;
			// Only id and name count. Path, length and MaxLength are ignored. The name must be
			// non-null on this side.
			return ((this.getAudioID()==af.getAudioID()) && 
					(this.getName().equals(af.getName())));
		} else { 
			return false;
		}
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	public int getAudioID() {
		return mAudioID;
	}
	public void setAudioID(int audioID) {
		this.mAudioID = audioID;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public String getPath() {
		return Path;
	}

	public void setPath(String path) {
		this.Path = path;
	}
	
	/**
	 * Sets path and length in one call, so both describe the same file.
	 */
	public void setFile(String path, long length) {
		this.Path = path;
		this.length = length;
	}
}
