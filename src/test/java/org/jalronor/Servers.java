/*
 * Gives tests access to the local servers through the folder named by the servers.state system
 * property (target/servers by default): the SMS outbox and the back end's JSON state are read from
 * files there, the XMPP server is driven through prosodyctl with the config kept there, and forms
 * are POSTed over HTTP. Each method reads or runs afresh on every call, so tests can poll them
 * inside runUntil.
 */
package org.jalronor;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What tests read from and ask of the local servers that stubs/servers started. */
public class Servers {
	public static final String STATE = System.getProperty("servers.state", "target/servers");

	/** The last SMS the registration server sent to this number, or null. */
	public static String smsTo(String number) throws Exception {
		// A missing outbox means no SMS has gone out yet, so the answer is null rather than an
		// exception.
		if (!Files.exists(Paths.get(STATE, "sms-outbox.txt")))
			return null;
		List<String> lines = Files.readAllLines(Paths.get(STATE, "sms-outbox.txt"), StandardCharsets.UTF_8);
		// Scans from the end so the newest line for the number wins; requiring the number plus a
		// space keeps "+8801" from matching a line for "+88012". E.g. "+8801 code 123456" gives
		// "code 123456".
		for (int i = lines.size() - 1; i >= 0; i--)
			if (lines.get(i).startsWith(number + " "))
				return lines.get(i).substring(number.length() + 1);
		return null;
	}

	/** The back end's state file: users (gcm_id, features, ...), tokens, codes. */
	public static JSONObject state() throws Exception {
		// Read whole on each call, so a poll sees the back end's latest write; text that is not
		// valid JSON throws JSONException.
		return new JSONObject(new String(Files.readAllBytes(Paths.get(STATE, "backend-state.json")), StandardCharsets.UTF_8));
	}

	/** Runs one admin-shell command on the live XMPP server, e.g. "module", "unload", NAME, "at3". */
	public static void prosody(String... words) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("prosodyctl", "--config", STATE + "/prosody.cfg.lua", "shell"));
		command.addAll(Arrays.asList(words));
		// inheritIO sends the shell's output to the test console; any nonzero exit fails the test,
		// naming the full command.
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
			throw new AssertionError("failed: " + command);
	}

	/** POSTs a form (name, value, ...) to the back end and returns the reply. */
	public static String post(String url, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// Takes name/value pairs two at a time, encoding only the values, so ("a", "x y") gives
		// a=x+y; an odd count makes form[i + 1] throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// For status 400 and up the error stream is read instead, so the back end's reply body
		// comes back rather than an IOException.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				reply.write(buf, 0, n);
			return reply.toString("UTF-8");
		}
	}
}
