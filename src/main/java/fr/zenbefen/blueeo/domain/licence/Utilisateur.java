/*
 * Plain serializable holder of a user's id, name, password and level, each read and written
 * through its own getter and setter with no checks on the value.
 */
package fr.zenbefen.blueeo.domain.licence;

import java.io.Serializable;

/**
 * A user of the application, stored in the userdata table. level runs from 1 to 5.
 */
public class Utilisateur implements Serializable {

    private long mId;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }
    private String mName;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }
    private String mPassword;

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }
    /**
     * Nothing here checks the level, so callers must keep it within 1 to 5 themselves.
     */
    private int mLevel;

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        this.mLevel = level;
    }
}
