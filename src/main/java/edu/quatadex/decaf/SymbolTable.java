/*
 * Stores one scope's symbols by name in declaration order, with a parent link that chains each
 * table to the enclosing one. Insertion rejects a name repeated within the same table, while
 * lookup walks outward through the parents, so an inner declaration hides an outer one of the same
 * name.
 */
package edu.quatadex.decaf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An ordered table of the names declared in one scope, linked to the enclosing scope's table. */
public final class SymbolTable {
    private SymbolTable parent;
    private Map<String, Symbol> symbols = new LinkedHashMap<String, Symbol>();

    public SymbolTable(SymbolTable parent) {
        this.parent = parent;
    }

    /** Adds a symbol; a name already declared in this same table throws SemanticException. */
    public void insert(Symbol symbol) {
        // Only this table is searched, so a name that shadows one from an enclosing scope is
        // accepted.
        if (symbols.containsKey(symbol.name)) {
            throw new SemanticException("Duplicate symbol \"" + symbol.name + "\"");
        }
        symbols.put(symbol.name, symbol);
    }

    /** Finds a name in this table or, failing that, in the enclosing ones; null when unknown. */
    public Symbol lookup(String name) {
        // The search climbs one parent per level; the outermost table has a null parent, which
        // ends it with null.
        Symbol symbol = symbols.get(name);
        if (symbol == null && parent != null) {
            return parent.lookup(name);
        }
        return symbol;
    }

    /** The symbols of this table alone, in insertion order. */
    public List<Symbol> getAllSymbols() {
        // A new list is returned, so callers may change it without changing the table; enclosing
        // tables are left out.
        return new ArrayList<Symbol>(symbols.values());
    }

    /** One symbol a line, each indented two spaces a level below the given depth. */
    public String toIndentedString(int depth) {
        StringBuilder sb = new StringBuilder();
        // Depth 0 gives two spaces per line and depth 1 gives four.
        String indent = "  ".repeat(depth + 1);
        for (Symbol symbol : symbols.values()) {
            // A newline goes before every symbol but the first, so there is no trailing newline
            // and an empty table gives an empty string.
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(indent).append(symbol);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toIndentedString(0);
    }
}
