package fr.zenbefen.blueeo.domain.eop.parametres;

import fr.zenbefen.blueeo.domain.licence.registry.RegParameter;

import java.io.Serializable;

/**
 * An abstract class for the different type of parameters
 * 
 * 
 */
public abstract class Parametre implements Cloneable, Serializable {
	/**
	 * Changing this number breaks reading previously serialized instances. The subclasses build
	 * their copies through constructors rather than super.clone().
	 */
	private static final long serialVersionUID = -334748304761228529L;
	/** Is the parameter should be exported to CSV */
	private boolean mExportCsv = false;

	/** Set all value to default value */
	abstract public void reset();
	
	/** Creates and return a copy of this object. For
	 * each class, the precision of what property should be 
	 * possessed by the copy varies.
     */
	abstract protected Parametre clone();
	
	/** Gets the number of bytes occupied in the EOP and descriptor
	 * @return the number of bytes
	 */
	abstract public int size();
	
	/** Sets the number of bytes occupied in the EOP and descriptor
	 * @param size
	 */
	abstract public void setSize(int size);

	/** Sets a regParameter to an sub-object of a multi-parameter
	 * @param regParameter
	 * @param nameSinglealParameter
	 */
	abstract public void setRegParameter(RegParameter regParameter, String nameSinglealParameter);
	
	/** Gets a regParameter to an sub-object of a multi-parameter
	 * @param nameSinglealParameter
	 * @return the regParameter, or null
	 */
	abstract public RegParameter getRegParameter(String nameSinglealParameter) ;

	
	/**
	 * The flag is false until set here.
	 */
	public void setExportCsv(boolean modifiable) {
		this.mExportCsv = modifiable;
	}
	
	public boolean getExportCsv() {
		return this.mExportCsv;
	}
}
