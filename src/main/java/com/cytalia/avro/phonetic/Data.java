/*
 * Holds the parsed phonetic table as PhoneticXmlLoader returns it: the pattern list plus three
 * strings of letters, stored as given with no checks.
 */
package com.cytalia.avro.phonetic;

import java.util.List;

/**
 * The whole phonetic table: the patterns and the Latin letters that rules count as vowels,
 * consonants and case-sensitive letters.
 */
public class Data {
	private List<Pattern> patterns;
	private String vowel;
	private String consonant;
	/**
	 * This is the raw attribute string, and it is empty when the file's root omits it.
	 */
	private String casesensitive;

	public Data(List<Pattern> patterns, String vowel, String consonant, String casesensitive) {
		this.patterns = patterns;
		this.vowel = vowel;
		this.consonant = consonant;
		this.casesensitive = casesensitive;
	}

	/**
	 * The list itself, not a copy: PhoneticParser sorts it in place.
	 */
	public List<Pattern> getPatterns() {
		return patterns;
	}

	public String getVowel() {
		return vowel;
	}

	public String getConsonant() {
		return consonant;
	}

	public String getCasesensitive() {
		return casesensitive;
	}
}
