/*
 * Manages map configurations across two databases. The PROFIL database gives each card id its bdd
 * name and records card updates, while CONFIG holds the configuration rows. The three-argument
 * DbDataSource constructor picks which configuration database by bdd. Each step opens its own
 * DbDataSource and closes the same database in a finally block.
 */
package fr.zenbefen.blueeo.data.repository;

import android.content.Context;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.repository.datasource.DbDataSource;
import fr.zenbefen.blueeo.domain.comparable.CMap;
import fr.zenbefen.blueeo.domain.eop.Fiche;
import fr.zenbefen.blueeo.domain.eop.PojoCarte;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.repository.ConfigurationRepository;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ConfigurationDataRepository implements ConfigurationRepository {

    private final Context context;
    private final ParametreDataMapper parametreDataMapper;

    @Inject public ConfigurationDataRepository(Context context, ParametreDataMapper parametreDataMapper) {
        this.context = context;
        this.parametreDataMapper = parametreDataMapper;
    }

    /**
     * Order matters: the card's old configuration is removed first, then the card is updated in
     * PROFIL, then the new configuration is written to CONFIG. The steps use separate connections,
     * so a failure partway leaves the earlier steps applied.
     */
    @Override
    public void addConfiguration(long idCard, PojoCarte carte, Fiche fiche, double lat, double lon, Utilisateur utilisateur) {

        delConfiguration(idCard);

        DbDataSource dataSource = null;

        try {
            dataSource = new DbDataSource(context, parametreDataMapper);
            dataSource.open(DbDataSource.DATABASE.PROFIL);
            dataSource.updateCard(idCard);
        }
        finally {
            if (dataSource != null) {
                dataSource.close(DbDataSource.DATABASE.PROFIL);
            }
        }

        dataSource = null;

        try {
            // Unlike delConfiguration, this data source is built without a bdd name, using the
            // two-argument constructor.
            dataSource = new DbDataSource(context, parametreDataMapper);
            dataSource.open(DbDataSource.DATABASE.CONFIG);
            dataSource.addConfiguration(idCard, carte, fiche, lat, lon, utilisateur);
        }
        finally {
            if (dataSource != null) {
                dataSource.close(DbDataSource.DATABASE.CONFIG);
            }
        }
    }

    /**
     * Fills the caller's map and error list in place rather than returning new ones. The bdd
     * argument chooses the configuration database.
     */
    @Override
    public void listConfigurations(Map<CMap, Map<String, String>> configurations, List<String> errors, String bdd) {
        DbDataSource dataSource = null;

        try {
            dataSource = new DbDataSource(context,parametreDataMapper,bdd);
            dataSource.open(DbDataSource.DATABASE.CONFIG);
            dataSource.listConfigurations(configurations, errors);
        } catch (Throwable error) {
            throw error;
        } finally {
            if (dataSource != null) {
                dataSource.close(DbDataSource.DATABASE.CONFIG);
            }
        }
    }

    /**
     * Looks up the card's bdd in PROFIL first, so the removal hits the database that holds the
     * card.
     */
    @Override
    public void delConfiguration(long idCard) {

        String bdd = null;

        DbDataSource dataSource = null;

        try {
            dataSource = new DbDataSource(context, parametreDataMapper);
            dataSource.open(DbDataSource.DATABASE.PROFIL);
            bdd = dataSource.getBDDForCard(idCard);
        } finally {
            if (dataSource != null) {
                dataSource.close(DbDataSource.DATABASE.PROFIL);
            }
        }

        // With no bdd for the card, nothing is removed and no CONFIG database is opened.
        if(bdd!=null){
            dataSource = null;

            try {
                dataSource = new DbDataSource(context, parametreDataMapper, bdd);
                dataSource.open(DbDataSource.DATABASE.CONFIG);
                dataSource.removeConfiguration(idCard);
            }
            finally {
                if (dataSource != null) {
                    dataSource.close(DbDataSource.DATABASE.CONFIG);
                }
            }
        }
    }

}
