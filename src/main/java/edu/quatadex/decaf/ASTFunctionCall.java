/*
 * Represents a call whose result is used as a value; arguments are visited left to right before
 * the call's postVisit, and toString rebuilds the call text.
 */
package edu.quatadex.decaf;

import java.util.List;

/** A function call used as an expression. */
public final class ASTFunctionCall extends ASTExpression {
    public String name;
    public List<ASTExpression> arguments;

    public ASTFunctionCall(String name, List<ASTExpression> arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    @Override
    public String describe() {
        return "FunctionCall " + name;
    }

    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        for (ASTExpression argument : arguments) {
            argument.traverse(visitor);
        }
        visitor.postVisit(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name + "(");
        // The separator goes before every argument but the first: f(a, b); no arguments give f().
        for (int i = 0; i < arguments.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(arguments.get(i));
        }
        return sb.append(")").toString();
    }
}
