/*
 * Shows one recorded trip on a Google map. Trip details come from the launching intent's extras,
 * and the trip's stored points come from a per-trip SQLite table read on a background task. The
 * points are drawn as two polylines with start and end markers. Map readiness and point loading
 * finish in either order, but drawRoute needs both: if the points arrive first, a runnable polls
 * every 500 ms until MapReadyCallback has set the map field. The activity is also the info-window
 * adapter, filling a stats layout from the extras. The user's map-type choice from the menu is
 * saved to preferences.
 */
package com.torlenex.usaspeedometer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class Map extends androidx.appcompat.app.AppCompatActivity implements GoogleMap.InfoWindowAdapter {

	/**
	 * Null until MapReadyCallback stores the GoogleMap; the menu handler and drawRoute both check
	 * it before touching the map.
	 */
	private GoogleMap map;
	private boolean zoomToFit = true;
	private LocationManager locationManager;
	private boolean isMeasuring = false;
	private SharedPreferences preferences;
	private SQLiteDatabase database;
	/**
	 * Filled on the background thread by doInBackground and read on the main thread by drawRoute
	 * after onPostExecute.
	 */
	private ArrayList<LatLng> routePoints;
	private String tableName;
	private boolean isPaused = false;
	private String tripName = "", startAddress, endAddress, maxSpeed, avgSpeed,
			startTime, endTime, distance, date, duration; 

	private String unitPreference = "metric";
	private double startLatitude, startLongitude, endLatitude, endLongitude;
	/**
	 * Non-null only while a retry is pending; run clears it just before drawing, and onPause and
	 * onResume use it to stop and restart polling.
	 */
	private RouteLoadTask.RouteRedrawRunnable redrawTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.map);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The launching intent must carry these extras: with none, the next line throws. The
		// address strings must be non-null, because getInfoWindow calls equals on them.
		Bundle extras = getIntent().getExtras();

		this.tableName = extras.getString("tableName");
		this.tripName = extras.getString("tripName");
		this.startLatitude = extras.getDouble("startLat");
		this.startLongitude = extras.getDouble("startLng");
		this.endLatitude = extras.getDouble("endLat");
		this.endLongitude = extras.getDouble("endLng");
		this.maxSpeed = extras.getString("maxSpeed");
		this.avgSpeed = extras.getString("avgSpeed");
		this.startTime = extras.getString("startTime");
		this.endTime = extras.getString("endTime");
		this.distance = extras.getString("distance");
		this.date = extras.getString("date");
		this.startAddress = extras.getString("startAddress");
		this.endAddress = extras.getString("endAddress");
		this.duration = extras.getString("duration");
		
		getSupportActionBar().setTitle(tripName);
		preferences = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
		
		locationManager = (LocationManager) Map.this
				.getSystemService(Context.LOCATION_SERVICE);
		routePoints = new ArrayList<LatLng>();
		
        // Create/get the database and verify it has the correct table.
        if(database == null || database.isOpen() == false) {
        	database = SpeedoDatabase.getDatabase(this);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS TripTable (TripName TEXT, RelatedTableName TEXT, TripStartTime INTEGER, TripEndTime INTEGER, TripStartLatitude REAL, TripStartLongitude REAL, StartAddress TEXT, TripEndLatitude REAL, TripEndLongitude REAL, EndAddress TEXT, TripDistanceMeters INTEGER, TripMaxSpeedMetersPerSec REAL, TripAverageSpeedMetersPerSec REAL, ReimbursementPerKm REAL, TripPauseTime INTEGER);");
        // tableName is pasted into the SQL as an identifier, so it must be a valid table name;
        // creating the table when it is missing lets the later SELECT return zero rows instead of
        // failing.
        database.execSQL("CREATE TABLE IF NOT EXISTS "+ tableName+" (Latitude REAL, Longitude REAL, Altitude INTEGER, TimeStamp INTEGER, Speed REAL, DistanceMetersSoFar INTEGER);");  
        
        // Started before the map is requested, so either one can finish first; drawRoute copes
        // with both orders.
        new RouteLoadTask(this).execute();

		// Replaces the field's initial "metric"; when no unit_pref is stored, the value is "us".
		unitPreference = preferences.getString("unit_pref", "us");

        SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        // The callback gets this activity so it can store the GoogleMap into the map field.
        mapFragment.getMapAsync(new MapReadyCallback(this));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.popup_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int selectedMapView = 0;
		// Menu picks are consumed and ignored until the map exists.
		if(null == map) {
			return true;
		}
	    // The numbers match GoogleMap's map-type constants (1 normal, 2 satellite, 3 terrain, 4
	    // hybrid); each pick is applied now and saved under "maptype", which drawRoute reads the
	    // next time it draws.
	    switch (item.getItemId()) {
	        case R.id.street_map:
	            map.setMapType(1);
	            selectedMapView = 1;
	            preferences.edit().putInt("maptype", selectedMapView).commit();
	            break;    
	        case R.id.satellite_map:
	        	map.setMapType(2);
	        	selectedMapView = 2;
	        	preferences.edit().putInt("maptype", selectedMapView).commit();
	            break;
	        case R.id.terrain_map:
	        	map.setMapType(3);
	        	selectedMapView = 3;
	        	preferences.edit().putInt("maptype", selectedMapView).commit();
	            break;   
	        case R.id.hybrid_map:
	        	map.setMapType(4);
	        	selectedMapView = 4;
	        	preferences.edit().putInt("maptype", selectedMapView).commit();
	            break;
	        default:        
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	public void showMenu(View v) {
	    openOptionsMenu();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restarts the retry loop that onPause stopped, if the route is not drawn yet.
		if(redrawTask != null) {
			// Removing before posting keeps at most one pending copy of the runnable on the
			// handler.
			redrawTask.handler.removeCallbacks(redrawTask, null);
			redrawTask.handler.postDelayed(redrawTask, 500);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(redrawTask != null) {
			// Only stops the polling; redrawTask stays set so onResume can start it again.
			redrawTask.handler.removeCallbacks(redrawTask, null);
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Scales to exactly scaleWidth by scaleHeight pixels using separate x and y factors; for
	 * example, a 120x160 bitmap with scaleWidth 60 and scaleHeight 80 gets factors 0.5 and 0.5.
	 * Note that height comes before width in the parameters.
	 */
	public Bitmap scaleBitmap(Bitmap bm, int scaleHeight, int scaleWidth) {

		int width = bm.getWidth();
		int height = bm.getHeight();
      
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(((float) scaleWidth) / width, ((float) scaleHeight)
				/ height);

		// RECREATE THE NEW BITMAP
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

	}

	/**
	 * Builds the whole window for either marker from the trip extras; only the marker title line
	 * differs between START and END.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		 ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.trip_stats, null);
		 TextView bubble = (TextView) root.findViewById(R.id.bubble_title);
		 bubble.setText(tripName);
		 bubble = (TextView) root.findViewById(R.id.total_distance);
		 bubble.setText(distance);
		 
		 bubble = (TextView) root.findViewById(R.id.start_latitude);
		 bubble.setText("Start latitude: "+startLatitude);
		 
		 bubble = (TextView) root.findViewById(R.id.start_longitude);
		 bubble.setText("Start longitude: "+startLongitude);	
		 
		 bubble = (TextView) root.findViewById(R.id.end_latitude);
		 bubble.setText("End latitude: "+endLatitude);
		 
		 bubble = (TextView) root.findViewById(R.id.end_longitude);
		 bubble.setText("End longitude: "+endLongitude);
		 
		 bubble = (TextView) root.findViewById(R.id.average_speed);
		 bubble.setText(avgSpeed);
		 
		 bubble = (TextView) root.findViewById(R.id.max_speed);
		 bubble.setText(maxSpeed);
		 
		 bubble = (TextView) root.findViewById(R.id.start_address);
		 // The address view is made visible and filled only for a real address; otherwise it keeps
		 // the visibility set in the layout.
		 if(!startAddress.equals("Address not available")) {
			 bubble.setVisibility(TextView.VISIBLE);
			 bubble.setText(startAddress);
		 }
		 
		 bubble = (TextView) root.findViewById(R.id.end_address);
		 if(!(endAddress.equals("Address not available")))  {
			 bubble.setVisibility(TextView.VISIBLE);
			 bubble.setText(endAddress);
		 }
		 
		 bubble = (TextView) root.findViewById(R.id.trip_duration);
		 bubble.setText(duration);
		 
		 bubble = (TextView) root.findViewById(R.id.start_time);
		 bubble.setText(startTime);
		 
		 bubble = (TextView) root.findViewById(R.id.end_time);
		 bubble.setText(endTime);
		 
		 bubble = (TextView) root.findViewById(R.id.trip_date);
		 bubble.setText(date);
		 
		 bubble = (TextView) root.findViewById(R.id.marker_title);
		 bubble.setText(marker.getTitle());
		return root;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Consulted only when getInfoWindow returns null, which it never does here.
		return null;
	}
	
	public static class MapReadyCallback implements OnMapReadyCallback {

		private Map map;
		private MapReadyCallback(Map map) {
			this.map = map;
		}
		@Override
		public void onMapReady(GoogleMap googleMap) {
			map.map = googleMap;
			map.map.getUiSettings().setZoomControlsEnabled(true);
			// Sets the first map type from the string preference; an unknown value leaves the
			// map's default. Once drawRoute runs, the saved "maptype" number replaces it.
			String mapType = map.preferences.getString("map_pref", "streetmap");
			if(mapType.equals("streetmap")) {map.map.setMapType(1);}
	    	else if(mapType.equals("hybridmap")) {map.map.setMapType(4);}
	    	else if(mapType.equals("satellitemap")) {map.map.setMapType(2);}
	    	else if(mapType.equals("terrainmap")) {map.map.setMapType(3);}
		}
		
	}
	
	
	private static class RouteLoadTask extends AsyncTask<Void, Void, Void> {
		
		private Map mapActivity;
		private RouteLoadTask(Map activity){
			this.mapActivity = activity;
		}
		
		@Override
		public Void doInBackground(Void... params) {
			// With no ORDER BY, the points are drawn in whatever order SQLite returns the rows.
			Cursor cursor = mapActivity.database.rawQuery(
					"SELECT Latitude, Longitude FROM " + mapActivity.tableName, null);
			double latitude, longitude;

			if (cursor.moveToFirst()) {

				if (cursor.moveToFirst()) {
					do {

						latitude = cursor.getDouble(cursor
								.getColumnIndex("Latitude"));
						longitude = cursor.getDouble(cursor
								.getColumnIndex("Longitude"));

						mapActivity.routePoints.add(new LatLng(latitude, longitude));

					} while (cursor.moveToNext());
				}
				
			}
			// On an empty table nothing is added, and drawRoute then returns early.
			cursor.close();
			return null;
		}
		@Override
		public void onPostExecute(Void result) {
			// Runs on the main thread, so all map calls in drawRoute happen there.
			drawRoute(result);
		}
		
		public void drawRoute(Void result) {
			// An empty route draws nothing, sets no markers or adapter, and schedules no retry.
			if(mapActivity.routePoints == null || mapActivity.routePoints.size() < 1) {return;}
			// The map may not be ready yet; if not, retry after a delay.

			if(mapActivity.map != null){
				PolylineOptions backgroundRoutePolyline = new PolylineOptions();
				// The gray line is 2 dp wider than the cyan line that follows with the same
				// points, so it can show as an outline around it.
				backgroundRoutePolyline.color(Color.GRAY).width(UnitConversions.dpToPx(7f, mapActivity));
				backgroundRoutePolyline.addAll(mapActivity.routePoints);    		
				mapActivity.map.addPolyline(backgroundRoutePolyline);
				
				// Draw the route.
				PolylineOptions polyline = new PolylineOptions();
				polyline.color(Color.CYAN).width(UnitConversions.dpToPx(5f, mapActivity));
				polyline.addAll(mapActivity.routePoints);
				mapActivity.map.addPolyline(polyline);

				
				// Draw the marker at the starting point.
				LatLng startingPoint = mapActivity.routePoints.get(0);
				// With only one stored point, start and end are the same, so both markers sit on
				// it.
				LatLng endingPoint = mapActivity.routePoints.get(mapActivity.routePoints.size()-1);
				
				// Both marker icons are scaled to 30 dp wide by 40 dp high.
				int scaleH = UnitConversions.dpToPx(40f, mapActivity); 
				int scaleW = UnitConversions.dpToPx(30f, mapActivity);
				Bitmap endBig = BitmapFactory.decodeResource(mapActivity.getResources(), R.drawable.checkered_marker);
				Bitmap endingMarker = mapActivity.scaleBitmap(endBig, scaleH, scaleW);
				
				Bitmap start = BitmapFactory.decodeResource(mapActivity.getResources(), R.drawable.green_marker);
				Bitmap startingMarker = mapActivity.scaleBitmap(start, scaleH, scaleW);
				
				MarkerOptions markerOptions = new MarkerOptions()
					.position(startingPoint).anchor(0.5f, 1f).title("START").icon(BitmapDescriptorFactory.fromBitmap(startingMarker));
				mapActivity.map.addMarker(markerOptions);
				
				// Draw the end marker.
				markerOptions = new MarkerOptions()
				.position(endingPoint).anchor(0.5f, 1f).title("END").icon(BitmapDescriptorFactory.fromBitmap(endingMarker));
				mapActivity.map.addMarker(markerOptions);
				
				// Make sure we are in the right area for the route.
				mapActivity.map.moveCamera(CameraUpdateFactory.newLatLng(startingPoint));
				// Centres on the start at fixed zoom 12 rather than fitting the whole route, so a
				// long route can run off screen.
				mapActivity.map.moveCamera(CameraUpdateFactory.zoomTo(12f));
				
				mapActivity.map.setInfoWindowAdapter(mapActivity);
				// Overrides the type chosen from map_pref in onMapReady, because drawing only
				// happens after that callback; with nothing saved it uses 1, the normal street
				// map.
				int mapNum = mapActivity.preferences.getInt("maptype", 1);
		    	mapActivity.map.setMapType(mapNum);
				
				
			} else {
				// Any earlier runnable in the field is replaced; the new one calls back into this
				// task's drawRoute.
				mapActivity.redrawTask = new RouteRedrawRunnable(mapActivity, this);
				// Retries after 500 ms on the runnable's own handler, which onPause clears. The
				// runnable keeps polling at that interval until the map is set, then draws once.
				mapActivity.redrawTask.handler.postDelayed(mapActivity.redrawTask, 500);
			}
		}
	

		
		private static class RouteRedrawRunnable implements Runnable {

			private Map mapActivity;
			private RouteLoadTask myAsyncTask;
			public Handler handler; 
			private RouteRedrawRunnable(Map activity, RouteLoadTask task){
				this.mapActivity = activity;
				this.myAsyncTask = task;
				// The Handler is built here on the main thread, because drawRoute runs from
				// onPostExecute, so retries also run on the main thread.
				handler = new Handler();
			}
			@Override
			public void run() {
				if(mapActivity.map != null) {
				// Clearing the field before drawing stops onResume from posting the runnable again
				// once the route is drawn.
				mapActivity.redrawTask = null;
				myAsyncTask.drawRoute(null);
				} else {
					handler.postDelayed(this, 500);
				}
				
			}
		
			
		}
		
	}//RouteLoadTask

	
}//Map.java
