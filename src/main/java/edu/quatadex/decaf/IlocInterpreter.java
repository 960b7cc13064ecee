/*
 * Executes a program's ILOC code after register allocation. run gives each global an address from
 * 0 upward and puts every function's instructions into one list, recording where each function and
 * label starts. It then pushes -1 and jumps into main. execute fetches instructions by index and
 * changes registers, BP, SP and RET through value and set, and memory through push, load and the
 * STORE cases. Calls and returns share one stack that grows down, so the loop ends when main's
 * RETURN pops the -1, and getResult then reads RET.
 */
package edu.quatadex.decaf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the ILOC code of a program after register allocation, starting at main, and prints what
 * the program prints.
 */
public final class IlocInterpreter {
    /** The stack grows down from this address; the globals lie from address 0 up. */
    private static final int STACK_TOP = 0x1000000;

    private final boolean trace;
    /** Every function's code, one after another; a code address is an index in it. */
    private final List<Instruction> code = new ArrayList<Instruction>();
    /** The address of each function's first instruction. */
    private final Map<String, Integer> functions = new HashMap<String, Integer>();
    /** The address of each label (label ids are unique in a program). */
    private final Map<Integer, Integer> labels = new HashMap<Integer, Integer>();
    private final Map<String, Integer> globals = new HashMap<String, Integer>();
    /**
     * Virtual registers by id; a register never written reads 0, like memory.
     */
    private final Map<Integer, Integer> registers = new HashMap<Integer, Integer>();
    /** Words by byte address; a word never written reads 0. */
    private final Map<Integer, Integer> memory = new HashMap<Integer, Integer>();
    /**
     * BP and SP both start at STACK_TOP, so the first push writes the word at STACK_TOP - 4.
     */
    private int bp = STACK_TOP;
    private int sp = STACK_TOP;
    private int ret = 0;

    /** With trace on, each instruction is printed before it runs. */
    public IlocInterpreter(boolean trace) {
        this.trace = trace;
    }

    /** Lays out the globals, then runs main as if called from address -1, where it stops. */
    public void run(IrProgram program) {
        // Globals get consecutive addresses in symbol-table order, each moving on by its byte
        // size: an int and then an array of 10 ints lie at 0 and 4, and the next free address is
        // 44.
        int address = 0;
        for (Symbol symbol : program.symbolTable.getAllSymbols()) {
            if (symbol.storage == StorageKind.GLOBAL) {
                globals.put(symbol.name, address);
                address += symbol.size;
            }
        }
        for (IrFunction function : program.functions) {
            // The entry is taken before the function's first instruction is added, so it is that
            // instruction's index in the shared list.
            functions.put(function.symbol.name, code.size());
            for (Instruction instruction : function.instructions) {
                if (instruction.opcode == Opcode.LABEL) {
                    // Recorded before the add, so a label maps to its own index; a jump there runs
                    // the LABEL, which does nothing.
                    labels.put(instruction.operands[0].id, code.size());
                }
                code.add(instruction);
            }
        }
        // The -1 sits where CALL would put a return address, so main's RETURN sets pc to -1 and
        // the loop stops.
        push(-1);
        execute(functions.get("main"));
    }

    /** Main's return value: what RET holds after main returns. */
    public int getResult() {
        return ret;
    }

    /**
     * Runs the code from pc until a RETURN pops -1. CALL pushes the return slot (the address of
     * the caller's next instruction), and RETURN pops it into pc.
     */
    private void execute(int pc) {
        // A negative pc ends the run; the -1 pushed by run is popped into pc by main's final
        // RETURN.
        while (pc >= 0) {
            Instruction instruction = code.get(pc++);
            if (trace) {
                System.out.println(instruction);
            }
            Operand[] o = instruction.operands;
            switch (instruction.opcode) {
            case RETURN:
                // The return address is the word at SP, so the callee must leave SP where CALL
                // left it before returning.
                pc = load(sp);
                sp += 4;
                break;
            case CALL:
                // pc was already advanced by the fetch, so the saved address is the instruction
                // after the CALL.
                push(pc);
                pc = functions.get(o[0].strValue);
                break;
            case JUMP:
                pc = labels.get(o[0].id);
                break;
            case CBR:
                // Any nonzero condition takes the second operand's label, and zero takes the
                // third.
                pc = labels.get(value(o[0]) != 0 ? o[1].id : o[2].id);
                break;
            case PUSH:
                push(value(o[0]));
                break;
            case POP:
                set(o[0], load(sp));
                sp += 4;
                break;
            case PRINT:
                // String constants print as their text and anything else as its decimal value,
                // with no newline added.
                System.out.print(o[0].kind == OperandKind.STR_CONST ? o[0].strValue : "" + value(o[0]));
                break;
            case I2I:
            case LOAD_I:
                set(o[1], value(o[0]));
                break;
            case LOAD_AI:
            case LOAD_AO:
                set(o[2], load(value(o[0]) + value(o[1])));
                break;
            case STORE_AI:
            case STORE_AO:
                // The operands are ordered value, base, offset, matching the text form "storeai r1
                // => bp, -4".
                memory.put(value(o[1]) + value(o[2]), value(o[0]));
                break;
            case NOT:
                set(o[1], value(o[0]) == 0 ? 1 : 0);
                break;
            case NEG:
                set(o[1], -value(o[0]));
                break;
            case ADD: case ADD_I: case SUB: case MUL: case MULT_I: case DIV: case AND: case OR:
            case CMP_LT: case CMP_LE: case CMP_GT: case CMP_GE: case CMP_EQ: case CMP_NE:
                set(o[2], compute(instruction.opcode, value(o[0]), value(o[1])));
                break;
            default:
                // LABEL, NOP and ANNOTATION do nothing.
                break;
            }
        }
    }

    /** The value of a binary operation; booleans are 0 and 1, and DIV truncates toward zero. */
    private static int compute(Opcode opcode, int a, int b) {
        switch (opcode) {
        case ADD: case ADD_I: return a + b;
        case SUB:    return a - b;
        case MUL: case MULT_I: return a * b;
        case DIV:    return a / b;
        case AND:    return a & b;
        case OR:     return a | b;
        case CMP_LT: return a < b ? 1 : 0;
        case CMP_LE: return a <= b ? 1 : 0;
        case CMP_GT: return a > b ? 1 : 0;
        case CMP_GE: return a >= b ? 1 : 0;
        case CMP_EQ: return a == b ? 1 : 0;
        // Of the opcodes execute passes in, only CMP_NE reaches this default.
        default:     return a != b ? 1 : 0;
        }
    }

    private void push(int value) {
        // SP drops 4 before the write, so SP names the newest word on the stack.
        sp -= 4;
        memory.put(sp, value);
    }

    private int load(int address) {
        return memory.getOrDefault(address, 0);
    }

    /** A register's content, a constant, or a global's address. */
    private int value(Operand operand) {
        switch (operand.kind) {
        // A virtual register that was never written reads 0.
        case VIRTUAL_REG: return registers.getOrDefault(operand.id, 0);
        case BASE_REG:    return bp;
        case STACK_REG:   return sp;
        case RETURN_REG:  return ret;
        // A GLOBAL operand yields the address that run laid out, not the value stored there.
        case GLOBAL:      return globals.get(operand.strValue);
        default:          return operand.intValue;
        }
    }

    private void set(Operand operand, int value) {
        switch (operand.kind) {
        case BASE_REG:   bp = value; break;
        case STACK_REG:  sp = value; break;
        case RETURN_REG: ret = value; break;
        // Every other kind is stored by id as a virtual register.
        default:         registers.put(operand.id, value);
        }
    }
}
