/*
 * Fills six dependency fields of the navigueohifi EcritureFicheProcess. These are the same four as
 * the eoplus process plus two UseCase objects over MyMovEOBeacon. The providers are kept at
 * construction. injectMembers asks each provider for one value and passes it to a static inject
 * method, which assigns the target field directly, so those fields must be reachable from this
 * package.
 */
package fr.zenbefen.blueeo.services.process.ecriturefiche.navigueohifi;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.domain.eop.MyMovEOBeacon;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.domain.repository.CardRepository;
import fr.zenbefen.blueeo.services.model.validator.FicheValidator;
import fr.zenbefen.blueeo.services.proxy.ConfigurationDataRepositoryProxy;

import javax.inject.Provider;

public final class EcritureFicheProcess_MembersInjector implements MembersInjector<EcritureFicheProcess> {
  /**
   * Declared as the fully qualified javax.inject.Provider, which is the same type as the imported
   * Provider used in create, so both signatures accept the same arguments.
   */
  private final javax.inject.Provider<FicheValidator> ficheValidatorProvider;

  private final javax.inject.Provider<ParametreDataMapper> parametreDataMapperProvider;

  private final javax.inject.Provider<CardRepository> cardRepositoryProvider;

  private final javax.inject.Provider<ConfigurationDataRepositoryProxy> configurationRepositoryProvider;

  /**
   * One UseCase is typed MyMovEOBeacon to MyMovEOBeacon and the other MyMovEOBeacon to Long.
   * Because the types differ, swapping these two providers in a call would not compile.
   */
  private final javax.inject.Provider<UseCase<MyMovEOBeacon, MyMovEOBeacon>> updateMyMovEOBeaconProvider;

  private final javax.inject.Provider<UseCase<MyMovEOBeacon, Long>> getMyMovEOByIdbleProvider;

  public EcritureFicheProcess_MembersInjector(
      javax.inject.Provider<FicheValidator> ficheValidatorProvider,
      javax.inject.Provider<ParametreDataMapper> parametreDataMapperProvider,
      javax.inject.Provider<CardRepository> cardRepositoryProvider,
      javax.inject.Provider<ConfigurationDataRepositoryProxy> configurationRepositoryProvider,
      javax.inject.Provider<UseCase<MyMovEOBeacon, MyMovEOBeacon>> updateMyMovEOBeaconProvider,
      javax.inject.Provider<UseCase<MyMovEOBeacon, Long>> getMyMovEOByIdbleProvider) {
    this.ficheValidatorProvider = ficheValidatorProvider;
    this.parametreDataMapperProvider = parametreDataMapperProvider;
    this.cardRepositoryProvider = cardRepositoryProvider;
    this.configurationRepositoryProvider = configurationRepositoryProvider;
    this.updateMyMovEOBeaconProvider = updateMyMovEOBeaconProvider;
    this.getMyMovEOByIdbleProvider = getMyMovEOByIdbleProvider;
  }

  /**
   * get() runs on every call, in field order. If one provider throws, the fields after it keep
   * whatever they held before.
   */
  @Override
  public void injectMembers(EcritureFicheProcess instance) {
    injectFicheValidator(instance, ficheValidatorProvider.get());
    injectParametreDataMapper(instance, parametreDataMapperProvider.get());
    injectCardRepository(instance, cardRepositoryProvider.get());
    injectConfigurationRepository(instance, configurationRepositoryProvider.get());
    injectUpdateMyMovEOBeacon(instance, updateMyMovEOBeaconProvider.get());
    injectGetMyMovEOByIdble(instance, getMyMovEOByIdbleProvider.get());
  }

  public static void injectFicheValidator(EcritureFicheProcess instance,
      FicheValidator ficheValidator) {
    instance.ficheValidator = ficheValidator;
  }

  public static void injectParametreDataMapper(EcritureFicheProcess instance,
      ParametreDataMapper parametreDataMapper) {
    instance.parametreDataMapper = parametreDataMapper;
  }

  public static void injectCardRepository(EcritureFicheProcess instance,
      CardRepository cardRepository) {
    instance.cardRepository = cardRepository;
  }

  public static void injectConfigurationRepository(EcritureFicheProcess instance,
      ConfigurationDataRepositoryProxy configurationRepository) {
    instance.configurationRepository = configurationRepository;
  }

  /**
   * Like the other setters, it only assigns the use case and does not run it.
   */
  public static void injectUpdateMyMovEOBeacon(EcritureFicheProcess instance,
      UseCase<MyMovEOBeacon, MyMovEOBeacon> updateMyMovEOBeacon) {
    instance.updateMyMovEOBeacon = updateMyMovEOBeacon;
  }

  public static void injectGetMyMovEOByIdble(EcritureFicheProcess instance,
      UseCase<MyMovEOBeacon, Long> getMyMovEOByIdble) {
    instance.getMyMovEOByIdble = getMyMovEOByIdble;
  }

  /**
   * Takes the six providers in the constructor's order and returns the injector through the
   * MembersInjector interface. A new dependency must be added to the constructor and to this list
   * at the same position.
   */
  public static MembersInjector<EcritureFicheProcess> create(Provider<FicheValidator> ficheValidatorProvider, Provider<ParametreDataMapper> parametreDataMapperProvider, Provider<CardRepository> cardRepositoryProvider, Provider<ConfigurationDataRepositoryProxy> configurationRepositoryProvider, Provider<UseCase<MyMovEOBeacon, MyMovEOBeacon>> updateMyMovEOBeaconProvider, Provider<UseCase<MyMovEOBeacon, Long>> getMyMovEOByIdbleProvider) {
    return new EcritureFicheProcess_MembersInjector(ficheValidatorProvider, parametreDataMapperProvider, cardRepositoryProvider, configurationRepositoryProvider, updateMyMovEOBeaconProvider, getMyMovEOByIdbleProvider );
  }
}
