/*
 * Represents a loop exit statement; it has no children, so traversal calls only preVisit and
 * postVisit.
 */
package edu.quatadex.decaf;

/** A break statement. */
public final class ASTBreak extends ASTStatement {
    @Override
    public String describe() {
        return "Break";
    }

    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        visitor.postVisit(this);
    }
}
