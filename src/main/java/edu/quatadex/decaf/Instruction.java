/*
 * Holds one ILOC operation with its operands and an optional note. The constructor copies every
 * operand, so rewriting ids in one instruction leaves the others untouched. yieldsValue decides
 * whether the last operand is a destination, and getUses, getDefs and toString all split the
 * operand list at that point.
 */
package edu.quatadex.decaf;

import java.util.ArrayList;
import java.util.List;

/** One ILOC instruction. Its operands are copies, since the register allocator rewrites ids. */
public final class Instruction {
    public Opcode opcode;
    public Operand[] operands;
    public String comment;

    public Instruction(Opcode opcode, Operand[] operands) {
        this(opcode, operands, null);
    }

    public Instruction(Opcode opcode, Operand[] operands, String comment) {
        this.opcode = opcode;
        this.operands = new Operand[operands.length];
        for (int i = 0; i < operands.length; i++) {
            this.operands[i] = operands[i].copy();
        }
        this.comment = comment;
    }

    /** True for the opcodes whose last operand receives a value. */
    private boolean yieldsValue() {
        switch (opcode) {
        case I2I: case LOAD: case LOAD_I: case LOAD_AI: case LOAD_AO:
        case ADD: case ADD_I: case SUB: case MUL: case MULT_I: case DIV: case AND: case OR:
        case NOT: case NEG: case CMP_LT: case CMP_LE: case CMP_GT: case CMP_GE: case CMP_EQ:
        case CMP_NE: case POP:
            return true;
        default:
            return false;
        }
    }

    /** The register operands this instruction reads. */
    public List<Operand> getUses() {
        List<Operand> uses = new ArrayList<Operand>();
        // A destination is left out of the uses: "add r1, r2 => r3" reads r1 and r2 only.
        int count = yieldsValue() ? operands.length - 1 : operands.length;
        for (int i = 0; i < count; i++) {
            if (operands[i].isRegister()) {
                uses.add(operands[i]);
            }
        }
        return uses;
    }

    /** The register operand this instruction writes, if any. */
    public List<Operand> getDefs() {
        List<Operand> defs = new ArrayList<Operand>();
        // A destination that is not a register yields no def, so the list holds at most one
        // operand.
        if (yieldsValue() && operands[operands.length - 1].isRegister()) {
            defs.add(operands[operands.length - 1]);
        }
        return defs;
    }

    /** ILOC-like text: "add r1, r2 => r3", "storeai r1 => bp, -4", "l5:", then "// comment". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (opcode == Opcode.LABEL) {
            sb.append(operands[0]).append(":");
        } else {
            sb.append("    ").append(opcode.toString().toLowerCase().replace("_", ""));
            // split is the index where "=>" goes: before the destination of a value-yielding
            // opcode, after the first operand of a store, and at operands.length (never reached)
            // otherwise.
            int split = yieldsValue() ? operands.length - 1
                : (opcode == Opcode.STORE || opcode == Opcode.STORE_AI || opcode == Opcode.STORE_AO) ? 1
                : operands.length;
            for (int i = 0; i < operands.length; i++) {
                // For STORE_AI with r1, bp, -4 and split 1, this builds " r1 => bp, -4".
                sb.append(i == split ? " => " : i > 0 ? ", " : " ").append(operands[i]);
            }
        }
        if (comment != null) {
            sb.append("  // ").append(comment);
        }
        return sb.toString();
    }
}
