/*
 * A conditional replacement for a Pattern: a replace string and the matches that decide it, both
 * set by PhoneticXmlLoader before use.
 */
package com.cytalia.avro.phonetic;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives replace when every one of its matches passes.
 */
public class Rule {
	private String replace;
	private List<Match> matches = new ArrayList<Match>();

	public Rule(String replace) {
		this.replace = replace;
	}

	public String getReplace() {
		return replace;
	}

	/**
	 * In file order; the loader adds to this list.
	 */
	public List<Match> getMatches() {
		return matches;
	}
}
