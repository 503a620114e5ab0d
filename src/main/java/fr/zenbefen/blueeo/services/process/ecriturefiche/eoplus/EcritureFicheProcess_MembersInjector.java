/*
 * Fills the dependency fields of an eoplus EcritureFicheProcess from four Dagger providers. The
 * constructor, or create, keeps the providers. injectMembers then asks each provider for one value
 * and passes it to the matching static inject method, which writes straight into the target's
 * field. Because these are plain field assignments, those fields in EcritureFicheProcess must be
 * visible from this package.
 */
package fr.zenbefen.blueeo.services.process.ecriturefiche.eoplus;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.domain.repository.CardRepository;
import fr.zenbefen.blueeo.services.model.validator.FicheValidator;
import fr.zenbefen.blueeo.services.proxy.ConfigurationDataRepositoryProxy;

import javax.inject.Provider;

public final class EcritureFicheProcess_MembersInjector implements MembersInjector<EcritureFicheProcess> {
  /**
   * The provider is stored, not its value, so get() runs again on every injectMembers call;
   * whether that gives a new object depends on the provider.
   */
  private final Provider<FicheValidator> ficheValidatorProvider;

  private final Provider<ParametreDataMapper> parametreDataMapperProvider;

  private final Provider<CardRepository> cardRepositoryProvider;

  private final Provider<ConfigurationDataRepositoryProxy> configurationRepositoryProvider;

  public EcritureFicheProcess_MembersInjector(
      Provider<FicheValidator> ficheValidatorProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider,
      Provider<CardRepository> cardRepositoryProvider,
      Provider<ConfigurationDataRepositoryProxy> configurationRepositoryProvider) {
    this.ficheValidatorProvider = ficheValidatorProvider;
    this.parametreDataMapperProvider = parametreDataMapperProvider;
    this.cardRepositoryProvider = cardRepositoryProvider;
    this.configurationRepositoryProvider = configurationRepositoryProvider;
  }

  /**
   * Static factory with the same effect as the constructor; the arguments must stay in the
   * constructor's order.
   */
  public static MembersInjector<EcritureFicheProcess> create(
      Provider<FicheValidator> ficheValidatorProvider,
      Provider<ParametreDataMapper> parametreDataMapperProvider,
      Provider<CardRepository> cardRepositoryProvider,
      Provider<ConfigurationDataRepositoryProxy> configurationRepositoryProvider) {
    return new EcritureFicheProcess_MembersInjector(ficheValidatorProvider, parametreDataMapperProvider, cardRepositoryProvider, configurationRepositoryProvider);
  }

  @Override
  public void injectMembers(EcritureFicheProcess instance) {
    // The order only fixes which provider is asked first. The four fields do not depend on each
    // other, and a provider that throws leaves the fields after it unassigned.
    injectFicheValidator(instance, ficheValidatorProvider.get());
    injectParametreDataMapper(instance, parametreDataMapperProvider.get());
    injectCardRepository(instance, cardRepositoryProvider.get());
    injectConfigurationRepository(instance, configurationRepositoryProvider.get());
  }

  /**
   * Lets a caller that already holds a value set this one field directly, without building the
   * injector or a provider.
   */
  public static void injectFicheValidator(EcritureFicheProcess instance, FicheValidator ficheValidator) {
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
}
