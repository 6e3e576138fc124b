/*
 * Shows a dialog listing files, with each file's name and absolute path; tapping a `.kml` entry
 * starts the FileImportService with that path, shows the supplied progress dialog, and closes this
 * dialog. The host context must be a TripList, whose `openDialogs` collection tracks open dialogs:
 * this dialog removes itself on cancel or selection and registers the progress dialog in its
 * place. The layout is only set in `setupFileList`, so that call fills the dialog.
 */
package com.torlenex.usaspeedometer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FileChooserDialog extends Dialog {
	
	private Context context;
	private ProgressDialog progressDialog;
	private TripList tripList;

	public FileChooserDialog(Context context, ProgressDialog progressDialog) {
		super(context);
		this.context = context;
		// Throws ClassCastException if the context is not a TripList.
		tripList = (TripList) context;
		this.progressDialog = progressDialog;
		setTitle(context.getString(R.string.choose_a_file));
	}

	public void setupFileList(final ArrayList<File> files) {
		setContentView(R.layout.file_chooser);
		// With cancelling off, the back key does not close the dialog, so the Cancel button and a
		// `.kml` pick are the ways out.
		setCancelable(false);
		Button cancel = (Button) findViewById(R.id.button_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The check and the swallowed exception let the `openDialogs` removal below
					// run even if dismissing fails.
					if(isShowing())
					dismiss();
				} catch (Exception e) {
				}
				tripList.openDialogs.remove(FileChooserDialog.this);
			}
		});

		ListView listView = (ListView) findViewById(R.id.filelist);
		Bitmap bm = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.gutter)).getBitmap();
		// Keeps the gutter bitmap's width but squeezes its height to 4dp for the divider.
		Bitmap scaled = Bitmap.createScaledBitmap(bm, bm.getWidth(), UnitConversions.dpToPx(4f, context), false);
		listView.setDivider(new BitmapDrawable(context.getResources(), scaled));
		listView.setAdapter(new FileListAdapter(this, files));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = files.get(position);
				String path = file.getAbsolutePath();
				String lowerCasePath = path.toLowerCase();
				// Lowercasing makes the match case-insensitive, so "Trip.KML" is accepted; any
				// other file is ignored and the dialog stays open.
				if (lowerCasePath.endsWith(".kml")) {
					Intent intent = new Intent();
					intent.setClassName(context, "com.torlenex.usaspeedometer.FileImportService");
					intent.putExtra("filePath", path);
					context.startService(intent);
					progressDialog.show();
					// The progress dialog is registered before this one is removed, so
					// `openDialogs` is not left without the open dialog.
					tripList.openDialogs.add(progressDialog);
					dismiss();
					tripList.openDialogs.remove(FileChooserDialog.this);
				}
			}
		});
	}

	private static class FileListAdapter extends ArrayAdapter<File> {
		private ArrayList<File> files;
		@SuppressWarnings("unused")
		private FileChooserDialog dialog;

		FileListAdapter(FileChooserDialog dialog, ArrayList<File> files) {
			super(dialog.getContext(), R.layout.file_row, R.id.file_name, files);
			this.dialog = dialog;
			this.files = files;
		}

		/**
		 * Reuses a recycled row when given one; if filling it throws, the row keeps whatever text
		 * it showed before.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Assign the view we are converting to a local variable
			View v = convertView;
			// First check to see if the view is null. if so, inflate the view.
			if (v == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				v = inflater.inflate(R.layout.file_row, null);
			}
			TextView name = (TextView)v.findViewById(R.id.file_name);
			TextView path = (TextView)v.findViewById(R.id.parent_folder);
			try {
				name.setText(files.get(position).getName());
				path.setText(files.get(position).getAbsolutePath());
			} catch(Exception e) {
			}
			return v;
		}
	
	}
}
