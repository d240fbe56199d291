/*
 * Copies every set folder under assets/expressions/emoticons and assets/expressions/stickers into
 * the same relative paths under the app's files directory, one file at a time. It runs on the
 * IntentService worker thread, once for each start intent, and overwrites files that are already
 * there. An IOException abandons the rest of that kind, but the other kind is still copied.
 */
package org.jalronor.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Copies the emoticon and sticker sets shipped in assets/expressions/ into
 * files/expressions/emoticons/<set>/ and files/expressions/stickers/<set>/, where the chat's
 * picker (DetailsActivity.copyExpressions) and MySpannedText read them. Each set holds icon.png
 * (the tab icon) and its images: emoticons named "e_<set>_<name>.png", stickers
 * "s_<set>_<name>.png". Started by Main on a launch that finds no expressions folder.
 */
public class ExpressionProcessor extends IntentService {
	private static final String log_tag = "expressions";
	private static final String EXPRESSIONS = "expressions";
	private static final String[] KINDS = {"emoticons", "stickers"};

	public ExpressionProcessor() {
		super("ExpressionProcessor");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AssetManager assets = getAssets();
		File root = new File(getFilesDir(), EXPRESSIONS);
		for (String kind : KINDS) {
			try {
				String[] entries = assets.list(EXPRESSIONS + "/" + kind);
				if (entries == null)
					continue;
				// Some asset managers list the files below a folder ("0/icon.png") instead of its
				// folders ("0"): the set is the first part of each entry.
				Set<String> sets = new LinkedHashSet<String>();
				// The LinkedHashSet drops duplicates and keeps the listing order: "0/icon.png" and
				// "0/e_0_a.png" both give "0", so that set is copied once.
				for (String entry : entries)
					sets.add(entry.split("/")[0]);
				for (String set : sets) {
					String set_path = EXPRESSIONS + "/" + kind + "/" + set;
					String[] files = assets.list(set_path);
					// Listing a plain file gives no entries, so an entry that is a file rather
					// than a set folder creates no directory and copies nothing.
					if (files == null || files.length == 0)
						continue;
					File set_dir = new File(root, kind + "/" + set);
					// mkdirs also creates files/expressions and the kind folder on first use. Its
					// result is not checked, so a failure surfaces as an IOException from
					// FileOutputStream.
					set_dir.mkdirs();
					for (String name : files) {
						copyAsset(assets, set_path + "/" + name, new File(set_dir, name));
					}
					Log.d(log_tag, "Copied " + kind + " set " + set + ": " + files.length + " files");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void copyAsset(AssetManager assets, String from, File to) throws IOException {
		InputStream in = assets.open(from);
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			// The finally block closes the streams whether the copy succeeds or throws, and the
			// exception still reaches the catch in onHandleIntent.
			in.close();
			out.close();
		}
	}
}
