/*
 * Holds one lexed token with its kind, raw text and position, and its text form is the line
 * printed for the token dump: kind, text, then FILE:LINE.
 */
package edu.quatadex.decaf;

/** A token of the source: its kind, its text as written, and its position. */
final class Token {
    /** Kinds of tokens; operators and punctuation are symbols. */
    enum Kind { KEYWORD, ID, DEC, STR, SYMBOL }

    final Kind kind;
    /** The source text; a string keeps its quotes and escapes. */
    final String text;
    final SourceInfo source;

    Token(Kind kind, String text, SourceInfo source) {
        this.kind = kind;
        this.text = text;
        this.source = source;
    }

    /** One line for --fdump-tokens, e.g. "ID main at prog.decaf:3". */
    @Override
    public String toString() {
        return kind + " " + text + " at " + source;
    }
}
