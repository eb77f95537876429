/*
 * A console menu that lets the user pick one of two key tools and then runs it. It asks until the
 * answer parses to 1 or 2, and stops if input ends. It passes its single BufferedReader on to the
 * chosen tool, so lines already buffered stay readable there.
 */
package com.melvotia.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;

public class Starter {
    public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

        System.out.println("Welcome to config server utils. What do you want to do?");

        System.out.println("[1] Generate AES encryption key");
        System.out.println("[2] Generate RSA private / public key");

        int selection;
        do {
            System.out.print("Selection: ");

            String answer = br.readLine();
            // End of input: nothing more will be chosen
            if (answer == null) {
                return;
            }
            try {
                // Integer.valueOf also accepts forms like "+2", which then counts as a valid
                // choice.
                selection = Integer.valueOf(answer);
            } catch (NumberFormatException e) {
                // Text that is not a number becomes -1, which lies outside 1..2, so the prompt
                // repeats.
                selection = -1;
            }

        } while (selection <= 0 || selection > 2);

        // The chosen tool reads the same console input, through this reader, which may already
        // hold the following lines.
        switch (selection) {
            case 1:
                AesKeyGenerator.generate(br);
                break;
            case 2:
                RsaKeyGenerator.generate(br);
                break;
            default:
                break;

        }

    }
}
