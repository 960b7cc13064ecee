/*
 * A basic block node: a straight run of instructions, its predecessor and successor blocks, and
 * gen, kill, in and out operand sets that start empty.
 */
package edu.quatadex.decaf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BasicBlock {
	/**
	 * A shared counter, so block ids start at 1 and are unique across all functions.
	 */
	private static int nextId = 1;
	public int id;
	public List<BasicBlock> predecessors;
	public List<BasicBlock> successors;
	public List<Instruction> instructions;
	public Set<Operand> genSet;
	public Set<Operand> killSet;
	public Set<Operand> inSet;
	public Set<Operand> outSet;

	public static BasicBlock newBlock() {
		return new BasicBlock(nextId++);
	}

	private BasicBlock(int id) {
		this.id = id;
		this.predecessors = new ArrayList();
		this.successors = new ArrayList();
		this.instructions = new ArrayList();
		this.genSet = new HashSet();
		this.killSet = new HashSet();
		this.inSet = new HashSet();
		this.outSet = new HashSet();
	}
}
