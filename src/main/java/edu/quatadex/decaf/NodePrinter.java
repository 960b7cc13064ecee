/*
 * Subclasses decide how a node is printed. The pre hook stores the node's depth and prints it,
 * then raises the counter for its children. The post hook lowers it again.
 */
package edu.quatadex.decaf;

/**
 * Visits the tree in pre-order, storing each node's depth (program = 0) as attribute "depth"
 * before handing the node to printNode.
 */
public abstract class NodePrinter extends AstVisitor {
    private int depth = 0;

    @Override
    public void defaultPreVisit(ASTNode node) {
        node.attributes.put("depth", depth);
        printNode(node);
        depth++;
    }

    @Override
    public void defaultPostVisit(ASTNode node) {
        depth--;
    }

    public abstract void printNode(ASTNode node);
}
