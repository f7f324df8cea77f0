package id.co.solvinia.chat;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs PushCoordinator.synchronize for the jobs PushCoordinator schedules. */
public class PushSyncJob extends JobService {
  /** The sync runs on its own thread. A true result from synchronize asks for a retry with backoff. */
  @Override public boolean onStartJob(JobParameters params) {
    new Thread(() -> {
      boolean retry;
      try { retry = PushCoordinator.synchronize(getApplicationContext()); } catch (Exception error) { retry = true; }
      jobFinished(params, retry);
    }, "push-sync").start();
    return true;
  }
  /** A job stopped by the system is rescheduled. */
  @Override public boolean onStopJob(JobParameters params) { return true; }
}
