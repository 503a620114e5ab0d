/*
 * Base for first-launch pages that has a UtilisateurRepository injected from the application
 * component in onCreate. The field stays null until onCreate runs. The cast needs the activity's
 * application context to be a BlueEOApplication, and getActivity must not be null at that point.
 */
package fr.zenbefen.blueeo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import fr.zenbefen.blueeo.BlueEOApplication;
import fr.zenbefen.blueeo.domain.repository.UtilisateurRepository;
import fr.zenbefen.blueeo.internal.components.ApplicationComponent;

import javax.inject.Inject;

public abstract class FirstLaunchBaseFragment extends Fragment {

  @Inject UtilisateurRepository utilisateurRepository;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.getApplicationComponent().inject(this);
  }

    /**
     * Get the Main Application component for dependency injection.
     *
     * @return {@link fr.zenbefen.blueeo.internal.components.ApplicationComponent}
     */
    protected ApplicationComponent getApplicationComponent() {
        return ((BlueEOApplication) getActivity().getApplicationContext()).getApplicationComponent();
    }

}
