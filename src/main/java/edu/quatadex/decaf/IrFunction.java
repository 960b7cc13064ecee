/*
 * Holds one function's symbol, frame size and linear instruction list, and derives a control-flow
 * graph of basic blocks from that list on demand. getEntryBlock builds the blocks on first use and
 * caches them, so instructions added later are not reflected. The emitter reads instructions and
 * frameSize directly, without the blocks.
 */
package edu.quatadex.decaf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IrFunction {
	public Symbol symbol;
	public int frameSize;
	public List<Instruction> instructions;
	private BasicBlock entryBlock;
	private List<BasicBlock> blocks;

	public IrFunction(Symbol funcSymbol) {
		this.symbol = funcSymbol;
		this.frameSize = 0;
		this.instructions = new ArrayList();
		this.entryBlock = null;
		this.blocks = new ArrayList();
	}

	public final BasicBlock getEntryBlock() {
		if (this.entryBlock == null) {
			this.buildBlocks();
		}

		return this.entryBlock;
	}

	/**
	 * Every jump and branch target must appear as a LABEL in this function; a missing one gives a
	 * null target and a NullPointerException while edges are wired.
	 */
	private void buildBlocks() {
		Map<Integer, BasicBlock> labelToBlock = new HashMap<>();
		BasicBlock currentBlock = BasicBlock.newBlock();
		this.entryBlock = currentBlock;
		this.blocks.add(this.entryBlock);

		// a new block starts at every label and after every jump or branch
		for (int i = 0; i < this.instructions.size(); ++i) {
			Instruction instr = this.instructions.get(i);
			if (instr.opcode == Opcode.LABEL
					|| i > 0 && this.instructions.get(i - 1).opcode == Opcode.JUMP
					|| i > 0 && this.instructions.get(i - 1).opcode == Opcode.CBR) {
				// The first instruction always stays in the entry block, so a leading label names
				// the entry block and the entry block is never left empty.
				if (i > 0) {
					currentBlock = BasicBlock.newBlock();
					this.blocks.add(currentBlock);
				}
			}

			// only a label names a block
			if (instr.opcode == Opcode.LABEL) {
				labelToBlock.put(instr.operands[0].id, currentBlock);
			}

			currentBlock.instructions.add(instr);
		}

		for (int ix = 0; ix < this.blocks.size(); ++ix) {
			BasicBlock block = this.blocks.get(ix);

			for (Instruction instr : block.instructions) {
				if (instr.opcode == Opcode.JUMP) {
					BasicBlock target = labelToBlock.get(instr.operands[0].id);
					block.successors.add(target);
					target.predecessors.add(block);
				}

				if (instr.opcode == Opcode.CBR) {
					BasicBlock target = labelToBlock.get(instr.operands[1].id);
					block.successors.add(target);
					target.predecessors.add(block);
					BasicBlock otherTarget = labelToBlock.get(instr.operands[2].id);
					block.successors.add(otherTarget);
					otherTarget.predecessors.add(block);
				}
			}

			// fall through into the next block unless the block ends with a jump or branch
			if (block.instructions.size() > 0 && ix < this.blocks.size() - 1) {
				Instruction lastInstr = block.instructions.get(block.instructions.size() - 1);
				BasicBlock nextBlock = this.blocks.get(ix + 1);
				if (lastInstr.opcode != Opcode.JUMP && lastInstr.opcode != Opcode.CBR) {
					block.successors.add(nextBlock);
					nextBlock.predecessors.add(block);
				}
			}
		}

	}

	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.symbol.name + ":");
		for (Instruction i : this.instructions) {
			sb.append("\n");
			sb.append(i.toString());
		}

		return sb.toString();
	}
}
