package com.torlenex.usaspeedometer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.b.af;

import java.io.File;

/**
 * Runs in the foreground while a file named by the filePath extra is imported.
 */
public class FileImportService extends Service {
	
	
	@Override
	public void onCreate() {
		af.d builder = new af.d(FileImportService.this);
		builder.a(getString(R.string.app_name));
		builder.a(true);
		builder.b(2);
		builder.a(R.drawable.arrow_up);
		builder.b("Importing Data");

		startForeground(748, builder.a());
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Missing input is ignored, but the service keeps running.
		if (intent == null) return START_REDELIVER_INTENT;
		String filePath = intent.getStringExtra("filePath");
		if (null == filePath) return START_REDELIVER_INTENT;

		File f = new File(filePath);
		// The import is started for each intent received, including redelivered ones.
		new TripImporter(FileImportService.this).importFile(f);
		
		return START_REDELIVER_INTENT;
	}

}
