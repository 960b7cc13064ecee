/*
 * Holds an operator applied to two operand expressions, visited left before right, so the node's
 * postVisit runs after both operands are handled; toString rebuilds source text with parentheses
 * around nested binary operands.
 */
package edu.quatadex.decaf;

/** A binary operation. */
public final class ASTBinaryExpr extends ASTExpression {
    /** Binary operators, with their source text. */
    public enum BinOp {
        OR("||"), AND("&&"), EQ("=="), NE("!="), LT("<"), GT(">"), LE("<="), GE(">="),
        ADD("+"), SUB("-"), MUL("*"), DIV("/"), MOD("%");

        /**
         * Source spelling, used by both describe and toString.
         */
        public final String text;

        BinOp(String text) {
            this.text = text;
        }
    }

    public BinOp operator;
    public ASTExpression left;
    public ASTExpression right;

    public ASTBinaryExpr(BinOp operator, ASTExpression left, ASTExpression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    @Override
    public String describe() {
        return "BinaryExpr " + operator.text;
    }

    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        left.traverse(visitor);
        right.traverse(visitor);
        visitor.postVisit(this);
    }

    @Override
    public String toString() {
        // Example: ADD whose right operand is a MUL node prints a + (b * c); parentheses are added
        // whatever the precedence.
        return group(left) + " " + operator.text + " " + group(right);
    }

    /** An operand's text, in parentheses when it is itself a binary expression. */
    static String group(ASTExpression operand) {
        return operand instanceof ASTBinaryExpr ? "(" + operand + ")" : operand.toString();
    }
}
