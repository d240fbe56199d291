/*
 * Wraps the shared PhoneticParser, giving it a PhoneticXmlLoader built from the Context; parsing
 * is delegated, with init deferred to the first call.
 */
package rensavio;

import android.content.Context;

import com.cytalia.avro.PhoneticParser;
import com.cytalia.avro.PhoneticXmlLoader;

public class ConvertedText {
	PhoneticParser avro;
	Context context;
	public ConvertedText(Context context)
	{
		this.context=context;
		avro=PhoneticParser.getInstance();
		avro.setLoader(new PhoneticXmlLoader(context));
	}
	
	public  String getText(String text)
	{
		return avro.parse(text);
	}
}
