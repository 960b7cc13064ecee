/*
 * Represents a statement that jumps back to its loop; it has no children, so only preVisit and
 * postVisit run.
 */
package edu.quatadex.decaf;

/** A continue statement. */
public final class ASTContinue extends ASTStatement {
    @Override
    public String describe() {
        return "Continue";
    }

    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        visitor.postVisit(this);
    }
}
