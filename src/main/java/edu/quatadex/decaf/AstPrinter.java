/*
 * Prints one indented line per node through the NodePrinter hook printNode.
 */
package edu.quatadex.decaf;

import java.io.PrintStream;

/** Prints the tree for --fdump-tree: each node's describe() on its own line, indented by depth. */
final class AstPrinter extends NodePrinter {
    private final PrintStream out;

    public AstPrinter(PrintStream out) {
        this.out = out;
    }

    @Override
    public void printNode(ASTNode node) {
        // two spaces a depth level
        out.println("  ".repeat((Integer) node.attributes.get("depth")) + node.describe());
    }
}
