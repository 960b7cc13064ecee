/*
 * Represents a call whose value is not used; like ASTFunctionCall it visits its arguments in order
 * before postVisit, but it is a statement rather than an expression.
 */
package edu.quatadex.decaf;

import java.util.List;

/** A function call used as a statement. */
public final class ASTVoidFunctionCall extends ASTStatement {
    public String name;
    public List<ASTExpression> arguments;

    public ASTVoidFunctionCall(String name, List<ASTExpression> arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    @Override
    public String describe() {
        return "VoidFunctionCall " + name;
    }

    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        for (ASTExpression argument : arguments) {
            argument.traverse(visitor);
        }
        visitor.postVisit(this);
    }
}
