/*
 * Each test writes a small Decaf program, hands it with command-line flags to CompilerRun.run, and
 * compares the whole captured output with one exact expected string. The expected strings fix the
 * order of messages, the layout of dumped tables and, in the last test, what the run prints. Every
 * expected string ends with a newline, so trailing output is checked too.
 */
package edu.quatadex.decaf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Symbol tables, name resolution and the semantic errors, through the compiler's command line. */
class NamesTest {

    @Test
    void dumpsTablesEvenWithErrors() throws Exception {
        // The undefined z in the loop body still produces an error, yet the full dump is expected
        // before it, so dumping tables does not wait for error-free input.
        CompilerRun r = CompilerRun.run(String.join("\n",
                "int g[4];",
                "bool f(int a, bool b) {",
                "  int c;",
                "  while (b) {",
                "    int d;",
                "    z = 1;",
                "  }",
                "  return b;",
                "}"), "--fdump-tables", "prog.decaf");
        // Built-in print functions lead the program scope, and g holds 4 ints of 4 bytes each, 16
        // bytes. Parameters climb from offset 8 by 4, with a at 8 and b at 12, while locals
        // descend from -4, and d in the nested block takes -8 rather than reusing c's slot.
        assertEquals(String.join("\n",
                "Program",
                "  void print_int(int)",
                "  void print_bool(bool)",
                "  void print_str(str)",
                "  int g[4] [GLOBAL, offset 0, size 16]",
                "  bool f(int, bool)",
                "",
                "  Function f",
                "    int a [STACK, offset 8, size 4]",
                "    bool b [STACK, offset 12, size 4]",
                "",
                "    Block",
                "      int c [STACK, offset -4, size 4]",
                "",
                "        Block",
                "          int d [STACK, offset -8, size 4]",
                "",
                "Undefined symbol \"z\" at prog.decaf:6",
                ""), r.output);
    }

    @Test
    void reportsAllSemanticErrorsTogether() throws Exception {
        // Each source line from 5 on holds one fault, and checking is expected to go on past each
        // one rather than stop at the first.
        CompilerRun r = CompilerRun.run(String.join("\n",
                "int g[0];",
                "void v;",
                "void f(int a) {",
                "  int l[3];",
                "  x = 1;",
                "  h();",
                "  a = y;",
                "  a = g;",
                "  a = a[1];",
                "  f(1, 2);",
                "  f(true);",
                "  break;",
                "  return 1;",
                "}",
                "bool main() {",
                "  return true;",
                "}"), "-i", "prog.decaf");
        assertEquals(String.join("\n",
                "Undefined symbol \"x\" at prog.decaf:5",
                "Undefined symbol \"h\" at prog.decaf:6",
                "Undefined symbol \"y\" at prog.decaf:7",
                "Array \"g\" accessed without index at prog.decaf:8",
                "Scalar \"a\" accessed as an array at prog.decaf:9",
                "Array 'g' must have positive non-zero length",
                "Variable 'v' cannot be void",
                "Type mismatch: int expected but unknown found at prog.decaf:7",
                "Invalid number of function parameters at prog.decaf:10",
                "Type mismatch: parameter 1 has formal type int but actual type bool"
                        + " in function call at prog.decaf:11",
                "Invalid 'break' encountered outside loop at prog.decaf:12",
                "Invalid non-void return from void function at prog.decaf:13",
                "Local variable \"l\" cannot be an array",
                "The main() function must return an integer",
                ""), r.output);
    }

    @Test
    void stopsAtNameDeclaredTwiceInOneScope() throws Exception {
        CompilerRun r = CompilerRun.run(String.join("\n",
                "int main() {",
                "  int a;",
                "  bool a;",
                "  return q;",
                "}"), "-i", "prog.decaf");
        assertEquals("Duplicate symbol \"a\" at prog.decaf:3\n", r.output);
    }

    @Test
    void localShadowsGlobalAndCallsMayPrecedeDeclarations() throws Exception {
        // A nested block's local must get its own slot, and parameters come first at BP+8.
        CompilerRun r = CompilerRun.run(String.join("\n",
                "int x;",
                "int main() {",
                "  int x;",
                "  x = 5;",
                "  set();",
                "  if (x == 5) {",
                "    int y;",
                "    y = 3;",
                "    print_int(y);",
                "  }",
                "  print_int(x);",
                "  print_str(\" \");",
                "  return get(10, 1);",
                "}",
                "void set() {",
                "  x = 7;",
                "}",
                "int get(int k, int m) {",
                "  return x * k - m;",
                "}"), "-i", "prog.decaf");
        // print_int(y) and print_int(x) print 3 and 5 with no separator, giving 35, which shows
        // the local x kept 5 while set() wrote the global. get then reads the global x, so 7 * 10
        // - 1 = 69 appears after the space as main's result.
        assertEquals("35 69\n", r.output);
    }
}
