/*
 * Supplies what every tree node shares: a string-keyed attribute map where passes store results
 * for later passes, a type slot, source position info, and the describe and traverse contract each
 * node kind implements.
 */
package edu.quatadex.decaf;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class of every node of the abstract syntax tree. Passes keep their results in the node's
 * attributes (for example "symbolTable", "depth", "code").
 */
public abstract class ASTNode {
    /** Types of Decaf values; STR is the type of a string literal. */
    public enum DataType { INT, BOOL, VOID, STR }

    /**
     * Keys are shared by convention between passes; readers cast the stored value, so a writer and
     * its readers must agree on its class.
     */
    public Map<String, Object> attributes = new HashMap<String, Object>();
    private DataType type = null;
    private SourceInfo sourceInfo = null;

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public SourceInfo getSourceInfo() {
        return sourceInfo;
    }

    public void setSourceInfo(SourceInfo sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    /** One line describing this node, e.g. "Function main". */
    public abstract String describe();

    /** Calls the visitor's preVisit, traverses the children in source order, then postVisit. */
    public abstract void traverse(AstVisitor visitor);

    /** Returns the Decaf name of a type; a node whose type was never set gives "unknown". */
    public static String typeToString(DataType type) {
        if (type == null) {
            return "unknown";
        }
        // Example: INT becomes "int".
        return type.toString().toLowerCase();
    }
}
