/*
 * Unpacks a zip archive into a folder, streaming each entry to its own file through one shared 4
 * KB buffer. The destination is created first, and its canonical path becomes the bound every
 * entry is checked against before anything is written.
 */
package org.jalronor.market;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File work for downloaded market items.
 */
public class MarketFileOperationsHelper {

	private static final String LOG_TAG = "MarketFileOperations";

	Context context;

	public MarketFileOperationsHelper(Context context) {
		this.context = context;
	}

	/**
	 * Extracts every entry of zipFile below destDir/subFolder ("" for destDir itself), keeping the
	 * entries' folders; existing files are overwritten. An entry whose path would lead out of that
	 * folder (through "..") stops the extraction with an IOException.
	 */
	public void unzipFolder(String zipFile, String destDir, String subFolder) throws IOException {
		File target = subFolder == null || subFolder.equals("") ? new File(destDir)
				: new File(destDir, subFolder);
		if (!target.isDirectory() && !target.mkdirs())
			throw new IOException("Cannot create " + target);
		// The trailing separator keeps "/d/set2/x" from passing as inside "/d/set". Adding one to
		// outPath as well lets an entry that resolves to the folder itself pass.
		String base = target.getCanonicalPath() + File.separator;

		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			ZipEntry entry;
			byte[] buffer = new byte[4096];
			while ((entry = zin.getNextEntry()) != null) {
				File out = new File(target, entry.getName());
				String outPath = out.getCanonicalPath();
				// Example: with target /d/s, entry "../x" resolves to /d/x, and "/d/x/" does not
				// start with "/d/s/", so extraction stops. Files written before that entry stay on
				// disk.
				if (!(outPath + File.separator).startsWith(base))
					throw new IOException("Zip entry outside the folder: " + entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// An archive may list a file without a separate entry for its folder, so the
				// parents are made here.
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					int read;
					// read returns -1 at the end of the current entry, not of the whole archive.
					while ((read = zin.read(buffer)) != -1)
						os.write(buffer, 0, read);
				} finally {
					os.close();
				}
				Log.d(LOG_TAG, "Unzipped " + outPath);
			}
		} finally {
			zin.close();
		}
	}
}
