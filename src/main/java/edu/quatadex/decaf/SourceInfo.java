/*
 * Holds a fixed file-and-line position whose text form, for example "prog.decaf:3", ends
 * diagnostics and token dumps.
 */
package edu.quatadex.decaf;

/** The position of a token or node in the source: its file and line. */
public final class SourceInfo {
    public final String fileName;
    public final int line;

    public SourceInfo(String fileName, int line) {
        this.fileName = fileName;
        this.line = line;
    }

    /** FILE:LINE, the end of every error message. */
    @Override
    public String toString() {
        return fileName + ":" + line;
    }
}
