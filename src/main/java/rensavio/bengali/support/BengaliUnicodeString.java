package rensavio.bengali.support;

import android.content.Context;
import android.widget.TextView;

/**
 * Puts Bengali text into visual order for renderers that draw code points as stored (below Jelly
 * Bean): the pre-base vowel signs i-kar, e-kar and oi-kar move before their consonant cluster, and
 * o-kar and ou-kar are split into e-kar before the cluster and aa-kar or the au length mark after it.
 */
public class BengaliUnicodeString {
	private static final char HASANTA = '\u09CD';
	private static final char I_KAR = '\u09BF';
	private static final char E_KAR = '\u09C7';
	private static final char OI_KAR = '\u09C8';
	private static final char O_KAR = '\u09CB';
	private static final char OU_KAR = '\u09CC';
	private static final char AA_KAR = '\u09BE';
	private static final char AU_LENGTH_MARK = '\u09D7';

	/**
	 * Sets the reordered text on the view. The context is not needed for it.
	 */
	public static void getBengaliUTF(Context context, String text, TextView view) {
		view.setText(getBengaliString(text));
	}

	public static String getBengaliString(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length() + 4);
		// Where the cluster that the next vowel sign belongs to starts in out; -1 outside one.
		int clusterStart = -1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (isConsonant(c)) {
				// A consonant after a hasanta continues the cluster, any other starts one.
				boolean joined = clusterStart >= 0 && out.length() > 0 && out.charAt(out.length() - 1) == HASANTA;
				if (!joined) {
					clusterStart = out.length();
				}
				out.append(c);
			} else if (clusterStart >= 0 && (c == I_KAR || c == E_KAR || c == OI_KAR)) {
				out.insert(clusterStart, c);
				clusterStart = -1;
			} else if (clusterStart >= 0 && (c == O_KAR || c == OU_KAR)) {
				out.insert(clusterStart, E_KAR);
				out.append(c == O_KAR ? AA_KAR : AU_LENGTH_MARK);
				clusterStart = -1;
			} else {
				out.append(c);
				if (c != HASANTA) {
					clusterStart = -1;
				}
			}
		}
		return out.toString();
	}

	/**
	 * The consonant letters ka to ha and rra, rha and yya.
	 */
	private static boolean isConsonant(char c) {
		return (c >= '\u0995' && c <= '\u09B9') || c == '\u09DC' || c == '\u09DD' || c == '\u09DF';
	}
}
