package com.sybedor;

/**
 * Contains negative response regex for determining if the response was an error or not
 */
public abstract class NegativeResponses {

    /**
     * Negative obd response
     *
     * @param response obd response to test
     * @return true if negative
     */
    public static boolean isNegativeResponse(String response) {
        // Matches an optional header, up to three bytes, then 7F, a service byte, and code 21, 37,
        // 10 or 23. Code 78 is tested separately with the same shape, e.g. "7F 19 78".
        String negResponseRegex = "^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(21|" +
                "37|10|23).*(\\s)?(>)?";
        boolean isExpected = RegexUtil.matchesTrimmed(negResponseRegex, response);
        if (!isExpected) {
            // Test for code 78
            negResponseRegex = "^([A-F,a-f,0-9]{2,8}\\s)?(([A-F,a-f,0-9]{2})\\s){0,3}7[Ff]\\s([A-F,a-f,0-9]{2})\\s(78).*(\\s)?(>)?";
            isExpected = RegexUtil.matchesTrimmed(negResponseRegex, response);
        }
        return isExpected;
    }
}
