/*
 * Signals a semantic error as an unchecked exception that carries only its message, so callers
 * need no throws clause.
 */
package edu.quatadex.decaf;

/**
 * Unchecked exception for a semantic fault that stops compilation at once, such as a name
 * declared twice in one scope.
 */
public final class SemanticException extends RuntimeException {
    public SemanticException(String errorMessage) {
        super(errorMessage);
    }
}
