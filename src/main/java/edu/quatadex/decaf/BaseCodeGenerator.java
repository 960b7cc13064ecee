/*
 * Connects tree traversal to code generation: the preVisit of functions and while loops calls a
 * begin hook, and every postVisit calls the matching generate hook after the node's children are
 * done, so a concrete generator finds each child's code and result already stored in attributes.
 * The helpers emit instructions into a node's code list, pass child code up with copyCode, and
 * compute operand bases and offsets. After the whole tree, the program's postVisit gathers each
 * function's code into an IrProgram.
 */
package edu.quatadex.decaf;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the code generator: turns the visits of the tree into the generate hooks, keeps each
 * node's code ("code") and result operand ("result") as attributes, and builds the IrProgram.
 */
public abstract class BaseCodeGenerator extends AstVisitor {
    private IrProgram program = null;

    public abstract void beginFunction(ASTFunction n);

    public abstract void beginWhileLoop(ASTWhileLoop n);

    public abstract void generateFunction(ASTFunction n);

    public abstract void generateBlock(ASTBlock n);

    public abstract void generateAssignment(ASTAssignment n);

    public abstract void generateVoidFunctionCall(ASTVoidFunctionCall n);

    public abstract void generateConditional(ASTConditional n);

    public abstract void generateWhileLoop(ASTWhileLoop n);

    public abstract void generateBreak(ASTBreak n);

    public abstract void generateContinue(ASTContinue n);

    public abstract void generateReturn(ASTReturn n);

    public abstract void generateBinaryExpr(ASTBinaryExpr n);

    public abstract void generateUnaryExpr(ASTUnaryExpr n);

    public abstract void generateFunctionCall(ASTFunctionCall n);

    public abstract void generateLocation(ASTLocation n);

    public abstract void generateLiteral(ASTLiteral n);

    /** The generated program; null until the tree has been visited. */
    public IrProgram getProgram() {
        return program;
    }

    @Override
    public void postVisit(ASTProgram node) {
        // One IrFunction per function, in declaration order, holding the function node's code.
        program = new IrProgram();
        // The table comes from the program's "symbolTable" attribute, and each function name is
        // looked up in it.
        program.symbolTable = (SymbolTable) node.attributes.get("symbolTable");
        for (ASTFunction function : node.functions) {
            IrFunction irFunction = new IrFunction(program.symbolTable.lookup(function.name));
            // The function node's list itself is stored, not a copy, so it holds everything added
            // to that node's code.
            irFunction.instructions = getCode(function);
            // Requires an Integer "localSize" attribute on every function; a missing one throws
            // NullPointerException on unboxing.
            irFunction.frameSize = (Integer) function.attributes.get("localSize");
            program.functions.add(irFunction);
        }
    }

    @Override
    public void preVisit(ASTFunction node) {
        // This runs before the parameters and body are visited, so per-function state can be set
        // up before any statement of the body is generated.
        beginFunction(node);
    }

    @Override
    public void postVisit(ASTFunction node) {
        // Runs after every statement of the body has been generated.
        generateFunction(node);
    }

    @Override
    public void postVisit(ASTBlock node) {
        generateBlock(node);
    }

    @Override
    public void postVisit(ASTAssignment node) {
        generateAssignment(node);
    }

    @Override
    public void postVisit(ASTVoidFunctionCall node) {
        generateVoidFunctionCall(node);
    }

    @Override
    public void postVisit(ASTConditional node) {
        generateConditional(node);
    }

    @Override
    public void preVisit(ASTWhileLoop node) {
        beginWhileLoop(node);
    }

    @Override
    public void postVisit(ASTWhileLoop node) {
        generateWhileLoop(node);
    }

    @Override
    public void postVisit(ASTBreak node) {
        generateBreak(node);
    }

    @Override
    public void postVisit(ASTContinue node) {
        generateContinue(node);
    }

    @Override
    public void postVisit(ASTReturn node) {
        generateReturn(node);
    }

    @Override
    public void postVisit(ASTBinaryExpr node) {
        generateBinaryExpr(node);
    }

    @Override
    public void postVisit(ASTUnaryExpr node) {
        generateUnaryExpr(node);
    }

    @Override
    public void postVisit(ASTFunctionCall node) {
        generateFunctionCall(node);
    }

    @Override
    public void postVisit(ASTLocation node) {
        generateLocation(node);
    }

    @Override
    public void postVisit(ASTLiteral node) {
        generateLiteral(node);
    }

    /** The node's code list, created empty on first use. */
    @SuppressWarnings("unchecked")
    private List<Instruction> getCode(ASTNode node) {
        // Lazy creation means a node that emitted nothing still yields an empty list, so copying
        // such a child adds nothing.
        if (!node.attributes.containsKey("code")) {
            node.attributes.put("code", new ArrayList<Instruction>());
        }
        return (List<Instruction>) node.attributes.get("code");
    }

    public void emit(ASTNode node, Opcode opcode, Operand... operands) {
        // Operands go in the order Instruction expects; getIndexedOffset puts the destination
        // last.
        emitInstruction(node, new Instruction(opcode, operands));
    }

    public void emitInstruction(ASTNode node, Instruction instruction) {
        getCode(node).add(instruction);
    }

    /** Appends the child's code to the node's code. */
    public void copyCode(ASTNode node, ASTNode child) {
        // Children's code must be copied in the order it should run; the child's own list is left
        // in place.
        getCode(node).addAll(getCode(child));
    }

    public Operand getResult(ASTNode node) {
        // Null until setResult has been called for the node.
        return (Operand) node.attributes.get("result");
    }

    public void setResult(ASTNode node, Operand result) {
        node.attributes.put("result", result);
    }

    /** Sets the comment of the node's last instruction. */
    public void addComment(ASTNode node, String comment) {
        List<Instruction> code = getCode(node);
        // The node must already have at least one instruction; an empty list throws
        // IndexOutOfBoundsException.
        code.get(code.size() - 1).comment = comment;
    }

    /** BP for a stack variable, the global's own base for a global. */
    public Operand getBase(ASTNode node, Symbol symbol) {
        if (symbol.storage == StorageKind.GLOBAL) {
            // A global is addressed from a base named after its symbol, and anything else relative
            // to BP, both with the symbol's offset.
            return Operand.newGlobal(symbol.name);
        }
        return Operand.BP;
    }

    public Operand getOffset(Symbol symbol) {
        return Operand.newIntConst(symbol.offset);
    }

    /**
     * Emits the byte offset of element index from the array's base (index * 4; only globals are
     * arrays, and their offset is 0) into a new register and returns that register.
     */
    public Operand getIndexedOffset(ASTNode node, Symbol symbol, Operand index) {
        Operand offset = Operand.newVirtualReg();
        // Example: index 3 gives 3 * 4 = 12 bytes, computed at run time into a fresh virtual
        // register.
        emit(node, Opcode.MULT_I, index, Operand.newIntConst(4), offset);
        return offset;
    }
}
