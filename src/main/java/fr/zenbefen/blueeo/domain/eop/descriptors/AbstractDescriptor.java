package fr.zenbefen.blueeo.domain.eop.descriptors;

import java.io.Serializable;

/**
 * A descriptor is used to parse a {@code EopParameters}
 * from the EOP. 
 * Each parameter is associated to a descriptor of the same
 * type.
 * 
 * 
 *
 */
public abstract class AbstractDescriptor implements Serializable {
	/**
	 * Changing this number makes previously serialized descriptors fail to deserialize.
	 */
	private static final long serialVersionUID = 3803427678167870120L;
	
	/** Gets the number of bytes occupied in the EOP by the object corresponding
	 *  to this descriptor.
	 * @return The number of bytes.
	 */
	public abstract int size();
}
