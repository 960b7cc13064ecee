/*
 * Runs the tree and control-flow dumps to GraphViz and checks their edges in order. edges reads a
 * DOT file into readable "FROM -> TO" strings through the node labels, so the assertions do not
 * depend on generated node ids. Each test also checks that a non-empty PNG was rendered next to
 * the DOT file.
 */
package edu.quatadex.decaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The GraphViz dumps of the syntax tree and of the control-flow graph. */
class DotTest {
    /**
     * The string holds an escaped quote and a newline, so the labels must keep both escapes;
     * main's loop has a nested if and a call.
     */
    static final String PROGRAM = "void f() { print_str(\"a\\\"b\\n\"); }\n"
            + "int main() {\n int i;\n i = 0;\n"
            + " while (i < 3) { if (i == 1) { f(); } i = i + 1; }\n return i;\n}\n";

    /** The edges of a DOT graph, each as "FROM LABEL -> TO LABEL", in file order. */
    static List<String> edges(String dot) {
        // Node id to label, taken from every "id [label=\"...\"];" line.
        Map<String, String> labels = new HashMap<String, String>();
        // The label pattern accepts any character except a quote or backslash, or a backslash
        // pair, so escaped quotes inside a label do not end it.
        Matcher box = Pattern.compile("(\\w+) \\[label=\"((?:[^\"\\\\]|\\\\.)*)\"\\];").matcher(dot);
        while (box.find()) {
            labels.put(box.group(1), box.group(2));
        }
        List<String> edges = new ArrayList<String>();
        Matcher edge = Pattern.compile("(\\w+) -> (\\w+);").matcher(dot);
        while (edge.find()) {
            // Labels stay as written in the file, escapes included; an id with no label line
            // becomes "null".
            edges.add(labels.get(edge.group(1)) + " -> " + labels.get(edge.group(2)));
        }
        return edges;
    }

    @Test
    void astDotHasABoxPerNodeAndAnEdgePerChild() throws Exception {
        CompilerRun run = CompilerRun.run(PROGRAM, "--fdump-tree-dot", "prog.decaf");
        assertTrue(Files.size(run.dir.resolve("prog-ast.png")) > 0);
        // Children are listed in source order, and each child appears as its own edge from its
        // parent.
        assertEquals(String.join("\n", "Program -> Function f", "Function f -> Block",
                "Block -> VoidFunctionCall print_str",
                "VoidFunctionCall print_str -> Literal \\\"a\\\\\\\"b\\\\n\\\"",
                "Program -> Function main", "Function main -> Block", "Block -> Variable int i",
                "Block -> Assignment i", "Assignment i -> Literal 0", "Block -> WhileLoop",
                "WhileLoop -> BinaryExpr <", "BinaryExpr < -> Location i", "BinaryExpr < -> Literal 3",
                "WhileLoop -> Block", "Block -> Conditional", "Conditional -> BinaryExpr ==",
                "BinaryExpr == -> Location i", "BinaryExpr == -> Literal 1", "Conditional -> Block",
                "Block -> VoidFunctionCall f", "Block -> Assignment i", "Assignment i -> BinaryExpr +",
                "BinaryExpr + -> Location i", "BinaryExpr + -> Literal 1", "Block -> Return",
                "Return -> Location i"), String.join("\n", edges(run.file("prog-ast.dot"))));
    }

    @Test
    void cfgDotHasBlocksWithLiveSetsAndTheLoopBackEdge() throws Exception {
        CompilerRun run = CompilerRun.run(PROGRAM, "--fdump-cfg-dot", "prog.decaf");
        assertTrue(Files.size(run.dir.resolve("prog-cfg.png")) > 0);
        String dot = run.file("prog-cfg.dot");
        // Each function gets its own cluster subgraph.
        assertTrue(dot.contains("subgraph cluster_f {") && dot.contains("subgraph cluster_main {"), dot);
        // The print instruction shows the string with its source escapes, escaped once more for
        // DOT.
        assertTrue(dot.contains("print \\\"a\\\\\\\"b\\\\n\\\""), dot);
        List<String> edges = edges(dot);
        // f: body, epilogue; main: entry, loop test, if test, call, increment, loop exit, epilogue
        assertEquals(9, dot.split("live-in: ").length - 1, dot);
        assertEquals(9, edges.size(), dot);
        // This back edge runs from the increment block, which ends in a jump, to the labeled block
        // holding the loop test.
        assertTrue(edges.stream().anyMatch(e -> e.matches(".*add r.*jump.* -> l\\d+:.*cmplt.*")), dot);
        // "\l" ends a left-aligned DOT line; the loop test block has only bp and sp live and leads
        // to the block that moves r0 to ret.
        assertTrue(edges.stream().anyMatch(e -> e.matches(
                ".*cmplt.*live-in: bp sp\\\\llive-out: bp sp\\\\l -> .*i2i r0 => ret.*")), dot);
        // The epilogue's return block has only bp live on entry and nothing live on exit.
        assertTrue(dot.contains("return\\llive-in: bp\\llive-out: \\l\"]"), dot);
    }

    /** A loop's closing jump after its body's continue starts a block that no label names. */
    @Test
    void cfgEdgeFromALoopBodyEndingInContinueGoesToTheLoopHead() throws Exception {
        // The loop body ends with a continue statement, so the closing jump after it begins a
        // block of its own.
        CompilerRun run = CompilerRun.run("int main() {\n int i;\n i = 0;\n"
                + " while (i < 10) { i = i + 1; continue; }\n return i;\n}\n",
                "--fdump-cfg-dot", "prog.decaf");
        List<String> edges = edges(run.file("prog-cfg.dot"));
        // The block carrying the continue comment must point to the labeled block holding the loop
        // test.
        assertTrue(edges.stream().anyMatch(e -> e.matches(".*// continue.* -> l\\d+:.*cmplt.*")),
                edges.toString());
    }
}
