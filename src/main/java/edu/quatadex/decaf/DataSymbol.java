/*
 * Holds one symbol table entry for a variable or function and renders it as text, e.g. int a[10],
 * followed by storage details once a storage kind is assigned.
 */
package edu.quatadex.decaf;

import java.util.ArrayList;
import java.util.List;

/** A variable or a function: its type (a function's return type) and its parameter types. */
public final class DataSymbol extends Symbol {
    public ASTNode.DataType type;
    public SymbolKind kind;
    public boolean isArray;
    /**
     * Starts empty; toString prints it in parentheses for FUNCTION symbols.
     */
    public List<ASTNode.DataType> paramTypes;

    public DataSymbol(String name, ASTNode.DataType type, SymbolKind kind, boolean isArray) {
        super(name);
        this.type = type;
        this.kind = kind;
        this.isArray = isArray;
        this.paramTypes = new ArrayList<ASTNode.DataType>();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(ASTNode.typeToString(type) + " " + name);
        if (isArray) {
            // The element count comes from the inherited size in bytes at 4 per element: size 40
            // prints [10].
            sb.append("[").append(size / 4).append("]");
        }
        if (kind == SymbolKind.FUNCTION) {
            sb.append("(");
            for (int i = 0; i < paramTypes.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(ASTNode.typeToString(paramTypes.get(i)));
            }
            sb.append(")");
        }
        // Storage, offset and size are printed only after storage has been set.
        if (storage != null) {
            sb.append(" [").append(storage).append(", offset ").append(offset)
              .append(", size ").append(size).append("]");
        }
        return sb.toString();
    }
}
