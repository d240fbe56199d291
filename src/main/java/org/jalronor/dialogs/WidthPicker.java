/*
 * A Dialog subclass with only a constructor, adding no content.
 */
package org.jalronor.dialogs;

import android.app.Dialog;
import android.content.Context;

public class WidthPicker extends Dialog{

	public WidthPicker(Context context) {
		super(context);
	}
}
