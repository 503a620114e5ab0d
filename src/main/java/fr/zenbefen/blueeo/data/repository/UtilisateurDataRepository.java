/*
 * Performs user (Utilisateur) operations against the PROFIL database through DbDataSource. Each
 * method builds its own DbDataSource from the injected Context and ParametreDataMapper, opens
 * PROFIL, makes one call and closes PROFIL in a finally block, so no connection is kept between
 * calls. Results are returned synchronously rather than through Observables, and exceptions from
 * the data source reach the caller.
 */
package fr.zenbefen.blueeo.data.repository;

import android.content.Context;

import fr.zenbefen.blueeo.data.entity.mapper.ParametreDataMapper;
import fr.zenbefen.blueeo.data.repository.datasource.DbDataSource;
import fr.zenbefen.blueeo.domain.licence.Utilisateur;
import fr.zenbefen.blueeo.domain.repository.UtilisateurRepository;

import java.util.List;

import javax.inject.Inject;

/**
 * {@link UtilisateurRepository} for retrieving user data.
 */
public class UtilisateurDataRepository implements UtilisateurRepository {

    private final Context context;
    private final ParametreDataMapper parametreDataMapper;
    /**
     * Constructs a {@link UtilisateurDataRepository}.
     *
     * @param context A {@link Context} needed to open the database
     */
    @Inject
    public UtilisateurDataRepository(Context context, ParametreDataMapper parametreDataMapper) {
        this.context = context;
        this.parametreDataMapper = parametreDataMapper;
    }

    @Override
    public Utilisateur createUtilisateur(String nom, String prenom, int admin) {
        // Kept null until construction succeeds, so the finally block skips close when the
        // constructor itself throws.
        DbDataSource dbDataSource = null;
        try {
            dbDataSource = new DbDataSource(context, parametreDataMapper);
            // The same database enum value is passed to open and close; every method here uses
            // PROFIL for both.
            dbDataSource.open(DbDataSource.DATABASE.PROFIL);
            // The created user is returned from inside the try; close still runs before the value
            // reaches the caller.
            return dbDataSource.createUtilisateur(nom, prenom, admin);
        } finally {
            if (dbDataSource != null) {
                dbDataSource.close(DbDataSource.DATABASE.PROFIL);
            }
        }
    }

    @Override
    public Utilisateur getUser(long idOperateur) {
        DbDataSource dbDataSource = null;
        try {
            dbDataSource = new DbDataSource(context, parametreDataMapper);
            dbDataSource.open(DbDataSource.DATABASE.PROFIL);
            return dbDataSource.getUser(idOperateur);
        } finally {
            if (dbDataSource != null) {
                dbDataSource.close(DbDataSource.DATABASE.PROFIL);
            }
        }
    }

    @Override
    public List<Utilisateur> getAllUtilisateurs() {
        DbDataSource dbDataSource = null;
        try {
            dbDataSource = new DbDataSource(context, parametreDataMapper);
            dbDataSource.open(DbDataSource.DATABASE.PROFIL);
            return dbDataSource.getAllUtilisateurs();
        } finally {
            if (dbDataSource != null) {
                dbDataSource.close(DbDataSource.DATABASE.PROFIL);
            }
        }
    }

    /**
     * Returns nothing, so a caller cannot tell from this method whether a row matched the id.
     */
    @Override
    public void delUser(long id) {
        DbDataSource dbDataSource = null;
        try {
            dbDataSource = new DbDataSource(context, parametreDataMapper);
            dbDataSource.open(DbDataSource.DATABASE.PROFIL);
            dbDataSource.delUser(id);
        } finally {
            if (dbDataSource != null) {
                dbDataSource.close(DbDataSource.DATABASE.PROFIL);
            }
        }
    }

    /**
     * Passes the id and the new pass straight to the data source; no transformation of pass
     * happens here.
     */
    @Override
    public void updateUser(long id, String pass) {
        DbDataSource dbDataSource = null;
        try {
            dbDataSource = new DbDataSource(context, parametreDataMapper);
            dbDataSource.open(DbDataSource.DATABASE.PROFIL);
            dbDataSource.updateUser(id, pass);
        } finally {
            if (dbDataSource != null) {
                dbDataSource.close(DbDataSource.DATABASE.PROFIL);
            }
        }
    }
}
