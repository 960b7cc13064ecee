/*
 * Root node; traversal visits every global variable before any function, so passes see the globals
 * before the function bodies that use them.
 */
package edu.quatadex.decaf;

import java.util.List;

/** Root of the tree: the global variables and the functions, in declaration order. */
public final class ASTProgram extends ASTNode {
    public List<ASTVariable> variables;
    public List<ASTFunction> functions;

    public ASTProgram(List<ASTVariable> variables, List<ASTFunction> functions) {
        this.variables = variables;
        this.functions = functions;
    }

    @Override
    public String describe() {
        return "Program";
    }

    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        for (ASTVariable variable : variables) {
            variable.traverse(visitor);
        }
        // Functions are visited in list order; BaseCodeGenerator builds its IrFunction list in
        // that same order.
        for (ASTFunction function : functions) {
            function.traverse(visitor);
        }
        visitor.postVisit(this);
    }
}
