// Stand-in for the maker's utility library, which is not published: hex text of bytes, upper
// case, two characters a byte.
package com.fennolor.lib.utility;

public class CtUtilityString {
    public static String hexConvert(byte data) {
        return String.format("%02X", data & 0xff);
    }

    public static String hexConvert(byte[] data) {
        return hexConvert(data, " ");
    }

    public static String hexConvert(byte[] data, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(hexConvert(data[i]));
        }
        return sb.toString();
    }
}
