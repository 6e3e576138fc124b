/*
 * Exports recorded trips from the SQLite database to a KML file on a background thread, then
 * reports how it went. TripExporter only stores the request, and startExport hands those values to
 * a new ExportTask. The task's constructor reads the unit and clock preferences and makes sure
 * TripTable exists. doInBackground reads either every trip except the 'tempName' row or one named
 * trip, builds a path placemark and a start-point placemark per trip, and writes the whole
 * document to the file. It returns a code meaning no trips, success or error. onPostExecute then
 * opens an email chooser, launches a KML viewer or sends a local broadcast, and finally stops
 * FileExportService by class name.
 */
package com.torlenex.usaspeedometer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.Toast;

import geo.KmlReader;
import geo.kml.Coordinate;
import geo.kml.Coordinates;
import geo.kml.DataField;
import geo.kml.Document;
import geo.kml.ExtendedData;
import geo.kml.Feature;
import geo.kml.Geometry;
import geo.kml.Icon;
import geo.kml.IconStyle;
import geo.kml.Kml;
import geo.kml.LineStyle;
import geo.kml.Placemark;
import geo.kml.PolyStyle;
import geo.kml.Point;
import geo.kml.Style;
import geo.kml.StyleSelector;
import geo.kml.Track;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TripExporter {

    /**
     * Context used later by the task to open the database, start activities, show toasts,
     * broadcast and stop the service. It must stay usable until the task finishes.
     */
    private Context c;
    /**
     * Destination KML file. It is overwritten by every write the task makes.
     */
    private File f;
    private boolean sendByEmail;
    private boolean openInEarth;
    private String tripName;

    /**
     * A null tripName exports every trip except the 'tempName' row. A non-null name exports only
     * the rows whose TripName equals it exactly.
     */
    public TripExporter(Context c, File f, boolean sendByEmail, boolean openInEarth, String tripName) {
        this.c = c;
        this.f = f;
        this.sendByEmail = sendByEmail;
        this.openInEarth = openInEarth;
        this.tripName = tripName;
    }

    /**
     * Each call builds a new ExportTask, since an AsyncTask instance can be executed only once.
     */
    public void startExport() {
        new ExportTask(c, f, sendByEmail, openInEarth, tripName).execute();
    }

    /**
     * A static nested class, so the running task holds no reference to its TripExporter.
     * Everything it needs is passed into its constructor.
     */
    private static class ExportTask extends AsyncTask<Void,Void,Integer> {

        /**
         * These three codes flow from doInBackground to onPostExecute and must stay distinct. A
         * result matching none of them still reaches the service stop at the end.
         */
        private final int noTripsCode = 0;
        private final int successCode = 1;
        private final int errorCode = 2;
        private boolean emailRequested = false;
        private boolean earthRequested = false;
        private String tripName = null;
        private File f = null;
        /**
         * The default set here is replaced in the constructor. Any stored value other than "us"
         * selects the metric branch later on.
         */
        private String unitPref = "us";
        private boolean use24HourTime = false;
        private Context c;
        private SQLiteDatabase db;
        private SharedPreferences prefs;

        /**
         * The constructor runs on the thread that calls startExport, so the preference reads, the
         * database open and the table creation happen there and not in the background.
         */
        public ExportTask(Context c, File f, boolean emailRequested, boolean earthRequested, String tripName) {
            this.c = c;
            this.f = f;
            this.emailRequested = emailRequested;
            this.earthRequested = earthRequested;
            this.tripName = tripName;
            prefs = PreferenceManager.getDefaultSharedPreferences(c);
            unitPref = prefs.getString("unit_pref", "us");
            use24HourTime = prefs.getBoolean("pref_24_hour_time", false);
            // With TripTable created here if absent, the queries in doInBackground always find the
            // table. On a fresh install that table is empty, so the export ends with noTripsCode.
            db = SpeedoDatabase.getDatabase(c);

            // Creates the trip table if it does not exist yet
            db.execSQL("CREATE TABLE IF NOT EXISTS TripTable (" +
                    "TripName TEXT, " +
                    "RelatedTableName TEXT, " +
                    "TripStartTime INTEGER, " +
                    "TripEndTime INTEGER, " +
                    "TripStartLatitude REAL, " +
                    "TripStartLongitude REAL, " +
                    "StartAddress TEXT, " +
                    "TripEndLatitude REAL, " +
                    "TripEndLongitude REAL, " +
                    "EndAddress TEXT, " +
                    "TripDistanceMeters INTEGER, " +
                    "TripMaxSpeedMetersPerSec REAL, " +
                    "TripAverageSpeedMetersPerSec REAL, " +
                    "ReimbursementPerKm REAL, " +
                    "TripPauseTime INTEGER" +
                    ");");
        }

        /**
         * Builds the whole KML tree in memory, one trip per cursor row, and writes it to f. Each
         * cursor is closed on every return path.
         */
        @Override
        public Integer doInBackground(Void... v) {
            // This is where we export the trip data to a kml file.
            KmlReader kmlReader = new KmlReader();
            Kml kml = new Kml();

            // Time formatting objects that will come in handy below
            SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
            // The pattern gives the full month name, the day without padding and a four-digit
            // year, in the default locale.
            dateFormat.applyPattern("MMMM d, yyyy");
            // A single calendar and a single Date serve every trip. Each is reset with setTime
            // before it is formatted.
            GregorianCalendar cal = (GregorianCalendar)GregorianCalendar.getInstance();
            Date date = new Date();
            // This LONG time style is passed, together with the 24-hour preference, to
            // TripList.formatTime for the start and end times.
            SimpleDateFormat timeFormat = (SimpleDateFormat)SimpleDateFormat.getTimeInstance(DateFormat.LONG);

            // Basic information for the kml document
            Document document = new Document();
            document.setName("Trip Master Speedometer");
            document.setSnippet("Trip Master Speedometer for Android");


            // The following is the style that will apply to all placemarks.
            Style tmsStyle = new Style();
            // Both placemarks refer to this id as "#blueStyle", so a rename has to be made in all
            // three places.
            tmsStyle.setId("blueStyle");
            LineStyle ls = new LineStyle();
            ls.setWidth(8f);  // line width
            ls.setColor("a3ff23f1");
            tmsStyle.setLineStyle(ls);
            PolyStyle ps = new PolyStyle();
            ps.setColor("a1ff400c");
            tmsStyle.setPolyStyle(ps);

            // The icon shown for placemarks using this style.
            IconStyle style = new IconStyle();
            Icon ico = new Icon();
            ico.setHref("http://www.speedo-app.example/usa_speedometer_icon.png");
            style.setIcon(ico);
            tmsStyle.setIconStyle(style);
            // The document carries exactly one shared style.
            List<StyleSelector> styleList = new ArrayList<StyleSelector>();
            styleList.add(tmsStyle);
            document.setStyleSelectors(styleList);  // end style for all placemarks


            // Each placemark must be its own unique feature.
            ArrayList<Feature> featureList = new ArrayList<Feature>();
            // The document is attached now and set again once features are added, so the tree is
            // always complete before each write.
            kml.setDocument(document);  // now the document has been initialized with the basic information

            // Here we query the database for the trip data that was requested.
            Cursor cursor;
            // Without a name, every trip except the 'tempName' row is read, ordered by name, and
            // DISTINCT drops rows that are identical in every column. With a name, the value is
            // bound through the ? placeholder rather than spliced into the SQL.
            if (tripName == null) {
                cursor = db.rawQuery("SELECT DISTINCT * FROM TripTable WHERE TripName != 'tempName' ORDER BY TripName", null);
            } else {
                cursor = db.rawQuery("SELECT * FROM TripTable WHERE TripName = ?", new String[]{tripName});
            }

            // We'll need to format numbers, especially for dollars/cents
            DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getInstance();
            // Exactly two fraction digits, in the default locale's number format; for example, 6.1
            // is shown as "6.10".
            decimalFormat.setMinimumFractionDigits(2);
            decimalFormat.setMaximumFractionDigits(2);

            // Each pass through the following loop adds two placemarks for one trip.
            if (cursor.moveToFirst()) {
                // Reached only when moveToFirst found a row, so the body runs once per matching
                // trip.
                do {

                    // Retrieve trip info
                    String tableName = cursor.getString(cursor.getColumnIndex("RelatedTableName"));
                    // Each column is found by name, so the order of TripTable's columns does not
                    // matter.
                    String myTripName = cursor.getString(cursor.getColumnIndex("TripName"));
                    long tripStartTime = cursor.getLong(cursor.getColumnIndex("TripStartTime"));
                    long tripEndTime = cursor.getLong(cursor.getColumnIndex("TripEndTime"));
                    double tripStartLatitude = cursor.getDouble(cursor.getColumnIndex("TripStartLatitude"));
                    double tripStartLongitude = cursor.getDouble(cursor.getColumnIndex("TripStartLongitude"));
                    String startAddress = cursor.getString(cursor.getColumnIndex("StartAddress"));
                    double tripEndLatitude = cursor.getDouble(cursor.getColumnIndex("TripEndLatitude"));
                    double tripEndLongitude = cursor.getDouble(cursor.getColumnIndex("TripEndLongitude"));
                    String endAddress = cursor.getString(cursor.getColumnIndex("EndAddress"));
                    int tripDistance = cursor.getInt(cursor.getColumnIndex("TripDistanceMeters"));
                    double tripSpeed = cursor.getDouble(cursor.getColumnIndex("TripMaxSpeedMetersPerSec"));
                    double tripAverageSpeed = cursor.getDouble(cursor.getColumnIndex("TripAverageSpeedMetersPerSec"));
                    double tripReimbursement = cursor.getDouble(cursor.getColumnIndex("ReimbursementPerKm"));
                    long tripPauseTime = cursor.getLong(cursor.getColumnIndex("TripPauseTime"));

                    // Convert important data such as time to formatted strings
                    date.setTime(tripStartTime);
                    // The trip date and the start time both come from TripStartTime.
                    String myTripDate = dateFormat.format(date);
                    cal.setTime(date);
                    String myTripTime = TripList.formatTime(cal, date, timeFormat, use24HourTime);
                    date.setTime(tripEndTime);
                    cal.setTime(date);
                    String myTripEndTime = TripList.formatTime(cal, date, timeFormat, use24HourTime);
                    // Times are stored in milliseconds. For example, a start and end 3,600,000 ms
                    // apart with 600,000 ms of pauses give a duration of 3600 s, pauses of 600 s
                    // and an adjusted duration of 3000 s.
                    long totalDuration = (tripEndTime - tripStartTime) / 1000;  // seconds
                    String duration = UnitConversions.formatSeconds((int)totalDuration);
                    // totalDuration is reused for each of the three values, so this reassignment
                    // and the recomputation two lines below must stay in this order.
                    totalDuration = (tripPauseTime / 1000);
                    String pauseDuration = UnitConversions.formatSeconds((int)totalDuration);
                    totalDuration = (tripEndTime - tripStartTime) / 1000;  // seconds
                    totalDuration -= (tripPauseTime / 1000);
                    String durationMinusPauses = UnitConversions.formatSeconds((int)totalDuration);
                    // The raw per-km rate as a plain double string, used only in the metric label.
                    String myReimbursement = String.valueOf(tripReimbursement);
                    // The amount is rounded to cents before it is formatted. For example, 12,345 m
                    // at 0.50 per km gives 12.345 × 0.50 = 6.1725; times 100 is 617.25, which
                    // rounds to 617, then divided by 100 is 6.17, shown as "6.17".
                    String dollarDistance = decimalFormat.format(Math.round(100 * ((double)tripDistance / 1000) * tripReimbursement) / (double)100);  // convert to dollars/cents for reimbursement


                    // convert to metric if necessary
                    String distanceWithUnits;
                    String aveSpeedWithUnits;
                    String tripSpeedWithUnits;
                    String reimburseWithUnits;
                    // Only the exact string "us" selects miles; anything else selects kilometres.
                    if (!unitPref.equals("us")) {
                        distanceWithUnits = UnitConversions.metersToKilometers(tripDistance) + " kilometers";
                        aveSpeedWithUnits = UnitConversions.mpsToKmh(tripAverageSpeed) + " km/hr";
                        tripSpeedWithUnits = UnitConversions.mpsToKmh(tripSpeed) + " km/hr";
                        reimburseWithUnits = myReimbursement + " per km";
                    } else {
                        distanceWithUnits = UnitConversions.metersToMiles(tripDistance) + " miles";
                        aveSpeedWithUnits = UnitConversions.mpsToMph(tripAverageSpeed) + " miles/hr";
                        tripSpeedWithUnits = UnitConversions.mpsToMph(tripSpeed) + " miles/hr";
                        // The per-km rate is converted to per mile with 1.60934 km per mile and
                        // rounded to cents. For example, 0.50 gives 80.467 → 80 → "0.80 per mile".
                        reimburseWithUnits = decimalFormat.format(Math.round(100 * tripReimbursement * 1.60934) / (double)100) + " per mile";
                    }

                    // The point table's name comes from the trip row and is joined straight into
                    // the SQL. Creating the table if absent lets the SELECT below succeed even
                    // when a trip has no stored points.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Latitude REAL, Longitude REAL, Altitude INTEGER, TimeStamp INTEGER, Speed REAL, DistanceMetersSoFar INTEGER);");

                    // Every point row is read in the loop below before this cursor is closed.
                    Cursor pointCursor = db.rawQuery("SELECT * FROM " + tableName, null);

                    // The track that holds the path of the trip
                    Track track = new Track();

                    // The following is the placemark that shows the path of the trip
                    Placemark pathPlacemark = new Placemark();
                    // This refers to the shared style defined above by its id.
                    pathPlacemark.setStyleUrl("#blueStyle");
                    pathPlacemark.setName(myTripName);
                    // Plain text with newline separators. The same text is repeated on the start
                    // placemark, so any change here must be made in both places.
                    pathPlacemark.setDescription("Trip Name: " + myTripName +
                            "\nTrip Date: " + myTripDate +
                            "\nDistance: " + distanceWithUnits +
                            "\nDuration: " + duration +
                            "\nPauses: " + pauseDuration +
                            "\nAdjusted Duration (minus pauses): " + durationMinusPauses +
                            "\nStart Time: " + myTripTime +
                            "\nStart Latitude: " + tripStartLatitude +
                            "\nStart Longitude: " + tripStartLongitude +
                            "\nStart Address: " + startAddress +
                            "\nEnd Time: " + myTripEndTime +
                            "\nEnd Latitude: " + tripEndLatitude +
                            "\nEnd Longitude: " + tripEndLongitude +
                            "\nEnd Address: " + endAddress +
                            "\nAvergage Speed: " + aveSpeedWithUnits +
                            "\nMaximum Speed: " + tripSpeedWithUnits +
                            "\nReimbursement Rate: " + reimburseWithUnits +
                            "\nReimbursement Amount: " + dollarDistance);
                    // The extended data carries the raw stored values, in meters, milliseconds,
                    // meters per second and per-km rates, not the formatted strings. Some field
                    // names differ from their column names, such as StartTime, PausesDurationMs,
                    // AvgSpeedMPS and MaxSpeedMPS.
                    ExtendedData exData = new ExtendedData();
                    List<DataField> dfList = new ArrayList<DataField>();
                    DataField df = new DataField();
                    df.setName("TripDistanceMeters");
                    df.setValue(String.valueOf(tripDistance));
                    dfList.add(df);

                    df = new DataField();
                    df.setName("RelatedTableName");
                    df.setValue(String.valueOf(tableName));
                    dfList.add(df);

                    df = new DataField();
                    df.setName("StartTime");
                    df.setValue(String.valueOf(tripStartTime));
                    dfList.add(df);

                    df = new DataField();
                    df.setName("StartLatitude");
                    df.setValue(String.valueOf(tripStartLatitude));
                    dfList.add(df);

                    df = new DataField();
                    df.setName("StartLongitude");
                    df.setValue(String.valueOf(tripStartLongitude));
                    dfList.add(df);

                    df = new DataField();
                    df.setName("StartAddress");
                    // The address is stored as read, which is null when the column is NULL.
                    df.setValue(startAddress);
                    dfList.add(df);

                    df = new DataField();
                    df.setName("EndTime");
                    df.setValue(String.valueOf(tripEndTime));
                    dfList.add(df);

                    df = new DataField();
                    df.setName("PausesDurationMs");
                    df.setValue(String.valueOf(tripPauseTime));
                    dfList.add(df);

                    df = new DataField();
                    df.setName("EndLatitude");
                    df.setValue(String.valueOf(tripEndLatitude));
                    dfList.add(df);

                    df = new DataField();
                    df.setName("EndLongitude");
                    df.setValue(String.valueOf(tripEndLongitude));
                    dfList.add(df);

                    df = new DataField();
                    df.setName("EndAddress");
                    df.setValue(endAddress);
                    dfList.add(df);

                    df = new DataField();
                    df.setName("AvgSpeedMPS");
                    df.setValue(String.valueOf(tripAverageSpeed));
                    dfList.add(df);

                    df = new DataField();
                    df.setName("MaxSpeedMPS");
                    df.setValue(String.valueOf(tripSpeed));
                    dfList.add(df);

                    df = new DataField();
                    df.setName("ReimbursementPerKm");
                    df.setValue(String.valueOf(tripReimbursement));
                    dfList.add(df);

                    exData.setDataFields(dfList);
                    pathPlacemark.setExtendedData(exData);
                    Coordinates coordinates = new Coordinates();

                    // Retrieve the coordinates and add them to a coordinate list; a trip may have
                    // no points.
                    ArrayList<Coordinate> coordinateList = new ArrayList<Coordinate>();
                    // The cursor starts before the first row, so moveToNext visits every point. A
                    // trip with no points leaves the list empty.
                    while (pointCursor.moveToNext()) {
                        double latitude = pointCursor.getDouble(pointCursor.getColumnIndex("Latitude"));
                        double longitude = pointCursor.getDouble(pointCursor.getColumnIndex("Longitude"));
                        int altitude = pointCursor.getInt(pointCursor.getColumnIndex("Altitude"));
                        // The arguments go longitude, latitude, altitude, the order KML uses for
                        // coordinates. The altitude is read as an integer and widened to double.
                        coordinateList.add(new Coordinate(longitude, latitude, (double)altitude));

                    }
                    // The point cursor is closed before the next trip opens its own.
                    if (pointCursor != null && !pointCursor.isClosed()) {
                        pointCursor.close();
                    }

                    // The following is the point at the start of the trip.
                    Point startingPoint = new Point();
                    // The start point uses the first recorded coordinate. With no points it is
                    // left without a coordinate.
                    if (!coordinateList.isEmpty()) startingPoint.setCoordinate(coordinateList.get(0));
                    // The altitude of 400 is read relative to the ground because of the altitude
                    // mode set next.
                    startingPoint.setAltitude(400);
                    startingPoint.setAltitudeMode("relativeToGround");

                    // finish the coordinates
                    coordinates.setCoordinates(coordinateList);

                    // finish the track
                    track.setCoordinates(coordinates);

                    // add the track to the geometry list, and set the geometry list to the Feature
                    ArrayList<Geometry> geometryList = new ArrayList<Geometry>();
                    // The path placemark's only geometry is the track built from all of the trip's
                    // points.
                    geometryList.add(track);
                    pathPlacemark.setGeometries(geometryList);




                    // ********** start point placemark ********* //




                    // Do the same thing we did above to add the first placemark, except
                    // this one shows only the first point of each trip.
                    Placemark startPlacemark = new Placemark();
                    // add the style
                    startPlacemark.setStyleUrl("#blueStyle");
                    // The start placemark has the same name and description as the path but no
                    // extended data.
                    startPlacemark.setName(myTripName);
                    startPlacemark.setDescription("Trip Name: " + myTripName +
                            "\nTrip Date: " + myTripDate +
                            "\nDistance: " + distanceWithUnits +
                            "\nDuration: " + duration +
                            "\nPauses: " + pauseDuration +
                            "\nAdjusted Duration (minus pauses): " + durationMinusPauses +
                            "\nStart Time: " + myTripTime +
                            "\nStart Latitude: " + tripStartLatitude +
                            "\nStart Longitude: " + tripStartLongitude +
                            "\nStart Address: " + startAddress +
                            "\nEnd Time: " + myTripEndTime +
                            "\nEnd Latitude: " + tripEndLatitude +
                            "\nEnd Longitude: " + tripEndLongitude +
                            "\nEnd Address: " + endAddress +
                            "\nAvergage Speed: " + aveSpeedWithUnits +
                            "\nMaximum Speed: " + tripSpeedWithUnits +
                            "\nReimbursement Rate: " + reimburseWithUnits +
                            "\nReimbursement Amount: " + dollarDistance); // extended data not added again.
                    // The start placemark's only geometry is the starting point.
                    ArrayList<Geometry> geo = new ArrayList<Geometry>();
                    geo.add(startingPoint);
                    startPlacemark.setGeometries(geo);

                    // Features are added path first, then start point, for each trip. Because
                    // featureList accumulates across passes, it ends with two entries per trip.
                    featureList.add(pathPlacemark);
                    featureList.add(startPlacemark);
                    // Each pass writes the document so far to f, replacing the previous contents.
                    // After the last trip, the file holds every trip.
                    document.setFeatures(featureList);
                    kml.setDocument(document);
                    // Write the information to the kml file.  It will be the same file each time.
                    try {
                        kmlReader.write(kml, f);
                    } catch (Exception e) {
                        // If a write fails, the trip cursor is closed and the task stops at once;
                        // the point cursor was already closed above.
                        cursor.close();
                        return errorCode;
                    }
                } while (cursor.moveToNext());
                // This final write uses the complete feature list once the last row has been
                // handled.
                document.setFeatures(featureList);
                kml.setDocument(document);
                // Write the information to the kml file.  It will be the same file each time.
                try {
                    kmlReader.write(kml, f);
                } catch (Exception e) {
                    cursor.close();
                    return errorCode;
                }

            } else {
                // The only time we should get here is if no matching trips were found.
                if (cursor != null && !cursor.isClosed()) {
                    // The cursor is closed before returning when no matching trips were found.
                    cursor.close();
                }
                // The query returned no rows: there are no trips other than 'tempName', or no trip
                // matches the requested name.
                return noTripsCode;
            }
            // On the success path, the trip cursor is closed here after the final write.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            // success
            return successCode;
        }

        /**
         * Runs on the main thread after doInBackground, which lets it start activities and show
         * toasts. Every path ends by stopping the export service.
         */
        @Override
        public void onPostExecute(Integer result) {

            // Receivers of this action read the "messageId" extra, which is a string resource id
            // for the message to show.
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(c);
            Intent broadcastIntent = new Intent("com.torlenex.usaspeedometer.exportsignal");
            Bundle bundle = new Bundle();

            // result is an Integer compared with int constants, so it is unboxed and compared by
            // value.
            if (result == successCode) {

                // At this point the file has been exported.

                // If the user wants to do something with the recent export, then we must
                // handle that.  Otherwise a broadcast reports that the export was successful.
                if (emailRequested || earthRequested) {
                    // When both email and the viewer are requested, only the email branch runs.
                    if (emailRequested) {
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, c.getResources().getString(R.string.email_subject));
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, c.getResources().getString(R.string.email_body));
                        // The exported file is attached as a file URI.
                        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(f));
                        emailIntent = Intent.createChooser(emailIntent, c.getResources().getString(R.string.email_chooser_heading));
                        // A new task is required because the chooser is started from c, which is
                        // not guaranteed to be an Activity.
                        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        c.startActivity(emailIntent);
                        // The email path also reports success. The Earth path shows a toast
                        // instead and sends no broadcast while the viewer opens.
                        bundle.putInt("messageId", R.string.public_msg_export_result_success);
                        broadcastIntent.putExtras(bundle);
                        manager.sendBroadcast(broadcastIntent);
                    } else if (earthRequested) {

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // The viewer is targeted by an explicit class, so this launch works only
                        // when that exact activity is installed; without it the export's success
                        // is reported instead. A new task, as c may not be an Activity.
                        i.setClassName("com.google.earth", "com.google.earth.EarthActivity");
                        // The file URI is typed as KML so the explicitly named viewer activity
                        // receives it as a KML document.
                        i.setDataAndType(Uri.fromFile(f), "application/vnd.google-earth.kml+xml");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        String msg = c.getResources().getString(R.string.earth_msg);
                        // The toast appears before the launch is attempted, so it shows even when
                        // the viewer is missing.
                        Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
                        try {
                            c.startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            bundle.putInt("messageId", R.string.public_msg_export_result_success);
                            broadcastIntent.putExtras(bundle);
                            manager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // When neither action was requested, a successful export is only reported
                    // through the broadcast.
                    bundle.putInt("messageId", R.string.public_msg_export_result_success);
                    broadcastIntent.putExtras(bundle);
                    manager.sendBroadcast(broadcastIntent);
                }
            } else if (result == noTripsCode) {
                // Sent when doInBackground found no matching trips.
                bundle.putInt("messageId", R.string.public_msg_no_trips_recorded);
                broadcastIntent.putExtras(bundle);
                manager.sendBroadcast(broadcastIntent);
            } else if (result == errorCode) {
                // Sent when writing the KML file threw an exception.
                bundle.putInt("messageId", R.string.public_msg_export_error);
                broadcastIntent.putExtras(bundle);
                manager.sendBroadcast(broadcastIntent);
            }

            // The service is stopped by its class name after every outcome, including the email
            // and viewer launches.
            Intent stopIntent =  new Intent();
            stopIntent.setClassName(c, "com.torlenex.usaspeedometer.FileExportService");
            c.stopService(stopIntent);
        }
    }
}
