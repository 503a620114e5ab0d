/*
 * Contract for configuration storage keyed by CMap. The listing call returns void, so its results
 * come back through the map and name list passed in, shaped by the order string. Adding stores a
 * card, fiche, coordinates and user under a CMap id, which deletion takes as well.
 */
package fr.zenbefen.blueeo.domain.repository;

import fr.zenbefen.blueeo.domain.comparable.CMap;
import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;

import java.util.List;
import java.util.Map;

/**
 * Interface that represents a Repository for managing Configurations.
 */
public interface ConfigurationRepository {
  void listConfigurations(Map<CMap, Map<String,String>> configurations, List<String> names, String order);
  void addConfiguration(long idCmap, PojoCarte carte, Fiche fiche,
                        double latitude, double longitude, Utilisateur utilisateur);
  void delConfiguration(long idCmap);
}
