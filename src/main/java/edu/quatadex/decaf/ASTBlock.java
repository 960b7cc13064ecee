/*
 * Groups a block's local declarations and statements; traversal visits every declaration before
 * any statement, so a pass sees all locals of the block before the code that uses them.
 */
package edu.quatadex.decaf;

import java.util.List;

/** A block: its local variables, then its statements. */
public final class ASTBlock extends ASTStatement {
    public List<ASTVariable> variables;
    public List<ASTStatement> statements;

    public ASTBlock(List<ASTVariable> variables, List<ASTStatement> statements) {
        this.variables = variables;
        this.statements = statements;
    }

    @Override
    public String describe() {
        return "Block";
    }

    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        // Empty lists simply add no children.
        for (ASTVariable variable : variables) {
            variable.traverse(visitor);
        }
        for (ASTStatement statement : statements) {
            statement.traverse(visitor);
        }
        visitor.postVisit(this);
    }
}
