/*
 * Represents one operand, built only through the factory methods because the constructor is
 * private. Registers and labels draw fresh ids from a shared static counter, while constants, call
 * targets and globals carry their payload in intValue or strValue. Equality and hashing use only
 * kind and id, so operands are identified by register or label number rather than by object. copy
 * lets each instruction own its operands.
 */
package edu.quatadex.decaf;

/**
 * An ILOC operand. Registers and labels take their ids from one counter, so no label shares an
 * id with a register; constants, call targets and globals have id 0, and BP, SP and RET negative
 * ids of their own.
 */
public final class Operand {
    /**
     * Fixed instances with negative ids, which never collide with counter ids, since those start
     * at 1.
     */
    public static final Operand BP = new Operand(OperandKind.BASE_REG, -1);
    public static final Operand SP = new Operand(OperandKind.STACK_REG, -2);
    public static final Operand RET = new Operand(OperandKind.RETURN_REG, -3);

    /**
     * Static and never reset, so ids stay unique across every function built in one run.
     */
    private static int nextId = 1;

    public OperandKind kind;
    public int id;
    public int intValue;
    public String strValue;

    private Operand(OperandKind kind, int id) {
        this.kind = kind;
        this.id = id;
    }

    public static Operand newVirtualReg() {
        return new Operand(OperandKind.VIRTUAL_REG, nextId++);
    }

    public static Operand newLabel() {
        return new Operand(OperandKind.JUMP_LABEL, nextId++);
    }

    public static Operand newIntConst(int value) {
        Operand operand = new Operand(OperandKind.INT_CONST, 0);
        operand.intValue = value;
        return operand;
    }

    public static Operand newStringConst(String value) {
        Operand operand = new Operand(OperandKind.STR_CONST, 0);
        operand.strValue = value;
        return operand;
    }

    public static Operand newCallTarget(String name) {
        Operand operand = new Operand(OperandKind.CALL_TARGET, 0);
        operand.strValue = name;
        return operand;
    }

    /** The base address of the global variable of that name. */
    public static Operand newGlobal(String name) {
        Operand operand = new Operand(OperandKind.GLOBAL, 0);
        operand.strValue = name;
        return operand;
    }

    /** A copy, so that no two instructions share an operand object. */
    public Operand copy() {
        // The copy keeps kind and id, so it equals the original.
        Operand operand = new Operand(kind, id);
        operand.intValue = intValue;
        operand.strValue = strValue;
        return operand;
    }

    public boolean isRegister() {
        return kind == OperandKind.VIRTUAL_REG || kind == OperandKind.BASE_REG
            || kind == OperandKind.STACK_REG || kind == OperandKind.RETURN_REG;
    }

    @Override
    public boolean equals(Object other) {
        // Values are not compared, so newIntConst(1) equals newIntConst(2): both are INT_CONST
        // with id 0.
        return other instanceof Operand && ((Operand) other).kind == kind && ((Operand) other).id == id;
    }

    @Override
    public int hashCode() {
        // Matches equals: r5 hashes to VIRTUAL_REG's hash times 31, plus 5.
        return kind.hashCode() * 31 + id;
    }

    @Override
    public String toString() {
        switch (kind) {
        case VIRTUAL_REG: return "r" + id;
        case BASE_REG:    return "bp";
        case STACK_REG:   return "sp";
        case RETURN_REG:  return "ret";
        case INT_CONST:   return Integer.toString(intValue);
        case STR_CONST:   return ASTLiteral.quote(strValue);
        case JUMP_LABEL:  return "l" + id;
        case CALL_TARGET: return strValue;
        // Only GLOBAL reaches this default, printed as its name with a leading underscore.
        default:          return "_" + strValue;
        }
    }
}
