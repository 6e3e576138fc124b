/*
 * Runs a trip export as a foreground service that shows an ongoing notification from onCreate.
 * Each start reads the file path, trip name and email flag from the extras. Paths ending in "csv"
 * go to TripExportTask and all other paths go to TripExporter. Every branch returns
 * START_REDELIVER_INTENT.
 */
package com.torlenex.usaspeedometer;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;

import java.io.File;

public class FileExportService extends Service {
	/**
	 * This stores the most recent start id given by the system.
	 */
	private int startId = 0;
	
	@Override
	public void onCreate() {
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(FileExportService.this);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setOngoing(true);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setSmallIcon(R.drawable.arrow_down);
		builder.setContentText("Exporting Data");

		// The notification id is 285, kept apart from the import service's 748.
		startForeground(285, builder.build());
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.startId = startId;
		// Each early return also asks the system to redeliver the intent.
		if (intent == null) return START_REDELIVER_INTENT;
		Bundle b = intent.getExtras();
		if (null == b) return START_REDELIVER_INTENT;
		String filePath = b.getString("fileName");
		String tripName = b.getString("tripName");
		boolean email = b.getBoolean("email");
	
		if (null == filePath) return START_REDELIVER_INTENT;

		File f = new File(filePath);
		// The check has no dot, so any path ending in those three letters takes the CSV route.
		if (filePath.endsWith("csv")) {
			new TripExportTask(this, tripName, f, email).execute();
		} else {
			new TripExporter(this, f, email, false, tripName).startExport();
		}
			
		
		return START_REDELIVER_INTENT;
	}
	

}
