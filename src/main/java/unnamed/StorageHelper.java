/*
 * Roots the app's files in a SelfieCamera folder on external storage and writes small text files,
 * replacing any old content, making missing parent folders, and only printing write errors.
 */
package unnamed;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class StorageHelper {

	/** The app's folder on external storage. */
	public static String getRootDir() {
		return Environment.getExternalStorageDirectory() + "/SelfieCamera";
	}

	/** Writes text as the whole content of the file at path, making its folder when missing. */
	public static void saveText(String text, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (Writer writer = new FileWriter(file)) {
			writer.write(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
