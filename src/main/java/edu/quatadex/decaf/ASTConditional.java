/*
 * Represents an if statement whose condition is visited before the if block and then, when
 * present, the else block.
 */
package edu.quatadex.decaf;

/** An if statement, with an optional else block. */
public final class ASTConditional extends ASTStatement {
    public ASTExpression condition;
    public ASTBlock ifBlock;
    /**
     * Null when the statement has no else part; hasElseBlock tests this, and traverse skips it in
     * that case.
     */
    public ASTBlock elseBlock;

    public ASTConditional(ASTExpression condition, ASTBlock ifBlock, ASTBlock elseBlock) {
        this.condition = condition;
        this.ifBlock = ifBlock;
        this.elseBlock = elseBlock;
    }

    public boolean hasElseBlock() {
        return elseBlock != null;
    }

    @Override
    public String describe() {
        return "Conditional";
    }

    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        condition.traverse(visitor);
        ifBlock.traverse(visitor);
        if (hasElseBlock()) {
            elseBlock.traverse(visitor);
        }
        visitor.postVisit(this);
    }
}
