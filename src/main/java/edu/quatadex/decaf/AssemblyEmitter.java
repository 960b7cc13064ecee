/*
 * Translates an IR program into Y86-64 style assembly text and writes it to the given stream.
 * emitProgram emits a startup stub, then for each function a prologue and its translated
 * instructions, then any multiply or divide helper routines that were needed, then the global
 * data, string constants and the stack label. The private helpers map IR operands to register,
 * label and global names, and they use %r8 and %r9 as scratch registers. The helper flags and the
 * string label map are filled while functions are translated and are read only after all functions
 * are done.
 */
package edu.quatadex.decaf;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public final class AssemblyEmitter {
	private PrintStream out;
	/**
	 * Set by MUL and MULT_I so that _builtin_mult is emitted once, after all functions.
	 */
	private boolean needsMulHelper;
	/**
	 * Set by DIV so that _builtin_div is emitted once, after all functions.
	 */
	private boolean needsDivHelper;
	/**
	 * Counts the argument PUSH instructions seen since the last CALL; the push of the base pointer
	 * and POPs are not counted. After the call, %rsp is raised by 4 bytes per counted instruction.
	 */
	private int pendingPushes;
	/**
	 * Maps each distinct printed string to its label, which is _s plus the map size at first use:
	 * the first string gets _s0, the next _s1, and a repeated string reuses its label.
	 */
	private Map<String, String> stringLabels;
	/**
	 * The plain format is a four-space indent and the instruction; the commented format also pads
	 * the instruction to 40 columns before # and the IR text.
	 */
	private final String indentedFormat = "%-4s%s\n";
	private final String commentedFormat = "%-4s%-40s# %s\n";

	public AssemblyEmitter(PrintStream out) {
		this.out = out;
		this.needsMulHelper = false;
		this.needsDivHelper = false;
		this.pendingPushes = 0;
		this.stringLabels = new HashMap();
	}

	/**
	 * Section order is fixed: the jump at 0, startup at 0x100, then the functions, data at 0xa00,
	 * strings at 0xb00 and _stack at 0xf00. Because pushq lowers %rsp, the stack grows down from
	 * 0xf00.
	 */
	public void emitProgram(IrProgram program) {
		this.emitInstr(".pos 0 code");
		this.emitInstr("jmp _start");
		this.out.println();
		this.emitInstr(".pos 0x100 code");
		this.emitLabel("_start");
		// _start points %rsp at _stack, calls the function whose symbol is named main, and halts
		// when it returns.
		this.emitInstr("irmovq _stack, %rsp");
		this.emitInstr("call _main");
		this.emitInstr("halt");
		this.out.println();
		for (IrFunction function : program.functions) {
			this.emitLabel("_" + function.symbol.name);
			// The prologue saves the caller's base pointer, makes %rbp this frame's base, and
			// lowers %rsp by frameSize bytes; a frameSize of 0 reserves nothing.
			this.emitInstr("pushq %rbp");
			this.emitInstr("rrmovq %rsp, %rbp");
			if (function.frameSize > 0) {
				this.emitInstr("irmovq $" + function.frameSize + ", %r8");
				this.emitInstr("subq %r8, %rsp");
			}

			for (Instruction i : function.instructions) {
				int displacement;
				switch (i.opcode) {
					case LABEL :
						this.emitLabel(jumpLabel(i.operands[0]));
						break;
					case PUSH :
						this.emitCommentedInstr("pushq " + registerName(i.operands[0]), i.toString());
						if (i.operands[0].kind != OperandKind.BASE_REG) {
							++this.pendingPushes;
						}
						break;
					case POP :
						this.emitCommentedInstr("popq " + registerName(i.operands[0]), i.toString());
						break;
					case CALL :
						// After the call, %rsp is raised to drop the argument pushes. The counter
						// is reset even when nothing was pushed, so each call sees only its own
						// pushes.
						this.emitInstr("call _" + i.operands[0].strValue);
						if (this.pendingPushes > 0) {
							this.emitInstr("irmovq $" + 4 * this.pendingPushes + ", %r8");
							this.emitInstr("addq %r8, %rsp");
						}

						this.pendingPushes = 0;
						break;
					case NOT :
						this.emitInstr("rrmovq " + registerName(i.operands[0]) + ", %r8");
						// XOR with 1 flips the low bit, which turns 0 into 1 and 1 into 0.
						this.emitInstr("irmovq $1, %r9");
						this.emitInstr("xorq %r9, %r8");
						this.emitCommentedInstr("rrmovq %r8, " + registerName(i.operands[1]), i.toString());
						break;
					case RETURN :
						// Restoring %rsp from %rbp drops the frame and any pushes left in it; only
						// then can the caller's base pointer be popped before ret.
						this.emitInstr("rrmovq %rbp, %rsp");
						this.emitInstr("popq %rbp");
						this.emitInstr("ret");
						break;
					case PRINT :
						switch (i.operands[0].kind) {
							case INT_CONST :
								// The constant is pushed so that %rsi can hold its stack address;
								// the pop afterwards puts %rsp back where it was.
								this.emitInstr("irmovq " + i.operands[0].intValue + ", %rsi");
								this.emitCommentedInstr("pushq %rsi", i.toString());
								this.emitInstr("rrmovq %rsp, %rsi");
								this.emitCommentedInstr("iotrap 2", i.toString());
								this.emitCommentedInstr("iotrap 5", "  flush");
								this.emitInstr("popq %rsi");
								break;
							case STR_CONST :
								// %rsi gets the address of the string's label in the read-only
								// section.
								if (!this.stringLabels.containsKey(i.operands[0].strValue)) {
									this.stringLabels.put(i.operands[0].strValue, "_s"
											+ this.stringLabels.size());
								}

								this.emitInstr("irmovq " + this.stringLabels.get(i.operands[0].strValue)
										+ ", %rsi");
								this.emitCommentedInstr("iotrap 4", i.toString());
								this.emitCommentedInstr("iotrap 5", "  flush");
								break;
							case VIRTUAL_REG :
								// The register is pushed so that %rsi can point at its value in
								// memory, then popped back into itself to rebalance the stack.
								this.emitInstr("pushq " + registerName(i.operands[0]));
								this.emitInstr("rrmovq %rsp, %rsi");
								this.emitCommentedInstr("iotrap 2", i.toString());
								this.emitCommentedInstr("iotrap 5", "  flush");
								this.emitInstr("popq " + registerName(i.operands[0]));
								break;
							default :
								// Other operand kinds emit no assembly; the message goes to
								// standard output, not to the emitter's stream.
								System.out.println("Invalid value for print: " + i.operands[0].kind.toString() + ":"
										+ i.operands[0].toString());
								break;
						}
						break;
					case NOP :
					case ANNOTATION :
						break;
					case OR :
						// a | b computed as (a ^ b) + (a & b)
						this.emitInstr("rrmovq " + registerName(i.operands[0]) + ", %r8");
						this.emitInstr("xorq " + registerName(i.operands[1]) + ", %r8");
						this.emitInstr("rrmovq " + registerName(i.operands[0]) + ", %r9");
						this.emitInstr("andq " + registerName(i.operands[1]) + ", %r9");
						this.emitInstr("addq %r9, %r8");
						this.emitCommentedInstr("rrmovq %r8, " + registerName(i.operands[2]), i.toString());
						break;
					case LOAD_I :
						this.emitCommentedInstr("irmovq $" + Integer.toString(i.operands[0].intValue) + ", "
								+ registerName(i.operands[1]), i.toString());
						break;
					case I2I :
						this.emitCommentedInstr("rrmovq " + registerName(i.operands[0]) + ", "
								+ registerName(i.operands[1]), i.toString());
						break;
					case LOAD :
						this.emitCommentedInstr("mrmovq (" + registerName(i.operands[0]) + "), "
								+ registerName(i.operands[1]), i.toString());
						break;
					case LOAD_AI :
						// The operands are base, displacement and destination. A zero displacement
						// is left out, giving (%rbp) instead of 0(%rbp); 16 gives 16(%rbp).
						displacement = i.operands[1].intValue;
						this.emitCommentedInstr("mrmovq "
								+ (displacement == 0 ? "" : displacement + "") + "("
								+ registerName(i.operands[0]) + "), " + registerName(i.operands[2]), i.toString());
						break;
					case LOAD_AO :
						// The address is the sum of the two registers, formed in %r8 so neither
						// source changes.
						this.emitInstr("rrmovq " + registerName(i.operands[0]) + ", %r8");
						this.emitInstr("addq " + registerName(i.operands[1]) + ", %r8");
						this.emitCommentedInstr("mrmovq (%r8), " + registerName(i.operands[2]), i.toString());
						break;
					case STORE :
						this.emitCommentedInstr("rmmovq " + registerName(i.operands[0]) + ", ("
								+ registerName(i.operands[1]) + ")", i.toString());
						break;
					case STORE_AI :
						// The operands are value, base and displacement; a zero displacement is
						// left out, as for LOAD_AI.
						displacement = i.operands[2].intValue;
						this.emitCommentedInstr("rmmovq " + registerName(i.operands[0]) + ", "
								+ (displacement == 0 ? "" : displacement + "") + "("
								+ registerName(i.operands[1]) + ")", i.toString());
						break;
					case STORE_AO :
						// The operands are value, base and offset; the address is summed in %r8.
						this.emitInstr("rrmovq " + registerName(i.operands[1]) + ", %r8");
						this.emitInstr("addq " + registerName(i.operands[2]) + ", %r8");
						this.emitCommentedInstr("rmmovq " + registerName(i.operands[0]) + ", (%r8)", i.toString());
						break;
					case ADD :
						this.emitBinaryOp(i, "addq");
						break;
					case SUB :
						// %r8 holds the first operand and %r9 the second, so the result is
						// operands[0] minus operands[1]; for example 9 and 4 give 5.
						this.emitMulDivCall(i, "subq %r9, %r8", "%r8", "%r9", "%r8");
						break;
					case MUL :
						// The multiplier goes in %r12 and the multiplicand in %r13; the product is
						// copied back from %r14, where _builtin_mult leaves it.
						this.emitMulDivCall(i, "call _builtin_mult", "%r12", "%r13", "%r14");
						this.needsMulHelper = true;
						break;
					case DIV :
						// The dividend (first operand) goes in %r13 and the divisor in %r12, as
						// the helper computes %r14 = %r13 / %r12.
						this.emitMulDivCall(i, "call _builtin_div", "%r13", "%r12", "%r14");
						this.needsDivHelper = true;
						break;
					case MULT_I :
						// The immediate is the helper's loop count in %r12, so the register value
						// in %r13 is added that many times.
						this.emitInstr("irmovq $" + i.operands[1].intValue + ", %r12");
						this.emitInstr("rrmovq " + registerName(i.operands[0]) + ", %r13");
						this.emitCommentedInstr("call _builtin_mult", i.toString());
						this.emitInstr("rrmovq %r14, " + registerName(i.operands[2]));
						this.needsMulHelper = true;
						break;
					case ADD_I :
						// The immediate is loaded into %r8 before the copy, so the result is right
						// even when source and destination are the same register.
						this.emitInstr("irmovq $" + i.operands[1].intValue + ", %r8");
						this.emitInstr("rrmovq " + registerName(i.operands[0]) + ", " + registerName(i.operands[2]));
						this.emitCommentedInstr("addq %r8, " + registerName(i.operands[2]), i.toString());
						break;
					case AND :
						this.emitBinaryOp(i, "andq");
						break;
					case JUMP :
						this.emitCommentedInstr("jmp " + jumpLabel(i.operands[0]), i.toString());
						break;
					case CBR :
						// ANDing the register with itself sets the flags without changing it.
						// Nonzero jumps to the true label and zero jumps to the false label, so
						// control never falls through.
						this.emitCommentedInstr("andq " + registerName(i.operands[0]) + ", "
								+ registerName(i.operands[0]), i.toString());
						this.emitInstr("jne " + jumpLabel(i.operands[1]));
						this.emitInstr("jmp " + jumpLabel(i.operands[2]));
						break;
					case CMP_LT :
						this.emitConditionalSet(i, "l");
						break;
					case CMP_GE :
						this.emitConditionalSet(i, "ge");
						break;
					case CMP_EQ :
						this.emitConditionalSet(i, "e");
						break;
					case CMP_GT :
						this.emitConditionalSet(i, "g");
						break;
					case CMP_LE :
						this.emitConditionalSet(i, "le");
						break;
					case CMP_NE :
						this.emitConditionalSet(i, "ne");
						break;
					case NEG :
						// The value is negated as 0 minus the value, built in %r8 so the source
						// stays intact.
						this.emitInstr("irmovq $0, %r8");
						this.emitInstr("subq " + registerName(i.operands[0]) + ", %r8");
						this.emitCommentedInstr("rrmovq %r8, " + registerName(i.operands[1]), i.toString());
						break;
					default :
						System.out.println("Unsupported instruction: " + i.toString());
				}
			}

			this.out.println();
		}

		// shift-free multiplication by repeated addition: %r14 = %r12 * %r13
		if (this.needsMulHelper) {
			this.emitLabel("_builtin_mult");
			// Example 3 * 4: %r8 counts down 3, 2, 1, 0 while %r14 gains 4 on each pass, ending at
			// 12. %r8 and %r9 are overwritten.
			this.emitInstr("rrmovq %r12, %r8");
			this.emitInstr("irmovq $1, %r9");
			this.emitInstr("xorq %r14, %r14");
			this.emitLabel("_mul_loop");
			this.emitInstr("andq %r8, %r8");
			this.emitInstr("je _mul_done");
			this.emitInstr("addq %r13, %r14");
			this.emitInstr("subq %r9, %r8");
			this.emitInstr("jmp _mul_loop");
			this.emitLabel("_mul_done");
			this.emitInstr("ret");
			this.out.println();
		}

		// division by repeated subtraction: %r14 = %r13 / %r12
		if (this.needsDivHelper) {
			this.emitLabel("_builtin_div");
			// Each pass counts one subtraction of %r12 from %r13. For 7 / 2, %r13 runs 7, 5, 3, 1,
			// -1 while %r14 reaches 4; the negative remainder goes to _div_adjust, which takes
			// back one count to give 3. For 6 / 2 the remainder reaches 0 and 3 is returned.
			this.emitInstr("irmovq $1, %r8");
			this.emitInstr("xorq %r14, %r14");
			this.emitLabel("_div_loop");
			this.emitInstr("andq %r13, %r13");
			this.emitInstr("je _div_done");
			this.emitInstr("jl _div_adjust");
			this.emitInstr("addq %r8, %r14");
			this.emitInstr("subq %r12, %r13");
			this.emitInstr("jmp _div_loop");
			this.emitLabel("_div_adjust");
			this.emitInstr("subq %r8, %r14");
			this.emitLabel("_div_done");
			this.emitInstr("ret");
			this.out.println();
		}

		this.emitInstr(".pos 0xa00 data");
		// Only symbols with GLOBAL storage get data space.
		for (Symbol s : program.symbolTable.getAllSymbols()) {
			if (s.storage == StorageKind.GLOBAL) {
				this.emitGlobal(s);
			}
		}

		this.out.println();
		this.emitInstr(".pos 0xb00 rodata");
		// Labels come out in HashMap iteration order, not first-use order; this does not matter,
		// because each print uses the string's own label.
		for (String s : this.stringLabels.keySet()) {
			this.emitLabel(this.stringLabels.get(s));
			// Backslashes are doubled first, so the backslashes added later for newline, tab and
			// quote escapes are not doubled again.
			this.emitInstr(".string \""
					+ s.replaceAll("\\\\", "\\\\\\\\").replaceAll("\n", "\\\\n").replaceAll("\t", "\\\\t")
							.replaceAll("\"", "\\\\\"") + "\"");
		}

		this.emitInstr(".pos 0xf00 stack");
		this.emitLabel("_stack");
		this.out.println();
	}

	/**
	 * Throws for any operand that is not a virtual register; the arithmetic helpers check all
	 * three operands before emitting anything.
	 */
	private static void checkVirtualRegister(Operand operand) {
		if (operand.kind != OperandKind.VIRTUAL_REG) {
			throw new RuntimeException("Operand \"" + operand.toString() + "\" is not a virtual register");
		}
	}

	/**
	 * Each target instruction overwrites its second register, so the case depends on which source
	 * the destination matches. r2 = r0 + r1 gives rrmovq %rcx, %r10 then addq %rdx, %r10, while r0
	 * = r0 + r1 gives only addq %rdx, %rcx. The second branch swaps the sources, which gives the
	 * same result only because its callers, ADD and AND, are commutative.
	 */
	private void emitBinaryOp(Instruction i, String opcode) {
		checkVirtualRegister(i.operands[0]);
		checkVirtualRegister(i.operands[1]);
		checkVirtualRegister(i.operands[2]);
		if (i.operands[0].id == i.operands[2].id) {
			this.emitCommentedInstr(opcode + " " + registerName(i.operands[1]) + ", " + registerName(i.operands[0]), i.toString());
		} else if (i.operands[1].id == i.operands[2].id) {
			this.emitCommentedInstr(opcode + " " + registerName(i.operands[0]) + ", " + registerName(i.operands[1]), i.toString());
		} else {
			this.emitInstr("rrmovq " + registerName(i.operands[0]) + ", " + registerName(i.operands[2]));
			this.emitCommentedInstr(opcode + " " + registerName(i.operands[1]) + ", " + registerName(i.operands[2]), i.toString());
		}

	}

	/**
	 * Copies the sources into reg0 and reg1, emits op, then copies reg2 into the destination. The
	 * helpers called here overwrite %r8 and %r9 but not r0-r3.
	 */
	private void emitMulDivCall(Instruction i, String op, String reg0, String reg1, String reg2) {
		checkVirtualRegister(i.operands[0]);
		checkVirtualRegister(i.operands[1]);
		checkVirtualRegister(i.operands[2]);
		this.emitInstr("rrmovq " + registerName(i.operands[0]) + ", " + reg0);
		this.emitInstr("rrmovq " + registerName(i.operands[1]) + ", " + reg1);
		this.emitInstr(op);
		this.emitInstr("rrmovq " + reg2 + ", " + registerName(i.operands[2]));
	}

	/**
	 * The flags come from operands[0] minus operands[1] in %r8. xorq also sets flags, so %r12 must
	 * be zeroed before the subtraction; irmovq does not set them. Example 3 < 5: 3 - 5 = -2, so
	 * cmovl copies 1 into %r12; when the condition fails, the result stays 0.
	 */
	private void emitConditionalSet(Instruction i, String cond) {
		checkVirtualRegister(i.operands[0]);
		checkVirtualRegister(i.operands[1]);
		checkVirtualRegister(i.operands[2]);
		this.emitInstr("rrmovq " + registerName(i.operands[0]) + ", %r8");
		this.emitInstr("xorq %r12, %r12");
		this.emitInstr("irmovq $1, %r9");
		this.emitCommentedInstr("subq " + registerName(i.operands[1]) + ", %r8", i.toString());
		this.emitInstr("cmov" + cond + " %r9, %r12");
		this.emitInstr("rrmovq %r12, " + registerName(i.operands[2]));
	}

	/**
	 * Reserves symbol.size bytes as zeroed 8-byte words, rounded up: size 12 gives two words, and
	 * size 0 gives only the label.
	 */
	private void emitGlobal(Symbol symbol) {
		this.emitLabel("_" + symbol.name);
		int i = 0;

		while (i < symbol.size) {
			this.emitInstr(".quad 0");
			i += 8;
		}

	}

	private void emitLabel(String label) {
		this.out.println(label + ":");
	}

	private void emitInstr(String instr) {
		this.out.printf(this.indentedFormat, "", instr);
	}

	private void emitCommentedInstr(String instr, String comment) {
		this.out.printf(this.commentedFormat, "", instr, comment);
	}

	/**
	 * Label operand 7 becomes _lbl7, the same name for the LABEL definition and for every jump to
	 * it.
	 */
	private static String jumpLabel(Operand operand) {
		if (operand.kind != OperandKind.JUMP_LABEL) {
			throw new RuntimeException("Operand \"" + operand.toString() + " is not a valid jump label");
		} else {
			return "_lbl" + Integer.toString(operand.id);
		}
	}

	/**
	 * Only virtual registers 0-3 map to physical registers. An id of 4 or more throws; a negative
	 * id, or a kind not listed, yields the text INVALID. A global becomes its name with a leading
	 * underscore, the label that emitGlobal defines.
	 */
	private static String registerName(Operand operand) {
		String name = "INVALID";
		switch (operand.kind) {
			case VIRTUAL_REG :
				if (operand.id >= 4) {
					throw new RuntimeException("Invalid register: " + operand.toString()
							+ " (must be r0-r3 for translation to physical register)");
				}

				switch (operand.id) {
					case 0 :
						name = "%rcx";
						break;
					case 1 :
						name = "%rdx";
						break;
					case 2 :
						name = "%r10";
						break;
					case 3 :
						name = "%r11";
						break;
					default :
						break;
				}
				break;
			case BASE_REG :
				name = "%rbp";
				break;
			case STACK_REG :
				name = "%rsp";
				break;
			case GLOBAL :
				name = "_" + operand.strValue;
				break;
			case RETURN_REG :
				name = "%rax";
		}

		return name;
	}
}
