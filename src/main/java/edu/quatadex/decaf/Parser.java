/*
 * Turns the Lexer's token queue into a syntax tree by recursive descent. All methods take tokens
 * from one shared queue through next, accept and expect, so each starts at the token its caller
 * left and moves the queue past what it built. A program is a run of declarations, and the token
 * after a name tells a function from a variable. Blocks hold their declarations before their
 * statements. Expressions descend through one call per precedence level, down to unary and primary
 * forms. The first mismatch throws a DecafException naming what was expected, what was found and
 * where, with no recovery.
 */
package edu.quatadex.decaf;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import edu.quatadex.decaf.ASTBinaryExpr.BinOp;
import edu.quatadex.decaf.ASTNode.DataType;

/**
 * Recursive-descent parser: builds the tree of a Decaf program from its tokens. Each node gets
 * the position of its first token.
 */
final class Parser {
    /** Binary operators by precedence level, loosest first; all are left-associative. */
    private static final BinOp[][] LEVELS = {
        { BinOp.OR }, { BinOp.AND }, { BinOp.EQ, BinOp.NE },
        { BinOp.LT, BinOp.LE, BinOp.GE, BinOp.GT }, { BinOp.ADD, BinOp.SUB },
        { BinOp.MUL, BinOp.DIV, BinOp.MOD }
    };

    /**
     * Shared by every parse method, which each consume from its front.
     */
    private Queue<Token> tokens;
    /** The last token taken, for the position of an error at the end of the input. */
    private Token last = null;

    public ASTProgram parse(Queue<Token> tokens) throws DecafException {
        this.tokens = tokens;
        // Taken before anything is consumed, so the program gets the first token's position, or
        // null for empty input.
        SourceInfo source = position();
        List<ASTVariable> variables = new ArrayList<ASTVariable>();
        List<ASTFunction> functions = new ArrayList<ASTFunction>();
        // Declarations repeat until the queue is empty, so an empty input gives a program with no
        // variables or functions.
        while (!tokens.isEmpty()) {
            SourceInfo declSource = position();
            DataType type = parseType();
            Token name = expect(Token.Kind.ID, "identifier");
            // After "int f", a "(" means a function; anything else continues a variable, as in
            // "int x;" or "int a[5];".
            if (check("(")) {
                functions.add(parseFunction(type, name.text, declSource));
            } else {
                variables.add(parseVariable(type, name.text, declSource));
            }
        }
        return at(new ASTProgram(variables, functions), source);
    }

    /* declarations */

    private DataType parseType() throws DecafException {
        if (accept("int")) {
            return DataType.INT;
        } else if (accept("bool")) {
            return DataType.BOOL;
        } else if (accept("void")) {
            return DataType.VOID;
        }
        // Any other token fails with "Expected type but found ...".
        throw error("type");
    }

    /** The rest of a variable declaration, after its name. */
    private ASTVariable parseVariable(DataType type, String name, SourceInfo source)
            throws DecafException {
        // Arrays need a decimal length: "int a[10];" gives isArray true and length 10, while a
        // plain variable keeps length 0.
        boolean isArray = accept("[");
        int length = 0;
        if (isArray) {
            length = parseInt(expect(Token.Kind.DEC, "array length"));
            expect("]");
        }
        expect(";");
        return at(new ASTVariable(type, name, isArray, length), source);
    }

    /** The rest of a function declaration, after its name. */
    private ASTFunction parseFunction(DataType returnType, String name, SourceInfo source)
            throws DecafException {
        expect("(");
        List<ASTVariable> parameters = new ArrayList<ASTVariable>();
        // An empty list is checked first, so "f()" does not try to parse a type.
        if (!check(")")) {
            do {
                SourceInfo paramSource = position();
                DataType type = parseType();
                String paramName = expect(Token.Kind.ID, "identifier").text;
                // Parameters are never arrays.
                parameters.add(at(new ASTVariable(type, paramName, false, 0), paramSource));
            } while (accept(","));
        }
        expect(")");
        // The body follows the closing parenthesis and must be a braced block.
        return at(new ASTFunction(name, returnType, parameters, parseBlock()), source);
    }

    private ASTBlock parseBlock() throws DecafException {
        SourceInfo source = position();
        expect("{");
        List<ASTVariable> variables = new ArrayList<ASTVariable>();
        // Declarations are recognised only at the top of a block, by their type keyword; once
        // statements begin, a type keyword fails with "Expected statement".
        while (check("int") || check("bool") || check("void")) {
            SourceInfo varSource = position();
            DataType type = parseType();
            variables.add(parseVariable(type, expect(Token.Kind.ID, "identifier").text, varSource));
        }
        List<ASTStatement> statements = new ArrayList<ASTStatement>();
        // Statements run until the closing brace; reaching the end of input instead fails inside
        // parseStatement with "end of file".
        while (!accept("}")) {
            statements.add(parseStatement());
        }
        return at(new ASTBlock(variables, statements), source);
    }

    /* statements */

    private ASTStatement parseStatement() throws DecafException {
        SourceInfo source = position();
        if (accept("if")) {
            ASTExpression condition = parseCondition();
            ASTBlock ifBlock = parseBlock();
            // Both branches are blocks, so an else always belongs to the if just parsed.
            ASTBlock elseBlock = accept("else") ? parseBlock() : null;
            return at(new ASTConditional(condition, ifBlock, elseBlock), source);
        } else if (accept("while")) {
            ASTExpression condition = parseCondition();
            return at(new ASTWhileLoop(condition, parseBlock()), source);
        } else if (accept("return")) {
            // A bare "return;" gets a null value.
            ASTExpression value = check(";") ? null : parseExpression();
            expect(";");
            return at(new ASTReturn(value), source);
        } else if (accept("break")) {
            expect(";");
            return at(new ASTBreak(), source);
        } else if (accept("continue")) {
            expect(";");
            return at(new ASTContinue(), source);
        }
        // an assignment or a call, told apart by the token after the name
        Token name = expect(Token.Kind.ID, "statement");
        ASTStatement statement;
        if (accept("(")) {
            statement = new ASTVoidFunctionCall(name.text, parseArguments());
        } else {
            // The location gets the statement's start, which is the name token.
            ASTLocation location = parseLocation(name.text, source);
            expect("=");
            statement = new ASTAssignment(location, parseExpression());
        }
        expect(";");
        return at(statement, source);
    }

    /** A parenthesized condition of an if or a while. */
    private ASTExpression parseCondition() throws DecafException {
        expect("(");
        ASTExpression condition = parseExpression();
        expect(")");
        return condition;
    }

    /** The arguments of a call and its closing parenthesis, after the opening one. */
    private List<ASTExpression> parseArguments() throws DecafException {
        List<ASTExpression> arguments = new ArrayList<ASTExpression>();
        if (!check(")")) {
            do {
                arguments.add(parseExpression());
            } while (accept(","));
        }
        expect(")");
        return arguments;
    }

    /** The rest of a location, after its name. */
    private ASTLocation parseLocation(String name, SourceInfo source) throws DecafException {
        ASTExpression index = null;
        if (accept("[")) {
            index = parseExpression();
            expect("]");
        }
        return at(new ASTLocation(name, index), source);
    }

    /* expressions */

    private ASTExpression parseExpression() throws DecafException {
        return parseBinary(0);
    }

    /** Operators of one precedence level, folded to the left. */
    private ASTExpression parseBinary(int level) throws DecafException {
        // Past the tightest level come the unary operators, so level 6 hands over to parseUnary.
        if (level == LEVELS.length) {
            return parseUnary();
        }
        SourceInfo source = position();
        // The left operand comes from the next tighter level, so "a + b * c" groups the product
        // first.
        ASTExpression left = parseBinary(level + 1);
        BinOp operator;
        // Looping instead of recursing on the right makes "a - b - c" parse as (a - b) - c.
        while ((operator = acceptOperator(LEVELS[level])) != null) {
            // Each new node reuses the position of the leftmost operand's first token.
            left = at(new ASTBinaryExpr(operator, left, parseBinary(level + 1)), source);
        }
        return left;
    }

    private BinOp acceptOperator(BinOp[] operators) {
        for (BinOp operator : operators) {
            // Operators match by their text, tried in array order within the level.
            if (accept(operator.text)) {
                return operator;
            }
        }
        return null;
    }

    /** Unary operators bind tighter than every binary one. */
    private ASTExpression parseUnary() throws DecafException {
        SourceInfo source = position();
        // Recursion allows stacked prefixes: "--x" lexes as two "-" tokens and becomes
        // NEG(NEG(x)).
        if (accept("!")) {
            return at(new ASTUnaryExpr(ASTUnaryExpr.UnaryOp.NOT, parseUnary()), source);
        } else if (accept("-")) {
            return at(new ASTUnaryExpr(ASTUnaryExpr.UnaryOp.NEG, parseUnary()), source);
        }
        return parsePrimary();
    }

    private ASTExpression parsePrimary() throws DecafException {
        SourceInfo source = position();
        if (accept("(")) {
            ASTExpression expression = parseExpression();
            expect(")");
            // The inner expression is returned as it is, keeping its own position; no node marks
            // the parentheses.
            return expression;
        } else if (accept("true")) {
            return at(new ASTLiteral(DataType.BOOL, Boolean.TRUE), source);
        } else if (accept("false")) {
            return at(new ASTLiteral(DataType.BOOL, Boolean.FALSE), source);
        } else if (check(Token.Kind.DEC)) {
            return at(new ASTLiteral(DataType.INT, parseInt(next())), source);
        } else if (check(Token.Kind.STR)) {
            // decode expects the quotes that the Lexer kept in the text.
            return at(new ASTLiteral(DataType.STR, decode(next().text)), source);
        }
        Token name = expect(Token.Kind.ID, "expression");
        // After a name, "(" makes a call; otherwise it is a variable or an array element.
        if (accept("(")) {
            return at(new ASTFunctionCall(name.text, parseArguments()), source);
        }
        return parseLocation(name.text, source);
    }

    /* helpers */

    private static <T extends ASTNode> T at(T node, SourceInfo source) {
        node.setSourceInfo(source);
        return node;
    }

    private int parseInt(Token token) throws DecafException {
        try {
            // Integer.parseInt rejects anything above 2147483647; since a minus sign is a separate
            // token, -2147483648 fails too.
            return Integer.parseInt(token.text);
        } catch (NumberFormatException e) {
            throw new DecafException("Integer " + token.text + " out of range at " + token.source);
        }
    }

    /** The value of a string token: its text without the quotes, escapes decoded. */
    private static String decode(String text) {
        StringBuilder value = new StringBuilder();
        // The loop runs from 1 to length - 2 to drop the quotes: a token whose text is a quote, a
        // backslash, n and a quote becomes a single newline.
        for (int i = 1; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                // An escaped quote or backslash falls through as that character itself; the Lexer
                // has already rejected every other escape.
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
            }
            value.append(c);
        }
        return value.toString();
    }

    /** The position of the next token, or of the last one at the end of the input. */
    private SourceInfo position() {
        // At the end of input, the position of the last consumed token is used, so errors there
        // still report a line.
        Token token = tokens.isEmpty() ? last : tokens.peek();
        return token == null ? null : token.source;
    }

    private Token next() {
        last = tokens.remove();
        return last;
    }

    /** Keywords, operators and punctuation are matched by their text. */
    private boolean check(String text) {
        return !tokens.isEmpty() && tokens.peek().text.equals(text);
    }

    private boolean check(Token.Kind kind) {
        return !tokens.isEmpty() && tokens.peek().kind == kind;
    }

    private boolean accept(String text) {
        if (check(text)) {
            next();
            return true;
        }
        return false;
    }

    private void expect(String text) throws DecafException {
        if (!accept(text)) {
            // The expected text is quoted, giving for example "Expected ';' but found '}' at ...".
            throw error("'" + text + "'");
        }
    }

    private Token expect(Token.Kind kind, String what) throws DecafException {
        if (!check(kind)) {
            throw error(what);
        }
        // Returns the consumed token, so callers can read its text.
        return next();
    }

    private DecafException error(String expected) {
        // found is the quoted text of the next token, or "end of file" when the queue is empty.
        String found = tokens.isEmpty() ? "end of file" : "'" + tokens.peek().text + "'";
        return new DecafException("Expected " + expected + " but found " + found + " at " + position());
    }
}
