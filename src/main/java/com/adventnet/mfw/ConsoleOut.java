package com.adventnet.mfw;

/**
 * Console messages of the launcher, printed to standard output.
 */
public class ConsoleOut {

    /**
     * Prints the message on its own line; a null message prints as null.
     */
    public static void println(String message) {
        System.out.println(message);
    }
}
