package edu.quatadex.decaf;

/** An expression; its toString gives its source text. */
public abstract class ASTExpression extends ASTNode {
}
