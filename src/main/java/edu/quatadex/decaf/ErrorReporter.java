/*
 * Keeps every reported message in one static list shared by the whole run. reportError appends in
 * call order, and both getters read that same list without clearing it.
 */
package edu.quatadex.decaf;

import java.util.ArrayList;
import java.util.List;

/** Collects the error messages of the semantic passes, so they are reported together. */
public final class ErrorReporter {
    private static List<String> errors = new ArrayList<String>();

    private ErrorReporter() {
    }

    public static void reportError(String message) {
        errors.add(message);
    }

    public static List<String> getErrors() {
        return errors;
    }

    /** The messages, one a line. */
    public static String getErrorString() {
        return String.join("\n", errors);
    }
}
