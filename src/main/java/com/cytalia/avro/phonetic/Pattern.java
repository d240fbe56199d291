/*
 * Pairs a Latin find string with its default Bengali replace and an ordered rule list, and orders
 * patterns longest find first for matching.
 */
package com.cytalia.avro.phonetic;

import java.util.ArrayList;
import java.util.List;

/**
 * One Latin sequence (find) and its Bengali text. The first rule whose matches all pass gives
 * the text instead of replace.
 */
public class Pattern implements Comparable<Pattern> {
	private String find;
	private String replace;
	private List<Rule> rules = new ArrayList<Rule>();

	public Pattern(String find, String replace) {
		this.find = find;
		this.replace = replace;
	}

	public String getFind() {
		return find;
	}

	public String getReplace() {
		return replace;
	}

	/**
	 * In file order; the loader adds to this list.
	 */
	public List<Rule> getRules() {
		return rules;
	}

	/**
	 * Longer finds sort first; finds of equal length sort in ascending String order, the order
	 * the binary search in PhoneticParser.parse expects.
	 */
	@Override
	public int compareTo(Pattern other) {
		if (find.length() != other.find.length()) {
			// Both lengths are non-negative, so the subtraction cannot overflow. For finds "kh"
			// and "k" it gives 1 - 2 = -1, so "kh" sorts before "k".
			return other.find.length() - find.length();
		}
		return find.compareTo(other.find);
	}
}
