/*
 * Downloads an APK from a URL with the system DownloadManager into the public downloads directory,
 * shows a horizontal progress dialog, and opens the package installer when the download ends.
 * startUpdateApp queues the request and keeps its id in curDownId, then registers a completion
 * receiver and a content observer on the downloads provider; both inner classes act only on events
 * for curDownId. The observer copies byte counts into the dialog. The receiver unregisters both
 * listeners, dismisses the dialog and passes the file URI to installApk. startUpdateApp must run
 * first, because it creates the dialog and sets curDownFile.
 */
package cn.prilavia.sword;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import java.io.File;

@TargetApi(9)
public class UpdateManager {
	/**
	 * startUpdateApp observes this URI with notifyForDescendants set to true, so a change to any
	 * download row reaches DownloadChangeObserver.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

	/**
	 * On each provider change, reads the current download's byte counts and copies them into
	 * progressDialog.
	 */
	class DownloadChangeObserver extends ContentObserver {
		public DownloadChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			DownloadManager.Query query = new DownloadManager.Query();
			// Changes to any row arrive here, so the query is filtered by curDownId to read only
			// the update's row.
			query.setFilterById(curDownId);
			Cursor cursor = manager.query(query);

			if (cursor != null && cursor.moveToFirst()) {
				int totalSizeI = cursor
						.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
				int downloadedSoFarI = cursor
						.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
				int totalSize = cursor.getInt(totalSizeI);
				int downloadedSoFar = cursor.getInt(downloadedSoFarI);
				progressDialog.setMax(totalSize);
				progressDialog.setProgress(downloadedSoFar);
				// Dismisses the dialog once the downloaded count reaches the total, e.g. 5000 of
				// 5000; while the total is still 0 or less, the dialog stays open.
				if (totalSize > 0 && downloadedSoFar >= totalSize) {
					progressDialog.dismiss();
				}
			}
			// Closes the cursor whether or not a row was found.
			if (cursor != null) {
				cursor.close();
			}
		}
	};

	/**
	 * Handles the system's download-complete broadcast; only the id held in curDownId leads to
	 * installation, and other finished downloads are ignored.
	 */
	class DownloadCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long downloadId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (downloadId == curDownId) {
					// Removing both listeners here stops later progress callbacks from updating
					// the dismissed dialog.
					activity.unregisterReceiver(this);
					activity.getContentResolver().unregisterContentObserver(downloadObserver);
					progressDialog.dismiss();
					// Builds a file URI from the path set in startUpdateApp, which names the same
					// directory and file as the request's destination.
					Uri apk = Uri.parse("file://"
							+ curDownFile.getPath());
					installApk(apk);
				}
			}
		}
	};

	Activity activity;
	String verName, pkgUrl, downDirName;
	DownloadManager manager;
	/**
	 * Holds -1 until enqueue returns an id.
	 */
	long curDownId;
	File curDownFile;
	ProgressDialog progressDialog;
	DownloadChangeObserver downloadObserver;

	public UpdateManager(Activity activity, String verName, String pkgUrl) {
		super();
		this.activity = activity;
		this.verName = verName;
		this.pkgUrl = pkgUrl;
		// Creates the public downloads directory if it is missing, so that it exists before a
		// download is directed into it.
		downDirName = Environment.DIRECTORY_DOWNLOADS;
		File downDir = Environment.getExternalStoragePublicDirectory(downDirName);
		if (!downDir.exists()) {
			downDir.mkdirs();
		}
		curDownId = -1;
		manager = (DownloadManager) activity
				.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Kept separate under TargetApi(11) because this setter needs API 11; startUpdateApp calls it
	 * only when SDK_INT is 11 or higher.
	 */
	@TargetApi(11)
	protected void setupDownloadRequest(DownloadManager.Request down) {
		down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
	}

	protected boolean checkSDCard() {
		String sdStatus = Environment.getExternalStorageState();
		// True only when external storage is mounted with read-write access.
		return Environment.MEDIA_MOUNTED.equals(sdStatus);
	}

	public void startUpdateApp() {
		Uri uri = Uri.parse(pkgUrl);
		// The saved file takes the URL's last path segment as its name; a path ending in
		// /app-2.apk gives app-2.apk.
		String fileName = uri.getLastPathSegment();
		curDownFile = new File(Environment.getExternalStoragePublicDirectory(downDirName), fileName);
    	// Deletes any leftover file with the same name first, so the file at curDownFile is the
    	// one this download writes.
    	if(curDownFile.exists()){
    		curDownFile.delete();
    	}
		DownloadManager.Request down = new DownloadManager.Request(uri);
		down.setDestinationInExternalPublicDir(downDirName, fileName);
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			setupDownloadRequest(down);
		}
        // Replaces the {verName} placeholder in the string resources with the version name; the
        // braces are escaped because replaceAll takes a regex.
        down.setTitle(activity.getString(R.string.update_download_title).replaceAll("\\{verName\\}", verName));
        down.setDescription(activity.getString(R.string.update_download_desc).replaceAll("\\{verName\\}", verName));

        curDownId = manager.enqueue(down);
		// Registered after enqueue, so curDownId already holds the id the receiver compares
		// against.
		activity.registerReceiver(new DownloadCompleteReceiver(), new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.update_progress_title);
        progressDialog.setMessage(activity.getString(R.string.update_progress_msg));
        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.show();
        downloadObserver = new DownloadChangeObserver(null);
        activity.getContentResolver().registerContentObserver(CONTENT_URI, true, downloadObserver);
	}

    /**
     * Opens the installer with ACTION_VIEW and the APK MIME type; FLAG_ACTIVITY_NEW_TASK starts it
     * as a separate task.
     */
    protected void installApk(Uri apk) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(apk, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

}
