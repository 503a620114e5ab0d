package fr.zenbefen.blueeo.internal;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * Scope personnalisé pour les composants Dagger2
 * qui nécessite de vivre pendant la durée de vie d'une {@link android.app.Activity}
 *
 */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface PerActivity {
}
