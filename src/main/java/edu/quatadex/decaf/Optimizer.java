/*
 * Removes, in place in each function's instruction list, every JUMP that is directly followed by
 * its own target label, since control reaches that label anyway.
 */
package edu.quatadex.decaf;

import java.util.List;

/** Local (peephole) optimizations of the ILOC code, run before the basic blocks are built. */
public final class Optimizer {

    /** Drops every JUMP whose target label is the very next instruction. */
    public void optimize(IrProgram program) {
        for (IrFunction function : program.functions) {
            List<Instruction> code = function.instructions;
            // Backwards, so a removal does not shift the instructions still to be checked.
            for (int i = code.size() - 2; i >= 0; i--) {
                Instruction jump = code.get(i);
                Instruction label = code.get(i + 1);
                if (jump.opcode == Opcode.JUMP && label.opcode == Opcode.LABEL
                        && jump.operands[0].id == label.operands[0].id) {
                    code.remove(i);
                }
            }
        }
    }
}
