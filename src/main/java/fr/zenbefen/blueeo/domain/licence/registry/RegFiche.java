/*
 * Describes a registry fiche: a type, an info group, simplified and detailed group lists, and an
 * action map. EtalonFragment reads that map as menu-item resource names mapped to a minimum user
 * level in decimal text. The constructor creates the lists and map empty and their getters return
 * them live, while type and info group start null.
 */
package fr.zenbefen.blueeo.domain.licence.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegFiche {

    private String mType = null;
    public String getType() {
        return mType;
    }
    public void setType(String type) {
        this.mType = type;
    }

    private RegGroupe mInfoGroup = null;
    public RegGroupe getInfos() {
        return mInfoGroup;
    }
    public void setInfos(RegGroupe infos) {
        this.mInfoGroup = infos;
    }

    private List<RegGroupe> _general;
    public List<RegGroupe> getGroupesSimplifie() {
        return _general;
    }

    private List<RegGroupe> _detail;
    public List<RegGroupe> getGroupesDetaille() {
        return _detail;
    }

    private Map<String, String> _actions;
    public Map<String, String> getActions() {
        return _actions;
    }

    public RegFiche() {
        _general = new ArrayList<>();
        _detail = new ArrayList<>();
        _actions = new HashMap<>();
    }
}
