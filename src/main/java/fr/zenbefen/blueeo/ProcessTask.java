/*
 * Runs a Process on an AsyncTask worker thread and turns its events into progress, prompt and
 * end-of-run calls on ProcessTaskListener objects. doInBackground subscribes the task to the
 * process, starts it and waits on the task's monitor until onSucceed or onFailed clears
 * mProcessRunning and calls notify. Step changes go through publishProgress to onProgressUpdate,
 * and onPostExecute reports mSuccess and mErrorType after the wait ends.
 */
package fr.zenbefen.blueeo;

import android.os.AsyncTask;
import android.util.Log;

import fr.zenbefen.blueeo.services.process.Process;
import fr.zenbefen.blueeo.services.process.ProcessEventListener;
import fr.zenbefen.blueeo.services.process.state.State;

import java.util.ArrayList;
import java.util.List;

public class ProcessTask extends AsyncTask<Process, Integer, Object> implements ProcessEventListener{

    private Process mProcess;
    /**
     * start() is called under the lock, so a callback from another thread waits until wait()
     * releases the monitor; the loop re-checks the flag, so an early completion or a spurious
     * wakeup does not leave the thread waiting.
     */
    private boolean mProcessRunning = false;

    /**
     * Remains None unless onFailed reports an error type.
     */
    private Process.ErrorType mErrorType = Process.ErrorType.None;
    private boolean mSuccess = false;

    public boolean isSuccess() {
        return mSuccess;
    }

    private List<ProcessTaskListener> listeners = new ArrayList<>();

    private static final String TAG = ProcessTask.class.getName();

    public void addListener(ProcessTaskListener listener){
        listeners.add(listener);
    }

    public void removeListener(ProcessTaskListener listener) { listeners.remove(listener); }

    @Override
    protected Object doInBackground(Process... processes) {

        // Only the first argument is used; calling execute with none throws
        // ArrayIndexOutOfBoundsException.
        mProcess = processes[0];

        mProcess.getProcessEventListeners().add(this);

        synchronized (this) {

            mProcessRunning = true;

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
        for(ProcessTaskListener listener : listeners){
            listener.onPrompt(messages, mProcess);
        }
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

        // Percent uses integer division: state value 3 with 8 states gives 3*100/8 = 37. Step
        // falls back to 100 if only one value was published, and the label is read from the
        // process's current state when this runs.
        for(ProcessTaskListener listener : listeners)
            listener.onProgressUpdate(
                    values[0] * 100 / mProcess.stateCount(),
                    values.length > 1? values[1] : 100,
                    mProcess.getProcessState().getLabel());

        super.onProgressUpdate(values);
    }


    @Override
    protected void onPostExecute(Object o) {

        for(ProcessTaskListener listener : listeners)
            listener.onProcessEnd(mProcess, mSuccess, mErrorType);

        super.onPostExecute(o);
    }



    public interface ProcessTaskListener{
        void onProgressUpdate(int percent, int step, String steplabel);
        void onProcessEnd(fr.zenbefen.blueeo.services.process.Process process, boolean success, Process.ErrorType errorType);
        void onPrompt(List<String> messages, fr.zenbefen.blueeo.services.process.Process process);
    }
}
