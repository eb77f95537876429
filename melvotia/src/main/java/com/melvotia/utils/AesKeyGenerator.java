/*
 * Produces an AES key, either from the user's own text or from random bytes. It prints the key in
 * Base64 along with the property name and the environment name to store it under. main wraps
 * standard input and hands the reader to generate, which prompts and repeats until it gets a
 * usable length. generate returns without printing a key once input ends. Starter calls generate
 * with its own reader, so both read one console stream.
 */
package com.melvotia.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

public class AesKeyGenerator {
    public static void main(String[] args) throws IOException {
        generate(new BufferedReader(new InputStreamReader(System.in)));
    }

    /**
     * Asks on the given console input, which Starter shares, and prints the key.
     */
    static void generate(BufferedReader br) throws IOException {

        System.out.println("Do you want to generate a new random key? [Y/n]");
        String shouldGenerateRandomKey = br.readLine();
        byte[] key;
        // Only "Y" or an empty line (just Enter) chooses a random key, and anything else, even
        // "y", asks for a custom key instead.
        if (!"Y".equals(shouldGenerateRandomKey) && !"".equals(shouldGenerateRandomKey)) {
            System.out.println("Please provide your own string (16/24 or 32 characters)");
            for (; ; ) {
                String desiredKey = br.readLine();
                if (desiredKey == null) {
                    return;
                }
                // Length is counted in UTF-8 bytes, not characters, so 16 characters that include
                // one two-byte letter give 17 bytes and are rejected.
                key = desiredKey.getBytes("UTF-8");

                if (key.length == 16 || key.length == 24 || key.length == 32) {
                    break;
                }
                System.out.println("Key has byte length of " + key.length + ". Should be 16");
            }
        } else {
            System.out.println("How long should the random key be? 16 (128bit), 24 (192bit) or 32 (256bit)");
            for (; ; ) {
                System.out.print("Length [16]: ");
                String keyLength = br.readLine();
                if (keyLength == null) {
                    return;
                }
                int length;
                if ("".equals(keyLength)) {
                    length = 16;
                } else {
                    try {
                        length = Integer.valueOf(keyLength);
                    } catch (NumberFormatException e) {
                        // Text that is not a number becomes -1, which fails the length check and
                        // prompts again.
                        length = -1;
                    }
                }

                if (length == 16 || length == 24 || length == 32) {
                    SecureRandom secureRandom = new SecureRandom();
                    key = new byte[length];
                    secureRandom.nextBytes(key);
                    break;
                }
            }
        }

        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

        // The key bytes are Base64-encoded, so a 16-byte key prints as a 24-character string.
        String encodedKey = Base64.getEncoder().encodeToString(secretKey.getEncoded());
        String configurationKey = "melvotia.server.security.configurationvalue.encryption.secret";
        // The environment name is the property key uppercased with dots turned into underscores,
        // e.g. MELVOTIA_SERVER_SECURITY_CONFIGURATIONVALUE_ENCRYPTION_SECRET.
        String envConfigurationKey = configurationKey.toUpperCase().replace('.', '_');

        System.out.println("Put following line into `" + configurationKey + "` or as env parameter `" + envConfigurationKey + "`:");
        System.out.println(encodedKey);
    }
}
