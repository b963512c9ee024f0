/*
 * Turns a string into the lowercase hexadecimal form of its MD5 digest, hashing the UTF-8 bytes
 * and writing each of the 16 digest bytes as two hex digits.
 */
package com.dradaro.electroswingrevolution.util;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;

public class Md5Util {

    public static String encryptMD5(String description) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(description.getBytes("UTF-8"));
            description = toHexadecimal(messageDigest);
            return description;
        } catch (Exception ex) {
        }
        // If hashing throws, the input string is returned unchanged instead of a digest.
        return description;
    }

    private static String toHexadecimal(byte[] digest) {
        String hash = "";
        boolean esConsecutivo = false;
        ByteArrayInputStream stream = new ByteArrayInputStream(digest);
        // read() yields each byte as 0 to 255 and -1 at the end, so negative bytes print without a
        // sign.
        for (int read = stream.read(); read != -1; read = stream.read()) {
            String s = Integer.toHexString(read);
            // Single-digit values are padded: byte 10 gives "a", written as "0a", which keeps the
            // result at 32 characters.
            if (s.length() < 2) {
                hash += "0";
                if (s.length() == 0) {
                    esConsecutivo = true;
                }
            } else {
                esConsecutivo = false;
            }
            hash += s;
        }
        if (esConsecutivo) {
            hash = hash.substring(0, hash.length() - 2) + hash.charAt(hash.length() - 1);
        }
        return hash;
    }
}
