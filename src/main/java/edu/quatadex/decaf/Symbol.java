/*
 * Holds one name's entry with mutable fields that passes fill in after it is created.
 */
package edu.quatadex.decaf;

/**
 * A named entry of a symbol table: its size in bytes, its storage (none for a function) and the
 * offset the code generator addresses it by (from the base pointer, or from a global's base).
 */
public class Symbol {
    public String name;
    public int size;
    public StorageKind storage;
    public int offset;

    /**
     * Only the name is set; size zero, null storage and offset zero stay until assigned, and a
     * function keeps the null storage.
     */
    public Symbol(String name) {
        this.name = name;
        this.size = 0;
        this.storage = null;
        this.offset = 0;
    }
}
