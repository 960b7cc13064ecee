package edu.quatadex.decaf;

/**
 * General exception for failures during compilation; carries an error message.
 */
public final class DecafException extends Exception {
    /**
     * Only the message is kept, and main prints it through getMessage.
     */
    public DecafException(String errorMessage) {
        super(errorMessage);
    }
}
