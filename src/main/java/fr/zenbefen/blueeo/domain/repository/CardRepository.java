package fr.zenbefen.blueeo.domain.repository;

import java.util.List;

/**
 * Interface that represents a Repository for managing Cards.
 */
public interface CardRepository {
  /**
   * Synchronous, unlike the Observable-based repositories.
   */
  long createCard(String card);
  long existCard(String card);
  List<String> listBDDs();
}
