/*
 * Checks the lexer, parser and front-end messages through the text the compiler prints. Token
 * dumps, tree dumps and ILOC comments are compared line by line. The interpreter runs of these
 * programs print main's return value last. Each error case must print exactly one message and
 * nothing more.
 */
package edu.quatadex.decaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The front end through --fdump-tokens, --fdump-tree, -i and its error messages. */
class FrontEndTest {
    @Test
    void dumpsTokensAndTheParserStillGetsThemAll() throws Exception {
        // The line comment "// note" yields no token, and the interpreter still runs, printing 6 /
        // 2 = 3.
        CompilerRun r = CompilerRun.run("int main() {\n  return 6 / 2; // note\n}\n",
                "--fdump-tokens", "-i", "prog.decaf");
        assertEquals("KEYWORD int at prog.decaf:1\n"
                + "ID main at prog.decaf:1\n"
                + "SYMBOL ( at prog.decaf:1\n"
                + "SYMBOL ) at prog.decaf:1\n"
                + "SYMBOL { at prog.decaf:1\n"
                + "KEYWORD return at prog.decaf:2\n"
                + "DEC 6 at prog.decaf:2\n"
                + "SYMBOL / at prog.decaf:2\n"
                + "DEC 2 at prog.decaf:2\n"
                + "SYMBOL ; at prog.decaf:2\n"
                + "SYMBOL } at prog.decaf:3\n"
                + "3\n", r.output);
    }

    /** Precedence, left associativity, unary operators, calls, if with and without else. */
    @Test
    void dumpsTheTree() throws Exception {
        // The "// x = ;" comment must be skipped, or the statement inside it would be a syntax
        // error.
        CompilerRun r = CompilerRun.run("int a[4];\n"
                + "int f(int x) { return x; }\n"
                + "int main() {\n"
                + "  bool b; // x = ;\n"
                + "  a[1] = a[2] - 1 - 2;\n"
                + "  b = !true || 1 + -2 * 3 <= f(1) && b == false;\n"
                + "  if (b) { f(0); }\n"
                + "  if (b) { return 1; } else { return 2; }\n"
                + "  return 0;\n"
                + "}\n", "--fdump-tree", "prog.decaf");
        // a[2] - 1 - 2 groups as (a[2] - 1) - 2. The assignment lists its index before its value,
        // and a location's index is its child. In the condition || is lowest, && is next, <= and
        // == bind tighter than &&, and unary minus binds tighter than *. A call used as a
        // statement becomes VoidFunctionCall.
        assertEquals("Program\n"
                + "  Variable int a[4]\n"
                + "  Function f\n"
                + "    Variable int x\n"
                + "    Block\n"
                + "      Return\n"
                + "        Location x\n"
                + "  Function main\n"
                + "    Block\n"
                + "      Variable bool b\n"
                + "      Assignment a[1]\n"
                + "        Literal 1\n"
                + "        BinaryExpr -\n"
                + "          BinaryExpr -\n"
                + "            Location a\n"
                + "              Literal 2\n"
                + "            Literal 1\n"
                + "          Literal 2\n"
                + "      Assignment b\n"
                + "        BinaryExpr ||\n"
                + "          UnaryExpr !\n"
                + "            Literal true\n"
                + "          BinaryExpr &&\n"
                + "            BinaryExpr <=\n"
                + "              BinaryExpr +\n"
                + "                Literal 1\n"
                + "                BinaryExpr *\n"
                + "                  UnaryExpr -\n"
                + "                    Literal 2\n"
                + "                  Literal 3\n"
                + "              FunctionCall f\n"
                + "                Literal 1\n"
                + "            BinaryExpr ==\n"
                + "              Location b\n"
                + "              Literal false\n"
                + "      Conditional\n"
                + "        Location b\n"
                + "        Block\n"
                + "          VoidFunctionCall f\n"
                + "            Literal 0\n"
                + "      Conditional\n"
                + "        Location b\n"
                + "        Block\n"
                + "          Return\n"
                + "            Literal 1\n"
                + "        Block\n"
                + "          Return\n"
                + "            Literal 2\n"
                + "      Return\n"
                + "        Literal 0\n", r.output);
    }

    /** The tree dump and the ILOC comments show an expression's text with its grouping. */
    @Test
    void expressionTextKeepsTheGrouping() throws Exception {
        String out = CompilerRun.run("int a[10];\nint main() {\n int x;\n a[(1 + 2) * 2] = 7;\n"
                + " x = (1 + 2) * -(3 - 5);\n return x;\n}\n",
                "--fdump-tree", "--fdump-iloc", "prog.decaf").output;
        // Parentheses appear only where grouping needs them: (1 + 2) * 2 here and -(3 - 5) below.
        assertTrue(out.contains("Assignment a[(1 + 2) * 2]\n"), out);
        assertTrue(out.contains("// x = (1 + 2) * -(3 - 5)\n"), out);
    }

    @Test
    void decodesStringEscapes() throws Exception {
        CompilerRun r = CompilerRun.run(
                "int main() { print_str(\"a\\tb\\\"c\\\\d\\n\"); return 0; }", "-i", "prog.decaf");
        // The trailing 0 is main's return value.
        assertEquals("a\tb\"c\\d\n0\n", r.output);
    }

    /** Each error prints its one message and nothing further is compiled. */
    @Test
    void reportsLexicalAndSyntaxErrors() throws Exception {
        // Every message ends with " at FILE:LINE".
        assertEquals("Invalid character '#' at prog.decaf:2\n",
                CompilerRun.run("int main() {\n  return 0 #;\n}", "-i", "prog.decaf").output);
        assertEquals("Unterminated string at prog.decaf:2\n",
                CompilerRun.run("int main() {\n  print_str(\"ab);\n}", "-i", "prog.decaf").output);
        assertEquals("Expected ';' but found '}' at prog.decaf:3\n",
                CompilerRun.run("int main() {\n  return 0\n}", "-i", "prog.decaf").output);
    }
}
