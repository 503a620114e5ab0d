/*
 * Implements ConnexionComponent. A Builder collects a ConnexionModule and an ApplicationComponent
 * and refuses to build unless both are set; the constructor then wires a provider chain once.
 * Context comes from the parent component through ContextProvider and feeds the parameter mapper
 * and licence repository factories. The module's licence repository is wrapped in DoubleCheck, so
 * one instance is shared per component. The inject methods push that repository into
 * SearchActivity and the parent's beacon use case into SearchFragment.
 */
package fr.zenbefen.blueeo.internal.components;

import android.content.Context;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import fr.zenbefen.blueeo.SearchActivity;
import fr.zenbefen.blueeo.SearchActivity_MembersInjector;
import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper_Factory;
import fr.zenbefen.blueeo.data.repository.LicenceDataRepository_Factory;
import fr.zenbefen.blueeo.domain.repository.LicenceRepository;
import fr.zenbefen.blueeo.fragments.SearchFragment;
import fr.zenbefen.blueeo.fragments.SearchFragment_MembersInjector;
import fr.zenbefen.blueeo.internal.modules.ConnexionModule;
import fr.zenbefen.blueeo.internal.modules.ConnexionModule_ProvideLicenceRepositoryFactory;

import javax.inject.Provider;

public final class DaggerConnexionComponent implements ConnexionComponent {
  private ApplicationComponent applicationComponent;

  private ContextProvider contextProvider;

  private ParametreDataMapper_Factory parametreDataMapperProvider;

  private LicenceDataRepository_Factory licenceDataRepositoryProvider;

  private Provider<LicenceRepository> provideLicenceRepositoryProvider;

  private DaggerConnexionComponent(DaggerConnexionComponent.Builder builderParam) {
    initialize(builderParam);
  }

  public static DaggerConnexionComponent.Builder builder() {
    return new DaggerConnexionComponent.Builder();
  }

  /**
   * Order matters because each factory is created from providers built before it: contextProvider
   * must exist before the mapper, and both before the repository factory. Nothing is obtained yet;
   * only providers are linked.
   */
  private void initialize(final DaggerConnexionComponent.Builder builderParam) {
    this.contextProvider = new ContextProvider(builderParam.applicationComponent);
    this.parametreDataMapperProvider = ParametreDataMapper_Factory.create(contextProvider);
    this.licenceDataRepositoryProvider = LicenceDataRepository_Factory.create(contextProvider, parametreDataMapperProvider);
    // DoubleCheck caches the first result, so every SearchActivity injected through this component
    // instance receives the same LicenceRepository, and a new component gives a new one.
    this.provideLicenceRepositoryProvider = DoubleCheck.provider(ConnexionModule_ProvideLicenceRepositoryFactory.create(builderParam.connexionModule, licenceDataRepositoryProvider));
    this.applicationComponent = builderParam.applicationComponent;
  }

  @Override
  public void inject(SearchActivity searchActivity) {
    injectSearchActivity(searchActivity);
  }

  @Override
  public void inject(SearchFragment searchFragment) {
    injectSearchFragment(searchFragment);
  }

  @CanIgnoreReturnValue
  private SearchActivity injectSearchActivity(SearchActivity instance) {
    SearchActivity_MembersInjector.injectLicenceRepository(instance, provideLicenceRepositoryProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private SearchFragment injectSearchFragment(SearchFragment instance) {
    // The use case is fetched from the parent on every injection and is not cached here. A null
    // from the parent throws NullPointerException with the given message.
    SearchFragment_MembersInjector.injectGetbeaconByIdble(instance, Preconditions.checkNotNull(applicationComponent.getbeaconByIdbleCache(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  public static final class Builder {
    private ConnexionModule connexionModule;

    private ApplicationComponent applicationComponent;

    private Builder() {
    }

    public DaggerConnexionComponent.Builder connexionModule(ConnexionModule connexionModule) {
      this.connexionModule = Preconditions.checkNotNull(connexionModule);
      return this;
    }

    public DaggerConnexionComponent.Builder applicationComponent(
        ApplicationComponent applicationComponent) {
      this.applicationComponent = Preconditions.checkNotNull(applicationComponent);
      return this;
    }

    /**
     * Both setters already reject null, so these checks only catch a setter that was never called.
     */
    public ConnexionComponent build() {
      if (connexionModule == null) {
        throw new IllegalStateException(ConnexionModule.class.getCanonicalName() + " must be set");
      }
      if (applicationComponent == null) {
        throw new IllegalStateException(ApplicationComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerConnexionComponent(this);
    }
  }

  private static class ContextProvider implements Provider<Context> {
    private final ApplicationComponent applicationComponent;

    ContextProvider(ApplicationComponent applicationComponent) {
      this.applicationComponent = applicationComponent;
    }

    @Override
    public Context get() {
      // Context is looked up on each get call rather than stored, and a null from the parent
      // component throws.
      return Preconditions.checkNotNull(applicationComponent.context(), "Cannot return null from a non-@Nullable component method");
    }
  }
}
