/*
 * Runs a Terminal on an AsyncTask worker thread, blocks until it reports success or failure, then
 * gives each TerminalTaskListener the outcome from onPostExecute. The handshake matches
 * ProcessTask: doInBackground subscribes through addProcessEventListener, starts the terminal
 * under the task's monitor and waits while mProcessRunning is true, and onSucceed or onFailed
 * clears it and calls notify. Step changes are published but reach no listener, and prompts are
 * ignored.
 */
package fr.zenbefen.blueeo;

import android.os.AsyncTask;
import android.util.Log;

import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessEventListener;
import fr.zenbefen.blueeo.services.process.Terminal;
import fr.zenbefen.blueeo.services.process.state.State;

import java.util.ArrayList;
import java.util.List;

public class TerminalTask extends AsyncTask<Terminal, Integer, Object> implements ProcessEventListener{

    private Terminal mProcess;
    private boolean mProcessRunning = false;

    private Process.ErrorType mErrorType = Process.ErrorType.None;
    private boolean mSuccess = false;

    public boolean isSuccess() {
        return mSuccess;
    }

    private List<TerminalTaskListener> listeners = new ArrayList<>();

    /**
     * Uses ProcessTask's class name, so this task's log lines appear under that tag.
     */
    private static final String TAG = ProcessTask.class.getName();

    public void addListener(TerminalTaskListener listener){
        listeners.add(listener);
    }

    public void removeListener(TerminalTaskListener listener) { listeners.remove(listener); }

    @Override
    protected Object doInBackground(Terminal... processes) {

        // Only the first terminal is run; an empty argument list throws.
        mProcess = processes[0];

        mProcess.addProcessEventListener(this);

        synchronized (this) {

            mProcessRunning = true;

            // Started under the lock, so completion callbacks from another thread wait until
            // wait() releases the monitor.
            mProcess.start();

            try {
                while (mProcessRunning){
                    wait();
                }
            }catch (InterruptedException ie){
                Log.e(TAG, "task interrompue", ie);
            }

        }

        return null;
    }

    @Override
    public void onPrompt(List<String> messages) {
    }

    @Override
    public void onFailed(State state, Process.ErrorType errorType) {

        synchronized (this) {
            mProcessRunning = false;
            mErrorType = errorType;
            notify();
        }
    }

    @Override
    public void onStepChanged(State state, int i) {
        publishProgress((int)state.get(), i);
    }

    @Override
    public void onSucceed(){
        mSuccess = true;

        synchronized (this) {
            mProcessRunning = false;
            notify();
        }
    }



    @Override
    protected void onProgressUpdate(Integer ...values) {

        // Published values reach only the base implementation.
        super.onProgressUpdate(values);
    }


    @Override
    protected void onPostExecute(Object o) {

        for(TerminalTaskListener listener : listeners)
            listener.onTerminalEnd(mProcess, mSuccess, mErrorType);

        super.onPostExecute(o);
    }



    public interface TerminalTaskListener{
        void onTerminalEnd(Terminal terminal, boolean success, Process.ErrorType errorType);
    }
}
