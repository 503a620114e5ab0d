/*
 * Gives the use cases a scheduler that delivers their results on the Android main thread, built
 * once per instance from a Handler on the main looper.
 */
package fr.zenbefen.blueeo.internal;

import android.os.Handler;
import android.os.Looper;

import fr.zenbefen.blueeo.domain.executor.PostExecutionThread;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Posts the use case results to the main looper.
 */
@Singleton
public class UIThread implements PostExecutionThread {

    private final Scheduler scheduler;

    @Inject
    public UIThread() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Each task the scheduler runs is posted to the main looper's message queue and runs there
        // in turn.
        this.scheduler = Schedulers.from(handler::post);
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }
}
