/*
 * Checks a program whose expressions already carry types, reporting each violation through the
 * error reporter instead of throwing, so one pass collects every error and the driver stops
 * afterwards if any were recorded. Most checks run in postVisit, after a node's children have been
 * visited, and compare getType results against the type an operator, statement or declaration
 * requires. Three fields carry state through the walk: the program root, used to look up function
 * symbols; the symbol of the function being visited, for return checks; and the count of enclosing
 * while loops, for break and continue.
 */
package edu.quatadex.decaf;

import java.util.Iterator;
import java.util.List;

/**
 * ASTVisitor to type check the program.
 */
public final class TypeChecker extends AstVisitor {
    /**
     * Set in preVisit of the program; function names are looked up from this root node.
     */
    private ASTProgram program;
    /**
     * Stays null if the function's lookup fails, and then return statements are not checked.
     */
    private DataSymbol currentFunction;
    /**
     * Raised in preVisit and lowered in postVisit of each while loop, so a break or continue
     * anywhere in a loop body sees at least 1.
     */
    private int loopDepth;

    public TypeChecker() {
        program = null;
        currentFunction = null;
        loopDepth = 0;
    }

    /**
     * Utility function to check that a type matches that of a node
     * @param node AST node to be compared
     * @param type expected type
     */
    private static void checkType(ASTNode node, ASTNode.DataType type) {
        // A mismatch is reported with both types and the source location; nothing stops, so the
        // caller keeps checking.
        ASTNode.DataType nodeType = node.getType();
        if(nodeType != type) {
            ErrorReporter.reportError("Type mismatch: " + ASTNode.typeToString(type) + " expected but " +
                    ASTNode.typeToString(nodeType) + " found at " +
                    node.getSourceInfo().toString());
        }
    }

    /**
     * Utility function to check for invalid function parameters.
     *
     * @param paramList argument list from type table
     * @param argList   argument list from AST arguments
     * @param source    location where the function is called
     */
    private static void checkArguments(List paramList,
                                       List argList,
                                       SourceInfo source) {
        // A count mismatch is reported once and the per-argument checks are skipped; for example,
        // 2 parameters and 3 arguments give one error.
        if(paramList.size() != argList.size()) {
            TypeChecker.addError("Invalid number of function parameters at " +
                          source.toString());
        } else {
            // check arguments vs. parameters
            for(int i = 0; i < paramList.size(); i++) {
                // The raw lists must hold DataType entries and ASTExpression nodes respectively,
                // or these casts fail at run time.
                ASTNode.DataType paramType = (ASTNode.DataType)paramList.get(i);
                ASTNode.DataType argType
                             = ((ASTExpression)argList.get(i)).getType();
                if(paramType != argType) {
                    // Parameters are numbered from 1 in the message, so index 0 is reported as
                    // parameter 1.
                    ErrorReporter.reportError("Type mismatch: parameter " + (i + 1)
                                + " has formal type " + ASTNode.typeToString(paramType)
                                + " but actual type " + ASTNode.typeToString(argType)
                                + " in function call at "
                                + source.toString());
                }
            }
        }
    }

    /* handle program-level declarations */

    @Override
    public final void preVisit(ASTProgram program) {
        this.program = program;
    }

    @Override
    public final void postVisit(ASTProgram program) {
        // When no main symbol is found, nothing is reported here.
        DataSymbol sym = lookupSymbol(program, "main");
        if(sym == null) {
            return;
        }
        // is main a valid identifier?
        if(sym.kind != SymbolKind.FUNCTION) {
            // A non-function main skips the return and parameter checks.
            addError("\"main\" must be a function");
            return;
        }
        // returns int value?
        if(sym.type != ASTNode.DataType.INT) {
            // This check and the parameter check are independent, so one main can draw both
            // errors.
            addError("The main() function must return an integer");
        }
        // takes no parameters?
        if(sym.paramTypes.size() > 0) {
            addError("The main() function must take no parameters");
        }
    }

    @Override
    public final void postVisit(ASTVariable var) {
        if(var.type == ASTNode.DataType.VOID) {
            addError("Variable '" + var.name + "' cannot be void");
        }
        // Zero and negative lengths are both rejected, for example an array declared with length
        // 0.
        if(var.isArray && var.arrayLength <= 0) {
            addError("Array '" + var.name + "' must have positive non-zero length");
        }
    }

    /**
     * Looked up before the body is visited, so every return inside it sees this function's symbol.
     */
    @Override
    public final void preVisit(ASTFunction function) {
        // maintain reference to current function
        currentFunction = lookupSymbol(program, function.name);
    }

    /* handle statements */

    @Override
    public final void postVisit(ASTBlock block) {
        // local variables may not be arrays
        Iterator varIter = block.variables.iterator();
        // Every array among this block's own variables is an error.
        while(varIter.hasNext()) {
            ASTVariable var = (ASTVariable)varIter.next();
            if(var.isArray) {
                addError("Local variable \"" + var.name
                                         + "\" cannot be an array");
            }
        }
    }

    @Override
    public final void postVisit(ASTAssignment assign) {
        // An unknown name ends the check with no error from this method.
        DataSymbol sym = lookupSymbol(assign, assign.location.name);
        if(sym == null) {
            return;
        }
        // Indexing a non-array reports an error, but the index type is still checked; an unindexed
        // array also reports one. In both cases the value is then compared with the symbol's type,
        // so assigning true to an element of an int array is a mismatch.
        if(assign.location.hasIndex()) {
            if(!sym.isArray) {
                addError("Indexed variable \"" + sym.name
                    + "\" is not an array at " + assign.getSourceInfo().toString());
            }
            // check index type
            checkType(assign.location.index, ASTNode.DataType.INT);
        } else if(sym.isArray) {
            addError("Array variable \"" + sym.name + "\" not indexed at "
                                    + assign.getSourceInfo().toString());
        }
        checkType(assign.value, sym.type);
    }

    @Override
    public final void postVisit(ASTConditional cond) {
        checkType(cond.condition, ASTNode.DataType.BOOL);
    }

    @Override
    public final void preVisit(ASTWhileLoop whileLoop) {
        // Incremented before the body is visited, so nested break and continue statements see it.
        loopDepth++;
    }

    @Override
    public final void postVisit(ASTWhileLoop whileLoop) {
        // The condition check does not use the depth, so its order with the decrement does not
        // matter.
        loopDepth--;
        checkType(whileLoop.condition, ASTNode.DataType.BOOL);
    }

    @Override
    public final void postVisit(ASTBreak astb) {
        // Zero means no while loop encloses this statement.
        if(loopDepth == 0) {
            addError("Invalid 'break' encountered outside loop at " +
                                     astb.getSourceInfo().toString());
        }
    }

    @Override
    public final void postVisit(ASTContinue astc) {
        if(loopDepth == 0) {
            addError("Invalid 'continue' encountered outside loop at " +
                                         astc.getSourceInfo().toString());
        }
    }

    @Override
    public final void postVisit(ASTReturn astr) {
        DataSymbol sym = currentFunction;
        if(sym == null) {
            return;
        }
        // Three exclusive cases: a value in a void function, no value in a non-void one, and a
        // value of the wrong type, such as returning a bool from an int function.
        if(sym.type == ASTNode.DataType.VOID && astr.hasValue()) {
            addError("Invalid non-void return from void function at " +
                                     astr.getSourceInfo().toString());
        } else if(sym.type != ASTNode.DataType.VOID && !astr.hasValue()) {
            addError("Invalid void return from non-void function at " +
                                     astr.getSourceInfo().toString());
        } else if(astr.hasValue() && sym.type != astr.value.getType()) {
            addError("Return type mismatch: expected " +
                                     ASTNode.typeToString(sym.type) + " but found "
                                     + ASTNode.typeToString(astr.value.getType()) + " at "
                                     + astr.getSourceInfo().toString());
        }
    }

    /* Type check certain expressions */

    @Override
    public final void postVisit(ASTLocation location) {
        // check array index type
        if(location.hasIndex()) {
            // Only the index is checked here; whether the name is an array is not.
            checkType(location.index, ASTNode.DataType.INT);
        }
    }

    /**
     * An unknown name returns silently; a known non-function name is an error; otherwise the
     * argument count and types are checked against the symbol's parameter types.
     */
    @Override
    public final void postVisit(ASTFunctionCall fcallExpr) {
        // verify function exists
        DataSymbol sym = lookupSymbol(fcallExpr, fcallExpr.name);
        if(sym == null) {
            return;
        }
        // check that identifier is a function
        if(sym.kind != SymbolKind.FUNCTION) {
            addError("Invalid call to non-function \""
                                     + fcallExpr.name + "\" at "
                                     + fcallExpr.getSourceInfo().toString());
        } else {
            // check parameter types
            checkArguments(sym.paramTypes,
                                    fcallExpr.arguments,
                                    fcallExpr.getSourceInfo());
        }
    }

    /**
     * Same checks as the expression call; the function's return type is not checked here.
     */
    @Override
    public final void postVisit(ASTVoidFunctionCall fcallStm) {
        // verify function exists
        DataSymbol sym = lookupSymbol(fcallStm, fcallStm.name);
        if(sym == null) {
            return;
        }
        // check that identifier is a function
        if(sym.kind != SymbolKind.FUNCTION) {
            addError("Invalid call to non-function \""
                                     + fcallStm.name + "\" at "
                                     + fcallStm.getSourceInfo().toString());
        } else {
            // check parameter types
            checkArguments(sym.paramTypes,
                           fcallStm.arguments,
                           fcallStm.getSourceInfo());
        }
    }

    @Override
    public final void postVisit(ASTBinaryExpr binaryExpr) {
        // Operators not listed here get no check.
        switch(binaryExpr.operator) {
            case OR:
            case AND:
                // perform bool checks
                checkType(binaryExpr.left, ASTNode.DataType.BOOL);
                checkType(binaryExpr.right, ASTNode.DataType.BOOL);
                break;
            case LT:
            case GT:
            case LE:
            case GE:
            case ADD:
            case SUB:
            case MUL:
            case DIV:
            case MOD:
                // perform int checks
                checkType(binaryExpr.left, ASTNode.DataType.INT);
                checkType(binaryExpr.right, ASTNode.DataType.INT);
                break;
            // The right operand must match the left's type, so int == bool reports the right side;
            // string operands are rejected even when both sides are strings.
            case EQ:
            case NE:
                // perform same-type checks
                checkType(binaryExpr.right, binaryExpr.left.getType());
                // check for illegal string relops
                if(binaryExpr.left.getType() == ASTNode.DataType.STR) {
                    addError("Unsupported string comparison at "
                                             + binaryExpr.getSourceInfo().toString());
                }
                break;
        }
    }

    @Override
    public final void postVisit(ASTUnaryExpr unaryExpr) {
        // NOT needs a bool operand and NEG an int; other operators are not checked.
        switch(unaryExpr.operator) {
            case NOT:
                // perform bool checks
                checkType(unaryExpr.child, ASTNode.DataType.BOOL);
                break;
            case NEG:
                // perform int checks
                checkType(unaryExpr.child, ASTNode.DataType.INT);
                break;
        }
    }

}
