/*
 * Runs card operations on the PROFIL database through DbDataSource. Each method builds a new data
 * source, opens PROFIL, makes one call and closes PROFIL in a finally block, so no connection
 * outlives the call. An exception from open or from the call still reaches the caller after the
 * close.
 */
package fr.zenbefen.blueeo.data.repository;

import android.content.Context;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.repository.datasource.DbDataSource;
import fr.zenbefen.blueeo.domain.repository.CardRepository;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class CardDataRepository implements CardRepository {

    private final Context context;
    private final ParametreDataMapper parametreDataMapper;

    @Inject public CardDataRepository(Context context, ParametreDataMapper parametreDataMapper) {
        this.context = context;
        this.parametreDataMapper = parametreDataMapper;
    }

    /**
     * Returns the id produced by DbDataSource.createCard unchanged.
     */
    @Override
    public long createCard(String bdd) {
        DbDataSource dataSource = null;

        try {
            dataSource = new DbDataSource(context, parametreDataMapper);
            dataSource.open(DbDataSource.DATABASE.PROFIL);
            long id = dataSource.createCard(bdd);
            return  id;
        } finally {
            if (dataSource != null) {
                dataSource.close(DbDataSource.DATABASE.PROFIL);
            }
        }
    }

    /**
     * Passes the long produced by DbDataSource.existCard through unchanged, closing PROFIL first.
     */
    @Override
    public long existCard(String bdd) {

        DbDataSource dataSource = null;

        try {
            dataSource = new DbDataSource(context, parametreDataMapper);
            dataSource.open(DbDataSource.DATABASE.PROFIL);
            long id = dataSource.existCard(bdd);
            return  id;
        } finally {
            if (dataSource != null) {
                dataSource.close(DbDataSource.DATABASE.PROFIL);
            }
        }
    }

    /**
     * Returns the list from DbDataSource.listBDD as it is, after PROFIL has been closed.
     */
    @Override
    public List<String> listBDDs() {
        List<String> bdds = new ArrayList<>();

        DbDataSource dataSource = null;

        try {
            dataSource = new DbDataSource(context, parametreDataMapper);
            dataSource.open(DbDataSource.DATABASE.PROFIL);
            List<String> listBDD = dataSource.listBDD();
            return  listBDD;
         }
        finally {
            if (dataSource != null) {
                dataSource.close(DbDataSource.DATABASE.PROFIL);
            }
        }

    }



}
