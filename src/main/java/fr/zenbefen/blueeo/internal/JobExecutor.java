package fr.zenbefen.blueeo.internal;

import fr.zenbefen.blueeo.domain.executor.ThreadExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs the use cases on a small fixed pool of background threads.
 */
@Singleton
public class JobExecutor implements ThreadExecutor {

    private final ExecutorService executorService = Executors.newFixedThreadPool(3);

    @Inject
    public JobExecutor() {
    }

    @Override
    public void execute(Runnable runnable) {
        executorService.execute(runnable);
    }
}
