/*
 * Builds a fake phone album for Robolectric tests by inserting MediaStore image rows and copying
 * the bundled /album.png resource into the file path that MediaStore reports for each row. install
 * first grants every permission the app requests and calls forget, so the app scans the album
 * again and sees the new rows. forget clears the cached AlbumHelper and the static Bimp
 * selections, and PostingTest also calls it after each test. The returned paths follow insertion
 * order.
 */
package com.rendavan.activity.post;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.rendavan.util.AlbumHelper;
import com.rendavan.util.Bimp;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The phone's album for tests: small PNG pictures saved through MediaStore. */
public final class Album {

	private Album() {
	}

	/** Saves the pictures into folder "bucket" and grants the storage permission; returns their paths. */
	public static List<String> install(String bucket, int count) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// requestedPermissionsFlags is indexed in step with requestedPermissions, so OR-ing the
		// granted bit at every index grants every requested permission without any runtime dialog.
		PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
		for (int i = 0; i < info.requestedPermissions.length; i++) {
			info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
		}
		// This must run before the inserts so that no album cached by an earlier test hides the
		// new rows.
		forget();
		ContentResolver resolver = context.getContentResolver();
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			ContentValues row = new ContentValues();
			// The file names are the bucket name plus an index, so install("Camera", 2) gives
			// Camera0.png and Camera1.png. All rows share one bucket id and display name, which
			// puts them in one folder.
			row.put(MediaStore.Images.Media.DISPLAY_NAME, bucket + i + ".png");
			row.put(MediaStore.Images.Media.RELATIVE_PATH, bucket + "/");
			row.put(MediaStore.Images.Media.BUCKET_ID, bucket);
			row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
			row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
			File file;
			// The path comes from the DATA column that the provider assigned to the inserted row,
			// so the copy lands where a query of that row points.
			try (Cursor c = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
				c.moveToFirst();
				file = new File(c.getString(0));
			}
			file.getParentFile().mkdirs();
			try (InputStream in = Album.class.getResourceAsStream("/album.png"); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[4096];
				// Copies in 4096-byte chunks and stops when read returns -1 at end of stream.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			}
			paths.add(file.getPath());
		}
		return paths;
	}

	/** The app reads the album once per process and keeps the picked pictures in Bimp: forgets both between tests. */
	public static void forget() throws Exception {
		// Sets the private static "instance" field to null through reflection, which drops the
		// helper that holds the once-per-process album scan.
		Field helper = AlbumHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		helper.set(null, null);
		Bimp.tempSelectBitmap.clear();
		Bimp.tempAllBitmap.clear();
		Bimp.allImageUrls.clear();
		Bimp.drr.clear();
		// max is reset together with the four lists, so no count from an earlier selection is left
		// behind.
		Bimp.max = 0;
	}
}
