package com.ixbelia.discordpermsync.util;

import java.security.SecureRandom;

/**
 * One-time link codes. They are upper case because the /link handler upper-cases its input.
 */
public final class CodeGenerator {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private CodeGenerator() {}

    public static String makeCode(int length) {
        StringBuilder code = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            code.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return code.toString();
    }
}
