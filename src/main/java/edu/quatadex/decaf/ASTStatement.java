package edu.quatadex.decaf;

/** A statement of a block. */
public abstract class ASTStatement extends ASTNode {
}
