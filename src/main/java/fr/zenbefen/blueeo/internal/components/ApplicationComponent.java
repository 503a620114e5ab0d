/*
 * Dagger singleton component built from ApplicationModule. It injects the application, the
 * connectivity receiver, the main activity and two fragments, and it inherits ProcessInjector's
 * methods. It also exposes the named beacon lookup use case and the application Context, so
 * components that declare it as a dependency, such as ConnexionComponent, can draw on them.
 */
package fr.zenbefen.blueeo.internal.components;

import android.content.Context;

import com.google.common.base.Optional;

import dagger.Component;

import fr.zenbefen.blueeo.BlueEOApplication;
import fr.zenbefen.blueeo.ConnectivityReceiver;
import fr.zenbefen.blueeo.MainActivity;
import fr.zenbefen.blueeo.domain.eop.AudioBeacon;
import fr.zenbefen.blueeo.domain.interactor.UseCase;
import fr.zenbefen.blueeo.fragments.FirstLaunchBaseFragment;
import fr.zenbefen.blueeo.fragments.JournalFragment;
import fr.zenbefen.blueeo.internal.modules.ApplicationModule;
import fr.zenbefen.blueeo.services.process.ProcessInjector;

import javax.inject.Named;
import javax.inject.Singleton;

/** composant principal de l'application. */
@Singleton
@Component(modules = {ApplicationModule.class})
public interface ApplicationComponent extends ProcessInjector{

    // Each inject method fills the annotated members of an instance that already exists. Dagger
    // does not construct these Android objects, so the caller must invoke it.
    void inject(BlueEOApplication application);
    void inject(ConnectivityReceiver connectivityReceiver);

    void inject(MainActivity mainActivity);

    void inject(FirstLaunchBaseFragment firstLaunchBaseFragment);

    void inject(JournalFragment journalFragment);

    //expose le cas d'usage getbeaconByIdbleCache aux composants dépendants
    @Named("getbeaconByIdbleCache") UseCase<Optional<AudioBeacon>, Long> getbeaconByIdbleCache();

    /**
     * Expose un contexte d'application.
     * @return {@link Context}.
     */
    Context context();

}
