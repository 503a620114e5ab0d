/*
 * Holds a versioned record made of parameter and descriptor lists, and reports its size as the sum
 * of its descriptors' sizes.
 */
package fr.zenbefen.blueeo.domain.eop;

import fr.zenbefen.blueeo.domain.eop.descriptors.AbstractDescriptor;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Fiche implements Serializable {
	
	private static final String TAG = Fiche.class.getCanonicalName();
	private static final long serialVersionUID = 1597153409674938817L;

	private int mVersion;

	
	public int getVersion() {

		return mVersion;
	}



	public boolean hasChanged = false;

	public List<Parametre> Parameters;
	public List<AbstractDescriptor> Signature;
	public Object extra; // DO NOT SET !

	public Fiche(int version){
		
		mVersion = version;
		Parameters = new ArrayList<Parametre>();
		Signature = new ArrayList<AbstractDescriptor>();
	}

	public int size(){
		
		// Returns 0 if Signature was set to null; otherwise each descriptor's own size() is added,
		// e.g. descriptors of sizes 4 and 6 give 10.
		if (Signature == null){
			return 0;
		}
		
		int size = 0;
		for (int i = 0; i < Signature.size(); i++) {
			size += Signature.get(i).size();
		}
		
		return size;
	}
}
