/*
 * Writes licence and statistics data to the PROFIL database through DbDataSource. A new connection
 * is opened and closed around each single call, so nothing stays open between calls.
 */
package fr.zenbefen.blueeo.data.repository;

import android.content.Context;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.repository.datasource.DbDataSource;
import fr.zenbefen.blueeo.domain.eop.Statistic;
import fr.zenbefen.blueeo.domain.repository.LicenceRepository;

import javax.inject.Inject;

public class LicenceDataRepository implements LicenceRepository {

    private final Context context;
    private final ParametreDataMapper parametreDataMapper;

    @Inject
    public LicenceDataRepository(Context context, ParametreDataMapper parametreDataMapper) {
        this.context = context;
        this.parametreDataMapper = parametreDataMapper;
    }

     /**
      * Any exception from open or addLicence reaches the caller after PROFIL is closed.
      */
     @Override
    public void addLicence(String licence) {
        DbDataSource dataSource = null;

        try {
            dataSource = new DbDataSource(context, parametreDataMapper);
            dataSource.open(DbDataSource.DATABASE.PROFIL);
            dataSource.addLicence(licence);
        }
        finally {
            if (dataSource != null) {
                dataSource.close(DbDataSource.DATABASE.PROFIL);
            }
        }
    }

    /**
     * bdd goes to updateStats rather than to the constructor, so PROFIL is opened with the
     * two-argument constructor, just as in addLicence.
     */
    @Override
    public void updateStats(Statistic statstc, String bdd) {
        DbDataSource dataSource = null;

        try {
            dataSource = new DbDataSource(context, parametreDataMapper);
            dataSource.open(DbDataSource.DATABASE.PROFIL);
            dataSource.updateStats(statstc, bdd);
        }
        finally {
            if (dataSource != null) {
                dataSource.close(DbDataSource.DATABASE.PROFIL);
            }
        }
    }
}
