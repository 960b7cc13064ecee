/*
 * Builds nested symbol tables through the AstVisitor hooks. The global table holds the three print
 * functions, the globals and every function signature. Each function gets a table for its
 * parameters and each block one for its locals, and each table's parent is the table on top of the
 * stack. Every table is stored in its node's "symbolTable" attribute, and function nodes also get
 * "localSize". Parameters get positive BP offsets and locals negative ones, counted per function.
 * The pre and post visits must nest, since each post visit pops what its pre visit pushed.
 */
package edu.quatadex.decaf;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * ASTVisitor that builds the symbol tables of the program, its functions and its blocks, and
 * assigns each variable its size, storage and offset.
 */
public final class NameAnalyzer extends AstVisitor {
    /** The tables enclosing the node being visited, innermost on top. */
    private Deque<SymbolTable> tables = new ArrayDeque<SymbolTable>();
    /** Locals declared so far in the current function, across all of its blocks. */
    private int localCount = 0;

    /** Adds a symbol; a duplicate name is reported with the position of its declaration. */
    private static void insert(SymbolTable table, Symbol symbol, ASTNode declaration) {
        try {
            table.insert(symbol);
        } catch (SemanticException e) {
            // Rethrows as a SemanticException whose message has the declaration's position added.
            throw new SemanticException(e.getMessage() + " at " + declaration.getSourceInfo());
        }
    }

    /** A variable symbol with its size: a word, or a word per element of an array. */
    private static DataSymbol variable(ASTVariable var, StorageKind storage, int offset) {
        DataSymbol sym = new DataSymbol(var.name, var.type, SymbolKind.VARIABLE, var.isArray);
        // Arrays take 4 bytes per element, so int a[10] is 40 bytes.
        sym.size = var.isArray ? 4 * var.arrayLength : 4;
        sym.storage = storage;
        sym.offset = offset;
        return sym;
    }

    /** A function symbol returning the given type and taking the given parameter types. */
    private static DataSymbol function(String name, ASTNode.DataType returnType,
                                       ASTNode.DataType... paramTypes) {
        DataSymbol sym = new DataSymbol(name, returnType, SymbolKind.FUNCTION, false);
        for (ASTNode.DataType type : paramTypes) {
            sym.paramTypes.add(type);
        }
        return sym;
    }

    @Override
    public void preVisit(ASTProgram program) {
        SymbolTable table = new SymbolTable(null);
        table.insert(function("print_int", ASTNode.DataType.VOID, ASTNode.DataType.INT));
        table.insert(function("print_bool", ASTNode.DataType.VOID, ASTNode.DataType.BOOL));
        table.insert(function("print_str", ASTNode.DataType.VOID, ASTNode.DataType.STR));
        for (ASTVariable var : program.variables) {
            // Globals get offset 0 here; IlocInterpreter gives them addresses by name and size.
            insert(table, variable(var, StorageKind.GLOBAL, 0), var);
        }
        // Every function is in the table before any body is visited, so calls may come first.
        for (ASTFunction f : program.functions) {
            // The signature keeps only the parameter types, in declaration order.
            DataSymbol sym = function(f.name, f.returnType);
            for (ASTVariable param : f.parameters) {
                sym.paramTypes.add(param.type);
            }
            insert(table, sym, f);
        }
        program.attributes.put("symbolTable", table);
        tables.push(table);
    }

    @Override
    public void postVisit(ASTProgram program) {
        tables.pop();
    }

    @Override
    public void preVisit(ASTFunction function) {
        SymbolTable table = new SymbolTable(tables.peek());
        // The first parameter is at BP+8, above the saved BP and the return slot.
        int offset = 8;
        for (ASTVariable param : function.parameters) {
            insert(table, variable(param, StorageKind.STACK, offset), param);
            // Parameters take consecutive words going up: the second is at BP+12 and the third at
            // BP+16.
            offset += 4;
        }
        function.attributes.put("symbolTable", table);
        tables.push(table);
        // Reset here and read in postVisit, so the count covers only this function's blocks,
        // nested ones included.
        localCount = 0;
    }

    @Override
    public void postVisit(ASTFunction function) {
        tables.pop();
        // Three locals across all blocks give a localSize of 12 bytes.
        function.attributes.put("localSize", 4 * localCount);
    }

    @Override
    public void preVisit(ASTBlock block) {
        SymbolTable table = new SymbolTable(tables.peek());
        // Locals take one slot each below BP, numbered across the function's blocks.
        for (ASTVariable var : block.variables) {
            localCount++;
            // Counting before the offset puts the first local at BP-4 and the next, even in an
            // inner block, at BP-8; sibling blocks never reuse slots because the count only rises.
            insert(table, variable(var, StorageKind.STACK, -4 * localCount), var);
        }
        block.attributes.put("symbolTable", table);
        tables.push(table);
    }

    @Override
    public void postVisit(ASTBlock block) {
        tables.pop();
    }
}
