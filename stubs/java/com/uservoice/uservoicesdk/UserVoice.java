package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for UserVoice's entry point (not served by any registry), written from this project's
 * calls: launchUserVoice opens the configured forum's web address (http://site/forums/id) with an
 * ACTION_VIEW intent.
 */
public class UserVoice {

	private static Config config;

	public static void init(Config config, Context context) {
		UserVoice.config = config;
	}

	public static void launchUserVoice(Context context) {
		// Opens a browser; the library shows its own in-app portal.
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://" + config.site + "/forums/" + config.forumId));
		context.startActivity(intent);
	}
}
