package androidx.tracing;

import android.app.job.JobParameters;
import android.content.Context;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.measurement.AppMeasurementJobService;

import de.brinobex.location.LocationService;

/** Container class for methods pertaining to specific Android API levels. */
public final class Trace$$ExternalSyntheticApiModelOutline0 {

  /**
   * Return the application context of the given service.
   */
  public static Context m(JobInfoSchedulerService context) {
    // The application context outlives the service, so holding it does not keep the service alive.
    return context.getApplicationContext();
  }


  /** Return the system service of the given class. */
  public static Object m(LocationService context, Class c) {
      // The lookup is by class, not by name, and yields null when no system service matches that
      // class.
      return context.getSystemService(c);
  }


  /**
   * Set the window insets listener on the given DrawerLayout.
   *
   * @param drawerLayout   the DrawerLayout to set the listener on
   * @param insetsListener the window insets listener to set
   */
  public static void m(
      DrawerLayout drawerLayout, View.OnApplyWindowInsetsListener insetsListener) {
    // A view keeps only one such listener, so this replaces any earlier one.
    drawerLayout.setOnApplyWindowInsetsListener(insetsListener);
  }


    /**
     * Notifies the JobScheduler that the work for a particular job is now complete, and it can
     * safely be removed from the job queue and/or rescheduled.
     * @param jobParameters the parameters of the finished job
     */

  public static void m(JobInfoSchedulerService jobService, JobParameters jobParameters, boolean reschedule) {
      // Passing true asks the scheduler to run the job again under its backoff policy, while false
      // ends it for good. The parameters must be the ones this service received for the job.
      jobService.jobFinished(jobParameters, reschedule);
  }



  /**
   * Notifies the JobScheduler that the work for a particular job is now complete, and it can
   * safely be removed from the job queue and/or rescheduled.
   * @param jobParameters the parameters of the finished job
   */

  public static void m(AppMeasurementJobService jobService, JobParameters jobParameters, boolean reschedule) {
    // Same contract as the other overload: reschedule chooses between a backoff retry and ending
    // the job.
    jobService.jobFinished(jobParameters, reschedule);
  }



}
