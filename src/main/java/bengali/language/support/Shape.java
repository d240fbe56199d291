/*
 * Reorders Bengali vowel signs in a char array so that signs written before a consonant precede
 * it. reorder scans once, using swap to exchange neighbours and split to turn a two-part sign into
 * two chars, which lengthens the array by one. Both helpers keep working values in static fields
 * shared by every call.
 */
package bengali.language.support;

import java.util.ArrayList;

public class Shape {

	static ArrayList<Character> split_matra;
	static char temp;

	/**
	 * Moves pre-base vowel signs in front of the consonant they follow, working in place, though
	 * split may return a longer array. A sign with nothing before it stays where it is.
	 */
	public static char[] reorder(char[] text) {
		for (int i = 0; i < text.length; i++) {
			if (i > 0 && (text[i] == 'ে' || text[i] == 'ৈ' || text[i] == 'ি')) {
				text = swap(text, i);

				// Index i now holds the former preceding char; if that is U+F54A, the sign moves
				// one place further left.
				if (text[i] == '\uF54A') {
					text = swap(text, i - 1);
				}
			}
			if (text[i] == 'ো' || text[i] == 'ৌ') {
				text = split(text, i);
				if ((i - 1 > 0) && (text[i] != '\uF54A')) {
					text = swap(text, i - 1);
				}
			}

		}
		return text;
	}

	public static char[] split(char[] text, int i) {
		split_matra = new ArrayList<Character>();
		for (int j = 0; j < text.length; j++) {
			split_matra.add(text[j]);
		}

		if (split_matra.get(i) == 'ো') {
			if (i - 2 >= 0) {
				// With i = 3, [y,x,k,ো] becomes [y,ে,x,k,া]: ে goes two places back, and ো, pushed
				// to i + 1, becomes its second part.
				split_matra.add(i - 2, 'ে');
				split_matra.remove(i + 1);
				split_matra.add(i + 1, 'া');
			} else {
				split_matra.add(0, 'ে');
				split_matra.remove(i + 1);
				split_matra.add(i + 1, 'া');
			}
		}

		if (split_matra.get(i) == 'ৌ') {
			if (i - 2 >= 0) {
				split_matra.add(i - 2, 'ে');
				split_matra.remove(i + 1);
				split_matra.add(i + 1, 'ৗ');
			} else {
				split_matra.add(0, 'ে');
				split_matra.remove(i + 1);
				split_matra.add(i + 1, 'ৗ');
			}
		}

		char[] ret = new char[split_matra.size()];
		for (int j = 0; j < ret.length; j++) {
			ret[j] = split_matra.get(j);
		}
		return ret;
	}

	public static char[] swap(char[] text, int i) {
		temp = text[i];
		text[i] = text[i - 1];
		text[i - 1] = temp;
		return text;
	}
}
