package fr.zenbefen.blueeo.domain.repository;

import fr.zenbefen.blueeo.domain.licence.Utilisateur;

import java.util.List;

/**
 * Interface that represents a Repository for getting {@link fr.zenbefen.blueeo.domain.licence.Utilisateur} related data.
 */
public interface UtilisateurRepository {
  List<Utilisateur> getAllUtilisateurs();
  Utilisateur getUser(long id);
  /**
   * The level given here is the one EtalonFragment compares with an action's required level.
   */
  Utilisateur createUtilisateur(String login, String password, int level);
  void delUser(long idUt);
  void updateUser(long id, String password);
}
