/*
 * Stores one javax.inject provider for each of four dependencies of a LectureFicheProcess and
 * writes what they supply into that object's fields, following Dagger's MembersInjector contract.
 * The constructor or the static create factory only keeps the providers. The providers are queried
 * only inside injectMembers, which asks each one for an instance and passes it to the matching
 * static inject method. That method writes the instance straight into the target's field, so
 * whether the process gets a shared or a fresh object depends on each provider's scoping. Every
 * call to injectMembers queries all four providers again.
 */
package fr.zenbefen.blueeo.services.process.lecturefiche.navigueohifi;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.entity.mapper.StatisticsDataMapper;
import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.LicenceRepository;

import javax.inject.Provider;

public final class LectureFicheProcess_MembersInjector implements MembersInjector<LectureFicheProcess> {
  private final Provider<ParametreDataMapper> parametreDataMapperProvider;

  private final Provider<StatisticsDataMapper> statisticsDataMapperProvider;

  private final Provider<LicenceRepository> licenceRepositoryProvider;

  private final Provider<UseCase<MyMovEOBeacon, Long>> getMyMovEOByIdbleProvider;

  public LectureFicheProcess_MembersInjector(Provider<ParametreDataMapper> parametreDataMapperProvider,
      Provider<StatisticsDataMapper> statisticsDataMapperProvider,
      Provider<LicenceRepository> licenceRepositoryProvider,
      Provider<UseCase<MyMovEOBeacon, Long>> getMyMovEOByIdbleProvider) {  
    this.parametreDataMapperProvider = parametreDataMapperProvider;  
    this.statisticsDataMapperProvider = statisticsDataMapperProvider;  
    this.licenceRepositoryProvider = licenceRepositoryProvider;  
    this.getMyMovEOByIdbleProvider = getMyMovEOByIdbleProvider;
  }

  public static MembersInjector<LectureFicheProcess> create(
      Provider<ParametreDataMapper> parametreDataMapperProvider,
      Provider<StatisticsDataMapper> statisticsDataMapperProvider,
      Provider<LicenceRepository> licenceRepositoryProvider,
      Provider<UseCase<MyMovEOBeacon, Long>> getMyMovEOByIdbleProvider) {  
    return new LectureFicheProcess_MembersInjector(parametreDataMapperProvider, statisticsDataMapperProvider, licenceRepositoryProvider, getMyMovEOByIdbleProvider);
  }

  /**
   * The fields are set in a fixed order, but no step reads another field, so the order does not
   * change the result.
   */
  @Override
  public void injectMembers(LectureFicheProcess instance) {  
    injectParametreDataMapper(instance, parametreDataMapperProvider.get());  
    injectStatisticsDataMapper(instance, statisticsDataMapperProvider.get());  
    injectLicenceRepository(instance, licenceRepositoryProvider.get());  
    injectGetMyMovEOByIdble(instance, getMyMovEOByIdbleProvider.get());
  }

  /**
   * These static setters let a caller set a single field on its own. They assign directly, so the
   * target fields must be reachable from this package.
   */
  public static void injectParametreDataMapper(LectureFicheProcess instance,
      ParametreDataMapper parametreDataMapper) {
    instance.parametreDataMapper = parametreDataMapper;
  }

  public static void injectStatisticsDataMapper(LectureFicheProcess instance,
      StatisticsDataMapper statisticsDataMapper) {
    instance.statisticsDataMapper = statisticsDataMapper;
  }

  public static void injectLicenceRepository(LectureFicheProcess instance,
      LicenceRepository licenceRepository) {
    instance.licenceRepository = licenceRepository;
  }

  public static void injectGetMyMovEOByIdble(LectureFicheProcess instance,
      UseCase<MyMovEOBeacon, Long> getMyMovEOByIdble) {
    instance.getMyMovEOByIdble = getMyMovEOByIdble;
  }
}
