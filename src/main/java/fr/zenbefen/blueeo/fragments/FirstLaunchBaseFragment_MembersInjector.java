/*
 * Injects the UtilisateurRepository into a FirstLaunchBaseFragment by writing its
 * utilisateurRepository field. injectMembers asks the stored provider for a repository on each
 * call and passes it to the static injectUtilisateurRepository, which assigns it directly; create
 * just wraps the constructor.
 */
package fr.zenbefen.blueeo.fragments;

import dagger.MembersInjector;

import fr.zenbefen.blueeo.domain.repository.UtilisateurRepository;

import javax.inject.Provider;

public final class FirstLaunchBaseFragment_MembersInjector
  implements MembersInjector<FirstLaunchBaseFragment>
{
  private final Provider<UtilisateurRepository> utilisateurRepositoryProvider;
  
  public FirstLaunchBaseFragment_MembersInjector(Provider<UtilisateurRepository> utilisateurRepositoryProvider)
  {
    this.utilisateurRepositoryProvider = utilisateurRepositoryProvider;
  }
  
  public static MembersInjector<FirstLaunchBaseFragment> create(Provider<UtilisateurRepository> provider)
  {
    return new FirstLaunchBaseFragment_MembersInjector(provider);
  }
  
  public static void injectUtilisateurRepository(FirstLaunchBaseFragment fragment, UtilisateurRepository utilisateurRepository)
  {
    fragment.utilisateurRepository = utilisateurRepository;
  }
  
  public void injectMembers(FirstLaunchBaseFragment fragment)
  {
    injectUtilisateurRepository(fragment, this.utilisateurRepositoryProvider.get());
  }
}
