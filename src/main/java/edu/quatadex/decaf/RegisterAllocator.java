package edu.quatadex.decaf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Allocation is local to each block: all state is reset per block, and a victim is chosen by
 * farthest next use.
 */
public final class RegisterAllocator extends FlowGraphGenerator {
  /**
   * Sentinel returned by nextUseDistance when the value is not used again in the block.
   */
  private final int INFINITE_DISTANCE = 9999999;
  private int currentIndex;
  private int[] registerOwner;
  private int[] registerDistance;
  private boolean[] registerFree;
  private Stack<Integer> freeRegisters;
  private Map<Integer, Integer> spillOffsets;

  /** Constructs a new register allocator. */
  public RegisterAllocator(int registers) {
    super(registers);
  }

  @Override
  public final void processBlock(BasicBlock block) {

    if (block == null)
      throw new IllegalArgumentException("Invalid block");
    // Initialize the register array to -1 since none are allocated to
    // virtual regs
    registerOwner = new int[registers];
    registerDistance = new int[registers];
    registerFree = new boolean[registers];
    // Initialize the free list to initially include all physical regs
    freeRegisters = new Stack();
    // Initialize the list of spill locations to be empty since no regs
    // have been spilled
    spillOffsets = new HashMap();
    // Pushing from high to low leaves register 0 on top of the free stack.
    for (int i = registers - 1; i >= 0; i--) {
      registerOwner[i] = -1;
      registerDistance[i] = -1;
      registerFree[i] = true;
      freeRegisters.push(i);
    }
    // Iterate over instructions in the block...
    currentIndex = 0;
    while (currentIndex < block.instructions.size()) {
      Instruction instruction = block.instructions.get(currentIndex);
      // Make sure every used virtual register is in a physical register,
      // and free the register if the value is not used again
      for (Operand use : instruction.getUses()) {
        if (use.kind == OperandKind.VIRTUAL_REG) {
          // The operand id is rewritten in place from a virtual number to a physical register
          // number.
          use.id = ensureInRegister(use.id);
          // -1 keeps the register from being chosen as a spill victim for the next operand.
          registerDistance[use.id] = -1;
        }
      }
      for (Operand use : instruction.getUses()) {
        if (use.kind == OperandKind.VIRTUAL_REG) {
          registerDistance[use.id] = nextUseDistance(registerOwner[use.id]);
          // A value with no later use is freed after all the uses are in registers and before the
          // defs are handled, so a def in the same instruction can reuse its register.
          // A register already freed for an earlier use of the same value is not freed twice.
          if (registerDistance[use.id] == INFINITE_DISTANCE && !registerFree[use.id]) {
            registerOwner[use.id] = -1;
            registerDistance[use.id] = -1;
            registerFree[use.id] = true;
            freeRegisters.push(use.id);
          }
        }
      }
      for (Operand def : instruction.getDefs()) {
        if (def.kind == OperandKind.VIRTUAL_REG) {
          // A value that is still held keeps its register, so no stale copy is left behind.
          def.id = ensureInRegister(def.id);
          registerDistance[def.id] = nextUseDistance(registerOwner[def.id]);
        }
      }
      // If calling a function, store all allocated regs since
      // the function call will overwrite them
      if (instruction.opcode == Opcode.CALL) {
        // Every owned register is spilled, so values needed after the call are reloaded from their
        // stack slots by ensureInRegister.
        for (int i = 0; i < registers; i++) {
          if (registerOwner[i] != -1) {
            spillRegister(i);
            freeRegisters.push(i);
          }
        }
      }
      currentIndex++;
    }
  }

  /**
   * Returns a register containing virtual register <code>virtual</code>. If it
   * was previously spilled, unspill it.
   * 
   * @param virtual
   *          number of virtual register to ensure is in a physical register
   * @return the physical register containing the virtual register
   */

  private int ensureInRegister(int virtual) {
    for (int i = 0; i < registers; i++) {
      if (registerOwner[i] == virtual) {
        return i;
      }
    }

    int returnRegister = allocateRegister(virtual);

    if (spillOffsets.containsKey(virtual)) {
      int offset = spillOffsets.get(virtual);
      Operand src = Operand.BP;
      // The slot lies below BP: a recorded offset of 8 loads from BP - 8.
      Operand offs = Operand.newIntConst(-offset);
      Operand dest = Operand.newVirtualReg();
      dest.id = returnRegister;

      Instruction instruction = new Instruction(Opcode.LOAD_AI,
          new Operand[] { src, offs, dest },
          "load spilled r" + registerOwner[returnRegister]);

      currentBlock.instructions.add(currentIndex, instruction);
      // The load was inserted at currentIndex, so the index is bumped to stay on the instruction
      // being processed.
      currentIndex++;
    }
    return returnRegister;
  }

  /**
   * Returns an unassigned physical register for virtual register
   * <code>virtual</code>.
   * 
   * @param virtual
   *          number of virtual register needing allocation
   * @return the physical register containing the virtual register
   */
  private int allocateRegister(int virtual) {
    int returnRegister = 0;

    if (freeRegisters.size() > 0) {
      // The register actually returned is the lowest-numbered one with no owner, which is not
      // necessarily the value popped.
      returnRegister = freeRegisters.pop();
      for (int i = 0; i < registers; i++) {
        if (registerOwner[i] == -1) {
          returnRegister = i;
          break;
        }
      }
    } else {
      // With no free register, the register whose next use is farthest is spilled. Distances {5,
      // 12, 9} pick R1.
      returnRegister = 0;
      for (int i = 1; i < registers; i++) {
        if (registerDistance[i] > registerDistance[returnRegister]) {
          returnRegister = i;
        }
      }
      spillRegister(returnRegister);
    }
    // Record the new owner of the register
    registerOwner[returnRegister] = virtual;
    registerDistance[returnRegister] = -1;
    registerFree[returnRegister] = false;

    return returnRegister;
  }

  /**
   * Inserts a store before the current instruction and records its slot under the virtual number,
   * which ensureInRegister later looks up.
   */
  private void spillRegister(int register) {
    // Place a new spill store operation in the instruction stream
    // located before "instruction.index"
    spillOffsets.put(
        registerOwner[register],
        reserveStackSlot(currentIndex, register, "store spilled r"
            + registerOwner[register]));
    // Bump the "instruction.index" variable to reflect the new
    // location of the current instruction in the block
    currentIndex++;
    registerOwner[register] = -1;
    registerDistance[register] = -1;
    registerFree[register] = true;
  }

  /**
   * Returns the absolute index of the next later instruction that mentions r. Later instructions
   * are not rewritten yet, so their ids are still virtual numbers.
   */
  private int nextUseDistance(int r) {
    // Return the instruction index of "r"'s next use
    for (int i = currentIndex + 1; i < currentBlock.instructions.size(); i++) {
      Instruction instr = currentBlock.instructions.get(i);
      for (int x = 0; x < instr.operands.length; x++) {
        Operand arg = instr.operands[x];
        if (arg.kind == OperandKind.VIRTUAL_REG) {
          if (arg.id == r) {
            return i;
          }
        }
      }
    }
    return INFINITE_DISTANCE;
  }
}
