/*
 * Checks under Robolectric that each overload of the static m helper makes its single platform
 * call on the object passed in. The overloads return a service's application, look up a system
 * service, install a window-insets listener, and finish a job with or without a reschedule. Real
 * services come from Robolectric.buildService, and the job results are read back through their
 * shadows.
 */
package androidx.tracing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.view.WindowInsets;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.measurement.AppMeasurementJobService;

import de.brinobex.location.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class TraceExternalSyntheticApiModelOutlineTest {

    @Test
    public void eachHelperMakesItsCall() {
        JobInfoSchedulerService scheduler = Robolectric.buildService(JobInfoSchedulerService.class).get();
        // The result is compared by identity: it must be the very application instance the test
        // environment runs, not a copy or another context.
        assertSame(RuntimeEnvironment.getApplication(), Trace$$ExternalSyntheticApiModelOutline0.m(scheduler));

        LocationService locationService = Robolectric.buildService(LocationService.class).get();
        // The helper's lookup must return the same LocationManager instance the application itself
        // hands out for that class.
        assertSame(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class),
                Trace$$ExternalSyntheticApiModelOutline0.m(locationService, LocationManager.class));

        DrawerLayout drawerLayout = new DrawerLayout(RuntimeEnvironment.getApplication());
        AtomicBoolean called = new AtomicBoolean();
        // Installing the listener does nothing visible by itself; only the dispatch below proves
        // it is wired to this DrawerLayout.
        Trace$$ExternalSyntheticApiModelOutline0.m(drawerLayout, (view, insets) -> {
            called.set(true);
            return insets;
        });
        drawerLayout.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertTrue(called.get());

        // The true flag must reach the job service as a reschedule request, and the null
        // parameters are passed through as they stand.
        Trace$$ExternalSyntheticApiModelOutline0.m(scheduler, null, true);
        assertTrue(shadowOf(scheduler).getIsJobFinished());
        assertTrue(shadowOf(scheduler).getIsRescheduleNeeded());

        AppMeasurementJobService measurement = Robolectric.buildService(AppMeasurementJobService.class).get();
        // The false case is checked on a second service, because the first one is already marked
        // finished and rescheduled.
        Trace$$ExternalSyntheticApiModelOutline0.m(measurement, null, false);
        assertTrue(shadowOf(measurement).getIsJobFinished());
        assertFalse(shadowOf(measurement).getIsRescheduleNeeded());
    }
}
