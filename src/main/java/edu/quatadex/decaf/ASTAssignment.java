/*
 * Represents a statement that stores a value into a plain variable or an array element; the index
 * and then the value are visited as children, so passes see the right side after any index.
 */
package edu.quatadex.decaf;

/** An assignment to a location. */
public final class ASTAssignment extends ASTStatement {
    public ASTLocation location;
    public ASTExpression value;

    public ASTAssignment(ASTLocation location, ASTExpression value) {
        this.location = location;
        this.value = value;
    }

    @Override
    public String describe() {
        return "Assignment " + location;
    }

    /** Visits the index of the left side, not the left-side location itself, then the value. */
    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        // A plain variable has no index, so nothing on the left side is visited at all.
        if (location.hasIndex()) {
            location.index.traverse(visitor);
        }
        value.traverse(visitor);
        visitor.postVisit(this);
    }
}
