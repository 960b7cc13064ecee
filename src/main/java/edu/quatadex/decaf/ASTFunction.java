/*
 * Declares a function with a return type, parameters and a body; traversal visits each parameter
 * declaration before the body, so passes can record parameters before the body's statements refer
 * to them.
 */
package edu.quatadex.decaf;

import java.util.List;

/** A function declaration: its parameters and its body. */
public final class ASTFunction extends ASTNode {
    public String name;
    public DataType returnType;
    public List<ASTVariable> parameters;
    public ASTBlock body;

    public ASTFunction(String name, DataType returnType, List<ASTVariable> parameters, ASTBlock body) {
        this.name = name;
        this.returnType = returnType;
        this.parameters = parameters;
        this.body = body;
    }

    @Override
    public String describe() {
        return "Function " + name;
    }

    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        // Parameters are ASTVariable nodes, visited like the locals of a block.
        for (ASTVariable parameter : parameters) {
            parameter.traverse(visitor);
        }
        body.traverse(visitor);
        visitor.postVisit(this);
    }
}
