/*
 * Runs the ILOC stages: the virtual-register dump, the dump after register allocation, the
 * interpreter and its trace. It checks output, allocation limits and how the compiler handles
 * recursion and long branch chains. The interpreter prints main's return value after the program's
 * output, so expected strings end with it. FACT and LOOPS are shared programs with known results.
 */
package edu.quatadex.decaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The ILOC jobs: the dumps, the interpreter with and without trace, and register counts. */
class IlocTest {
    /**
     * fact(5) = 120 is printed, then main returns 3.
     */
    private static final String FACT = "int fact(int n) {\n if (n <= 1) { return 1; }\n"
            + " return n * fact(n - 1);\n}\n"
            + "int main() { print_int(fact(5)); print_str(\"\\n\"); return 3; }\n";

    /** A global array filled and summed with break and continue, recursion, nested calls. */
    private static final String LOOPS = "int a[10];\n"
            + "int add3(int x, int y, int z) { return x * 100 + y * 10 + z; }\n"
            + "int inc(int n) { return n + 1; }\n"
            + "int gcd(int p, int q) { if (q == 0) { return p; } return gcd(q, p % q); }\n"
            + "int main() {\n int i; int s;\n i = 0;\n"
            + " while (true) { if (i >= 10) { break; } a[i] = i * i; i = i + 1; }\n"
            + " i = 0; s = 0;\n"
            + " while (i < 10) { i = i + 1; if ((i - 1) % 2 == 0) { continue; } s = s + a[i - 1]; }\n"
            + " print_int(s); print_str(\"\\n\");\n"
            + " print_int(add3(1, add3(0, 0, 2), 3)); print_str(\" \");\n"
            + " print_int(add3(a[1], a[2], a[3]) + add3(1, 1, 1) * 10); print_str(\" \");\n"
            + " print_int(gcd(84, 36)); print_str(\"\\n\");\n"
            + " print_int(inc(i) * inc(s) + inc(i) * inc(s)); print_str(\"\\n\");\n"
            + " print_int(a[3] - (a[2] - (a[1] - a[0])) + 1000); print_str(\"\\n\");\n"
            + " return s - 1;\n}\n";

    @Test
    void interpreterRecursesDeeperThanTheJavaStack() throws Exception {
        // 5000 nested calls must all complete.
        CompilerRun run = CompilerRun.run("int sumTo(int n) {\n if (n == 0) { return 0; }\n"
                + " return n + sumTo(n - 1);\n}\n"
                + "int main() { print_int(sumTo(5000)); print_str(\"\\n\"); return 0; }\n",
                "-i", "prog.decaf");
        // 5000 * 5001 / 2 = 12502500, then 0 for main's return.
        assertEquals("12502500\n0\n", run.output);
    }

    /** Liveness visits each block once a walk, so each if/else in a row adds time, not doubles it. */
    @Test
    void longIfElseChainCompilesQuickly() {
        StringBuilder source = new StringBuilder("int main() {\n int x;\n x = 0;\n");
        for (int k = 1; k <= 40; k++) {
            // x starts at 0 and is always below k, so every branch adds one and x ends at 40.
            source.append(" if (x < " + k + ") { x = x + 1; } else { x = x - 1; }\n");
        }
        source.append(" print_int(x);\n return 0;\n}\n");
        // Runs in a separate thread and fails once 30 seconds have passed.
        CompilerRun run = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> CompilerRun.run(source.toString(), "-i", "prog.decaf"));
        // "40" from print_int with no newline, followed by main's return value 0.
        assertEquals("400\n", run.output);
    }

    @Test
    void traceShowsEachInstructionFromMain() throws Exception {
        String out = CompilerRun.run(FACT, "-t", "prog.decaf").output;
        // The trace begins with main's prologue, pushing bp and copying sp into it.
        assertTrue(out.startsWith("    push bp  // prologue\n    i2i sp => bp\n"), out);
        // A call is followed by the callee's own prologue.
        assertTrue(out.contains("    call fact\n    push bp  // prologue\n"), out);
        // "120" appears right after the print trace line, and the "\n" print then ends that line,
        // giving an empty line.
        assertTrue(out.contains("    print r0\n120    print \"\\n\"\n\n"), out);
        assertTrue(out.endsWith("    return\n3\n"), out);
    }

    @Test
    void dumpIlocIsOptimizedVirtualCode() throws Exception {
        String out = CompilerRun.run(FACT, "--fdump-iloc", "prog.decaf").output;
        // Functions appear in source order, so fact comes before main.
        assertTrue(out.startsWith("fact:\n    push bp  // prologue\n"), out);
        assertTrue(out.contains("\nmain:\n"), out);
        // Parameter n is loaded from a positive offset of bp.
        assertTrue(out.contains("    loadai bp, 8 => r"), out);
        // "return 1" in the if keeps its jump; the final return's jump to the next label goes.
        Matcher jump = Pattern.compile("    jump (l\\d+)[^\n]*\n(\\S+):").matcher(out);
        assertTrue(out.contains("    jump l"), out);
        while (jump.find()) {
            assertFalse(jump.group(2).equals(jump.group(1)), out);
        }
    }

    @Test
    void dumpAllocatedUsesFewRegistersAndSpills() throws Exception {
        String out = CompilerRun.run(FACT, "-r", "2", "--fdump-iloc-alloc", "prog.decaf").output;
        // With two registers a value is spilled to bp - 4 and loaded back, and the frame is
        // extended by 4.
        assertTrue(out.contains("    storeai r0 => bp, -4  // store spilled r"), out);
        assertTrue(out.contains("    loadai bp, -4 => r1  // load spilled r"), out);
        assertTrue(out.contains("    addi sp, -4 => sp"), out);
        // Comments are removed first because they name the virtual registers; every register left
        // in the code must be r0 or r1.
        Matcher register = Pattern.compile("\\br(\\d+)\\b").matcher(out.replaceAll("//[^\n]*", ""));
        while (register.find()) {
            assertTrue(Integer.parseInt(register.group(1)) < 2, out);
        }
    }

    @Test
    void tooFewRegistersPrintsUsage() throws Exception {
        // One register is rejected as a usage error.
        String out = CompilerRun.run(FACT, "-r", "1", "-i", "prog.decaf").output;
        assertTrue(out.startsWith("Usage: "), out);
    }

    @Test
    void loopsArraysAndCallsGiveTheSameOutputForEveryRegisterCount() throws Exception {
        // Traced: a[i] = i*i; the odd indexes 1, 3, 5, 7 and 9 sum to 1+9+25+49+81 = 165; add3(1,
        // 2, 3) = 123; 149 + 111*10 = 1259; gcd(84, 36) = 12; with i = 10, 2 * 11 * 166 = 3652; 9
        // - (4 - (1 - 0)) + 1000 = 1006; main returns 165 - 1 = 164.
        String expected = "165\n123 1259 12\n3652\n1006\n164\n";
        for (String registers : new String[] {"2", "3", "4"}) {
            // Each register count must give the same output; fewer registers force more spill
            // code.
            CompilerRun run = CompilerRun.run(LOOPS, "-r", registers, "-i", "prog.decaf");
            assertEquals(expected, run.output, "-r " + registers);
        }
    }

    @Test
    void operatorsAndBranches() throws Exception {
        String source = "int main() {\n int x;\n x = 5;\n"
                + " print_int(7 % 3); print_str(\" \"); print_int(-7 % 3); print_str(\" \");\n"
                + " print_int(7 % -3); print_str(\" \"); print_int(7 / 2); print_str(\" \");\n"
                + " print_int(-7 / 2); print_str(\" \"); print_int(3 - 10); print_str(\" \");\n"
                + " print_int(6 * 7 + 1); print_str(\" \"); print_int(-(4 + x)); print_str(\"\\n\");\n"
                + " print_bool(!true); print_bool(!false); print_bool(true && false);\n"
                + " print_bool(true && true); print_bool(false || false); print_bool(false || true);\n"
                + " print_bool(1 < 2); print_bool(2 < 1); print_bool(2 <= 2); print_bool(3 <= 2);\n"
                + " print_bool(3 >= 4); print_bool(4 >= 4); print_bool(5 > 4); print_bool(4 > 5);\n"
                + " print_bool(4 == 4); print_bool(4 == 5); print_bool(4 != 4); print_bool(4 != 5);\n"
                + " print_bool(!(x > 3) || x == 5); print_str(\"\\n\");\n"
                + " if (x > 3) {\n  if (x > 6) { print_str(\"big\"); }\n"
                + "  else { int y; y = x + 1; print_int(y); }\n"
                + " } else { print_str(\"small\"); }\n"
                + " if (x < 3) { print_str(\"no\"); }\n"
                + " print_str(\"\\tend\\n\");\n return -x;\n}\n";
        CompilerRun run = CompilerRun.run(source, "-i", "prog.decaf");
        // Division truncates toward zero and a remainder takes the dividend's sign: -7 % 3 = -1, 7
        // % -3 = 1, -7 / 2 = -3. The last digit, !(x > 3) || x == 5, is 1. With x = 5 the inner
        // else prints y = 6, and main returns -5.
        assertEquals("1 -1 1 3 -3 -7 43 -9\n0101011010011010011\n6\tend\n-5\n", run.output);
    }
}
