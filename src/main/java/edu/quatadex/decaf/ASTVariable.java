/*
 * Declares a variable or parameter; it has no children, and describe prints its type, name and,
 * for an array, the length.
 */
package edu.quatadex.decaf;

/** A variable or parameter declaration. */
public final class ASTVariable extends ASTNode {
    public DataType type;
    public String name;
    public boolean isArray;
    /**
     * Element count, shown by describe only when isArray is set.
     */
    public int arrayLength;

    public ASTVariable(DataType type, String name, boolean isArray, int arrayLength) {
        this.type = type;
        this.name = name;
        this.isArray = isArray;
        this.arrayLength = arrayLength;
    }

    @Override
    public String describe() {
        return "Variable " + typeToString(type) + " " + name + (isArray ? "[" + arrayLength + "]" : "");
    }

    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        visitor.postVisit(this);
    }
}
