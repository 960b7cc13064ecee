/*
 * Represents a loop whose condition is visited before its body; ControlFlowBuilder links the
 * body's last statement back to this node.
 */
package edu.quatadex.decaf;

/** A while loop. */
public final class ASTWhileLoop extends ASTStatement {
    public ASTExpression condition;
    public ASTBlock body;

    public ASTWhileLoop(ASTExpression condition, ASTBlock body) {
        this.condition = condition;
        this.body = body;
    }

    @Override
    public String describe() {
        return "WhileLoop";
    }

    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        condition.traverse(visitor);
        body.traverse(visitor);
        visitor.postVisit(this);
    }
}
