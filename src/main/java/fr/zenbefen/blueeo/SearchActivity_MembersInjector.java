/*
 * Fills SearchActivity's licenceRepository field from a Provider, for Dagger. injectMembers calls
 * get() on each injection and passes the result to the static injectLicenceRepository, which
 * assigns the field directly, so that field cannot be private. create only wraps the provider in a
 * new injector.
 */
package fr.zenbefen.blueeo;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.domain.repository.LicenceRepository;

import javax.inject.Provider;

public final class SearchActivity_MembersInjector implements MembersInjector<SearchActivity> {
  private final Provider<LicenceRepository> licenceRepositoryProvider;

  public SearchActivity_MembersInjector(Provider<LicenceRepository> licenceRepositoryProvider) {
    this.licenceRepositoryProvider = licenceRepositoryProvider;
  }

  public static MembersInjector<SearchActivity> create(Provider<LicenceRepository> licenceRepositoryProvider) {
    return new SearchActivity_MembersInjector(licenceRepositoryProvider);
  }

  @Override
  public void injectMembers(SearchActivity instance) {
    injectLicenceRepository(instance, licenceRepositoryProvider.get());
  }

  public static void injectLicenceRepository(SearchActivity instance,
      LicenceRepository licenceRepository) {
    instance.licenceRepository = licenceRepository;
  }
}
