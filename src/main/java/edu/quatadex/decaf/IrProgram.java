/*
 * Bundles the generated functions, in order, with the global symbol table.
 */
package edu.quatadex.decaf;

import java.util.ArrayList;
import java.util.List;

/** The intermediate code of a whole program: its functions and its global symbol table. */
public final class IrProgram {
    public List<IrFunction> functions = new ArrayList<IrFunction>();
    public SymbolTable symbolTable;

    /** The functions' code, for --fdump-iloc. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (IrFunction function : functions) {
            // The separator is added only once text exists, so functions are parted by one blank
            // line with none at the start.
            sb.append(sb.length() > 0 ? "\n\n" : "").append(function);
        }
        return sb.toString();
    }
}
