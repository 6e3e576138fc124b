/*
 * Imports a trip file as a foreground service. onCreate posts an ongoing "Importing Data"
 * notification, and each start command passes the "filePath" extra to TripImporter. A missing
 * intent or path skips the import, and every path returns START_REDELIVER_INTENT.
 */
package com.torlenex.usaspeedometer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;

import java.io.File;

public class FileImportService extends Service {
	
	
	@Override
	public void onCreate() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(FileImportService.this);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setOngoing(true);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setSmallIcon(R.drawable.arrow_up);
		builder.setContentText("Importing Data");

		// The notification id 748 differs from the export service's 285.
		startForeground(748, builder.build());
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) return START_REDELIVER_INTENT;
		String filePath = intent.getStringExtra("filePath");
		if (null == filePath) return START_REDELIVER_INTENT;

		File f = new File(filePath);
		// A new importer is made for each start command, and this call runs on the thread that
		// called onStartCommand.
		new TripImporter(FileImportService.this).importFile(f);
		
		return START_REDELIVER_INTENT;
	}

}
