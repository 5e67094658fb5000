package net.brisavia.android.mtg.search;

/**
 * Turns the search fields into a LIKE selection with positional arguments.
 */
public final class SearchUtils {

    private SearchUtils() {
        // Cannot be instantiated
    }

    /**
     * Builds the selection and its arguments for a card search from the
     * name, type and text search strings.
     *
     * @param nameAndStrings text to be matched against the card name
     * @param typeAndStrings words or quoted phrases to be matched against the card type
     * @param extendedSearch words or quoted phrases to be matched against the card text
     */
    public static CardSearchParams getParams(String nameAndStrings, String typeAndStrings,
                                             String extendedSearch) {

        // params is sized from getNumClauses. The splitting below must match it, or setParam goes
        // out of bounds. For example, name "bolt" and type `creature "first strike"` give 3
        // params: "%bolt%", "%first strike%", "%creature%". None of the three strings may be null.
        CardSearchParams params = new CardSearchParams();

        // The name is always a single clause
        final int selectorLength = 1;

        int numTerms = 0;
        if (nameAndStrings.length() > 0) {
            numTerms += selectorLength;
        }
        if (typeAndStrings.length() > 0) {
            numTerms += getNumClauses(typeAndStrings);
        }
        if (extendedSearch.length() > 0) {
            numTerms += getNumClauses(extendedSearch);
        }

        // With no terms the selection is " 1=1 ", which matches every row.
        if (numTerms == 0) {
            // Signals caller to use a query string without params
            params.createParams(0);
        } else {
            // Prepare
            params.createParams(numTerms);

            // What index in the params args are we using?
            int i = 0;
            if (nameAndStrings.length() > 0) {
                params.addQueryString("name LIKE ? ");
                params.setParam(i, "%" + nameAndStrings + "%");
                i++;
            }
            if (typeAndStrings.length() > 0) {

                i = splitStringIntoSearchParams(typeAndStrings, params, i,
                        "type");
            }
            if (extendedSearch.length() > 0) {
                i = splitStringIntoSearchParams(extendedSearch, params, i,
                        "text");
            }
        }
        return params;
    }

    /**
     * Returns the next free parameter index. Quoted phrases are taken first, then space-separated
     * words.
     */
    private static int splitStringIntoSearchParams(String terms,
                                                   CardSearchParams params, int i, final String column) {

        while (hasQuotes(terms)) {
            String text = extractQuotes(terms);
            // An unclosed quote has no closing quote to drop, so its last character is kept.
            params.setParam(i, "%" + text.substring(1, text.length() > 1 && text.endsWith("\"") ? text.length() - 1 : text.length()) + "%");

            params.addQueryString(column + " LIKE ? ");
            // replace removes every copy of the phrase, so a repeated phrase is added once.
            // getNumClauses counts it the same way.
            terms = terms.replace(text, "").trim();
            i++;
        }

        while (hasWhitespaces(terms)) {
            String text = extractWord(terms);
            addWordParam(params, i, text, column);
            // The trim after each word drops repeated spaces, so they never turn into empty terms.
            terms = terms.substring(text.length()).trim();
            i++;
        }

        if (terms.length() > 0) {
            // Remaining element, add
            addWordParam(params, i, terms, column);
            i++;
        }

        return i;
    }

    private static void addWordParam(CardSearchParams params, final int i,
                                     String text, final String column) {
        // A lone "~" becomes NOT LIKE "%%", which excludes every non-null value.
        if (!text.startsWith("~")) {
            params.addQueryString(column + " LIKE ? ");
            params.setParam(i, "%" + text + "%");
        } else {
            // A leading ~ negates the word
            text = text.substring(1);
            params.addQueryString(column + " NOT LIKE ? ");
            params.setParam(i, "%" + text + "%");
        }
    }

    /**
     * This must split the input exactly as splitStringIntoSearchParams does. Its result sizes the
     * params array.
     */
    public static int getNumClauses(String terms) {
        int numClauses = 0;

        while (hasQuotes(terms)) {
            String phrase = extractQuotes(terms);
            terms = terms.replace(phrase, "").trim();
            numClauses += 1;
        }

        while (hasWhitespaces(terms)) {
            String word = extractWord(terms);
            terms = terms.substring(word.length()).trim();
            numClauses += 1;
        }

        if (terms.length() > 0) {
            numClauses += 1;
        }

        return numClauses;
    }

    private static String extractWord(String str) {
        // There must be a space in str. Callers check hasWhitespaces first.
        return str.substring(0, str.indexOf(' '));
    }

    private static boolean hasWhitespaces(String str) {
        return (str.indexOf(' ') != -1);
    }

    private static String extractQuotes(String str) {
        String f;
        int opening = str.indexOf('"');
        int closing = str.indexOf('"', opening + 1);
        // An unclosed quote takes the rest of the string.
        if (closing == -1) {
            // Fail gracefully till user finishes writing
            f = str.substring(opening);
        } else {
            f = str.substring(opening, closing + 1);
        }
        return f;
    }

    private static boolean hasQuotes(String str) {

        return (str.indexOf('"') != -1);

    }

    /**
     * The ? markers in queryString and the entries in params are filled in the same order, so
     * index i matches the i-th marker.
     */
    public static class CardSearchParams {

        // Not final, operations will mutate
        public String[] params;
        public String queryString = "";

        public void addQueryString(String queryString) {
            if (this.queryString.length() > 0) {
                // Something there, AND with it
                this.queryString += " AND ";
            }
            this.queryString += queryString;
        }

        public void createParams(int size) {
            this.params = new String[size];
            if (size == 0) {
                this.queryString = " 1=1 ";
            }
        }

        public void setParam(int i, String param) {
            params[i] = param;
        }
    }
}
