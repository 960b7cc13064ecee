/*
 * Represents a return whose optional value expression is its only child.
 */
package edu.quatadex.decaf;

/** A return statement, with or without a value. */
public final class ASTReturn extends ASTStatement {
    /**
     * Null for a return without a value, in which case traverse visits no children.
     */
    public ASTExpression value;

    public ASTReturn(ASTExpression value) {
        this.value = value;
    }

    public boolean hasValue() {
        return value != null;
    }

    @Override
    public String describe() {
        return "Return";
    }

    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        if (hasValue()) {
            value.traverse(visitor);
        }
        visitor.postVisit(this);
    }
}
