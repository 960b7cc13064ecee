/*
 * Lets checks tell a variable's name from a function's name before using it.
 */
package edu.quatadex.decaf;

/** What a name stands for. */
public enum SymbolKind {
    VARIABLE, FUNCTION
}
