/*
 * Serializable record of one registry parameter of a licence, with public fields. Every string
 * field starts null and LicenceID starts at 0.
 */
package fr.zenbefen.blueeo.domain.licence.registry;

import java.io.Serializable;

public class RegParameter implements  Serializable {

    public int LicenceID;

    public String Key;

    public String Visible = null;

    public String Modifiable = null;

    public String Libelle = null;

    public String regex = null;

    public String registry = null;

    public String unit = null;

    public String description = null;
}
