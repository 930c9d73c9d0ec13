/*
 * Prints the stack trace of an exception and returns, without rethrowing it.
 */
package com.bralenor.attend.android.Utilities;

/**
 * Exception related activities
 */
public class CommonExceptionHandler {

    public static void handleException(Exception e) {
        e.printStackTrace();
    }
}
