package fr.zenbefen.blueeo.domain.repository;

import fr.zenbefen.blueeo.domain.eop.Statistic;

/**
 * Interface that represents a Repository for managing Licences.
 */
public interface LicenceRepository {
  /**
   * Synchronous calls that return nothing.
   */
  void addLicence(String licence);
  void updateStats(Statistic statistic, String licence);
}
