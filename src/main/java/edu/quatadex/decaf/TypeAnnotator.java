/*
 * Gives each expression node a data type in its pre-visit. Locations and calls take the type
 * stored on their symbol, literals copy their own, and operator nodes take a type set by the
 * operator alone. Locations also get checks for indexing and for a function used as a variable,
 * which add errors rather than throw. Names that do not resolve are skipped, and their nodes stay
 * untyped.
 */
package edu.quatadex.decaf;

/**
 * ASTVisitor that sets the type of every expression node; TypeChecker then checks them.
 */
public final class TypeAnnotator extends AstVisitor {

    @Override
    public final void preVisit(ASTLocation location) {
        // check that variable exists in this scope
        DataSymbol sym = lookupSymbol(location, location.name);
        // An unknown name leaves the node untyped, and this pass adds no error for it.
        if(sym == null) {
            return;
        }
        // The VOID start is replaced at once by the symbol's type.
        ASTNode.DataType type = ASTNode.DataType.VOID;
        // The declared type is kept even when an error follows, which limits follow-on type
        // errors.
        type = sym.type;
        // check that array is indexed and scalar isn't
        if(sym.isArray && !location.hasIndex()) {
            // The three checks are exclusive, so a location reports at most one of these faults.
            addError("Array \"" + location.name + "\" accessed without " +
                                     "index at " + location.getSourceInfo().toString());
        } else if(location.hasIndex() && !sym.isArray) {
            addError("Scalar \"" + location.name + "\" accessed as an array at " +
                                     location.getSourceInfo().toString());
        } else if(sym.kind == SymbolKind.FUNCTION) {
            addError("Function \"" + location.name + "\" accessed as a variable " +
                                     "at " + location.getSourceInfo().toString());
        }
        location.setType(type);
    }

    @Override
    public final void preVisit(ASTLiteral literal) {
        // Trivial symbol type resolution
        literal.setType(literal.type);
    }

    @Override
    public final void preVisit(ASTFunctionCall call) {
        // An unresolved call name leaves the call untyped, the same as for locations.
        DataSymbol sym = lookupSymbol(call, call.name);
        if(sym == null) {
            return;
        }
        // symbol table already contains return type for functions
        call.setType(sym.type);
    }

    @Override
    public final void preVisit(ASTBinaryExpr binaryExpr) {
        // For example, a < b gives BOOL and a % b gives INT whatever the operand types.
        ASTNode.DataType type = ASTNode.DataType.VOID;
        // The result type depends only on the operator, so bad operands still give the declared
        // result type. Operators not listed here leave the type VOID.
        switch(binaryExpr.operator) {
        case OR:
        case AND:
        case LT:
        case GT:
        case LE:
        case GE:
        case EQ:
        case NE:   type = ASTNode.DataType.BOOL;  break;
        case ADD:
        case SUB:
        case MUL:
        case DIV:
        case MOD:  type = ASTNode.DataType.INT;   break;
        }
        binaryExpr.setType(type);
    }

    @Override
    public final void preVisit(ASTUnaryExpr unaryExpr) {
        // NOT gives BOOL and NEG gives INT; any other operator keeps VOID.
        ASTNode.DataType type = ASTNode.DataType.VOID;
        switch(unaryExpr.operator) {
        case NOT:  type = ASTNode.DataType.BOOL;  break;
        case NEG:  type = ASTNode.DataType.INT;   break;
        }
        unaryExpr.setType(type);
    }
}
