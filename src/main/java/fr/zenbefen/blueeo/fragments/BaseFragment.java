package fr.zenbefen.blueeo.fragments;

import android.support.v4.app.Fragment;

import fr.zenbefen.blueeo.internal.HasComponent;

public abstract class BaseFragment extends Fragment {

  /**
   * Gets a component for dependency injection by its type.
   */
  protected <C> C getComponent(Class<C> componentType) {
    // The host activity must implement HasComponent; otherwise this cast throws
    // ClassCastException. The type check on the component happens at runtime.
    return componentType.cast(((HasComponent<C>) getActivity()).getComponent());
  }
}
