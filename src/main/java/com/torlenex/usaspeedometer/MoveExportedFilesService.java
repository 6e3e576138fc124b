/*
 * Foreground service that moves exported trip files from a folder at the external-storage root
 * into the same path under Documents. onCreate shows the foreground notification on its own
 * low-importance channel, and onStartCommand runs a FileMoveTask in the background. The task stops
 * the service when it finishes or is cancelled. The move is skipped on API 30 and above, without
 * the write-storage permission, when storage is not mounted, or when the source folder does not
 * exist.
 */
package com.torlenex.usaspeedometer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class MoveExportedFilesService extends Service {



	@Override
	public void onCreate() {

		// The channel is created before the builder uses its id "move_speedofls_ch", since on API
		// 26+ a notification needs an existing channel.
		createNotificationChannel(this.getApplicationContext());
		// Build the notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "move_speedofls_ch");
		Intent notificationIntent = new Intent(this, Main.class);

		int pendingIntentFlag = 0;
		// FLAG_IMMUTABLE exists from API 23; older versions pass 0 flags.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent =
				PendingIntent.getActivity(this, 0, notificationIntent, pendingIntentFlag);

		builder.setContentTitle("FILES RELOCATING");
		builder.setContentIntent(pendingIntent);

		builder.setAutoCancel(true);
		builder.setPriority(Notification.PRIORITY_HIGH);
		builder.setLargeIcon(((BitmapDrawable)getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap());
		builder.setSmallIcon(R.mipmap.ic_launcher);

		Notification notification = builder.build();
		startForeground(826, notification);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new FileMoveTask(this).execute();
		// If the process is killed, START_REDELIVER_INTENT has the system restart the service and
		// deliver the intent again, which starts a new move task.
		return Service.START_REDELIVER_INTENT;
	}


	@Override
	public void onDestroy() {
		// make this method do nothing
	}


	/**
	 * Holds the service strongly, using it as the context for the permission check and to stop the
	 * service when the move ends.
	 */
	public static class FileMoveTask extends AsyncTask<Void, Integer, Boolean> {
		private MoveExportedFilesService service;


		private FileMoveTask(MoveExportedFilesService service) {
			this.service = service;
		}


		@Override
		public Boolean doInBackground(Void... args) {
			moveExportedTrips();
			return true;
		}


		@Override
		public void onProgressUpdate(Integer... progress) {
		}


		@Override
		public void onPostExecute(Boolean success) {
			service.stopSelf();
		}


		@Override
		public void onCancelled(Boolean result) {
			service.stopSelf();
		}


		/**
		 * Moves every entry of fromDir into toDir, creating toDir when needed, and recurses into
		 * subdirectories. It returns true only if creating toDir and every delete and rename
		 * succeeded. Colons in file names become underscores, so "a:b.csv" is saved as "a_b.csv".
		 * A file already at the target is deleted first so the rename can take its place. Source
		 * subdirectories are emptied but not removed.
		 */
		public boolean moveDirectoryContents(File fromDir, File toDir) {
			boolean success = false;

			if (!toDir.exists()) {
				success = toDir.mkdirs();
			} else {
				success = true;
			}
			if (success) {

				File[] sourceFiles = fromDir.listFiles();
				File targetFile = null;
				for (File file : sourceFiles) {
					if (file.isDirectory()) {
						targetFile = new File(toDir, file.getName());
						// The recursive call comes before && so that an earlier failure does not
						// short-circuit it; every subtree is still moved.
						success = moveDirectoryContents(file, targetFile) && success;
					} else {
						String fixedName = file.getName().replace(":", "_");
						targetFile = new File(toDir, fixedName);

						if (targetFile.exists()) {
							success = targetFile.delete() && success;
						}
						// For the same reason the rename is written first, so it is tried even
						// after an earlier step failed.
						success = file.renameTo(targetFile) && success;
					}
				}
			}
			return success;
		}


		public void moveExportedTrips() {
			// API 30 and above returns here, so no file is touched on those versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				return;
			}

			if (ContextCompat.checkSelfPermission(this.service, "android.permission.WRITE_EXTERNAL_STORAGE") !=
					PackageManager.PERMISSION_GRANTED) {
				return;
			}
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return;
			}

			File rootFolder = Environment.getExternalStorageDirectory();
			File exportDirectory = new File(rootFolder,
					"/TripMaster_Speedometer/Exported_Trips");
			if (!exportDirectory.exists()) {
				return;
			}
			File targetDirectory = new File(rootFolder,
					"Documents/TripMaster_Speedometer/Exported_Trips");

			// The result is not used; the cleanup below decides by what is actually left in the
			// source folder.
			moveDirectoryContents(exportDirectory, targetDirectory);

			File[] src = exportDirectory.listFiles();
			// Only an empty source folder is deleted, together with its parent. File.delete fails
			// on a non-empty directory, so the parent survives if it still holds other entries.
			if (src == null || src.length == 0) {
				File parent = exportDirectory.getParentFile();
				try {
					exportDirectory.delete();
					parent.delete();
				} catch (Exception e) {}
			}

		}

	}


	/**
	 * Registers the low-importance, silent channel used by onCreate, and only on API 26 and above,
	 * where channels exist.
	 */
	public static void createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = "MOVE FILES SERVICE";
			String description = "Moving Files";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("move_speedofls_ch", name, importance);
			channel.setDescription(description);
			long[] pattern = new long[1];
			pattern[0] = 0L;
			channel.setVibrationPattern(pattern);
			channel.enableVibration(true);
			// Register the channel with the system; you can't change the importance
		    // or other notification behaviors after this
			    channel.setSound(null, null);
		    NotificationManager notificationManager =
		            context.getSystemService(NotificationManager.class);

		    notificationManager.createNotificationChannel(channel);
		}
	}
}
