/*
 * Runs a foreground Android service that turns GPS fixes, NMEA sentences and satellite status into
 * current, maximum and average speed, plus trip and lifetime distance. Each fix reaches
 * LocationTracker, which updates shared fields on the service, commits both distances to
 * SharedPreferences and adds a TrackData row while recording is on. Once a client has sent
 * ok_to_send_data, each fix also sends a snapshot as a local broadcast. Clients control the
 * service through CommandReceiver string commands. A stop command runs TripSaveTask, which either
 * saves a TripTable row and renames TrackData to the trip's table or drops TrackData, then stops
 * the service. A one-second TripTicker counts elapsed time and now and then speaks a voice notice
 * through TtsSpeaker.
 */
package com.torlenex.usaspeedometer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import androidx.core.app.NotificationCompat;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

@SuppressWarnings("ALL")
public class SpeedometerService extends Service {


    /**
     * Coordinates start at 999, which no valid latitude or longitude can reach, and the distance
     * code reads that value as no position yet. pauseRecording and doReset set these fields back
     * to 999.
     */
    private double latitude = 999, longitude = 999;
    /**
     * Counts the fixes that carry a speed. The sampling branches act only on every Nth value of
     * this count, and doReset sets it back to zero.
     */
    private int fixCount = 0;
    private double segmentDistance = 0;
    private float bearing;
    /**
     * Holds a two-point history of sampled positions. previous is the latest sampled point and
     * older is the one before it. A segment is added to the distances only after both hold real
     * coordinates.
     */
    private double olderLatitude = 999, olderLongitude = 999, previousLatitude = 999, previousLongitude = 999;
    /**
     * Counts the fixes that carry a speed. Every 25th count re-reads the battery, and the counter
     * wraps to zero at one million.
     */
    private int updateCount = 0;
    private BatteryReceiver batteryReceiver;
    /**
     * Battery charge as a percentage. BatteryReceiver sets it, and it is included in the client
     * broadcasts.
     */
    private float batteryLevel;
    /**
     * Lifetime distance in meters. Within this class it is reloaded from preferences or increased,
     * and only TotalDistanceResetReceiver sets it to zero.
     */
    public double totalDistance = 0;
    /**
     * Trip distance in meters. doReset, TripSaveTask and onDestroy set it back to zero. It is also
     * what each TrackData row stores as the distance so far.
     */
    public double tripDistance = 0;
    /**
     * Speed in meters per second from the latest fix that carried one. It becomes zero when the
     * GPS provider is disabled or on doReset.
     */
    public double speed = 0;
    public double maxSpeed = 0;

    private LocationTracker locationListener;
    private NmeaAltitudeListener nmeaListener;
    private GpsStatusListener gpsStatusListener;
    private LocationManager locationManager;
    private CommandReceiver commandReceiver;
    private TotalDistanceResetReceiver totalDistanceReceiver;
    private TripTicker ticker;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Stays false until the first fix of a trip, which stores the trip's start time and
     * coordinates. doReset, TripSaveTask and onDestroy set it back, so the next fix starts a new
     * trip. TripSaveTask writes nothing unless it is true.
     */
    private boolean initialFix = false;
    private boolean gpsConnected = false;
    /**
     * Seconds counted by TripTicker. The ticker uses it to time the voice notice.
     */
    private long elapsedSeconds = 0;
    private SharedPreferences prefs;
    private boolean ready = true;
    /**
     * Per-fix snapshots are broadcast only while this is true. It turns on with the
     * ok_to_send_data command and turns off again when the trip is saved or the service is
     * destroyed.
     */
    private boolean sendingUpdates = false;
    private SatelliteStatus satelliteStatus;
    private SQLiteDatabase database;
    private TextToSpeech tts;
    private double averageSpeed = 0;
    /**
     * Starts at -9999 until a fix or an NMEA sentence supplies an altitude.
     */
    private double altitude = -9999;
    /**
     * Becomes true after the first GGA altitude is parsed. Nothing in this class sets it back, so
     * NMEA altitude stays preferred for the rest of the service's life.
     */
    private boolean hasGpsAltitude = false;
    /**
     * TrackData rows are inserted only while this is true. TripSaveTask clears it before it
     * renames or drops the table.
     */
    private boolean recording = false;
    /**
     * Must be assigned before speak is called, because speak does nothing while this is null.
     */
    private SpeedometerService.TtsSpeaker ttsInitListener = null;
    /**
     * Total paused time in milliseconds, taken away from the trip duration when average speed is
     * computed.
     */
    private long pausedMillis = 0;

    /**
     * Sets up the tables, receivers, listener objects and the foreground notification. GPS updates
     * are not requested here; that happens in onStartCommand and in the resume commands.
     */
    public void onCreate(){
        database = SpeedoDatabase.getDatabase(this);

        database.execSQL("CREATE TABLE IF NOT EXISTS TripTable (TripName TEXT, RelatedTableName TEXT, TripStartTime INTEGER, TripEndTime INTEGER, TripStartLatitude REAL, TripStartLongitude REAL, StartAddress TEXT, TripEndLatitude REAL, TripEndLongitude REAL, EndAddress TEXT, TripDistanceMeters INTEGER, TripMaxSpeedMetersPerSec REAL, TripAverageSpeedMetersPerSec REAL, ReimbursementPerKm REAL, TripPauseTime INTEGER);");
        database.execSQL("CREATE TABLE IF NOT EXISTS TrackData (Latitude REAL, Longitude REAL, Altitude INTEGER, TimeStamp INTEGER, Speed REAL, DistanceMetersSoFar INTEGER);");
        // Recording starts on as soon as the service is created, so the first fixes are written to
        // TrackData.
        recording = true;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        totalDistanceReceiver = new TotalDistanceResetReceiver(this);
        commandReceiver = new CommandReceiver(this);

        //Start speedometer ticker
        Handler h = new Handler();
        // The ticker is posted once here and then reposts itself every second on this handler's
        // thread.
        ticker = new TripTicker(this, h);
        h.post(ticker);

        //Register totalDistanceReceiver to manage total distance reset
        IntentFilter actionsFilter = new IntentFilter("Bulya");
        actionsFilter.addAction("open_speedo");
        actionsFilter.addAction("close_speedo");
        IntentFilter resetTotalDistance = new IntentFilter("reset_total_distance");
        actionsFilter.addAction("reset_trip_only");
        actionsFilter.addAction("reset_total_and_trip");
        // The distance receiver is registered only with the reset_total_distance filter, so that
        // action alone reaches it.
        LocalBroadcastManager.getInstance(this).registerReceiver(totalDistanceReceiver, resetTotalDistance);

        //Register broadcast receiver to respond to different commands
        IntentFilter commandFilter = new IntentFilter("com.torlenex.usaspeedometer.speedoservice");
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, commandFilter);

        //get previously saved total and trip distance from prefs.
        totalDistance = prefs.getFloat("totalDistance", 0);
        tripDistance = prefs.getFloat("tripDistance", 0);

        //Instantiate location objects
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationTracker(this);

        nmeaListener = new NmeaAltitudeListener(this);

        gpsStatusListener  = new GpsStatusListener(this);

        batteryReceiver = new BatteryReceiver(this);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // at once. The receiver then unregisters itself.
        registerBatteryReceiver();

        //Prepare for Foreground Service
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        Intent notifIntent = new Intent("open_speedo");
        // Tapping the notification opens Main.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, Main.class), 0);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setSmallIcon(R.drawable.beetle);
        notificationBuilder.setContentText("Trip Master Speedometer");

        // Every later notify call uses this same id, which updates this notification's text
        // instead of posting a second one.
        startForeground(40392,notificationBuilder.build());

    }

    public void onDestroy(){
        super.onDestroy();
        try {
            // Removing listeners can throw SecurityException if the location permission is gone,
            // and UnsupportedOperationException where the GpsStatus APIs are gone. The service
            // still goes on to unregister its receivers and close the database.
            locationManager.removeUpdates(locationListener);
            locationManager.removeNmeaListener(nmeaListener);
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }catch (RuntimeException ex){}

        //Unregister total distance reset receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(totalDistanceReceiver);

        //Unregister the broadcast receiver that manages commands
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);

        //Unregister battery receiver
        try {
            // Kept inside a try because BatteryReceiver may already have unregistered itself after
            // its last reading, and unregistering twice throws.
            unregisterReceiver(batteryReceiver);
        }catch (Exception ex){}

        //reset segment values
        tripDistance = 0;
        maxSpeed = 0;
        initialFix = false;
        sendingUpdates = false;
        if(ticker != null) {
            // Removing the queued ticker run ends its one-second chain, since only a run reposts
            // the next one.
            ticker.handler.removeCallbacks(ticker, null);
        }
        try {
            // The alarm player is released here. Any exception is ignored, so the database still
            // gets closed below.
            if(locationListener.mediaPlayer != null){
                locationListener.mediaPlayer.release();
            }
        }catch (Exception ex){}

        if(tts != null) {
            tts.shutdown();
        }

        // Closes the shared database. Later code reopens it through its isOpen checks.
        SpeedoDatabase.closeDatabase();

    }

    public IBinder onBind(Intent intent){
        // Binding is not supported, so clients reach the service only through local broadcasts.
        return null;
    }


    public int onStartCommand(Intent intent, int flags, int startId) {

        // Reopens the database if onDestroy or anything else has closed it, because the statements
        // below need it open.
        if(database == null || !database.isOpen()){
            database = SpeedoDatabase.getDatabase(this);
        }

        // Distances are reloaded from preferences on every start, so values committed by earlier
        // fixes survive a restart.
        totalDistance = prefs.getFloat("totalDistance", 0);
        tripDistance = prefs.getFloat("tripDistance", 0);
        try {
            // Requests every GPS fix with no minimum time or distance. If location permission is
            // missing, the exception is swallowed and the service keeps running without fixes.
            locationManager.requestLocationUpdates("gps", 0, 0, locationListener);
            locationManager.addNmeaListener(nmeaListener);
            locationManager.addGpsStatusListener(gpsStatusListener);
        }catch (SecurityException ex){}
        catch (Exception ex){}
        // After a restart the system calls this with a null intent, so the TrackData rows already
        // stored are kept. An explicit start throws them away and begins an empty track.
        if(intent != null) {

            database.execSQL("DROP TABLE IF EXISTS TrackData");
            database.execSQL("CREATE TABLE IF NOT EXISTS TrackData (Latitude REAL, Longitude REAL, Altitude INTEGER, TimeStamp INTEGER, Speed REAL, DistanceMetersSoFar INTEGER);");
        }
        // START_STICKY asks the system to recreate the service if it is killed. The recreated
        // service then arrives here with the null intent handled above.
        return START_STICKY;
    }



    /**
     * Takes one battery reading and then unregisters itself, so it does not handle every later
     * battery change. registerBatteryReceiver arms it again.
     */
    public static class BatteryReceiver extends BroadcastReceiver {

        SpeedometerService service;


        public BatteryReceiver(SpeedometerService service){
            this.service = service;
        }

        public void onReceive(Context context, Intent intent){

            service.unregisterReceiver(this);

            int rawLevel = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            if (rawLevel >= 0 && scale > 0) {
                // Converts the reading to a percentage with integer division. For example, 45 on a
                // scale of 50 gives 4500 / 50 = 90. If either extra is missing, the previous level
                // stays.
                int level = (rawLevel * 100) / scale;
                service.batteryLevel = level;
            }
        }
    }


    /**
     * Exceptions are swallowed, so a registration that fails leaves batteryLevel at its last
     * value.
     */
    public void registerBatteryReceiver(){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        try {
            registerReceiver(batteryReceiver, ifilter);
        }catch (Exception ex){}
    }


    //Creates a TTS engine that is shut down once the utterance with the given id is done
    public void speak(String txt){
        // The new engine calls the listener's onInit, and onInit does the speaking. txt must equal
        // the utterance id the listener was built with, because the completion callbacks compare
        // the finished id with txt to decide whether to shut this engine down.
        if(ttsInitListener != null) {
            tts = new TextToSpeech(this, ttsInitListener);

            // Below API 15 only the older completion listener exists. Both branches shut the
            // engine down only when the finished utterance id equals txt.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                    @Override
                    public void onUtteranceCompleted(String s) {
                        if (s.equals(txt)) {
                            tts.shutdown();
                        }
                    }
                });
            } else {
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String s) {

                    }

                    @Override
                    public void onDone(String s) {
                        if (s.equals(txt)) {
                            tts.shutdown();
                        }
                    }

                    @Override
                    public void onError(String s) {

                    }
                });
            }
        }
    }


    /**
     * Looks up sqlite_master for a table with exactly this name, passing the name as a bound
     * argument. The database is reopened first if it was closed.
     */
    public boolean tableExists(String tableName) {
        if(database == null || !database.isOpen()){
            database = SpeedoDatabase.getDatabase(this);
        }
        Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tableName});
        boolean exists = false;
        if (c.getCount() > 0) {
            exists = true;
        }
        c.close();
        return exists;
    }


    /**
     * Counts the satellites the system reports and how many of them are used in the fix. The
     * result is stored on the service for the satellite extras in each broadcast.
     */
    public static class GpsStatusListener implements GpsStatus.Listener{
        private GpsStatus gpsStatus;
        private SpeedometerService service;

        private GpsStatusListener(SpeedometerService service){
            this.service = service;
        }

        @Override
        public void onGpsStatusChanged(int event) {
            try {
                if (gpsStatus == null) {
                    // The first call creates a GpsStatus. Later calls pass it back in, so the same
                    // object is refilled each time.
                    gpsStatus = service.locationManager.getGpsStatus(null);
                } else {

                    gpsStatus = service.locationManager.getGpsStatus(gpsStatus);
                }

                int count = 0;
                int usedInFix = 0;
                Iterator<GpsSatellite> iterator = gpsStatus.getSatellites().iterator();
                while (iterator.hasNext()) {
                    GpsSatellite satellite = iterator.next();
                    ++count;
                    if (satellite.usedInFix()) {
                        ++usedInFix;
                    }
                    // A new snapshot is stored after each satellite, so after the loop it holds
                    // the full counts. If no satellites are reported, the previous snapshot stays.
                    service.satelliteStatus = new SatelliteStatus(count, usedInFix);
                }
            }catch (SecurityException ex){}
        }
    }

    /**
     * Handles each GPS fix and each provider change. Every result is written into the service's
     * fields, where CommandReceiver, TripSaveTask and the broadcasts read it.
     */
    public static class LocationTracker implements LocationListener {
        private long tripStartMillis;
        private LocalBroadcastManager broadcastManager;
        /**
         * elapsedRealtime of the last alarm that played, which keeps alarms at least ten seconds
         * apart.
         */
        private long then = 0;
        private MediaPlayer mediaPlayer;
        private SpeedometerService service;


        private LocationTracker(SpeedometerService service) {
            this.service = service;
            broadcastManager = LocalBroadcastManager.getInstance(service);
        }

        public void onLocationChanged(Location location) {
            // Any fix means GPS is delivering, whether or not it carries a speed.
            service.gpsConnected = true;
            // Runs once per trip. It records the start time and coordinates, switches the
            // notification text and tells clients that the first fix has arrived.
            if (service.initialFix == false) {

                // locationOn is stored in preferences as the tracking state. pauseRecording and
                // TripSaveTask set it back to false.
                service.prefs.edit().putBoolean("locationOn", true).commit();
                service.notificationBuilder.setContentText("GPS IS ON");
                service.notificationManager.notify(40392, service.notificationBuilder.build());


                double firstLatitude = location.getLatitude();
                double firstLongitude = location.getLongitude();
                // Preferences cannot hold a double, so coordinates are saved as longs scaled by
                // 10^7. For example, 12.3456789 becomes 123456789, and TripSaveTask divides by
                // 10^7 to get it back.
                long firstLatitudeE7 = Math.round(firstLatitude * 10000000);
                long firstLongitudeE7 = Math.round(firstLongitude * 10000000);

                service.initialFix = true;


                // The start time is wall-clock milliseconds, the same clock used later for the
                // average speed and the saved trip times.
                tripStartMillis = new Date().getTime();
                SharedPreferences.Editor editor = service.prefs.edit();
                editor.putLong("tripStartTime", tripStartMillis);
                editor.putLong("tripStartLatitudeE7", firstLatitudeE7);
                editor.putLong("tripStartLongitudeE7", firstLongitudeE7);
                editor.commit();


                // Tells clients that the first fix arrived and sends the current battery level.
                Intent tellClient = new Intent("com.torlenex.usaspeedometer.speedometerevents");
                tellClient.putExtra("initialFix", true);
                tellClient.putExtra("gpsConnected", true);
                tellClient.putExtra("batteryLevel", service.batteryLevel);
                broadcastManager.sendBroadcast(tellClient);
            }

            // A fix without a speed only marks GPS as connected and, on a trip's first fix,
            // records the start. Nothing below runs for it.
            if (location.hasSpeed()) {


                ++service.fixCount;


                service.latitude = location.getLatitude();
                service.longitude = location.getLongitude();


                service.speed = location.getSpeed();

                // -99 means no speed alarm is set. Otherwise the alarm is a speed in meters per
                // second, compared directly with the fix speed.
                float alarm = service.prefs.getFloat("speed_alarm", -99);
                if (alarm != -99 && service.speed > alarm) {
                    long now = SystemClock.elapsedRealtime();
                    // At most one alarm every ten seconds. The time comes from the elapsedRealtime
                    // clock, so changes to the wall clock do not affect it.
                    if (now - then > 10000) {
                        if (mediaPlayer == null) {
                            mediaPlayer = MediaPlayer.create(service, R.raw.notification);
                        }
                        if (mediaPlayer != null) {
                            try {
                                mediaPlayer.start();
                                then = now;
                            } catch (Exception ex) {
                                // If start throws, a fresh player replaces the old one and then
                                // stays unchanged, so the next fix over the limit tries again.
                                mediaPlayer = MediaPlayer.create(service, R.raw.notification);
                            }
                        }
                    }
                }

                service.bearing = location.getBearing();

                double altitude = location.getAltitude();
                // Once an NMEA altitude has been parsed, it wins and the altitude in each fix is
                // ignored.
                if (!service.hasGpsAltitude) {
                    service.altitude = altitude;
                }

                if (service.speed > service.maxSpeed) {
                    service.maxSpeed = service.speed;
                }


                double metersPerSecond = service.speed;
                // Converts meters per second to miles per hour using 3600 seconds per hour and
                // 1609.344 meters per mile, both scaled by 100. For example, 20 m/s gives
                // 7,200,000 / 160,934.4 = 44.74, which the next steps round to 44.7.
                double mph = metersPerSecond * 360000.0 / 160934.4;

                //round to one decimal place
                mph *= 10;
                mph = Math.round(mph);
                mph /= 10;

                //Sample distance less often at lower speeds
                SpeedCategory currentSpeedCategory;
                // The categories are: above 45 mph is fast, 15 to 45 mph is city, and everything
                // else is pedestrian. Slower categories sample every Nth fix, so GPS jitter adds
                // less distance.
                if (mph > 45) {
                    currentSpeedCategory = SpeedCategory.fast;
                } else if (mph >= 15 && mph <= 45) {
                    currentSpeedCategory = SpeedCategory.cityVehicle;

                } else {
                    currentSpeedCategory = SpeedCategory.pedestrian;

                }


                // Each sampled branch moves the history along by one point and adds the
                // straight-line segment between the last two sampled points to both distances. In
                // cityVehicle, fix 5 only fills previous because older is still 999, and fix 10
                // adds the distance from fix 5's point to fix 10's point. Sampling follows the
                // shared fixCount, so switching category can make the first interval shorter or
                // longer.
                switch (currentSpeedCategory) {
                    case crawling:
                        if (service.fixCount % 9 == 0) {

                            service.olderLatitude = service.previousLatitude;
                            service.previousLatitude = service.latitude;

                            service.olderLongitude = service.previousLongitude;
                            service.previousLongitude = service.longitude;

                            if (service.olderLatitude != 999 && service.olderLongitude != 999) {
                                service.segmentDistance = DistanceCalculator.distanceMeters(service.olderLatitude, service.olderLongitude, service.previousLatitude, service.previousLongitude);
                                service.totalDistance += service.segmentDistance;
                                service.tripDistance += service.segmentDistance;
                            }


                        }
                        break;

                    case slowWalk:
                        if (service.fixCount % 6 == 0) {
                            //save last, second last and current location for speed and distance calculations
                            service.olderLatitude = service.previousLatitude;
                            service.previousLatitude = service.latitude;

                            service.olderLongitude = service.previousLongitude;
                            service.previousLongitude = service.longitude;

                            if (service.olderLatitude != 999 && service.olderLongitude != 999) {
                                service.segmentDistance = DistanceCalculator.distanceMeters(service.olderLatitude, service.olderLongitude, service.previousLatitude, service.previousLongitude);
                                service.totalDistance += service.segmentDistance;
                                service.tripDistance += service.segmentDistance;
                            }

                        }
                        break;

                    case pedestrian:

                        if (service.fixCount % 3 == 0) {
                            //save last, second last and current location for speed and distance calculations
                            service.olderLatitude = service.previousLatitude;
                            service.previousLatitude = service.latitude;

                            service.olderLongitude = service.previousLongitude;
                            service.previousLongitude = service.longitude;

                            if (service.olderLatitude != 999 && service.olderLongitude != 999) {
                                service.segmentDistance = DistanceCalculator.distanceMeters(service.olderLatitude, service.olderLongitude, service.previousLatitude, service.previousLongitude);
                                service.totalDistance += service.segmentDistance;
                                service.tripDistance += service.segmentDistance;
                            }


                        }
                        break;

                    case cityVehicle:

                        if (service.fixCount % 5 == 0) {
                            //save last, second last and current location for speed and distance calculations
                            service.olderLatitude = service.previousLatitude;
                            service.previousLatitude = service.latitude;

                            service.olderLongitude = service.previousLongitude;
                            service.previousLongitude = service.longitude;

                            if (service.olderLatitude != 999 && service.olderLongitude != 999) {
                                service.segmentDistance = DistanceCalculator.distanceMeters(service.olderLatitude, service.olderLongitude, service.previousLatitude, service.previousLongitude);
                                service.totalDistance += service.segmentDistance;
                                service.tripDistance += service.segmentDistance;
                            }

                        }
                        break;

                    case fast:
                        // Any number modulo 1 is 0, so every fix in the fast category is sampled.
                        if (service.fixCount % 1 == 0) {
                            //save last, second last and current location for speed and distance calculations
                            service.olderLatitude = service.previousLatitude;
                            service.previousLatitude = service.latitude;

                            service.olderLongitude = service.previousLongitude;
                            service.previousLongitude = service.longitude;

                            if (service.olderLatitude != 999 && service.olderLongitude != 999) {
                                service.segmentDistance = DistanceCalculator.distanceMeters(service.olderLatitude, service.olderLongitude, service.previousLatitude, service.previousLongitude);
                                service.totalDistance += service.segmentDistance;
                                service.tripDistance += service.segmentDistance;
                            }

                        }
                        break;
                }

                ++service.updateCount;

                // Both distances are committed synchronously on every fix, so a restarted service
                // reloads the latest values in onCreate or onStartCommand.
                SharedPreferences.Editor editor1 = service.prefs.edit();
                editor1.putFloat("totalDistance", (float)service.totalDistance);
                editor1.commit();


                SharedPreferences.Editor editor2 = service.prefs.edit();
                editor2.putFloat("tripDistance", (float)service.tripDistance);
                editor2.commit();

                long currentTime = new Date().getTime();

                // Fixes can arrive after the database has been closed, so it is reopened before
                // the insert.
                if(service.database == null || !service.database.isOpen()){
                    service.database = SpeedoDatabase.getDatabase(service);
                }

                // Values are joined straight into the SQL text. Before any altitude is known, the
                // row stores -9999.
                if(service.recording) {
                    service.database.execSQL("INSERT INTO TrackData Values(" + service.latitude + "," + service.longitude + "," + service.altitude + "," + currentTime + "," + service.speed + "," + service.tripDistance + ")");
                }

                // The start time is read back from preferences on each fix, so a start time
                // written by doReset takes effect right away.
                tripStartMillis = service.prefs.getLong("tripStartTime", 0);
                service.averageSpeed = 0;
                if(service.tripDistance > 0) {
                    // Average speed is trip meters divided by whole seconds of wall-clock trip
                    // time minus paused time. For example, 1200 m over 600 s with 120 s paused
                    // gives 1200 / 480 = 2.5 m/s. Under a second counts as one.
                    long actualTravelSeconds = (currentTime - tripStartMillis - service.pausedMillis) / 1000;
                    service.averageSpeed = service.tripDistance / Math.max(1, actualTravelSeconds);
                }


                // Snapshots go out only after a client has asked for them. A fix that arrives
                // earlier still updates the fields and the database.
                if (service.sendingUpdates) {


                    Intent speedometerEvent = new Intent("com.torlenex.usaspeedometer.speedometerevents");
                    speedometerEvent.putExtra("metersPerSecond", service.speed);
                    speedometerEvent.putExtra("meterDistance", service.tripDistance);
                    speedometerEvent.putExtra("averageSpeedMps", service.averageSpeed);
                    speedometerEvent.putExtra("maxSpeed", service.maxSpeed);
                    speedometerEvent.putExtra("heading", service.bearing);
                    speedometerEvent.putExtra("totalDistanceMeters", service.totalDistance);
                    // The position sent is the last sampled point, which in the slower categories
                    // can be a few fixes behind the latest fix.
                    speedometerEvent.putExtra("latitude", service.previousLatitude);
                    speedometerEvent.putExtra("longitude", service.previousLongitude);
                    speedometerEvent.putExtra("batteryLevel", service.batteryLevel);
                    if (service.satelliteStatus != null) {
                        // Percentage of satellites used in the fix, computed in integers and then
                        // cast. For example, 5 used out of 8 gives 500 / 8 = 62.
                        float satSignalPercent = (float) (service.satelliteStatus.usedInFixCount * 100 / service.satelliteStatus.satelliteCount);
                        speedometerEvent.putExtra("satSignal", satSignalPercent);
                        speedometerEvent.putExtra("satCount", service.satelliteStatus.satelliteCount);
                        speedometerEvent.putExtra("satsUsed", service.satelliteStatus.usedInFixCount);
                    }

                    // The saveable-data flag is added once the trip reaches 322 meters.
                    if (service.tripDistance >= 322) {
                        speedometerEvent.putExtra("thereIsSaveableData", true);
                    }

                    broadcastManager.sendBroadcast(speedometerEvent);
                }


                // Every 25th update arms the battery receiver again, so the battery level
                // refreshes about once per 25 fixes that carry a speed.
                if (service.updateCount % 25 == 0) {

                    service.registerBatteryReceiver();

                }
                // Wrapping keeps the counter bounded. One million is a multiple of 25, so the
                // battery cadence carries on unchanged.
                if (service.updateCount == 1000000) service.updateCount = 0;
            }

        }


        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        /**
         * Speed is set to zero so later snapshots do not show an old value. Clients receive a
         * gps_status_alert.
         */
        public void onProviderDisabled(String provider) {
            service.notificationBuilder.setContentText("Trip Master Speedometer");
            service.notificationManager.notify(40392, service.notificationBuilder.build());
            service.gpsConnected = false;
            service.speed = 0;

            LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("gps_status_alert"));
        }

        /**
         * Reports the reconnection to clients only if the trip already had its first fix.
         * Otherwise the first-fix broadcast of the next fix announces it.
         */
        public void onProviderEnabled(String provider) {

            service.notificationBuilder.setContentText("GPS IS ON");
            service.notificationManager.notify(40392, service.notificationBuilder.build());

            if (service.initialFix) {
                Intent tellClient = new Intent("com.torlenex.usaspeedometer.speedometerevents");
                service.gpsConnected = true;
                tellClient.putExtra("gpsConnected", service.gpsConnected);
                LocalBroadcastManager.getInstance(service).sendBroadcast(tellClient);
            }
        }
    }

    /**
     * Speaks the utterance with the given utteranceId once the service's TTS engine is initialized.
     */
    public static class TtsSpeaker implements TextToSpeech.OnInitListener {

        String utterance = "";
        String utteranceId = "";
        SpeedometerService service;


        public TtsSpeaker(String text, String id, SpeedometerService service){
            this.service = service;
            utterance = text;
            utteranceId = id;

        }

        /**
         * Called on the engine that speak just built. It speaks only if setup succeeded and the
         * service's tts field is set, and it passes utteranceId so the completion listener can
         * match it.
         */
        public void onInit(int status){
            if(status == TextToSpeech.SUCCESS && service.tts != null){

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    service.tts.speak(utterance, TextToSpeech.QUEUE_ADD, null, utteranceId); //ADD will add to previously added speeches
                else {
                    // Older APIs take the utterance id only through this parameter map. Without
                    // it, the completion callback would not receive the id that speak compares.
                    HashMap<String, String> ttsParams = new HashMap();
                    ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                    service.tts.speak(utterance, TextToSpeech.QUEUE_ADD, ttsParams);
                }
            }
        }
    }


    /**
     * Acts on the data string extra. Each known command is checked in turn, and a missing or
     * unknown value does nothing.
     */
    public static class CommandReceiver extends BroadcastReceiver{
        private SpeedometerService service;

        public CommandReceiver(SpeedometerService c){
            service = c;
        }

        public void onReceive(Context context, Intent intent){
            if(intent != null) {
                String data = intent.getStringExtra("data");
                if(data != null) {

                    //STOP SERVICE AND SAVE TRIP
                    if (data.equals("stopservicesave")) {
                        try {
                            service.locationManager.removeUpdates(service.locationListener);
                            service.locationManager.removeNmeaListener(service.nmeaListener);
                        } catch (SecurityException ex) {}

                        // Trip and table names come from the extras. If the extras are missing,
                        // fixed defaults are used.
                        Bundle b = intent.getExtras();
                        String tripName = "tempName";
                        String tableName = "Atem7Pt_bLe905";
                        if (b != null) {
                            String tName = b.getString("tripName");
                            if (tName != null) {
                                tripName = tName;
                            }
                            String taName = b.getString("tableName");
                            if (taName != null) {
                                tableName = taName;
                            }
                        }

                        // Both receivers are unregistered before the save starts, so no further
                        // command or distance reset can change the service's state during the
                        // background save.
                        LocalBroadcastManager.getInstance(service).unregisterReceiver(service.totalDistanceReceiver);
                        LocalBroadcastManager.getInstance(service).unregisterReceiver(service.commandReceiver);

                        // The save runs off the main thread. Afterwards the task resets the trip
                        // state and stops the service.
                        TripSaveTask task = new TripSaveTask(service, true, tripName, tableName);
                        task.execute();
                    }

                    //STOP SERVICE WITHOUT SAVING TRIP
                    if (data.equals("stopservicedontsave")) {
                        try {
                            service.locationManager.removeUpdates(service.locationListener);
                            service.locationManager.removeNmeaListener(service.nmeaListener);
                        } catch (SecurityException ex) {}

                        LocalBroadcastManager.getInstance(service).unregisterReceiver(service.totalDistanceReceiver);
                        LocalBroadcastManager.getInstance(service).unregisterReceiver(service.commandReceiver);

                        // Passing false makes the task drop TrackData instead of saving the trip.
                        // The names are then never used.
                        TripSaveTask task = new TripSaveTask(service, false, "", "");
                        task.execute();
                    }

                    //PAUSE LOCATION RECORDING
                    if(data.equals("pause_recording")){
                        try {
                            service.locationManager.removeUpdates(service.locationListener);
                            service.locationManager.removeNmeaListener(service.nmeaListener);
                        } catch (SecurityException ex) {}
                    }

                    //RESUME LOCATION RECORDING
                    if(data.equals("resume_recording")){
                        // Starts fixes and NMEA sentences again. A missing permission is ignored,
                        // and the service stays without updates.
                        try {
                            service.locationManager.requestLocationUpdates("gps", 0, 0, service.locationListener);
                            service.locationManager.addNmeaListener(service.nmeaListener);
                        } catch (SecurityException ex) {}
                    }


                    //SERVICE CAN START SENDING DATA NOW
                    if (data.equals("ok_to_send_data")) {
                        // From here on, every fix with a speed is broadcast to clients.
                        service.sendingUpdates = true;
                    }


                    // Answers with the first-fix and connection flags only, so a client can show
                    // the GPS state without waiting for a fix.
                    if (data.equals("requesting_gps_status")) {
                        Intent gpsStatusIntent = new Intent("com.torlenex.usaspeedometer.speedometerevents");
                        gpsStatusIntent.putExtra("initialFix", service.initialFix);
                        gpsStatusIntent.putExtra("gpsConnected", service.gpsConnected);

                        LocalBroadcastManager.getInstance(service).sendBroadcast(gpsStatusIntent);
                    }
                    // Sends the current values at once, without heading, battery or satellite
                    // data. This path sets the saveable-data flag from 161 meters.
                    if (data.equals("get_data_now")) {

                        Intent sendData = new Intent("com.torlenex.usaspeedometer.speedometerevents");
                        sendData.putExtra("metersPerSecond", service.speed);
                        sendData.putExtra("meterDistance", service.tripDistance);
                        sendData.putExtra("averageSpeedMps", service.averageSpeed);
                        sendData.putExtra("maxSpeed", service.maxSpeed);
                        sendData.putExtra("totalDistanceMeters", service.totalDistance);
                        sendData.putExtra("latitude", service.previousLatitude);
                        sendData.putExtra("longitude", service.previousLongitude);

                        if(service.tripDistance >= 161){
                            sendData.putExtra("thereIsSaveableData", true);
                        }

                        LocalBroadcastManager.getInstance(service).sendBroadcast(sendData);
                    }


                    //PAUSE RECORDING
                    if (data.equals("pauseRecording")) {

                        // Position history is reset to 999, so the first two samples after
                        // resuming only refill it and no segment spans the time spent paused.
                        try {
                            service.locationManager.removeUpdates(service.locationListener);
                            service.locationManager.removeNmeaListener(service.nmeaListener);
                            service.olderLatitude = 999;
                            service.olderLongitude = 999;
                            service.previousLatitude = 999;
                            service.previousLongitude = 999;
                            service.latitude = 999;
                            service.longitude = 999;
                            service.ticker.pause();
                            service.prefs.edit().putBoolean("locationOn", false).commit();

                            // The pause start is saved in preferences, so restartRecording can
                            // measure the pause even if the service was restarted in between.
                            long pauseTime = new Date().getTime();
                            service.prefs.edit().putLong("timeOfLastPause", pauseTime).commit();

                            Intent returntoMain = new Intent("com.torlenex.usaspeedometer.speedometerevents");
                            returntoMain.putExtra("pause", true);
                            LocalBroadcastManager.getInstance(service).sendBroadcast(returntoMain);

                        }catch (SecurityException ex){

                        }
                    }

                    // Starts fixes and the ticker again, adds the length of this pause to the
                    // stored pause total, and tells clients that recording has resumed.
                    if (data.equals("restartRecording")) {

                        try {
                            service.locationManager.requestLocationUpdates("gps", 0, 0, service.locationListener);
                            service.locationManager.addNmeaListener(service.nmeaListener);
                            service.ticker.resume();
                            service.prefs.edit().putBoolean("locationOn", true).commit();

                            long timeOfLastPause = service.prefs.getLong("timeOfLastPause", 0);
                            long timeSpentInPauses = 0;
                            if(timeOfLastPause != 0){
                                long timeNow = new Date().getTime();
                                // Adds this pause to the stored total. With 30,000 ms already
                                // stored and a 60,000 ms pause, the new total is 90,000 ms, and
                                // that also becomes pausedMillis for the average speed.
                                long difference = timeNow - timeOfLastPause + service.prefs.getLong("timeSpentInPauses", 0);
                                timeSpentInPauses = difference;
                                service.pausedMillis = difference;
                            }
                            service.prefs.edit().putLong("timeSpentInPauses", timeSpentInPauses).commit();

                            Intent returnToMain = new Intent("com.torlenex.usaspeedometer.speedometerevents");
                            returnToMain.putExtra("resume", true);
                            LocalBroadcastManager.getInstance(service).sendBroadcast(returnToMain);

                        }catch (SecurityException ex){}
                    }


                    // Clears the trip values and the position history but leaves totalDistance
                    // alone. Setting initialFix to false makes the next fix store a new start time
                    // and new start coordinates.
                    if (data.equals("doReset")) {
                        service.speed = 0;
                        service.maxSpeed = 0;
                        service.averageSpeed = 0;
                        service.tripDistance = 0;

                        service.maxSpeed = 0;
                        service.averageSpeed = 0;
                        service.initialFix = false;
                        service.olderLongitude = 999;
                        service.olderLatitude = 999;
                        service.previousLongitude = 999;
                        service.previousLatitude = 999;
                        service.longitude = 999;
                        service.latitude = 999;
                        service.elapsedSeconds = 0;
                        service.fixCount = 0;

                        service.prefs.edit().putFloat("tripDistance", 0).commit();

                        Date now = new Date();
                        // A start time is written at once, so average speed has a base before the
                        // next first fix writes its own.
                        service.prefs.edit().putLong("tripStartTime", now.getTime()).commit();

                        service.prefs.edit().putLong("timeSpentInPauses", 0).commit();
                        service.pausedMillis = 0;
                        // Both pause records are cleared, so earlier pauses do not lower the next
                        // trip's average.
                        service.prefs.edit().putLong("timeOfLastPause", 0).commit();

                    }
                }
            }
        }
    }

    /**
     * Counts from the latest satellite scan, used to work out the satSignal percentage.
     */
    private static class SatelliteStatus{
        public int satelliteCount, usedInFixCount;
        public SatelliteStatus(int total, int used){
            satelliteCount = total;
            usedInFixCount = used;
        }
    }

    /**
     * Speed bands for distance sampling. onLocationChanged picks pedestrian, cityVehicle or fast
     * from the rounded mph.
     */
    protected enum SpeedCategory{
        crawling,
        slowWalk,
        pedestrian,
        cityVehicle,
        fast
    }


    /**
     * On receipt of this, this.service will reset total distance to zero.
     */
    public static class TotalDistanceResetReceiver extends BroadcastReceiver {

        public SpeedometerService service;

        public TotalDistanceResetReceiver(SpeedometerService s){
            service = s;

        }

        /**
         * Any intent delivered here sets lifetime distance to zero in memory and in preferences,
         * and shows a toast. Trip distance is left unchanged.
         */
        public void onReceive(Context context, Intent intent){

            service.prefs.edit().putFloat("totalDistance", 0).commit();
            service.totalDistance = 0;
            Toast.makeText(context, "Distance Reset", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Saves or discards the recorded trip on a background thread, then resets the trip state and
     * stops the service on the main thread.
     */
    private static class TripSaveTask extends AsyncTask<Void, Void, Void> {

        private SpeedometerService service;
        private boolean save;
        private String tripName, tableName;

        private TripSaveTask(SpeedometerService s, boolean saveTrip, String trip, String tableNm) {
            service = s;
            save = saveTrip;
            tripName = trip;
            tableName = tableNm;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Nothing is written unless the trip had a first fix. onPostExecute still resets the
            // state and stops the service either way.
            if(service.initialFix) {
                if (save) {
                    long startTime = service.prefs.getLong("tripStartTime", 0);
                    // The start coordinates are read as scaled longs and divided back to degrees
                    // just below.
                    double startLatitude = service.prefs.getLong("tripStartLatitudeE7", 0);
                    double startLongitude = service.prefs.getLong("tripStartLongitudeE7", 0);

                    startLatitude /= 10000000;
                    startLongitude /= 10000000;
                    long endTime = new Date().getTime();

                    if (service.database == null || !service.database.isOpen()) {
                        service.database = SpeedoDatabase.getDatabase(service);
                    }
                    // Creates TrackData if it is missing, so the rename below finds a table even
                    // when no row was recorded.
                    service.database.execSQL("CREATE TABLE IF NOT EXISTS TrackData (Latitude REAL, Longitude REAL, Altitude INTEGER, TimeStamp INTEGER, Speed REAL, DistanceMetersSoFar INTEGER);");


                    long millisSpentInPauses = service.prefs.getLong("timeSpentInPauses", 0);
                    // Trip and table names are passed as bound arguments, while the numbers are
                    // joined into the SQL text. The end coordinates are the service's current
                    // latitude and longitude, and the reimbursement is written as 0.0.
                    service.database.execSQL("INSERT INTO TripTable Values(?,?," + startTime + "," + endTime + "," + startLatitude + "," + startLongitude + ",'Address not available'," + service.latitude + "," + service.longitude + ",'Address not available'," + service.tripDistance + "," + service.maxSpeed + "," + service.averageSpeed + "," + 0.0 + "," + millisSpentInPauses+")", new Object[]{tripName, tableName});

                    // Recording is turned off before the rename, so fixes still arriving stop
                    // inserting into TrackData.
                    service.recording = false;

                    if (service.tableExists("TrackData")) {
                        // The track rows become the trip's own table under tableName. A new
                        // TrackData appears only after onCreate or an explicit start creates it
                        // again.
                        service.database.execSQL("ALTER TABLE TrackData RENAME TO " + tableName);
                    }

                } else {
                    // Creating the table and then dropping it leaves no TrackData behind, whether
                    // or not it existed before.
                    service.database.execSQL("CREATE TABLE IF NOT EXISTS TrackData (Latitude REAL, Longitude REAL, Altitude INTEGER, TimeStamp INTEGER, Speed REAL, DistanceMetersSoFar INTEGER);");
                    service.recording = false;
                    service.database.execSQL("DROP TABLE IF EXISTS TrackData");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            //switch to main UI thread and run this

            service.tripDistance = 0;
            // Clears the trip state in memory and in preferences so a later start begins a new
            // trip. locationOn is set to false to record that tracking has stopped.
            service.maxSpeed = 0;
            service.averageSpeed = 0;
            service.initialFix = false;
            service.sendingUpdates = false;
            if(service.ticker != null) {
                // Stops the one-second chain before the service stops.
                service.ticker.handler.removeCallbacks(service.ticker, null);
            }

            service.prefs.edit().putFloat("tripDistance", 0).commit();
            service.prefs.edit().putLong("tripStartTime", 0).commit();

            service.prefs.edit().putLong("timeSpentInPauses", 0).commit();
            service.pausedMillis = 0;
            service.prefs.edit().putLong("timeOfLastPause", 0).commit();

            service.prefs.edit().putBoolean("locationOn", false).commit();



            // Stopping the service leads to onDestroy, which removes the location listeners,
            // releases the player and TTS engine, and closes the database.
            service.stopSelf();

        }
    }


    /**
     * Reads altitude from raw NMEA sentences. Once this has succeeded, the value is preferred over
     * the altitude in each fix.
     */
    public static class NmeaAltitudeListener implements GpsStatus.NmeaListener{
        public SpeedometerService service;

        public NmeaAltitudeListener(SpeedometerService s){
            service = s;
        }

        @Override
        public void onNmeaReceived(long timestamp, String nmeaStr) {
            // Only GGA sentences from GPS or combined GNSS talkers are parsed. In NMEA 0183, field
            // 9 of GGA is the antenna altitude above mean sea level in meters.
            if(nmeaStr.contains("$GPGGA") || nmeaStr.contains("$GNGGA")){
                String[] data = nmeaStr.split(",");
                String altitudeStr = "";
                if(data.length > 9) {
                    altitudeStr = data[9];
                    // An empty or non-numeric field throws NumberFormatException and is skipped,
                    // so the last altitude is kept.
                    try {
                        double altitude = Double.parseDouble(altitudeStr);
                        service.altitude = altitude;
                        service.hasGpsAltitude = true;
                    } catch (NumberFormatException ex) {
                    }
                }
            }
        }
    }


    /**
     * Ticker that runs once per second and periodically speaks a voice notification.
     */
    public static class TripTicker implements Runnable{

        private boolean initialized = false;
        private LocalBroadcastManager broadcastManager;
        public Handler handler;
        private SpeedometerService service;
        /**
         * Set by pause and cleared by resume. While it is set, run does not repost itself.
         */
        private boolean paused = false;

        public TripTicker(SpeedometerService s, Handler h){
            service = s;
            handler = h;
            broadcastManager = LocalBroadcastManager.getInstance(s);
        }

        /**
         * Runs once per second on the handler's thread, counting elapsed time and starting the
         * voice notice when it falls due.
         */
        public void run() {


            // The check runs before the increment, so the notice fires when elapsedSeconds is
            // 1798, 3598 and so on, about every 30 minutes.
            if (service.elapsedSeconds % 1800 == 1798) { //30 minutes
                if(service.prefs.getBoolean("pref_voice_notifications", true)) { //default is true (on)

                    // The listener must be set before speak, which builds an engine only when the
                    // listener exists. The id passed to speak matches the listener's utterance id,
                    // so the engine shuts down once it has finished speaking.
                    service.ttsInitListener = new TtsSpeaker("Trip master speedometer is on", "usaspeedometerison", service);
                    service.speak("usaspeedometerison");
                }
            }

            ++service.elapsedSeconds;
            // When paused, the chain ends after this run, and resume starts a new one.
            if(service.ticker != null && handler != null && !paused) {
                handler.postDelayed(service.ticker, 1000);
            }
        }

        /**
         * Only stops the reposting. A run already queued still fires once, counts one second and
         * then stops.
         */
        public void pause(){
            paused = true;
        }

        public void resume(){
            paused = false;
            // Resume drops any run still queued and posts a new one a second later, so only one
            // chain ticks.
            handler.removeCallbacks(service.ticker);
            handler.postDelayed(service.ticker, 1000);
        }
    }
}
