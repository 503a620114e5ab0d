/*
 * Callbacks through which a process reports success, step changes, failure with its state and
 * error type, and prompt messages.
 */
package fr.zenbefen.blueeo.services.process;

import fr.zenbefen.blueeo.services.process.state.State;

import java.util.List;

public interface ProcessEventListener {

	void onSucceed();

	void onStepChanged(final State state, final int step);

	void onFailed(final State state, final Process.ErrorType error);

	void onPrompt(List<String> msgs);
}
