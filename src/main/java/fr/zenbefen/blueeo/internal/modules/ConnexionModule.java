/*
 * Dagger module that hands out the Utilisateur and SearchActivity given to its constructor and
 * binds three repository interfaces to data-layer classes. Each provides method is annotated
 * @PerActivity. The repository methods take the concrete class as a parameter, so Dagger must be
 * able to build that class, and they return it unchanged under the interface type.
 */
package fr.zenbefen.blueeo.internal.modules;

import dagger.Provides;

import fr.zenbefen.blueeo.SearchActivity;
import fr.zenbefen.blueeo.data.repository.CardDataRepository;
import fr.zenbefen.blueeo.data.repository.ConfigurationDataRepository;
import fr.zenbefen.blueeo.data.repository.LicenceDataRepository;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.repository.CardRepository;
import fr.zenbefen.blueeo.domain.repository.ConfigurationRepository;
import fr.zenbefen.blueeo.domain.repository.LicenceRepository;
import fr.zenbefen.blueeo.internal.PerActivity;

@dagger.Module
public class ConnexionModule {

    /**
     * Both fields are set once in the constructor and returned as they are; a null here makes the
     * matching factory's null check throw on get().
     */
    private Utilisateur utilisateur;
    private SearchActivity activity;


    public ConnexionModule(Utilisateur user, SearchActivity activity){
        this.utilisateur = user;
        this.activity = activity;
    }

    @Provides @PerActivity Utilisateur provideUtilisateur(){
        return utilisateur;
    }

    @Provides @PerActivity SearchActivity provideActivity(){
        return activity;
    }

    /**
     * Returns its argument unchanged, so the CardRepository handed out is the same object Dagger
     * built as CardDataRepository.
     */
    @Provides @PerActivity CardRepository provideCardRepository(CardDataRepository cardDataRepository) {
        return cardDataRepository;
    }

    @Provides @PerActivity ConfigurationRepository provideConfigurationRepository(ConfigurationDataRepository configurationDataRepository) {
        return configurationDataRepository;
    }

    @Provides @PerActivity LicenceRepository provideLicenceRepository(LicenceDataRepository licenceDataRepository) {
        return licenceDataRepository;
    }

}
