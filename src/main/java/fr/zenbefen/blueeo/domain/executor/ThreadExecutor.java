package fr.zenbefen.blueeo.domain.executor;

import java.util.concurrent.Executor;

/**
 * Interface used to represent the type of thread that will execute an job.
 * It extends {@link Executor} just to inherit the execute method signature.
 */
public interface ThreadExecutor extends Executor {}
