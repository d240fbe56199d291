/*
 * Supplies the patterns and letter classes that PhoneticParser.init reads; may throw.
 */
package com.cytalia.avro;

import com.cytalia.avro.phonetic.Data;

public interface PhoneticLoader {
	public Data getData() throws Exception;
}
