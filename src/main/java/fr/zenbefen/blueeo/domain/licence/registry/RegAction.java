/*
 * Key and level pair, both kept as strings in public fields.
 */
package fr.zenbefen.blueeo.domain.licence.registry;

public class RegAction {

    public String key;

    public String level;
}
