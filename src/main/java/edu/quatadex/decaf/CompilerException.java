/*
 * Unchecked exception thrown to stop compilation, carrying the error text as its message.
 */
package edu.quatadex.decaf;

/**
 * Unchecked exception that ends compilation; carries the collected error messages.
 */
public final class CompilerException extends RuntimeException {
    public CompilerException(String errorMessage) {
        super(errorMessage);
    }
}
