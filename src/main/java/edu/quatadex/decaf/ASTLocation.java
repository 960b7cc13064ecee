/*
 * Names a storage place used as an expression or assignment target; when it has an index, that
 * expression is its only child and toString prints name[index].
 */
package edu.quatadex.decaf;

/** A variable, or an element of an array when it has an index. */
public final class ASTLocation extends ASTExpression {
    public String name;
    /**
     * Null for a plain variable.
     */
    public ASTExpression index;

    public ASTLocation(String name, ASTExpression index) {
        this.name = name;
        this.index = index;
    }

    public boolean hasIndex() {
        return index != null;
    }

    @Override
    public String describe() {
        return "Location " + name;
    }

    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        if (hasIndex()) {
            index.traverse(visitor);
        }
        visitor.postVisit(this);
    }

    @Override
    public String toString() {
        return hasIndex() ? name + "[" + index + "]" : name;
    }
}
