/*
 * Base of all tree passes. Each node's traverse calls preVisit(this) and postVisit(this), so the
 * overload for that node's class is chosen; a pass overrides only the overloads it needs, and the
 * rest fall back to the default hooks. Overriding the default hooks instead handles every node
 * kind at once, as AstDotWriter does. The two static helpers give all passes the same symbol
 * lookup and error collection.
 */
package edu.quatadex.decaf;

/**
 * Base class of the passes over the syntax tree. Every preVisit and postVisit method defaults to
 * the generic hooks defaultPreVisit and defaultPostVisit, which do nothing.
 */
public abstract class AstVisitor {
    /** Called before the children of a node whose preVisit is not overridden. */
    public void defaultPreVisit(ASTNode node) {
    }

    /** Called after the children of a node whose postVisit is not overridden. */
    public void defaultPostVisit(ASTNode node) {
    }

    /**
     * Overloads are picked at compile time from the static type of this in each node's traverse,
     * so a new node class needs a new pair here and a matching traverse.
     */
    public void preVisit(ASTProgram node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTProgram node) {
        defaultPostVisit(node);
    }

    public void preVisit(ASTVariable node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTVariable node) {
        defaultPostVisit(node);
    }

    public void preVisit(ASTFunction node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTFunction node) {
        defaultPostVisit(node);
    }

    public void preVisit(ASTBlock node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTBlock node) {
        defaultPostVisit(node);
    }

    public void preVisit(ASTAssignment node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTAssignment node) {
        defaultPostVisit(node);
    }

    public void preVisit(ASTVoidFunctionCall node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTVoidFunctionCall node) {
        defaultPostVisit(node);
    }

    public void preVisit(ASTConditional node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTConditional node) {
        defaultPostVisit(node);
    }

    public void preVisit(ASTWhileLoop node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTWhileLoop node) {
        defaultPostVisit(node);
    }

    public void preVisit(ASTReturn node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTReturn node) {
        defaultPostVisit(node);
    }

    public void preVisit(ASTBreak node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTBreak node) {
        defaultPostVisit(node);
    }

    public void preVisit(ASTContinue node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTContinue node) {
        defaultPostVisit(node);
    }

    public void preVisit(ASTBinaryExpr node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTBinaryExpr node) {
        defaultPostVisit(node);
    }

    public void preVisit(ASTUnaryExpr node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTUnaryExpr node) {
        defaultPostVisit(node);
    }

    public void preVisit(ASTFunctionCall node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTFunctionCall node) {
        defaultPostVisit(node);
    }

    public void preVisit(ASTLocation node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTLocation node) {
        defaultPostVisit(node);
    }

    public void preVisit(ASTLiteral node) {
        defaultPreVisit(node);
    }

    public void postVisit(ASTLiteral node) {
        defaultPostVisit(node);
    }

    /**
     * Looks a name up from the innermost symbol table enclosing the node (set by SymbolLinker as
     * attribute "scope"); null when the name is unknown.
     */
    public static DataSymbol lookupSymbol(ASTNode node, String name) {
        // Only the node's own "scope" attribute is read; the tree is not searched upward, so a
        // node that was given no scope yields null without any lookup.
        SymbolTable table = (SymbolTable) node.attributes.get("scope");
        if (table == null) {
            return null;
        }
        // The cast expects the found symbol to be a DataSymbol; any other Symbol subclass would
        // throw ClassCastException.
        return (DataSymbol) table.lookup(name);
    }

    /** Records an error message; all of them are reported together after the checks. */
    public static void addError(String message) {
        // Reporting goes through ErrorReporter, so every pass adds to the same collection of
        // messages.
        ErrorReporter.reportError(message);
    }
}
