/*
 * Tells which base a variable's offset is measured from.
 */
package edu.quatadex.decaf;

/** Where a variable lives: a global in the data area, or a slot addressed from the base pointer. */
public enum StorageKind {
    GLOBAL, STACK
}
