/*
 * Reads the source line by line and turns it into a queue of tokens, each tagged with its file and
 * line. Within a line, the first character picks the token class. A letter starts an identifier or
 * keyword, a digit starts a decimal literal, and a quote starts a string that endOfString checks.
 * Any other character is tried as a two-character symbol first, then a one-character one.
 * Whitespace and // comments produce no token, and any other character raises a DecafException.
 */
package edu.quatadex.decaf;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

/** Splits Decaf source into tokens, one line at a time. */
final class Lexer {
    private static final List<String> KEYWORDS = List.of("int", "bool", "void", "if", "else",
            "while", "return", "break", "continue", "true", "false");
    private static final List<String> TWO_CHAR_SYMBOLS = List.of("||", "&&", "==", "!=", "<=", ">=");
    private static final String ONE_CHAR_SYMBOLS = "(){}[];,=+-*/%<>!";

    public Queue<Token> lex(BufferedReader reader, String fileName)
            throws IOException, DecafException {
        Queue<Token> tokens = new ArrayDeque<Token>();
        String line;
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            SourceInfo source = new SourceInfo(fileName, lineNumber);
            int i = 0;
            // Each branch moves i past one lexeme or blank, so the scan always advances.
            while (i < line.length()) {
                char c = line.charAt(i);
                int start = i;
                Token.Kind kind;
                if (c == ' ' || c == '\t' || c == '\r') {
                    i++;
                    continue;
                } else if (line.startsWith("//", i)) {
                    // a comment runs to the end of the line
                    break;
                } else if (isLetter(c)) {
                    while (i < line.length() && (isLetter(line.charAt(i)) || isDigit(line.charAt(i)))) {
                        i++;
                    }
                    // The whole word is compared, so "iffy" stays an identifier.
                    kind = KEYWORDS.contains(line.substring(start, i)) ? Token.Kind.KEYWORD : Token.Kind.ID;
                } else if (isDigit(c)) {
                    // Only the digits are taken here; whether the value fits an int is checked
                    // later by the Parser.
                    while (i < line.length() && isDigit(line.charAt(i))) {
                        i++;
                    }
                    kind = Token.Kind.DEC;
                } else if (c == '"') {
                    // The token text keeps both quotes and the raw escapes; Parser.decode strips
                    // and converts them.
                    i = endOfString(line, i + 1, source);
                    kind = Token.Kind.STR;
                } else if (i + 1 < line.length() && TWO_CHAR_SYMBOLS.contains(line.substring(i, i + 2))) {
                    i += 2;
                    kind = Token.Kind.SYMBOL;
                } else if (ONE_CHAR_SYMBOLS.indexOf(c) >= 0) {
                    i++;
                    kind = Token.Kind.SYMBOL;
                } else {
                    throw new DecafException("Invalid character '" + c + "' at " + source);
                }
                // start to i spans the whole lexeme: for "x1 = 5" the first token is the ID "x1".
                tokens.add(new Token(kind, line.substring(start, i), source));
            }
        }
        return tokens;
    }

    /** Returns the index just past the closing quote of a string whose text starts at i. */
    private static int endOfString(String line, int i, SourceInfo source) throws DecafException {
        while (i < line.length()) {
            char c = line.charAt(i++);
            if (c == '"') {
                return i;
            }
            if (c == '\\') {
                // A backslash must be followed by n, t, a quote or another backslash; a backslash
                // that ends the line is an error.
                if (i == line.length() || "nt\"\\".indexOf(line.charAt(i)) < 0) {
                    throw new DecafException("Invalid escape in string at " + source);
                }
                // Skips the escaped character, so an escaped quote does not close the string.
                i++;
            }
        }
        // Strings cannot span lines: reaching the end of the line without a closing quote fails.
        throw new DecafException("Unterminated string at " + source);
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
