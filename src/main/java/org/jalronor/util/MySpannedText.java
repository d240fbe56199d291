/*
 * Builds display text from strings that embed codes between "e-e" markers, splitting the input on
 * that marker and handling each segment separately. For notifications, segments that parse as
 * integers become "(S)" and other segments are kept as text. For full text, a segment of exactly
 * three underscore-separated tokens whose first token is not "s" is shown as a PNG from the app's
 * files directory under expressions/emoticons/<second token>/. The image is inserted through
 * Html.fromHtml with an ImageGetter that decodes that file into a BitmapDrawable.
 */
package org.jalronor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;

import java.io.File;
import java.util.StringTokenizer;

public class MySpannedText {

	/**
	 * Decodes the file at path with BitmapFactory; context is not used.
	 */
	private static Bitmap getImage(Context context, String path) {
		return BitmapFactory.decodeFile(path);
	}

	// Numeric segments between "e-e" markers are shown as "(S)"
	public static SpannableStringBuilder getNotificationText(Context context, String input) {
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		// Without any "e-e" marker the input is copied unchanged.
		if (!input.contains("e-e"))
			spannableStringBuilder.append(input);
		else {
			String [] texts = input.split("e-e");
			for (int i=0;i<texts.length;i++) {
				try {
					// Example: "hie-e12" splits into "hi" and "12", giving "hi(S)"; an empty or
					// non-numeric segment fails to parse and is appended as text.
					Integer.parseInt(texts[i]);
					spannableStringBuilder.append("(S)");
				}catch (Exception e) {

					spannableStringBuilder.append(texts[i]);
				}
			}
		}
		return spannableStringBuilder;
	}

	public static SpannableStringBuilder getText(final Context context,String input){
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
		if (!input.contains("e-e"))
			spannableStringBuilder.append(input);
		else {
		String [] texts = input.split("e-e");
			for (int i=0;i<texts.length;i++) {
				try {
					final String path = texts[i];
					// The getter ignores the source that Html passes it and rebuilds the file path
					// from the captured segment, so it returns null for anything but a
					// three-token, non-sticker segment.
					Html.ImageGetter imgGetter = new Html.ImageGetter() {

						@Override
						public Drawable getDrawable(String source) {
							Log.d("expressions", "Path: "+path);
							StringTokenizer stringTokenizer= new StringTokenizer(path, "_");
							if (stringTokenizer.countTokens()==3) {
								boolean sticker = false;
								if (stringTokenizer.nextToken().equals("s")) sticker = true;
								String set_id = stringTokenizer.nextToken();
								if (!sticker) {
									String s = context.getFilesDir().getAbsolutePath() + "/expressions/emoticons"
											+"/"+ set_id + "/" + path+".png";
									Drawable d = new BitmapDrawable(getImage(context,s));
									d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
									return d;
								} else Log.d("expressions","Sticker found and ignored");
							}
							return null;
						}
					};

					// Empty segments, such as those between two adjacent markers, add nothing.
					if (!path.equals("")) {
						StringTokenizer stringTokenizer = new StringTokenizer(path, "_");
						// Example: "e_3_smile" gives tokens "e", "3" and "smile", so the file is
						// expressions/emoticons/3/e_3_smile.png; "s_3_x" is a sticker and nothing
						// is appended for it.
						if (stringTokenizer.countTokens() == 3) {
							boolean sticker = false;
							if (stringTokenizer.nextToken().equals("s")) sticker = true;
							String set_id = stringTokenizer.nextToken();
							if (!sticker) {

								String emoji = context.getFilesDir() + "/expressions/emoticons" +"/" + set_id + "/" + path+".png";
								Spanned spanned = Html.fromHtml("<img src ='" + emoji + "'/>", imgGetter, null);
								Log.d("expressions", "CS:" + spanned +":");
								File f = new File(emoji);
								// If the PNG does not exist, the raw segment text is shown instead
								// of an image.
								if (!f.isFile()) spannableStringBuilder.append(path);
								else {
									spannableStringBuilder.append(spanned);
								}
							}
						}
						else spannableStringBuilder.append(texts[i]);
					}
				}catch (Exception e) {

					// Any exception while building a segment falls back to its raw text.
					spannableStringBuilder.append(texts[i]);
				}
			}
		}
		return spannableStringBuilder;
	}
}
