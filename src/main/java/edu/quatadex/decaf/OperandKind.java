/*
 * Classifies operands; Operand.isRegister treats the first four kinds as registers.
 */
package edu.quatadex.decaf;

/** Kinds of ILOC operands; GLOBAL is the base address of a global variable. */
public enum OperandKind {
    VIRTUAL_REG, BASE_REG, STACK_REG, RETURN_REG, INT_CONST, STR_CONST,
    JUMP_LABEL, CALL_TARGET, GLOBAL
}
