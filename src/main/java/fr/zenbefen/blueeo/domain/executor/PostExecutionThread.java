package fr.zenbefen.blueeo.domain.executor;

import io.reactivex.Scheduler;

/**
 * PostExecutionThread is an interface for a class that encapsulates a worker thread that
 * will observe on.
 */
public interface PostExecutionThread {

  /**
   * Returns the Scheduler that stands for that thread.
   */
  Scheduler getScheduler();
}
