package com.sybedor;

import java.util.regex.Pattern;

/**
 * Tests adapter replies against the patterns the readers use (negative responses, headers).
 */
public abstract class RegexUtil {

    /** True when the reply starts with a match of regex (a reply may hold several lines). */
    public static boolean matches(String regex, String input) {
        return input != null && Pattern.compile(regex).matcher(input).lookingAt();
    }

    /** Same test on the trimmed reply. */
    public static boolean matchesTrimmed(String regex, String input) {
        return input != null && matches(regex, input.trim());
    }
}
