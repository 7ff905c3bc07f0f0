package de.brinobex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import de.brinobex.common.TimeZoneHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private static Intent intent(String extra) {
        return new Intent().putExtra(extra, true);
    }

    private Location fix(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(50.2);
        location.setLongitude(8.57);
        location.setAccuracy(accuracy);
        location.setTime(TimeZoneHelper.convertToUTC(new Date()).getTime());
        return location;
    }

    @Test
    public void foregroundNotificationAndStop() {
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class, intent(LocationService.EXTRA_START_IN_FOREGROUND)).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Standortverfolgung aktiv", notification.extras.getString(Notification.EXTRA_TITLE));

        controller.withIntent(intent(LocationService.EXTRA_STOP_IN_FOREGROUND)).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void accurateFreshFixReachesTheBinderOnlyWithGpsAndPermission() {
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        LocationService.LocationBinder binder = (LocationService.LocationBinder) service.onBind(new Intent());
        shadowOf(locationManager).simulateLocation(fix(10));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(binder.getLocation());

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service.onProviderEnabled(LocationManager.GPS_PROVIDER);
        shadowOf(locationManager).simulateLocation(fix(10));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50.2, binder.getLocation().getLatitude(), 0);
        assertTrue(binder.getNmeaGprmcGeoPoint().contains(",A,5012.0000,N,00834.2000,E,"));

        // the next update inside MIN_TIME and MIN_DISTANCE, as the LocationManager hands it on
        service.onLocationChanged(fix(60));
        assertNull(binder.getLocation());
        assertNull(binder.getNmeaGprmcGeoPoint());
    }

    @Test
    public void updatesResumeWhenGpsIsSwitchedOffAndOnAgain() {
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        LocationService.LocationBinder binder = (LocationService.LocationBinder) service.onBind(new Intent());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locationManager).simulateLocation(fix(10));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50.2, binder.getLocation().getLatitude(), 0);
    }
}
