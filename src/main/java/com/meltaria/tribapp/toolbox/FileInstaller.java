/*
 * Unpacks one file from a zipped asset. unzipAsset makes the target folder, opens the asset as a
 * ZipInputStream and moves it onto the first entry, then copy streams that entry's bytes into the
 * target file. Later entries are ignored, and an existing file of the same name is overwritten.
 */
package com.meltaria.tribapp.toolbox;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

/**
 * Installs files shipped zipped in the assets.
 */
public class FileInstaller {
	private static final String LOGTAG = "FileInstaller";

	/**
	 * Extracts the first entry of the zipped asset into dir/fileName, making dir when needed.
	 */
	public static void unzipAsset(Context context, String asset, String dir, String fileName) throws IOException {
		TLog.v(LOGTAG, "+unzipAsset " + asset + " to " + dir + "/" + fileName);
		File folder = new File(dir);
		// An existing folder passes. A false from mkdirs on a path that is not a folder means it
		// could not be created.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cant create " + dir);
		}
		ZipInputStream zip = new ZipInputStream(context.getAssets().open(asset));
		try {
			// Moves the stream to the start of the first entry; reads then end at that entry's
			// end, so only its bytes are copied.
			if (zip.getNextEntry() == null) {
				throw new IOException("empty asset " + asset);
			}
			copy(zip, new FileOutputStream(new File(folder, fileName)));
		} finally {
			// Closing the zip stream also closes the asset stream it wraps.
			zip.close();
		}
		TLog.v(LOGTAG, "-unzipAsset");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the entry, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			// The output file is closed even when reading or writing fails; the input is left for
			// the caller to close.
			out.close();
		}
	}
}
