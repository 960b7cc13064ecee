/*
 * Emits DOT text during a traversal that starts at ASTProgram: the program's preVisit opens the
 * graph, each node gets a new id and an edge from the id on top of the parent stack, and the
 * program's postVisit closes both the graph and the stream.
 */
package edu.quatadex.decaf;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;

/** Writes the syntax tree as a GraphViz digraph: a box per node, an edge to each child. */
public class AstDotWriter extends AstVisitor {
    private final PrintStream out;
    /** Ids of the nodes whose children are being visited, innermost on top. */
    private final Deque<Integer> parents = new ArrayDeque<Integer>();
    private int nextId = 0;

    public AstDotWriter(PrintStream out) {
        this.out = out;
    }

    @Override
    public void preVisit(ASTProgram node) {
        out.println("digraph AST {");
        defaultPreVisit(node);
    }

    @Override
    public void postVisit(ASTProgram node) {
        defaultPostVisit(node);
        out.println("}");
        out.close();
    }

    @Override
    public void defaultPreVisit(ASTNode node) {
        // Ids count up from 0 in preorder, so n0 is the program.
        int id = nextId++;
        out.println("    n" + id + " [label=\"" + escape(node.describe()) + "\"];");
        if (!parents.isEmpty()) {
            out.println("    n" + parents.peek() + " -> n" + id + ";");
        }
        parents.push(id);
    }

    @Override
    public void defaultPostVisit(ASTNode node) {
        // Popping here keeps the stack top equal to the node whose children are being visited.
        parents.pop();
    }

    /** Escapes a label for a double-quoted DOT string. */
    static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
