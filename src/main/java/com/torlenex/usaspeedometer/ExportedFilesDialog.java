/*
 * Shows a list of exported files in a dialog that cannot be cancelled, with each row offering
 * delete and email actions. The constructor casts its Context to TripList, so the host must be
 * that activity. The Cancel handler dismisses the dialog and also removes it from TripList's
 * openDialogs. showFiles must be called to set the layout and install the adapter. When a file is
 * deleted, the adapter builds a compacted array and installs a fresh adapter on the same list.
 * When a file is emailed, a share chooser is started from the TripList activity.
 */
package com.torlenex.usaspeedometer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ExportedFilesDialog extends Dialog {
    private TripList tripList;
    private Context context;

    public ExportedFilesDialog(Context c) {
        super(c);
        context = c;
        // This cast throws ClassCastException when the dialog is created from any Context that is
        // not a TripList.
        this.tripList = (TripList)c;
        setTitle("Exported Files");
    }

    public void showFiles(File[] files) {
        setContentView(R.layout.exported_files_dialog);
        // The back key cannot dismiss the dialog, so the Cancel button is the only way out, and it
        // keeps openDialogs in step.
        setCancelable(false);
        Button cancel_button = (Button) findViewById(R.id.exported_files_cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                tripList.openDialogs.remove(ExportedFilesDialog.this);
            }
        });
        ListView lv = (ListView) findViewById(R.id.exported_files_list_view);

        // Scale the divider to 4dp high
        Drawable divider = context.getResources().getDrawable(R.drawable.gutter);
        // This cast assumes the gutter drawable is a BitmapDrawable and throws otherwise. The
        // bitmap keeps its width, and its height is scaled to the pixel equivalent of 4dp without
        // filtering.
        Bitmap dividerBitmap = ((BitmapDrawable)divider).getBitmap();
        Bitmap b = Bitmap.createScaledBitmap(dividerBitmap, dividerBitmap.getWidth(), UnitConversions.dpToPx(4, context), false);
        lv.setDivider(new BitmapDrawable(context.getResources(), b));
        lv.setAdapter(new ExportedFileAdapter(this, files));
    }

    static private class ExportedFileAdapter extends ArrayAdapter<File> {
        /**
         * This is the same array that was handed to the ArrayAdapter superclass. It is kept here
         * so the click handlers can null out and compact entries by position.
         */
        private File[] files;
        private ExportedFilesDialog dialog;

        ExportedFileAdapter(ExportedFilesDialog dialog, File[] files) {
            super(dialog.getContext(), R.layout.exported_file_row, R.id.exported_file_text_view, files);
            this.dialog = dialog;
            this.files = files;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Recycled rows are reused, but both click listeners are attached again on every call
            // so they capture this row's current position.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.exported_file_row, null);
            }
            TextView fileName = (TextView)row.findViewById(R.id.exported_file_text_view);
            TextView filePath = (TextView)row.findViewById(R.id.exported_file_path_text_view);
            View delete = row.findViewById(R.id.delete_exported_file_button);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete this file.  Update our files array.
                    files[position].delete();
                    // Suppose three files and position 1 is deleted: index 1 becomes null, and the
                    // loop copies indexes 0 and 2 into a new two-slot array.
                    files[position] = null;
                    File[] remainingFiles = new File[files.length - 1];
                    int count = 0;
                    for (int n = 0; n < files.length; n++) {
                        if (files[n] != null) {
                            remainingFiles[count] = files[n];
                            count++;
                        }
                    }
                    ListView lv = (ListView) dialog.findViewById(R.id.exported_files_list_view);
                    // A new adapter replaces the old one instead of the old one being changed, so
                    // every row's captured position again matches the compacted array.
                    lv.setAdapter(new ExportedFileAdapter(dialog, remainingFiles));
                    Toast.makeText(dialog.context, "File Deleted!", Toast.LENGTH_SHORT).show();
                }
            });
            View email = row.findViewById(R.id.email_exported_file_button);
            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The file is read at click time through the position captured when the row
                    // was bound.
                    File f = files[position];

                    // Email
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "My Trips");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "The attached file shows the statistics for my trips.  View the file in a spreadsheet program like Microsoft Excel.");
                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(f));
                    emailIntent = Intent.createChooser(emailIntent, "Email trip data");
                    // The chooser starts from the TripList activity itself, so no new-task flag is
                    // set here.
                    dialog.tripList.startActivity(emailIntent);
                }
            });
            // Any exception while filling the two text views is ignored, and the row is still
            // returned.
            try {
                fileName.setText(files[position].getName());
                filePath.setText(files[position].getAbsolutePath());
            } catch (Exception e) {}
            return row;
        }
    }
}
