/*
 * Names every operation an Instruction can hold; the interpreter, the optimizer and the text
 * formatting all branch on these values.
 */
package edu.quatadex.decaf;

/** ILOC operations. */
public enum Opcode {
    NOP, ANNOTATION, LABEL, JUMP, CBR, CALL, RETURN, PUSH, POP, PRINT, I2I, LOAD,
    LOAD_I, LOAD_AI, LOAD_AO, STORE, STORE_AI, STORE_AO, ADD, ADD_I, SUB, MUL, MULT_I, DIV, AND, OR,
    NOT, NEG, CMP_LT, CMP_LE, CMP_GT, CMP_GE, CMP_EQ, CMP_NE
}
