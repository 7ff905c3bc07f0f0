/*
 * Runs as an Android service that listens for GPS fixes, keeps the latest one and serves it to
 * bound clients through LocationBinder. An intent with EXTRA_START_IN_FOREGROUND posts an ongoing
 * notification and makes the service a foreground service, and EXTRA_STOP_IN_FOREGROUND removes
 * the notification and stops the service. Start, bind and provider changes all call
 * startRequesting, which registers this class as the listener. onLocationChanged stores each fix,
 * the binder hands it out only while it is recent and accurate, and onDestroy unregisters the
 * listener.
 */
package de.brinobex.location;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import de.brinobex.R;
import de.brinobex.common.TimeZoneHelper;

import java.util.Date;

public class LocationService extends Service implements LocationListener {
    public static final String EXTRA_START_IN_FOREGROUND = "start_in_foreground";
    public static final String EXTRA_STOP_IN_FOREGROUND = "stop_in_foreground";
    /**
     * MIN_TIME (ms) and MIN_DISTANCE (m) throttle update delivery. MAX_TIME_DIFFERENCE (ms) and
     * MAX_ACCURACY (m) are the age and accuracy limits that getLocation applies.
     */
    private static final long MIN_TIME = 10000;
    private static final long MIN_DISTANCE = 30;
    private static final long MAX_TIME_DIFFERENCE = 10000;
    private static final int MAX_ACCURACY = 50;
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL_ID = "Tracking";

    private final IBinder binder = new LocationBinder();
    Location lastLocation;
    LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop is checked before start, so an intent carrying both extras only stops the service.
        if(intent != null && intent.getBooleanExtra(EXTRA_STOP_IN_FOREGROUND, false))
        {
            stopForeground(true);
            stopSelf();
            return START_STICKY;
        }

        if (intent != null && intent.getBooleanExtra(EXTRA_START_IN_FOREGROUND, false)) {
            // Notification channels exist only from Android O on. Creating a channel again with
            // the same id and values does nothing, so this can run on every foreground start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        "Tracking",
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("Tracking");
                channel.enableVibration(false);
                channel.enableLights(false);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_my_location)
                    .setContentTitle(getString(R.string.title_tracking_aktiv))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                    .setOngoing(true)
                    .build();
            // startForeground needs a non-zero id. Each start reuses id 1, which replaces the
            // earlier notification.
            this.startForeground(NOTIFICATION_ID, notification);
        }
        startRequesting();
        // After the service is killed, START_STICKY has the system recreate it with a null intent.
        // That intent skips both extra checks and only re-registers for updates.
        return START_STICKY;
    }



    @Override
    public IBinder onBind(Intent intent) {
        // Binding also registers for updates, so a client that binds without sending a start
        // intent still gets fixes.
        startRequesting();
        return binder;
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            // locationManager is null here only if startRequesting never ran.
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onProviderDisabled(String provider) {
        startRequesting();
    }

    @Override
    public void onProviderEnabled(String provider) {
        startRequesting();
    }

    /**
     * Called on start, bind and any provider change. It registers for GPS updates only while GPS
     * is enabled and a location permission is granted. With GPS off it keeps the registration, so
     * onProviderEnabled arrives when GPS is switched on again; meanwhile no fix comes, which
     * leaves lastLocation stale so getLocation filters it out.
     */
    private void startRequesting() {
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        if (isGPSEnabled(this)) {
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // Registering the same listener again replaces its earlier request, so repeated
                // calls don't stack registrations.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
            }
        }
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Returns false when no LocationManager is available.
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix is kept whatever its accuracy or age. Filtering happens only when the binder
        // reads it.
        this.lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public class LocationBinder extends Binder {
        public Location getLocation() {
            // A fix is returned only if it reports an accuracy under 50 and its timestamp is less
            // than 10000 ms behind the time from TimeZoneHelper.convertToUTC(new Date()). For
            // example, a 30 m fix taken 12 s earlier gives null.
            if (lastLocation != null && lastLocation.hasAccuracy() && lastLocation.getAccuracy() < MAX_ACCURACY && ((TimeZoneHelper.convertToUTC(new Date())).getTime() - lastLocation.getTime() < MAX_TIME_DIFFERENCE)) {
                return lastLocation;
            }
            return null;
        }

        public String getNmeaGprmcGeoPoint() {
            // getLocation decides freshness, then lastLocation is read directly. A position at
            // exactly 0,0 fails isValid, so it yields null.
            if (getLocation() != null) {
                NmeaGprmcGeoPoint nmea = new NmeaGprmcGeoPoint((float) lastLocation.getLatitude(), (float) lastLocation.getLongitude());
                if (nmea.isValid()) {
                    return nmea.getNmeaGprmc();
                }
            }
            return null;
        }
    }
}
