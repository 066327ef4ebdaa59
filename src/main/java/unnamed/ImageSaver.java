/*
 * Keeps photos and videos in one Media folder under StorageHelper's root; getMediaDir makes it on
 * every call, and saveBitmap writes a quality-90 JPEG there, then asks the media scanner to index
 * it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageSaver {

	/** The folder of the saved photos and videos, made if missing. */
	public static String getMediaDir() {
		File dir = new File(StorageHelper.getRootDir(), "Media");
		dir.mkdirs();
		return dir.getPath();
	}

	/** Saves the bitmap as a JPEG with a unique name in the media folder and tells the media scanner. */
	public static void saveBitmap(Bitmap bmp, Context context) {
		try {
			// createTempFile adds a random part between IMG_ and .jpg and creates the file, so
			// saves never overwrite each other.
			File file = File.createTempFile("IMG_", ".jpg", new File(getMediaDir()));
			try (OutputStream out = new FileOutputStream(file)) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
