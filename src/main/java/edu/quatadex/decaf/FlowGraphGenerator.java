/*
 * Walks each function's basic blocks depth-first and calls the processBlock hook once per block,
 * with currentBlock pointing at that block. It then lays the blocks out breadth-first from the
 * entry block into one instruction list per function. Because that order need not place a block
 * right after its successor, a block that does not end in JUMP or CBR gets an explicit JUMP to its
 * first successor's label. Subclasses override processBlock and may call reserveStackSlot from it,
 * which relies on the currentFunction and currentBlock that flatten sets before each traversal.
 */
package edu.quatadex.decaf;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

public abstract class FlowGraphGenerator {
    public int registers;

    /**
     * Set by flatten before each traversal; reserveStackSlot reads its frame size and instruction
     * list, so it only works while flatten is running.
     */
    private IrFunction currentFunction;
    public BasicBlock currentBlock;

    /**
     * Never cleared, so on one instance each block reaches processBlock at most once, even across
     * several flatten calls.
     */
    private Set<BasicBlock> visitedBlocks;

    public FlowGraphGenerator(int registers) {
        this.registers = registers;
        this.currentFunction = null;
        this.currentBlock = null;
        this.visitedBlocks = new HashSet<>();
    }

    public final void flatten(IrProgram program) {
        for (IrFunction function : program.functions) {
            BasicBlock entryBlock = function.getEntryBlock();
            this.currentFunction = function;
            // Traversal runs before layout so that any instructions processBlock inserts into
            // block lists are copied into the flattened list below.
            traverseBlocks(entryBlock);

            // lay out the blocks breadth-first into a single instruction list
            Set<BasicBlock> visited = new HashSet<>();
            Queue<BasicBlock> queue = new ArrayDeque<>();
            function.instructions = new ArrayList<>();
            queue.add(function.getEntryBlock());
            while (!queue.isEmpty()) {
                BasicBlock block = queue.poll();
                // Two predecessors can both queue a block before it is polled, so the second copy
                // is dropped here.
                if (visited.contains(block)) {
                    continue;
                }

                // Overwritten on every instruction, so it reflects only the last one; an empty
                // block leaves it false.
                boolean endsWithJump = false;
                for (Instruction instruction : block.instructions) {
                    function.instructions.add(instruction);
                    endsWithJump = instruction.opcode == Opcode.JUMP || instruction.opcode == Opcode.CBR;
                }

                // a block that falls through needs an explicit jump to its first successor
                if (!endsWithJump && block.successors.size() > 0) {
                    // The first successor is taken as the fallthrough target; it must begin with a
                    // LABEL, whose id the new jump reuses.
                    BasicBlock target = block.successors.get(0);
                    if (target.instructions.size() == 0) {
                        throw new RuntimeException("Target of fallthrough edge is empty");
                    }
                    Instruction label = target.instructions.get(0);
                    if (label.opcode != Opcode.LABEL) {
                        throw new RuntimeException("Target of fallthrough edge is not a label");
                    }
                    Operand[] operands = new Operand[1];
                    operands[0] = Operand.newLabel();
                    operands[0].id = label.operands[0].id;
                    function.instructions.add(new Instruction(Opcode.JUMP, operands, "new jump"));
                }

                visited.add(block);
                for (BasicBlock successor : block.successors) {
                    if (!visited.contains(successor)) {
                        queue.add(successor);
                    }
                }
            }
        }
    }

    private void traverseBlocks(BasicBlock block) {
        this.currentBlock = block;
        processBlock(block);
        this.visitedBlocks.add(block);

        for (BasicBlock successor : block.successors) {
            if (this.visitedBlocks.contains(successor)) {
                continue;
            }

            traverseBlocks(successor);
        }
    }

    public void processBlock(BasicBlock block) {
    }

    /**
     * Adds a 4-byte slot. With frameSize 8 it becomes 12, and the first ADD_I whose first and
     * third operands are the stack register has its constant lowered by 4 (for example -8 to -12).
     * A STORE_AI of the source register to BP-12 is inserted at instructionIndex in currentBlock,
     * shifting later instructions there by one, and 12 is returned.
     */
    public final int reserveStackSlot(int instructionIndex, int sourceRegister, String comment) {
        this.currentFunction.frameSize += 4;

        // grow the stack adjustment by the new slot
        for (Instruction instruction : this.currentFunction.instructions) {
            if (instruction.opcode == Opcode.ADD_I
                    && instruction.operands[0].kind == OperandKind.STACK_REG
                    && instruction.operands[2].kind == OperandKind.STACK_REG) {
                instruction.operands[1] = Operand.newIntConst(instruction.operands[1].intValue - 4);
                break;
            }
        }

        Operand[] operands = new Operand[3];
        operands[0] = Operand.newVirtualReg();
        operands[0].id = sourceRegister;
        operands[1] = Operand.BP;
        operands[2] = Operand.newIntConst(-this.currentFunction.frameSize);
        this.currentBlock.instructions.add(instructionIndex, new Instruction(Opcode.STORE_AI, operands, comment));

        return this.currentFunction.frameSize;
    }
}
