package fr.zenbefen.blueeo.services.proxy;

import android.content.Context;

import fr.zenbefen.blueeo.domain.comparable.CMap;
import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.eop.parametres.Parametre;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.repository.ConfigurationRepository;
import fr.zenbefen.blueeo.services.utils.CsvModulesBuilder;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 *
 * Objet ConfigurationDataRepositoryProxy
 */
public class ConfigurationDataRepositoryProxy implements ConfigurationRepository
{
    /**
     * Le constructeur de la classe ConfigurationDataRepositoryProxy.
     *
     * @param configurationRepository Le depot de configuration
     * @param context Le contexte Android
     */
    @Inject
    public ConfigurationDataRepositoryProxy(final ConfigurationRepository configurationRepository, final Context context)
    {
        this.configurationRepository = configurationRepository;
        this.context = context;
    }

    /**
     * Ajout d'une configuration
     *
     * @param confId    L'identifiant de la configuration
     * @param card       La carte
     * @param rules     Les regles
     * @param latitude  La latitude du devise
     * @param longitude La longitude du device
     * @param user      L'utilisateur
     */
    @Override
    public void addConfiguration(long confId, final PojoCarte card, final Fiche rules, double latitude, double longitude, final Utilisateur user)
    {
        // Each call builds its CSV with a fresh builder, as a builder is single-use.
        final CsvModulesBuilder csvModulesBuilder = new CsvModulesBuilder(context);
        // A null rules argument throws here, before the repository is touched.
        csvModulesBuilder.setCard(card);
        for (Parametre parametre : rules.Parameters)
        {
            csvModulesBuilder.addParameter(parametre);
        }

        // The database write comes first; the CSV is built only if it returns normally.
        configurationRepository.addConfiguration(confId, card, rules, latitude, longitude, user);

        //Appel de l'enregistreur CSV
        csvModulesBuilder.build();
    }

    /**
     * Obtient la liste des configurations avec un filtre
     *
     * @param configurations La chaine de resultat
     * @param header         L'entete de resultat
     * @param format         Le format d'affichage
     */
    public void listConfigurations(Map<CMap, Map<String, String>> configurations, List<String> header, String format)
    {
        // Pure delegation that fills the caller's maps; no CSV is written.
        configurationRepository.listConfigurations(configurations, header, format);
    }


    /**
     * Supprimer une configuration de la BDD
     *
     * @param confId L'identifiant de configuration
     */
    @Override
    public void delConfiguration(long confId)
    {
        // Deletion only reaches the repository; earlier CSV output is left unchanged.
        configurationRepository.delConfiguration(confId);
    }

    /**
     * Le contexte Android
     */
    private final Context context;

    /**
     * Le repository des configurations en BDD
     */
    private final ConfigurationRepository configurationRepository;
}
