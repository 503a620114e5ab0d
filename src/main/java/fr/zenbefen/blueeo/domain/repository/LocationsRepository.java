package fr.zenbefen.blueeo.domain.repository;

import fr.zenbefen.blueeo.domain.eop.Location;

import io.reactivex.Observable;

import java.util.List;

/**
 * Interface that represents a Repository for getting {@link Location} related data.
 */
public interface LocationsRepository {

  /**
   * Get an {@link io.reactivex.Observable} which will emit a List of {@link Location}.
   */
  Observable<List<Location>> getLocations(double latitude, double longitude);
}
