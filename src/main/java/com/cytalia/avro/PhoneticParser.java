/*
 * Converts romanised text using replacement patterns from a PhoneticLoader, held in static fields
 * of one shared instance. setLoader must come before init, which parse runs itself on first use.
 * parse lowercases the input except for listed characters. At each position it finds the longest
 * matching find string by binary search. It then applies the first rule whose context matches all
 * hold, or else the pattern's default replacement.
 */
package com.cytalia.avro;

import com.cytalia.avro.exception.NoPhoneticLoaderException;
import com.cytalia.avro.phonetic.Data;
import com.cytalia.avro.phonetic.Match;
import com.cytalia.avro.phonetic.Pattern;
import com.cytalia.avro.phonetic.Rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhoneticParser {
	// Singleton
	private static volatile PhoneticParser instance = null;
	
	private static PhoneticLoader loader = null;
	private static List<Pattern> patterns;
	private static String vowel = "", consonant = "", casesensitive = "";
	private static int maxPatternLength = 0;
	private boolean initialized = false;
	
	private PhoneticParser(){
		patterns = new ArrayList<Pattern>();
	}
	
	public Object clone() throws CloneNotSupportedException {
		// Prevent cloning
		throw new CloneNotSupportedException();
	}
	
	// Double check locking singleton
	public static PhoneticParser getInstance() {
		if (instance == null) {
			synchronized (PhoneticParser.class) {
				if (instance == null) {
					instance = new PhoneticParser();
				}
			}
		}
		return instance;
	}
	
	public synchronized void setLoader(PhoneticLoader loader) {
		PhoneticParser.loader = loader;
	}
	
	public synchronized void init() throws Exception {
		if(loader == null) {
			throw new NoPhoneticLoaderException();
		}
		
		Data data = loader.getData();
		
		PhoneticParser.patterns = data.getPatterns();
		// The binary search in parse relies on this order: longer find strings sort first, and
		// equal lengths run ascending by String.compareTo.
		Collections.sort(PhoneticParser.patterns);
		
		PhoneticParser.vowel = data.getVowel();
		PhoneticParser.consonant = data.getConsonant();
		PhoneticParser.casesensitive = data.getCasesensitive();
		// The first entry is therefore the longest find string; an empty pattern list makes get(0)
		// throw.
		PhoneticParser.maxPatternLength = PhoneticParser.patterns.get(0).getFind().length();
		
		this.initialized = true;
	}
	
	public String parse(String input) {
		if(!initialized) {
			// Initialize Parser if not initialized
			try {
				// A failed init prints the exception and ends the process through System.exit.
				this.init();
			} catch(Exception ex) {
				System.err.println(ex);
				System.err.println("Please handle the exception by calling init mehotd");
				System.exit(0);
			}
		}
		
		// Characters whose lowercase form appears in casesensitive keep their case; all others are
		// lowercased.
		String fixed = "";
		for(char s: input.toCharArray()) {
			if(this.isCaseSensitive(s)) {
				fixed += s;
			} else {
				fixed += Character.toLowerCase(s);
			}
		}
		String output = "";
		for(int cur = 0; cur < fixed.length(); cur++) {
			int start = cur;
			boolean matched = false;
			// Longest match wins: lengths run from maxPatternLength down to 1, skipping any that
			// would pass the end; with max 3 and two characters left, only 2 and 1 are tried.
			for(int len = PhoneticParser.maxPatternLength; len > 0; len--) {
				int end = start + len;
				if(end <= fixed.length()) {
					String chunk = fixed.substring(start, end);
					int left = 0;
					int right = PhoneticParser.patterns.size() - 1;
					while(right >= left) {
						int mid = (right + left) / 2;
						Pattern pattern = PhoneticParser.patterns.get(mid);
						if(pattern.getFind().equals(chunk)) {
							for(Rule rule: pattern.getRules()) {
								boolean replace = true;
								for(Match match: rule.getMatches()) {
									// A suffix match tests the character just after the chunk, a
									// prefix the one just before it.
									int chk = (match.getType().equals("suffix") ? end : start - 1);
									if(match.getScope().equals("punctuation")) {
										// Falling off either end of the string counts as
										// punctuation; isNegative flips the outcome through the
										// XOR.
										if((((chk < 0 && match.getType().equals("prefix")) || 
												(chk >= fixed.length() && match.getType().equals("suffix")) || 
												this.isPunctuation(fixed.charAt(chk)))^match.isNegative())) {
											continue;
										} else {
											replace = false;
											break;
										}
									} else if(match.getScope().equals("vowel")) {
										if(((((chk >= 0 && match.getType().equals("prefix")) || 
												(chk < fixed.length() && match.getType().equals("suffix"))) && 
												this.isVowel(fixed.charAt(chk)))^match.isNegative())) {
											continue;
										} else {
											replace = false;
											break;
										}
									} else if(match.getScope().equals("consonant")) {
										if(((((chk >= 0 && match.getType().equals("prefix")) || 
												(chk < fixed.length() && match.getType().equals("suffix"))) && 
												this.isConsonant(fixed.charAt(chk)))^match.isNegative())) {
											continue;
										} else {
											replace = false;
											break;
										}
									} else if(match.getScope().equals("exact")) {
										// exact compares the match value with the same number of
										// characters directly after or before the chunk.
										int s, e;
										if(match.getType().equals("suffix")) {
											s = end;
											e = end + match.getValue().length();
										} else {
											s = start - match.getValue().length();
											e = start;
										}
										if(this.isExact(match.getValue(), fixed, s, e, match.isNegative())) {
											continue;
										} else {
											replace = false;
											break;
										}
									}
								}
								// Rules are tried in list order, and the first whose matches all
								// hold supplies the replacement; cur = end - 1 plus the loop
								// increment skips the chunk.
								if(replace) {
									output += rule.getReplace();
									cur = end - 1;
									matched = true;
									break;
								}
							}
							// No rule applied, so the pattern's own replacement is used; either
							// way the search stops.
							if(!matched) {
								output += pattern.getReplace();
								cur = end - 1;
								matched = true;
								break;
							} else {
								break;
							}
						} else {
							if(pattern.getFind().length() > chunk.length() || 
								(pattern.getFind().length() == chunk.length() && 
									pattern.getFind().compareTo(chunk) < 0)) {
								// search right
								left = mid + 1;
							} else {
								// search left
								right = mid - 1;
							}
						}
					}
					if(matched) {
						break;
					}
				}
			}
			// Nothing matched at any length, so the character is copied through unchanged.
			if(!matched) {
				output += fixed.charAt(cur);
			}
		}
		return output;
	}
	
	private boolean isVowel(char test) {
		return PhoneticParser.vowel.indexOf(Character.toLowerCase(test)) >= 0;
	}
	
	private boolean isConsonant(char test) {
		return PhoneticParser.consonant.indexOf(Character.toLowerCase(test)) >= 0;
	}
	
	private boolean isPunctuation(char test) {
		return !(this.isVowel(test) || this.isConsonant(test));
	}
	
	private boolean isExact(String needle, String haystack, int start, int end, boolean negate) {
		// A range outside the string is a non-match before negation, so a negated exact match
		// succeeds at the edges.
		return ((start >= 0 && end <= haystack.length() && haystack.substring(start, end).equals(needle))^negate);
	}
	
	private boolean isCaseSensitive(char test) {
		return PhoneticParser.casesensitive.indexOf(Character.toLowerCase(test)) >= 0;
	}
}
