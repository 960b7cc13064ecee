package edu.quatadex.decaf;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class emits an x86 assembly program for a given intermediate
 * representation.
 */

public final class X86Emitter {

    /**
     * List of string literals in the program
     */
    private List strings;

    /**
     * Output stream to print assembly code to
     */
    private PrintStream out;

    /**
     * Size of buffer used to convert an int to a string
     */
    private final int intBufferSize = 24;

    /**
     * Do we use itoa?
     */
    private boolean needsItoa;

    /**
     * Are we using register arguments or stack arguments?
     */
    private boolean registerArgs;

    /**
     * Instruction format (opcode followed by operand)
     */
    private final String instructionFormat = "%-8s%s\n";

    /**
     * Comment format (instruction followed by aligned comment)
     */
    private final String commentFormat = "%-8s%-40s; %s\n";

    /**
     * Constructor
     * 
     * @param out
     *            output stream
     */
    public X86Emitter(PrintStream out) {
        strings = new ArrayList();
        this.out = out;
        this.needsItoa = false;
        this.registerArgs = false;
    }

    /**
     * Use register-based arg passing.
     */
    public final void useRegisterArgs() {
        // This setting only changes how write syscalls pass their arguments.
        registerArgs = true;
    }

    /**
     * Top-level method to emit x86 assembly to the output stream
     * 
     * @param program
     *            the program to compile
     */
    public final void emit(IrProgram program) {
        // Nasm header
        emitInstruction("section .text");
        emitInstruction("global _start");
        out.println();

        // driver
        emitLabel("_start");
        // _main's return value arrives in eax and becomes the exit code.
        emitInstruction("call _main"); // note _main convention
        emitCommentedInstruction("push eax", "save exit code");
        // The 4-byte slot matches the stack layout the write syscall builds before its int 0x80.
        emitCommentedInstruction("sub esp, 4", "align stack");
        emitCommentedInstruction("mov ebx, eax", "exit code for register arguments");
        emitInstruction("mov eax, 1");
        emitCommentedInstruction("int 0x80", "make exit system call");
        out.println();

        // IR functions to assembly
        Iterator functionIterator = program.functions.iterator();
        while (functionIterator.hasNext()) {
            IrFunction function = (IrFunction) functionIterator.next();
            // The global directive must name the same underscore-prefixed label that emitFunction
            // writes.
            emitInstruction("global _" + function.symbol.name);
            emitFunction(function);
            out.println();
        }

        // helper functions
        if (needsItoa) {
            emitLabel("_itoa");
            emitInstruction("push ebp");
            emitInstruction("mov ebp, esp");
            emitCommentedInstruction("sub esp, 4", "local var i");
            emitCommentedInstruction("mov eax, [ebp+8]", "load value to convert");
            // Digits are written backwards from the end of the 24-byte buffer; a 32-bit value
            // needs at most 10 of them and a minus sign.
            emitCommentedInstruction("lea edi, [_istr+" + intBufferSize + "]", "string pointer");
            emitCommentedInstruction("mov esi, 10", "base 10");
            emitCommentedInstruction("mov [ebp-4], dword 0", "i=0");
            emitInstruction("cmp eax, 0");
            emitInstruction("jge _itoa_loop");
            emitCommentedInstruction("neg eax", "convert the magnitude");
            emitLabel("_itoa_loop");
            // idiv divides edx:eax, so edx must be cleared before every division.
            emitCommentedInstruction("xor edx, edx", "clear edx");
            emitCommentedInstruction("idiv esi", "extract digit + remainder");
            emitCommentedInstruction("add edx, 48", "convert to ASCII");
            emitInstruction("dec edi");
            emitCommentedInstruction("mov byte [edi], dl", "save character");
            emitCommentedInstruction("inc dword [ebp-4]", "i=i+1");
            // The loop runs at least once, so 0 still produces the single digit "0".
            emitInstruction("cmp eax, 0");
            emitInstruction("jnz _itoa_loop");
            emitInstruction("cmp dword [ebp+8], 0");
            emitInstruction("jge _itoa_done");
            emitInstruction("dec edi");
            emitCommentedInstruction("mov byte [edi], 45", "save minus sign");
            emitCommentedInstruction("inc dword [ebp-4]", "i=i+1");
            emitLabel("_itoa_done");
            // The caller reads the start of the digits from eax and their count from ecx.
            emitCommentedInstruction("mov eax, edi", "return string pointer");
            emitCommentedInstruction("mov ecx, [ebp-4]", "save str length");
            emitInstruction("leave");
            emitInstruction("ret");
            out.println();
        }

        // data section
        emitInstruction("section .data");
        for (int i = 0; i < strings.size(); i++) {
            String s = (String) strings.get(i);

            // replace double quotes with ",34," and newlines with ",10,"
            String nasmFormat = s.replace("\"", "\",34,\"").replaceAll("\\n", "\",10,\"");

            // put the string in double quotes and null-terminate it
            nasmFormat = "\"" + nasmFormat + "\",0";

            // print the string using the constructed name (scheme: _strINDEX)
            emitData("_str" + i, "db " + nasmFormat);

            // print out length (scheme: _lenINDEX)
            emitData("_len" + i, "equ $-_str" + i + "-1");
        }
        out.println();

        // BSS section
        emitInstruction("section .bss");
        if (needsItoa) {
            emitData("_istr", "resb " + intBufferSize);
        }
        List symbols = program.symbolTable.getAllSymbols();
        Iterator symbolsIterator = symbols.iterator();
        while (symbolsIterator.hasNext()) {
            Symbol sym = (Symbol) symbolsIterator.next();

            if (sym.storage == StorageKind.GLOBAL) {
                // Symbol size is in bytes and resd reserves dwords; a 12-byte global reserves 3.
                emitData("_" + sym.name, "resd " + (sym.size / 4)); // global
            }
        }
        out.println();
    }

    /**
     * Emit a function
     * 
     * @param function
     *            the function to emit
     */
    private void emitFunction(IrFunction function) {

        emitLabel("_" + function.symbol.name);

        // go through all the instructions one by one
        Iterator instructionIterator = function.instructions.iterator();
        while (instructionIterator.hasNext()) {
            Instruction instruction = (Instruction) instructionIterator.next();

            switch (instruction.opcode) {
            case I2I:
                // A move between the same virtual register emits nothing; operand 1 is the
                // destination.
                if (instruction.operands[0].id != instruction.operands[1].id) {
                    emitInstruction("mov " + physicalRegister(instruction.operands[1]) + ", "
                            + physicalRegister(instruction.operands[0]));
                }
                break;
            case ADD_I:
                // edi holds the sum so the source register is left unchanged: destination = source
                // + immediate.
                emitInstruction("mov edi, " + physicalRegister(instruction.operands[0]));
                emitInstruction("add edi, " + instruction.operands[1].intValue);
                emitInstruction("mov " + physicalRegister(instruction.operands[2]) + ", edi");
                break;
            case LOAD:
                emitInstruction("mov " + physicalRegister(instruction.operands[1]) + ", ["
                        + physicalRegister(instruction.operands[0]) + "]");
                break;
            case LOAD_I:
                emitInstruction("mov " + physicalRegister(instruction.operands[1]) + ", "
                        + Integer.toString(instruction.operands[0].intValue));
                break;
            case LOAD_AI:
                emitInstruction("mov " + physicalRegister(instruction.operands[2]) + ", ["
                        + physicalRegister(instruction.operands[0])
                        + (instruction.operands[1].intValue < 0 ? "" : "+")
                        + instruction.operands[1].intValue + "]");
                break;
            case LOAD_AO:
                // Base and index are added as raw byte counts with no scaling.
                emitInstruction("mov " + physicalRegister(instruction.operands[2]) + ", ["
                        + physicalRegister(instruction.operands[0]) + "+"
                        + physicalRegister(instruction.operands[1]) + "]");
                break;
            case STORE:
                emitInstruction("mov [" + physicalRegister(instruction.operands[1]) + "], "
                        + physicalRegister(instruction.operands[0]));
                break;
            case STORE_AI:
                emitInstruction("mov [" + physicalRegister(instruction.operands[1])
                        + (instruction.operands[2].intValue < 0 ? "" : "+")
                        + instruction.operands[2].intValue + "], "
                        + physicalRegister(instruction.operands[0]));
                break;
            case STORE_AO:
                emitInstruction("mov [" + physicalRegister(instruction.operands[1]) + "+"
                        + physicalRegister(instruction.operands[2]) + "], "
                        + physicalRegister(instruction.operands[0]));
                break;
            case ADD:
                emitBinaryOp(instruction, "add");
                break;
            case SUB:
                emitBinaryOp(instruction, "sub");
                break;
            case MUL:
                emitBinaryOp(instruction, "imul");
                break;
            case MULT_I:
                emitInstruction("imul " + physicalRegister(instruction.operands[2]) + ", "
                        + physicalRegister(instruction.operands[0]) + ", "
                        + instruction.operands[1].intValue);
                break;
            case DIV:
                // idiv takes the dividend in edx:eax and leaves the quotient in eax
                boolean saveEax = !physicalRegister(instruction.operands[2]).equals("eax");
                boolean saveEdx = !physicalRegister(instruction.operands[2]).equals("edx");

                if (saveEax) {
                    emitCommentedInstruction("push eax", "save eax");
                }
                if (saveEdx) {
                    emitCommentedInstruction("push edx", "save edx");
                }
                if (!physicalRegister(instruction.operands[0]).equals("eax")) {
                    // save the registers for safekeeping
                    // also, eax must contain the dividend
                    emitCommentedInstruction(
                            "mov esi, " + physicalRegister(instruction.operands[0]),
                            "save dividend");
                }
                // The divisor goes to edi before eax is overwritten with the dividend; if the
                // divisor lived in eax, loading eax first would lose it.
                emitCommentedInstruction(
                        "mov edi, " + physicalRegister(instruction.operands[1]),
                        "save divisor");
                if (!physicalRegister(instruction.operands[0]).equals("eax")) {
                    // again, eax must contain the dividend
                    emitCommentedInstruction("mov eax, esi", "dividend must be in eax");
                }
                // cdq overwrites edx, so it must come after every read of the divisor's and
                // dividend's own registers and directly before idiv.
                emitCommentedInstruction("cdq", "sign-extend eax to edx:eax");
                emitCommentedInstruction("idiv edi", "perform division");
                // idiv leaves the quotient in eax and the remainder in edx; only the quotient is
                // kept.
                emitCommentedInstruction(
                        "mov " + physicalRegister(instruction.operands[2]) + ", eax",
                        "save quotient");
                // Pops run in reverse order of the pushes above, so each register gets its own
                // saved value back.
                if (saveEdx) {
                    emitCommentedInstruction("pop edx", "restore edx");
                }
                if (saveEax) {
                    emitCommentedInstruction("pop eax", "restore eax");
                }
                break;
            case AND:
                emitBinaryOp(instruction, "and");
                break;
            case OR:
                emitBinaryOp(instruction, "or");
                break;
            case NEG:
                emitUnaryOp(instruction, "neg");
                break;
            case NOT:
                emitUnaryOp(instruction, "not");
                emitInstruction("and " + physicalRegister(instruction.operands[1]) + ", 1");
                break;
            case CMP_GT:
                emitCompare(instruction, "g");
                break;
            case CMP_GE:
                emitCompare(instruction, "ge");
                break;
            case CMP_LT:
                emitCompare(instruction, "l");
                break;
            case CMP_LE:
                emitCompare(instruction, "le");
                break;
            case CMP_EQ:
                emitCompare(instruction, "e");
                break;
            case CMP_NE:
                emitCompare(instruction, "ne");
                break;
            case LABEL:
                emitLabel(jumpLabelName(instruction.operands[0]));
                break;
            case JUMP:
                emitInstruction("jmp " + jumpLabelName(instruction.operands[0]));
                break;
            case CBR:
                // use 32-bit flags register for computed "if"
                emitCommentedInstruction("test " + physicalRegister(instruction.operands[0])
                        + ", " + physicalRegister(instruction.operands[0]),
                        "conditional branch check");

                // jump if the virtual register is True (any non-zero value)
                emitInstruction("jnz near " + jumpLabelName(instruction.operands[1]));
                // The explicit jump to the false label means the code never relies on the false
                // block following directly.
                emitInstruction("jmp " + jumpLabelName(instruction.operands[2]));
                break;
            case PUSH:
                emitInstruction("push " + physicalRegister(instruction.operands[0]));
                break;
            case POP:
                emitInstruction("pop " + physicalRegister(instruction.operands[0]));
                break;
            case CALL:
                emitInstruction("call _" + instruction.operands[0].strValue);
                break;
            case RETURN:
                emitInstruction("ret");
                break;
            case PRINT:
                switch (instruction.operands[0].kind) {
                case STR_CONST:
                    // write string to stdout using actual string
                    int index = strings.size();
                    strings.add(instruction.operands[0].strValue);
                    // The write syscall overwrites eax and, in register mode, ebx, ecx and edx, so
                    // all four mapped registers are saved around it.
                    saveRegisters();
                    emitWriteSyscall("_str" + index, "_len" + index);
                    restoreRegisters();
                    break;
                case VIRTUAL_REG:
                    // call itoa to convert int to str, then print
                    saveRegisters();
                    // The value is pushed after saveRegisters, so it is the top stack word that
                    // _itoa reads at [ebp+8].
                    emitInstruction("push " + physicalRegister(instruction.operands[0]));
                    emitInstruction("call _itoa");
                    emitInstruction("add esp, 4");
                    emitWriteSyscall("eax", "ecx");
                    restoreRegisters();
                    // Setting this flag makes emit() append the _itoa routine and reserve its
                    // _istr buffer.
                    needsItoa = true;
                    break;
                default:
                    System.out.println("Unsupported PRINT argument:" + instruction.operands[0].toString());
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Check that an operand is a virtual register
     * 
     * @param operand
     *            the operand to check
     */
    private static void checkVirtualRegister(Operand operand) {
        // Any other operand kind, such as an immediate or base register, makes translation stop
        // with an exception.
        if (operand.kind != OperandKind.VIRTUAL_REG) {
            throw new RuntimeException("Operand \"" + operand.toString()
                    + "\" is not a virtual register");
        }
    }

    /**
     * Emit a binary operation
     * 
     * @param instruction
     *            the instruction to translate
     * @param op
     *            the operator to use
     */
    private void emitBinaryOp(Instruction instruction, String op) {
        checkVirtualRegister(instruction.operands[0]);
        checkVirtualRegister(instruction.operands[1]);
        checkVirtualRegister(instruction.operands[2]);
        if (instruction.operands[0].id == instruction.operands[2].id) {
            emitInstruction(op + " " + physicalRegister(instruction.operands[0]) + ", "
                    + physicalRegister(instruction.operands[1]));
        } else if (instruction.operands[1].id == instruction.operands[2].id && !op.equals("sub")) {
            // Swapping the sources is valid only for commutative operations.
            emitInstruction(op + " " + physicalRegister(instruction.operands[1]) + ", "
                    + physicalRegister(instruction.operands[0]));
        } else {
            // The result is built in edi, so both sources are read unchanged before the
            // destination is written.
            String temp = "edi"; // use edi as scratch register
            emitInstruction("mov " + temp + ", " + physicalRegister(instruction.operands[0]));
            emitInstruction(op + " " + temp + ", " + physicalRegister(instruction.operands[1]));
            emitInstruction("mov " + physicalRegister(instruction.operands[2]) + ", " + temp);
        }
    }

    /**
     * Emit a unary operation
     * 
     * @param instruction
     *            the instruction to translate
     * @param op
     *            the operator to use
     */
    private void emitUnaryOp(Instruction instruction, String op) {
        checkVirtualRegister(instruction.operands[0]);
        checkVirtualRegister(instruction.operands[1]);
        if (instruction.operands[0].id == instruction.operands[1].id) {
            emitInstruction(op + " " + physicalRegister(instruction.operands[0]));
        } else {
            // The scratch copy leaves the source register untouched when the destination differs.
            String temp = "edi"; // use edi as scratch register
            emitInstruction("mov " + temp + ", " + physicalRegister(instruction.operands[0]));
            emitInstruction(op + " " + temp);
            emitInstruction("mov " + physicalRegister(instruction.operands[1]) + ", " + temp);
        }
    }

    /**
     * Emit a comparison that sets a true or 1 value
     * 
     * @param instruction
     *            the instruction to translate
     * @param op
     *            the x86 condition to use
     */
    private void emitCompare(Instruction instruction, String op) {
        checkVirtualRegister(instruction.operands[0]);
        checkVirtualRegister(instruction.operands[1]);
        checkVirtualRegister(instruction.operands[2]);
        
        // Both constants are loaded before cmp because xor rewrites the flags, and cmov cannot
        // take an immediate, so true must already sit in esi.
        emitCommentedInstruction("mov esi, 1", "load true (1)");
        emitCommentedInstruction("xor edi, edi", "load false (0) using XOR idiom");
        emitCommentedInstruction("cmp " + physicalRegister(instruction.operands[0]) + ", "
                + physicalRegister(instruction.operands[1]), "perform comparison");
        emitCommentedInstruction("cmov" + op + " edi, esi",
                "conditionally replace false w/ true");
        // The destination always ends up holding exactly 1 or 0.
        emitInstruction("mov " + physicalRegister(instruction.operands[2]) + ", edi");
    }

    /**
     * Emit a write syscall
     * 
     * @param contents
     *            string contents
     * @param length
     *            length string
     */
    private void emitWriteSyscall(String contents, String length) {
        if (registerArgs) {
            // edx takes the length before ecx is overwritten, because the _itoa path passes its
            // length in ecx and its pointer in eax.
            emitCommentedInstruction("mov edx, " + length, "length of string");
            emitCommentedInstruction("mov ecx, " + contents, "string contents");
            emitCommentedInstruction("mov ebx, 1", "file descriptor (stdout)");
        } else {
            // Stack mode pushes three 4-byte arguments plus a 4-byte slot, which is why the
            // cleanup below adds 16 (3*4 + 4).
            emitCommentedInstruction("push " + length, "length of string");
            emitCommentedInstruction("push " + contents, "string contents");
            emitCommentedInstruction("push 1", "file descriptor (stdout)");
            emitCommentedInstruction("sub esp, 4", "align stack");
        }
        emitInstruction("mov eax, 4");
        emitCommentedInstruction("int 0x80", "make write syscall");
        if (!registerArgs) {
            emitCommentedInstruction("add esp, 16", "clean up params");
        }
    }

    /**
     * Save eax, ebx, ecx, and edx with pushes
     */
    private void saveRegisters() {
        emitCommentedInstruction("push eax", "save registers");
        emitInstruction("push ebx");
        emitInstruction("push ecx");
        emitInstruction("push edx");
    }

    /**
     * Restore eax, ebx, ecx, and edx with pops
     */
    private void restoreRegisters() {
        emitCommentedInstruction("pop edx", "restore registers");
        emitInstruction("pop ecx");
        emitInstruction("pop ebx");
        emitInstruction("pop eax");
    }

    /**
     * Emit data for data section with padded instructions
     * 
     * @param name
     *            the name of the data
     * @param instruction
     *            the data
     */
    private void emitData(String name, String instruction) {
        out.printf(instructionFormat, name + ":", instruction);
    }

    /**
     * Emit label on its own line
     * 
     * @param label
     *            the label name to emit
     */
    private void emitLabel(String label) {
        out.println(label + ":");
    }

    /**
     * Emit instruction on own line with padding
     * 
     * @param instruction
     *            instruction to emit followed by its operands
     */
    private void emitInstruction(String instruction) {
        // The first 8-character column stays empty so the instruction lines up after labels.
        out.printf(instructionFormat, "", instruction);
    }

    /**
     * Emit an instruction followed by a comment with formatting
     * 
     * @param instruction
     *            instruction to emit followed by its operands
     */
    private void emitCommentedInstruction(String instruction, String comment) {
        // The comment begins at column 48, after the 8-character label column and the 40-character
        // instruction column.
        out.printf(commentFormat, "", instruction, comment);
    }

    /**
     * Assemble a jump label name
     * 
     * @param operand
     *            the jump label operand
     * @return the label name
     */
    private static String jumpLabelName(Operand operand) {
        if (operand.kind != OperandKind.JUMP_LABEL) {
            throw new RuntimeException("Operand \"" + operand.toString()
                    + " is not a valid jump label");
        }
        // For example, label operand 7 becomes _lbl7.
        return "_lbl" + Integer.toString(operand.id);
    }

    /**
     * Mapping between virtual and physical x86 registers (currently, mapping is
     * r0-eax, r1-ebx, r2-ecx, r3-edx; leaving esi and edi as scratch registers)
     * 
     * @param operand
     *            the operand to translate
     * @return its physical register value
     */
    private static String physicalRegister(Operand operand) {

        String physRegister = "INVALID";
        switch (operand.kind) {
        case VIRTUAL_REG:
            // Only r0 to r3 have physical registers; esi and edi stay free as scratch for the
            // emitter.
            if (operand.id >= 4) {
                throw new RuntimeException("Invalid register: " + operand.toString()
                        + " (must be r0-r3 for translation to physical register)");
            }
            switch (operand.id) {
            case 0:
                physRegister = "eax";
                break;
            case 1:
                physRegister = "ebx";
                break;
            case 2:
                physRegister = "ecx";
                break;
            case 3:
                physRegister = "edx";
                break;
            default:
                break;
            }
            break;
        case BASE_REG:
            physRegister = "ebp";
            break;
        case STACK_REG:
            physRegister = "esp";
            break;
        case GLOBAL:
            physRegister = "_" + operand.strValue;
            break;
        case RETURN_REG:
            // The return register shares eax with r0.
            physRegister = "eax";
        default:
            break;
        }
        return physRegister;
    }

}
