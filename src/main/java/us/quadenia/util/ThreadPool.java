package us.quadenia.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on up to maxThreads threads of its own thread group and queues the rest.
 * Threads that stay idle for idleMillis end.
 */
public class ThreadPool {
  
  public ThreadPool(String name, int minThreads, int maxThreads, long idleMillis, boolean daemon, int priority) {
    _group = new ThreadGroup(name);
    _executor = new ThreadPoolExecutor(maxThreads, maxThreads, idleMillis, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue<Runnable>(), task -> {
        Thread thread = new Thread(_group, task, name);
        thread.setDaemon(daemon);
        thread.setPriority(priority); // capped by the group's maximum priority
        return thread;
      });
    // All threads are core ones, so that tasks beyond maxThreads queue; kept only when minThreads asks.
    _executor.allowCoreThreadTimeOut(minThreads == 0);
  }
  
  /**
   * Caps the priority of the pool's threads, as ThreadGroup.setMaxPriority does.
   */
  public void setMaxPriority(int priority) {
    _group.setMaxPriority(priority);
  }
  
  public void execute(Runnable task) {
    _executor.execute(task);
  }
  
  private ThreadGroup _group;
  private ThreadPoolExecutor _executor;
}
