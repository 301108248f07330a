// Stand-in for the maker's utility library, which is not published: the SHA-256 digest of a
// string, as upper-case hex.
package com.fennolor.lib.utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CtUtilityHashAlgorithmHelper {
    public static String getHashedString(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return CtUtilityString.hexConvert(digest.digest(text.getBytes(StandardCharsets.UTF_8)), "");
    }
}
