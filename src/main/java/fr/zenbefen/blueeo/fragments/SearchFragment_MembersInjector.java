/*
 * Sets the getbeaconByIdble use case on a SearchFragment. injectMembers takes one get() from the
 * provider for each call, and the static injectGetbeaconByIdble assigns the field directly, so
 * this class must share SearchFragment's package to reach that field.
 */
package fr.zenbefen.blueeo.fragments;

import com.google.common.base.Optional;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.interactor.UseCase;

import javax.inject.Provider;

public final class SearchFragment_MembersInjector implements MembersInjector<SearchFragment> {
  private final Provider<UseCase<Optional<AudioBeacon>, Long>> getbeaconByIdbleProvider;

  public SearchFragment_MembersInjector(
      Provider<UseCase<Optional<AudioBeacon>, Long>> getbeaconByIdbleProvider) {
    this.getbeaconByIdbleProvider = getbeaconByIdbleProvider;
  }

  public static MembersInjector<SearchFragment> create(
      Provider<UseCase<Optional<AudioBeacon>, Long>> getbeaconByIdbleProvider) {
    return new SearchFragment_MembersInjector(getbeaconByIdbleProvider);
  }

  @Override
  public void injectMembers(SearchFragment instance) {
    injectGetbeaconByIdble(instance, getbeaconByIdbleProvider.get());
  }

  public static void injectGetbeaconByIdble(SearchFragment instance, UseCase<Optional<AudioBeacon>, Long> getbeaconByIdble) {
    instance.getbeaconByIdble = getbeaconByIdble;
  }
}
