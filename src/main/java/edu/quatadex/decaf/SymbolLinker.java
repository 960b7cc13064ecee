/*
 * Walks the syntax tree keeping a stack of symbol tables. Entering a node that owns a table pushes
 * it, leaving that node pops it, and every node records the table on top as its scope. Nodes that
 * use a name then check it against the tables in reach and report names found nowhere, so later
 * passes can resolve names through each node's recorded scope.
 */
package edu.quatadex.decaf;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * ASTVisitor that links every node to its innermost enclosing symbol table (attribute "scope")
 * and reports each name that is declared nowhere.
 */
public final class SymbolLinker extends AstVisitor {
    /** The tables enclosing the node being visited, innermost on top. */
    private Deque<SymbolTable> tables = new ArrayDeque<SymbolTable>();

    /** Reports the name when no enclosing table declares it. */
    private static void checkDefined(ASTNode node, String name) {
        if (lookupSymbol(node, name) == null) {
            addError("Undefined symbol \"" + name + "\" at " + node.getSourceInfo());
        }
    }

    @Override
    public void defaultPreVisit(ASTNode node) {
        // The node's own table is pushed before the scope is recorded, so a node that owns a table
        // gets that table as its scope.
        SymbolTable own = (SymbolTable) node.attributes.get("symbolTable");
        if (own != null) {
            tables.push(own);
        }
        // On an empty stack peek gives null, so a node visited before any table is pushed gets a
        // null scope.
        node.attributes.put("scope", tables.peek());
    }

    @Override
    public void defaultPostVisit(ASTNode node) {
        // This pops exactly when the pre-visit pushed for the same node, keeping the stack
        // balanced through the walk.
        if (node.attributes.containsKey("symbolTable")) {
            tables.pop();
        }
    }

    @Override
    public void preVisit(ASTAssignment assign) {
        // Each override calls defaultPreVisit first, so the node has its scope before its name is
        // checked.
        defaultPreVisit(assign);
        // The assignment's traverse skips its left side, so it is linked here.
        assign.location.attributes.put("scope", tables.peek());
        // The name is checked from the assignment node, whose scope is the same table just given
        // to its location.
        checkDefined(assign, assign.location.name);
    }

    @Override
    public void preVisit(ASTLocation location) {
        defaultPreVisit(location);
        checkDefined(location, location.name);
    }

    @Override
    public void preVisit(ASTFunctionCall call) {
        defaultPreVisit(call);
        checkDefined(call, call.name);
    }

    @Override
    public void preVisit(ASTVoidFunctionCall call) {
        defaultPreVisit(call);
        checkDefined(call, call.name);
    }
}
