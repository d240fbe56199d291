/*
 * Re-renders Bengali text in a view tree for old Android releases. It walks nested layouts
 * recursively and passes leaf TextView text and EditText hints through BengaliUnicodeString.
 */
package org.jalronor.common;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import rensavio.bengali.support.BengaliUnicodeString;

import org.jalronor.defines.MyLocal;

public class ViewUpdater {

	public static void updateTextView(Context context, ViewGroup root) {
		// Runs only below Jelly Bean with language bn; otherwise the tree is left untouched.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN && MyLocal.lang.equals("bn")){ 
			int i;
	        for( i = 0; i<root.getChildCount(); i++) {
	            // ViewGroups are only descended into, never converted themselves.
	            if(root.getChildAt(i) instanceof ViewGroup) {
	                updateTextView(context,(ViewGroup)root.getChildAt(i));
	            }
	            else {
	            	View current=root.getChildAt(i);
	            	if(current instanceof TextView){
	            		TextView t=(TextView)current;
	            		String s=t.getText()+"";
	            		BengaliUnicodeString.getBengaliUTF(context, s, t);
	            	}
	            	// EditText extends TextView, so an EditText has already had its text converted
	            	// above; here its hint is converted too, and skipped when null or empty.
	            	if(current instanceof EditText){
	            		EditText et=(EditText)current;
	            		if(et.getHint()!=null && !et.getHint().equals("")){
	            			et.setHint(BengaliUnicodeString.getBengaliString((String)et.getHint()));
	            		}
	            	}
	            }
	        }
	    }
    }
}
