/*
 * Runs Starter.main as a console program. Each test feeds scripted answers through a replaced
 * System.in, captures System.out as lines and checks the Base64 key on the last lines. For RSA it
 * rebuilds both keys with KeyFactory to prove that they belong together.
 */
package com.melvotia.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

class StarterTest {

    /** Runs the key tools with the given answers on standard input and returns the printed lines. */
    private static List<String> run(String answers) throws Exception {
        // Originals are kept so the finally block restores them even if main throws; otherwise
        // later tests would read this test's input.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(answers.getBytes(UTF_8)));
        // Autoflush plus UTF-8 on both sides makes the captured bytes decode back to the exact
        // printed text.
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            Starter.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(UTF_8).lines().toList();
    }

    private static byte[] lastKey(List<String> lines) {
        // The key is expected alone on the last printed line, so decoding that line gives the raw
        // key bytes.
        return Base64.getDecoder().decode(lines.get(lines.size() - 1));
    }

    @Test
    void printsRandomAesKeyOfTheChosenLength() throws Exception {
        List<String> lines = run("3\n1\n\n20\n24\n");

        assertEquals(24, lastKey(lines).length);
        // The line just above the key must name the environment variable that the key is meant
        // for.
        assertTrue(lines.get(lines.size() - 2).contains("MELVOTIA_SERVER_SECURITY_CONFIGURATIONVALUE_ENCRYPTION_SECRET"));
    }

    @Test
    void asksAgainForAnOwnAesKeyOfWrongByteLength() throws Exception {
        // "too short" is 9 bytes in UTF-8, so it is rejected with that message and the next
        // answer, exactly 16 bytes, becomes the key.
        List<String> lines = run("1\nn\ntoo short\n0123456789abcdef\n");

        assertTrue(lines.contains("Key has byte length of 9. Should be 16"));
        assertEquals("0123456789abcdef", new String(lastKey(lines), UTF_8));
    }

    @Test
    void printsMatchingRsaKeyPair() throws Exception {
        // "x" triggers the invalid-selection message before the valid answer is read.
        List<String> lines = run("2\nx\n1\n");

        assertTrue(lines.contains("Invalid selection. Should be 1 or 2"));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(lines.get(lines.size() - 3))));
        RSAPrivateKey privateKey = (RSAPrivateKey) keyFactory.generatePrivate(new PKCS8EncodedKeySpec(lastKey(lines)));
        assertEquals(2048, publicKey.getModulus().bitLength());
        assertEquals(publicKey.getModulus(), privateKey.getModulus());
        // Encrypting 42 with the public exponent and decrypting with the private one returns 42
        // only if both keys share the modulus and their exponents are inverse.
        BigInteger message = BigInteger.valueOf(42);
        assertEquals(message, message.modPow(publicKey.getPublicExponent(), publicKey.getModulus())
                .modPow(privateKey.getPrivateExponent(), privateKey.getModulus()));
    }
}
