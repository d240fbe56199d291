/*
 * Watches a message input field and does two jobs. When the keyboard preference equals the second
 * keyboard_values entry, it keeps the raw typed keys in in_text, converts them with the Avro
 * phonetic parser and writes the result back into the field. It also sends plain messages to
 * msg_to through MessageDeliveryService. The first change after the field was empty sends a
 * two-space "text" message and sets composing. Emptying the field sends a single-space message,
 * clears composing and empties the shared emoticons map.
 */
package org.jalronor.tapurtupur;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import com.cytalia.avro.PhoneticParser;
import com.cytalia.avro.PhoneticXmlLoader;

import java.util.HashMap;

import org.jalronor.network.MessageDeliveryService;

public class CustomTextWatcher implements TextWatcher {
	EditText content;
	String in_text;
	String out_text = "";
	PhoneticParser avro;
	Context context;
	/**
	 * True from the first change until the field is next emptied; it limits the two-space message
	 * to once per composition.
	 */
	boolean composing;
	Typeface tf;
	String msg_to;
	MessageDeliveryService mds;
	HashMap<Integer, String> emoticons_map ;

	public CustomTextWatcher(EditText et, Context context, MessageDeliveryService mds, String msg_to,HashMap<Integer, String> emoticons_map) {
		content = et;
		avro = PhoneticParser.getInstance();
		avro.setLoader(new PhoneticXmlLoader(context));
		in_text = "";
		composing = false;
		
		this.msg_to = msg_to;
		this.mds = mds;
		this.emoticons_map = emoticons_map;
		this.context = context;
	}

	@Override
	public void afterTextChanged(Editable e) {
		Log.d("onTextChanged", "Editable:" + e.length());
		// The preference is read on every change, so switching keyboards takes effect on the next
		// keystroke.
		String keyboard = PreferenceManager.getDefaultSharedPreferences(context).getString("prefChangeKeyboard", "null");
		
		// The second keyboard_values entry selects phonetic mode, the same test used in
		// onTextChanged.
		if (keyboard.equals(context.getResources().getStringArray(R.array.keyboard_values)[1])) {
			if(out_text.length() > 0){
				// setText in onTextChanged resets the cursor, so it is moved back to the end here.
				content.setSelection(content.length());	// keep the cursor at the end after the phonetic rewrite
			}
		}
		// An empty field ends the composition; errors from the send are ignored.
		if(e.length()==0){
			emoticons_map.clear();
			composing = false;
			try {
				mds.sendMessage(msg_to, "text", " ", null, false);
			} catch (Exception err) {}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		try{
		Log.d("onTextChanged", "Text:" + in_text + " CS:" + s
				+ " Start:" + start + " Before:" + before + " Count:" + count);
		String keyboard = PreferenceManager.getDefaultSharedPreferences(context).getString("prefChangeKeyboard", "null");

		if(keyboard.equals(context.getResources().getStringArray(R.array.keyboard_values)[1])){
			if(!s.toString().equals("")){
				// When before is 0, the added characters are appended. A single deleted character
				// drops the last key from in_text; any other deletion or replacement takes the
				// field's text as the raw text (the parser copies converted characters through).
				if(before==0){
					// Example: with in_text "am", typing "i" gives before 0 and count 1, so "i" is
					// appended and in_text becomes "ami", whatever start is in the converted text.
					in_text += s.subSequence(start, start + count);
				}else if(before==1 && count==0 && in_text.length()>0){
					// A single backspace removes one raw key, e.g. "ami" becomes "am", which the
					// parser reconverts.
					in_text = in_text.substring(0,in_text.length()-1);
				}else{
					in_text = s.toString();
				}
				Log.d("onTextChanged",	"In:" + in_text.length() + " Co:" + content.length());

				if(in_text!= null){
					out_text = avro.parse(in_text);
					// The listener is removed around setText so the write-back does not re-enter
					// onTextChanged and feed converted text back in as raw keys.
					content.removeTextChangedListener(this);
					content.setText(out_text);
					content.addTextChangedListener(this);
				}
			}else{
				// An empty field resets both buffers, so the next word starts from scratch.
				in_text="";
				out_text="";
			}
		}

			// This runs in every keyboard mode, not only the phonetic one.
			if(!composing){
				composing = true;
				mds.sendMessage(msg_to, "text", "  ", null, false);
			}

		}catch(Exception e){e.printStackTrace();}
	}
}
