/*
 * Checks how SearchUtils.getParams splits query text into params. Words split on whitespace, and a
 * ~-prefixed word counts like any other word. A double-quoted phrase counts as one param, even
 * when it directly follows another quote or word.
 */
package net.brisavia.android.mtg.test;

import junit.framework.TestCase;

import net.brisavia.android.mtg.search.SearchUtils;

public class TestSearchParams extends TestCase {
	public void testStringParsingForSearch() {
		assertEquals(SearchUtils.getParams("", "", "gain 3 life").params.length, 3);
		assertEquals(SearchUtils.getParams("", "", "gain 3 life ~player").params.length, 4);
		assertEquals(SearchUtils.getParams("", "", "gain ~player 3 life").params.length, 4);
		assertEquals(SearchUtils.getParams("", "", "\"gain 3 life\"").params.length, 1);
		assertEquals(SearchUtils.getParams("", "", "\"gain 3 life\" player").params.length, 2);
		assertEquals(SearchUtils.getParams("", "", "player \"gain 3 life\"").params.length, 2);
		assertEquals(SearchUtils.getParams("", "", "target \"gain 3 life\" ~player").params.length, 3);
		assertEquals(SearchUtils.getParams("", "", "\"some target\" \"gain 3 life\" player").params.length, 3);
		assertEquals(SearchUtils.getParams("", "", "\"some target\"\"gain 3 life\" player").params.length, 3);
		// An unclosed quote still runs to the end of the text as a single param.
		assertEquals(SearchUtils.getParams("", "", "\"some target\"\"gain 3 life").params.length, 2);
		assertEquals(SearchUtils.getParams("", "", "some target\"gain 3 life").params.length, 3);
	}

}
