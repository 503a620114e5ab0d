/*
 * Text fields of one firmware element, filled by FirmwareXMLParser; majors may hold derived and
 * listed values.
 */
package fr.zenbefen.blueeo.services.ftp;

import fr.zenbefen.blueeo.domain.eop.PojoCarte;

import java.util.ArrayList;
import java.util.List;

public class Firmware {

	public String type;
	public String version;
	public List<String> majors = new ArrayList<String>();
	public List<String> types = new ArrayList<String>();
	public String pair; 
	public String pairmd5; 
	public String impair; 
	public String impairmd5; 



	/**
	 * Throws NumberFormatException when type is null or outside byte range, such as "300".
	 */
	public PojoCarte.TYPE getType() {
		return PojoCarte.parseType(Byte.parseByte(this.type));
	}

}
