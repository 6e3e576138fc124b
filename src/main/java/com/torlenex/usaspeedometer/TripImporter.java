package com.torlenex.usaspeedometer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import geo.KmlReader;
import geo.kml.Coordinate;
import geo.kml.Coordinates;
import geo.kml.DataField;
import geo.kml.Document;
import geo.kml.ExtendedData;
import geo.kml.Feature;
import geo.kml.Geometry;
import geo.kml.Kml;
import geo.kml.Placemark;
import geo.kml.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TripImporter {
	private Context context;
		
	public TripImporter(Context context) {
		this.context = context;
	}
	
	
	public void importFile(File file) {
		new KmlImportTask(context).execute(file);
	}
	
	
	/**
	 * Scans every TripTable row for an exact TripName match, opening the shared database if the
	 * given one is null or closed. The table is created first so the query cannot fail on a new
	 * install.
	 */
	public static boolean hasTrip (String tripName, SQLiteDatabase database, Context context) {
		boolean foundTrip = false;
		if (database != null && database.isOpen()) {
		} else {
			database = SpeedoDatabase.getDatabase(context);
		}
		database.execSQL("CREATE TABLE IF NOT EXISTS TripTable (TripName TEXT, RelatedTableName TEXT, " +
				"TripStartTime INTEGER, TripEndTime INTEGER, TripStartLatitude REAL, TripStartLongitude REAL, StartAddress TEXT, " +
				"TripEndLatitude REAL, TripEndLongitude REAL, " +
				"EndAddress TEXT, TripDistanceMeters INTEGER, TripMaxSpeedMetersPerSec REAL, TripAverageSpeedMetersPerSec REAL, " +
	             "ReimbursementPerKm REAL, TripPauseTime INTEGER);");
		Cursor cursor = database.rawQuery("Select * From TripTable", null);
		
		if (cursor.moveToFirst()) {
    		String name = cursor.getString(cursor.getColumnIndex("TripName"));
    		// Returns at once when the first row matches; otherwise the loop stops at the first
    		// match.
    		if (name.equals(tripName)) {
    			foundTrip = true;
    			cursor.close();
    			return foundTrip;
    		}
    		while (!foundTrip && cursor.moveToNext()) {
    			if (cursor.getString(cursor.getColumnIndex("TripName")).equals(tripName)) {
    				foundTrip = true;
    			}
    		}
		}
		cursor.close();
		return foundTrip;
	}
	
	
	/**
	 * Looks up the name in sqlite_master with a bound parameter, so any table name can be tested
	 * as given.
	 */
	public static boolean tableExists(String table, SQLiteDatabase database, Context context) {
		Cursor cursor = null;
		if (database != null && database.isOpen()) {
		} else {
			database = SpeedoDatabase.getDatabase(context);
		}
		cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {table});
		boolean hasTable = cursor.moveToFirst();
		cursor.close();
		return hasTable;
	}
	
	
	/**
	 * Runs the import off the UI thread; the constructor makes sure TripTable exists before any
	 * lookup or insert.
	 */
	public static class KmlImportTask extends AsyncTask<File, Integer, Integer>{
		private Context context;
		private SQLiteDatabase database;
		
		public KmlImportTask(Context context) {
			this.context = context;
			database = SpeedoDatabase.getDatabase(context);
			String createTripTable = "CREATE TABLE IF NOT EXISTS TripTable (TripName TEXT, RelatedTableName TEXT, " +
			"TripStartTime INTEGER, TripEndTime INTEGER, TripStartLatitude REAL, TripStartLongitude REAL, StartAddress TEXT, " +
			"TripEndLatitude REAL, TripEndLongitude REAL, " +
			"EndAddress TEXT, TripDistanceMeters INTEGER, TripMaxSpeedMetersPerSec REAL, TripAverageSpeedMetersPerSec REAL, " +
             "ReimbursementPerKm REAL, TripPauseTime INTEGER);";
			database.execSQL(createTripTable);
		}
		
		@Override
		public Integer doInBackground(File... files) {
			return parseKml(files);
		}
		
		
		@Override
		public void onPostExecute(Integer result) {
			showResult(result);
		}
		
		
		/**
		 * Result codes read by showResult: 0 wrong format, 1 invalid trip data, 2 read or parse
		 * failure, 3 success. Only files[0] is imported.
		 */
		public Integer parseKml(File... files) {
			KmlReader reader = new KmlReader();
			Kml kml = null;
			try {
				kml = reader.read(files[0]);
			} catch (Exception e) {
				Log.i("Serializer_Error", "failed to serialize kml: " + e.getMessage());
				return 2;
			}
			
			if (kml == null) {
				Log.i("invalid_kml", "kml is null");
				return 2;
			}
			

			// Check Feature
			Feature feature = kml.getFeature();
			if (feature == null) {
				Log.i("Import_Failed", "Null Feature");
				return 0;
			} else if (!(feature instanceof Document)) {
				Log.i("Import_Failed", "Document not first feature");
				return 0;
			}
			
			// Cast Feature to Document
			Document document = (Document) feature;
			if (document == null) {
				Log.i("Import_Failed", "Null Document");
				return 0;
			}
			
			
			// Check author
			String author = document.getSnippet();
			if (author == null) {
				Log.i("Import_Failed", "Null Author");
				return 0;
			} else if(!author.equals("Trip Master Speedometer for Android")) {
				Log.i("Import_Failed", "Incorrect Author");
				return 0;
			}
			
			
			// Get features
			List<Feature> featureList = document.getFeatures();
			// A Document with no features counts as invalid data (1), not as a format error.
			if (featureList == null || featureList.size() == 0) {
				return 1;
			}
			
			
			// Iterate through features in document
			for (Feature feat: featureList) {
				if (feat != null) {					
					try {
						if (feat instanceof Placemark) {
							Placemark placemark = (Placemark) feat;
							String tableName = "";
							long startTime = 0;
							long endTime = 0;
							double startLatitude = 0.0;
							double startLongitude = 0.0;
							String startAddress = "Address not available";
							double endLatitude = 0.0;
							double endLongitude = 0.0;
							String endAddress = "Address not available";
							int tripDistanceMeters = 0;
							double tripMaxSpeedMetersPerSec = 0.0;						
							double tripAverageSpeedMetersPerSec = 0.0;
							double reimbursementPerKm = 0.0;
							long tripPauseTime = 0;
							String tripName = placemark.getName();
							
							// Get Extended Data
							ExtendedData extendedData = placemark.getExtendedData();							
							// A Placemark without ExtendedData is skipped and never inserted.
							if (extendedData != null) {
								List<DataField> dataFieldList = extendedData.getDataFields();
								
								// Get Properties from extended data
								for (DataField dataField: dataFieldList) {
									
									// Set trip's related table name
									if (dataField.getName().equals("RelatedTableName")) {
										tableName = dataField.getValue();
									
									// Set trip's start time
									} else if (dataField.getName().equals("StartTime")) {
										startTime = Long.parseLong(dataField.getValue());
										
									// Set trip's start latitude
									} else if (dataField.getName().equals("StartLatitude")) {
										startLatitude = Double.parseDouble(dataField.getValue());
										
									// Set trip's start longitude
									} else if (dataField.getName().equals("StartLongitude")) {
										startLongitude = Double.parseDouble(dataField.getValue());
									
									// Set trip's start address
									} else if (dataField.getName().equals("StartAddress")) {
										startAddress = dataField.getValue();
									
									// Set trip's end time
									} else if (dataField.getName().equals("EndTime")) {
										endTime = Long.parseLong(dataField.getValue());
									
									// Set trip's pause time
									} else if (dataField.getName().equals("PausesDurationMs")) {
										tripPauseTime = Long.parseLong(dataField.getValue());
									
									// Set trip's end latitude	
									} else if (dataField.getName().equals("EndLatitude")) {
										endLatitude = Double.parseDouble(dataField.getValue());
										
									// Set trip's end longitude	
									} else if (dataField.getName().equals("EndLongitude")) {
										endLongitude = Double.parseDouble(dataField.getValue());
									
									// Set trip's end address
									} else if (dataField.getName().equals("EndAddress")) {
										endAddress = dataField.getValue();
									
									// Set trip's average speed
									} else if (dataField.getName().equals("AvgSpeedMPS")) {
										tripAverageSpeedMetersPerSec = Double.parseDouble(dataField.getValue());;
									
									// Set trip's max speed
									} else if (dataField.getName().equals("MaxSpeedMPS")) {
										tripMaxSpeedMetersPerSec = Double.parseDouble(dataField.getValue());;
									
									// Set trip's distance in meters	
									} else if (dataField.getName().equals("TripDistanceMeters")) {
										tripDistanceMeters = Integer.parseInt(dataField.getValue());
									
									// Set trip's reimbursement per km
									} else if (dataField.getName().equals("ReimbursementPerKm")) {
										reimbursementPerKm = Double.parseDouble(dataField.getValue());
									}
								}
								
								
								// Make sure the trip's name is valid
								if (tripName != null && tripName.length() != 0) {									
								} else {									
									return 1; // Return error 1 because the trip name is null or empty
								}
								
								
								// A missing table name falls back to "unnamed" before the checks below, so a
								// second such trip gets a name and a table of its own.
								if (tableName.equals("")) {
									tableName = "unnamed";
									tripName = "unnamed";
								}
								
								
								// Mark appended to rename the trip and/or related table so an existing trip is not overwritten
								final String appendedMarks = "$";
								
								// Monitor database for a trip with the same name. If a trip with the same name exists, 
								// then append marks to the trip's name until it is distinct.
								while (TripImporter.hasTrip(tripName, database, context)) {
									tripName = tripName + appendedMarks; // Add "$" to the trip name to differentiate it from the existing trip
								}

								// Monitor database for a table with the same name. If a table with the same name exists, 
								// then append marks to the table's name until it is distinct. Also change the
								// trip's related table name so that the appropriate table can be identified.
								while (TripImporter.tableExists(tableName, database, context)) {
									tableName = tableName + appendedMarks; // Add "$" to distinguish the table from the existing table
								}
								
								
								// Get List of Geometries
								List<Geometry> geometryList = placemark.getGeometries();
								if (extendedData != null && geometryList != null) {									
								} else {
									continue;
								}
								
								
								// Iterate through list of Geometries to access and insert trip's GPX data
								for (Geometry geom: geometryList) {
									if (geom instanceof Track){
										Track track = (Track) geom;
										Coordinates coordinates = track.getCoordinates();
										if (coordinates == null) {											
											// Any Track without coordinates ends the import with
											// 1, after this placemark's table may already exist
											// but before its TripTable row is written.
											return 1; // return 1 because a trip must contain coordinates
										}
										
										ArrayList<Coordinate> coordinateList = coordinates.getCoordinateList();
										if (coordinateList != null) {
											// Trip names and table names come from the imported
											// file, so the table name is double-quoted with
											// embedded quotes doubled; otherwise a name with
											// spaces or quotes would break or alter the CREATE and
											// INSERT statements.
											String quotedTableName = quoteIdentifier(tableName);
											String create = "CREATE TABLE IF NOT EXISTS " + quotedTableName + " (Latitude REAL, Longitude REAL, Altitude INTEGER, TimeStamp INTEGER, " +
										             "Speed REAL, DistanceMetersSoFar INTEGER);";
											database.execSQL(create); // Create the trip's table with columns to match the trip's spatial data
																						
											for (Coordinate coord: coordinateList) {
												// Insert the coordinate data into the table
												String insert = "INSERT INTO " + quotedTableName + " Values(?,?,?," +
														-9999 + "," + -9999 + "," + -9999 + ")";  // -9999 fills timestamp, speed and distance
												database.execSQL(insert, new Object[] {coord.getLatitude(), coord.getLongitude(), coord.getAltitude()});
											}
										}
									}
								}
								
								
								
								// Insert trip info into TripTable
								String insertTrip = "INSERT INTO TripTable Values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
								database.execSQL(insertTrip, new Object[] {tripName, tableName,
									startTime, endTime, startLatitude, startLongitude, startAddress,
									endLatitude, endLongitude, endAddress, tripDistanceMeters, tripMaxSpeedMetersPerSec,
									tripAverageSpeedMetersPerSec, reimbursementPerKm,
									tripPauseTime});
							}
						}
					} catch (Exception e) {
						Log.i("ParsingError", "kml parsing error: " + e.getMessage());
						return 2;
					}
				}
			}
			return 3;
		}
		
		
		/**
		 * Wraps a name in double quotes and doubles any inner double quote, e.g. a"b becomes
		 * "a""b", so SQLite reads it as one identifier.
		 */
		private static String quoteIdentifier(String name) {
			return "\"" + name.replace("\"", "\"\"") + "\"";
		}
		
		
		/**
		 * Recording is told to resume whatever the result, and the import service is stopped last;
		 * an unknown result code sends no message.
		 */
		public void showResult(Integer result) {
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
			Intent exportSignal = new Intent("com.torlenex.usaspeedometer.exportsignal");
			Bundle extras = new Bundle();
			
			Intent intent = new Intent("com.torlenex.usaspeedometer.speedoservice").putExtra("data", "resume_recording");
			broadcastManager.sendBroadcast(intent);
			
			if (result == 3) {
				extras.putInt("messageId", R.string.kml_import_success);
				// Only a successful import asks the receiver to reload its trip list.
				extras.putBoolean("resetList", true);
				exportSignal.putExtras(extras);
				broadcastManager.sendBroadcast(exportSignal);
			} else if (result == 1) {
				extras.putInt("messageId", R.string.kml_import_failed_invalid_data);
				exportSignal.putExtras(extras);
				broadcastManager.sendBroadcast(exportSignal);
			} else if (result == 0) {
				extras.putInt("messageId", R.string.kml_import_failed_invalid_format);
				exportSignal.putExtras(extras);
				broadcastManager.sendBroadcast(exportSignal);
			} else if (result == 2) {
				extras.putInt("messageId", R.string.data_loss_warning);
				exportSignal.putExtras(extras);
				broadcastManager.sendBroadcast(exportSignal);
			}
			Intent service = new Intent();
			service.setClassName(context, "com.torlenex.usaspeedometer.FileImportService");
			context.stopService(service);
		}
	}
}
