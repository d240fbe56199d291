/*
 * Runs text through Shape.reorder on its char array and builds a new String from the result;
 * getBengaliUTF puts that string on a TextView.
 */
package rensavio.bengali.support;

import android.content.Context;
import android.widget.TextView;

import bengali.language.support.Shape;

/**
 * Puts Bengali text into visual order for renderers that draw code points as stored (below Jelly
 * Bean), through Shape.reorder.
 */
public class BengaliUnicodeString {

	/**
	 * Sets the reordered text on the view. The context is not needed for it.
	 */
	public static void getBengaliUTF(Context context, String text, TextView view) {
		view.setText(getBengaliString(text));
	}

	public static String getBengaliString(String text) {
		// null passes through as null, so getBengaliUTF with null text ends in setText(null).
		if (text == null) {
			return null;
		}
		return new String(Shape.reorder(text.toCharArray()));
	}
}
