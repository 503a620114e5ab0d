/*
 * Dagger factory for FicheValidator: create() returns one shared factory, while get(),
 * provideInstance() and newFicheValidator() each build a new FicheValidator.
 */
package fr.zenbefen.blueeo.services.model.validator;

import dagger.internal.Factory;

public final class FicheValidator_Factory implements Factory<FicheValidator> {
  private static final FicheValidator_Factory INSTANCE = new FicheValidator_Factory();

  @Override
  public FicheValidator get() {
    return provideInstance();
  }

  public static FicheValidator provideInstance() {
    return new FicheValidator();
  }

  public static FicheValidator_Factory create() {
    return INSTANCE;
  }

  public static FicheValidator newFicheValidator() {
    return new FicheValidator();
  }
}
