/*
 * Applies NOT or NEG to one operand, which traverse visits before the node's postVisit.
 */
package edu.quatadex.decaf;

/** A unary operation: logical not or negation. */
public final class ASTUnaryExpr extends ASTExpression {
    /** Unary operators, with their source text. */
    public enum UnaryOp {
        NOT("!"), NEG("-");

        public final String text;

        UnaryOp(String text) {
            this.text = text;
        }
    }

    public UnaryOp operator;
    public ASTExpression child;

    public ASTUnaryExpr(UnaryOp operator, ASTExpression child) {
        this.operator = operator;
        this.child = child;
    }

    @Override
    public String describe() {
        return "UnaryExpr " + operator.text;
    }

    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        child.traverse(visitor);
        visitor.postVisit(this);
    }

    @Override
    public String toString() {
        // Reuses ASTBinaryExpr.group, so a binary operand is parenthesized: NEG of a - b prints
        // -(a - b), while NEG of x prints -x.
        return operator.text + ASTBinaryExpr.group(child);
    }
}
