/*
 * An immutable condition record filled from one "match" element. It only stores the three
 * attribute strings and the flag; evaluating it is left to the code that reads the table.
 */
package com.cytalia.avro.phonetic;

/**
 * One condition of a rule on the text before ("prefix") or after ("suffix") the pattern. The
 * scope is "punctuation", "vowel" or "consonant" for the one character there, or "exact" for
 * the text value there; negative inverts the result.
 */
public class Match {
	private String type;
	private String scope;
	/**
	 * Never null when built by PhoneticXmlLoader, since missing attributes arrive as "".
	 */
	private String value;
	private boolean negative;

	public Match(String type, String scope, String value, boolean negative) {
		this.type = type;
		this.scope = scope;
		this.value = value;
		this.negative = negative;
	}

	public String getType() {
		return type;
	}

	public String getScope() {
		return scope;
	}

	/**
	 * The text an "exact" match compares; empty for the other scopes.
	 */
	public String getValue() {
		return value;
	}

	public boolean isNegative() {
		return negative;
	}
}
