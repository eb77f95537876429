/*
 * Generates an RSA key pair of 2048 or 4096 bits, chosen at the console, and prints both keys in
 * Base64. The output names the JWT properties the keys may fill. generate keeps reading until it
 * gets 1, 2 or an empty line, and returns without output if input ends. It then creates the pair
 * with the platform's KeyPairGenerator.
 */
package com.melvotia.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;

public class RsaKeyGenerator {
    public static void main(String[] args) throws NoSuchAlgorithmException, IOException {
        generate(new BufferedReader(new InputStreamReader(System.in)));
    }

    /**
     * Asks on the given console input, which Starter shares, and prints the key.
     */
    static void generate(BufferedReader br) throws NoSuchAlgorithmException, IOException {

        System.out.println("How strong should your key be?");
        System.out.println("[1] 2048");
        System.out.println("[2] 4096 (default)");
        // Zero means no choice has been made yet, so an invalid answer leaves it at zero and the
        // loop asks again, while a valid one sets the size and breaks out.
        int keySize = 0;

        do {
            String keyStrength = br.readLine();
            if (keyStrength == null) {
                return;
            } else if ("1".equals(keyStrength)) {
                keySize = 2048;
                break;
            } else if ("2".equals(keyStrength) || "".equals(keyStrength)) {
                keySize = 4096;
                break;
            } else {
                System.out.println("Invalid selection. Should be 1 or 2");
            }
        } while (keySize == 0);


        System.out.println("Key with strength of " + keySize + " will be generated. Please wait ...");
        KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
        keyGenerator.initialize(keySize);

        // A 4096-bit pair can take noticeably long to generate, which is why the wait message is
        // printed first.
        KeyPair kp = keyGenerator.genKeyPair();
        PublicKey publicKey = kp.getPublic();
        PrivateKey privateKey = kp.getPrivate();

        // getEncoded yields the standard encodings, X.509 for the public key and PKCS#8 for the
        // private key, and these bytes are then Base64-encoded.
        String publicEncodedString = Base64.getEncoder().encodeToString(publicKey.getEncoded());
        String privateEncodedString = Base64.getEncoder().encodeToString(privateKey.getEncoded());

        System.out.println("Public Key  (e.g. used for 'melvotia.server.security.jwt.public-key')");
        System.out.println(publicEncodedString);
        System.out.println("Private Key (e.g. used for 'melvotia.server.security.jwt.private-key')");
        System.out.println(privateEncodedString);
    }
}
