/*
 * Checks the phonetic parser against the table shipped in the app's assets and against small
 * tables built in the test, and checks the reordering of Bengali vowel signs. The parser is one
 * shared instance, so shippedTable() reloads the shipped table before and after every test. use()
 * swaps in a table built from the pattern, rule and match helpers. The tests treat a, e and o as
 * vowels, k, t and h as consonants, and only t as case-sensitive.
 */
package org.jalronor;

import static org.junit.Assert.assertEquals;

import com.cytalia.avro.PhoneticParser;
import com.cytalia.avro.PhoneticXmlLoader;
import com.cytalia.avro.phonetic.Data;
import com.cytalia.avro.phonetic.Match;
import com.cytalia.avro.phonetic.Pattern;
import com.cytalia.avro.phonetic.Rule;

import rensavio.bengali.support.BengaliUnicodeString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J29: the phonetic parser's rules and the shipped table (assets/phonetic.xml); Bengali shaping. */
@RunWith(RobolectricTestRunner.class)
public class PhoneticTest {
	private final PhoneticParser parser = PhoneticParser.getInstance();

	/** The parser is shared: each test starts and ends with the shipped table, as the chat uses it. */
	@Before
	@After
	public void shippedTable() throws Exception {
		// init() must follow setLoader(), or the parser keeps its previous table.
		parser.setLoader(new PhoneticXmlLoader(RuntimeEnvironment.getApplication()));
		parser.init();
	}

	@Test
	public void shippedTableGivesCommonWords() throws Exception {
		String[][] words = {
				{ "ami", "আমি" }, { "bangla", "বাংলা" }, { "kolom", "কলম" }, { "chai", "চাই" }, { "achhi", "আছি" },
				{ "prothom", "প্রথম" }, { "bangali", "বাঙালি" }, { "Thik", "ঠিক" }, { "krishi", "ক্রিশি" },
				{ "krri", "কৃ" }, { "kOthay", "কোথা\u09df" }, { "2014", "২০১৪" } };
		// The roman input is also the assertion message, so a failure names the word.
		for (String[] word : words)
			assertEquals(word[0], word[1], parser.parse(word[0]));
	}

	private static Match match(String type, String scope, String value, boolean negative) {
		return new Match(type, scope, value, negative);
	}

	private static Pattern pattern(String find, String replace, Rule... rules) {
		Pattern pattern = new Pattern(find, replace);
		// Rules are appended to the list the pattern returns, so the pattern must hand out its
		// live list.
		pattern.getRules().addAll(Arrays.asList(rules));
		return pattern;
	}

	private static Rule rule(String replace, Match... matches) {
		Rule rule = new Rule(replace);
		rule.getMatches().addAll(Arrays.asList(matches));
		return rule;
	}

	private void use(Pattern... patterns) throws Exception {
		List<Pattern> list = new ArrayList<>(Arrays.asList(patterns));
		// The loader returns the same list each time init() calls it.
		parser.setLoader(() -> new Data(list, "aeo", "kth", "t"));
		parser.init();
	}

	@Test
	public void prefixAndSuffixMatchesByScope() throws Exception {
		use(pattern("a", "আ", rule("া", match("prefix", "consonant", "", false))),
				pattern("o", "অ", rule("ও", match("prefix", "vowel", "", false))),
				pattern("k", "ক", rule("ক্", match("suffix", "consonant", "", false))),
				pattern("e", "ে", rule("এ", match("prefix", "punctuation", "", false))),
				// a dot between letters stays a dot, elsewhere it ends the sentence
				pattern(".", "।", rule(".", match("prefix", "punctuation", "", true), match("suffix", "punctuation", "", true))));
		// Trace: the first a has nothing before it and becomes আ, k becomes ক, and the last a
		// follows a consonant, so its rule gives া.
		assertEquals("আকা", parser.parse("aka"));
		assertEquals("আও", parser.parse("ao"));
		assertEquals("অ", parser.parse("o"));
		// The first k is followed by a consonant and takes ক্; the last has nothing after it and
		// stays ক.
		assertEquals("ক্ক", parser.parse("kk"));
		assertEquals("ক", parser.parse("k"));
		// The first e becomes এ, so both the start of input and a space count as punctuation
		// before a letter, while e after k keeps its default ে.
		assertEquals("এ কে", parser.parse("e ke"));
		// The middle dot has letters on both sides, so both negated matches hold and it stays ".";
		// the final dot has the end after it, which counts as punctuation, so it becomes ।.
		assertEquals("ক.ক ক।", parser.parse("k.k k."));
		assertEquals("।ক", parser.parse(".k"));
	}

	@Test
	public void exactMatchesAlsoAtTheEndAndNegated() throws Exception {
		use(pattern("n", "ন", rule("ঙ", match("suffix", "exact", "g", false)), rule("ণ", match("prefix", "exact", "r", false))),
				pattern("t", "ত", rule("ত্", match("suffix", "consonant", "", false), match("suffix", "exact", "ha", true))));
		// g has no pattern of its own and passes through unchanged after ঙ.
		assertEquals("ঙg", parser.parse("ng"));
		assertEquals("ঙgo", parser.parse("ngo"));
		assertEquals("rণ", parser.parse("rn"));
		// With no following g and no preceding r, neither rule applies and the default ন is used.
		assertEquals("ন", parser.parse("n"));
		assertEquals("ত্k", parser.parse("tk"));
		// h is a consonant, but the text after t is exactly "ha", so the negated match fails and ত
		// is kept; for "th" the exact text is only "h", so ত্ applies.
		assertEquals("তha", parser.parse("tha"));
		assertEquals("ত্h", parser.parse("th"));
	}

	@Test
	public void longestFindWinsAndOnlyCaseSensitiveLettersKeepTheirCase() throws Exception {
		use(pattern("k", "ক"), pattern("kh", "খ"), pattern("t", "ত"), pattern("T", "ট"));
		// "kh" is longer than "k" and wins; the trailing k matches alone.
		assertEquals("খক", parser.parse("khk"));
		assertEquals("খ", parser.parse("KH"));
		// T is kept as typed and finds ট, while t stays lower case and finds ত.
		assertEquals("টত", parser.parse("Tt"));
		// a letter no find covers is kept, lowered unless case-sensitive
		assertEquals("কxy!", parser.parse("kXy!"));
	}

	@Test
	public void shapingPutsAVowelSignBeforeItsConsonantAndLeavesOneWithNothingBefore() {
		// The sign after its consonant is moved before it; a sign already at the front with
		// nothing before it stays where it is.
		assertEquals("\u09c7\u0995", BengaliUnicodeString.getBengaliString("\u0995\u09c7"));
		assertEquals("\u09c7\u0995", BengaliUnicodeString.getBengaliString("\u09c7\u0995"));
	}
}
