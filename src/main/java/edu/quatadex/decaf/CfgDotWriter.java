/*
 * Writes the control-flow graphs of all functions into one DOT digraph, one cluster per function.
 * Each function's blocks are walked breadth-first from the entry block, printing each block's
 * instructions and live sets as a left-aligned label and one edge per successor; blocks that
 * cannot be reached from the entry are not written.
 */
package edu.quatadex.decaf;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Writes the control-flow graph of every function as a GraphViz digraph: a box per basic block
 * with its instructions, live-in (inSet) and live-out (outSet) registers, an edge per successor.
 */
public class CfgDotWriter {
    private final PrintStream out;

    public CfgDotWriter(PrintStream out) {
        this.out = out;
    }

    /** Writes the graph and closes the stream. */
    public void write(IrProgram program) {
        out.println("digraph CFG {");
        for (IrFunction function : program.functions) {
            out.println("    subgraph cluster_" + function.symbol.name + " {");
            out.println("        label=\"" + function.symbol.name + "\";");
            // seen stops a block from being queued twice when several blocks, or a loop's back
            // edge, lead to it.
            Set<BasicBlock> seen = new HashSet<BasicBlock>();
            Queue<BasicBlock> queue = new ArrayDeque<BasicBlock>();
            queue.add(function.getEntryBlock());
            seen.add(function.getEntryBlock());
            while (!queue.isEmpty()) {
                BasicBlock block = queue.poll();
                StringBuilder label = new StringBuilder();
                for (Instruction instruction : block.instructions) {
                    // \l ends a label line left-justified in GraphViz.
                    label.append(AstDotWriter.escape(instruction.toString())).append("\\l");
                }
                label.append("live-in: ").append(names(block.inSet)).append("\\l");
                label.append("live-out: ").append(names(block.outSet)).append("\\l");
                out.println("        b" + block.id + " [label=\"" + label + "\"];");
                for (BasicBlock successor : block.successors) {
                    out.println("        b" + block.id + " -> b" + successor.id + ";");
                    // An edge is written for every successor, even one already seen, so back edges
                    // appear.
                    if (seen.add(successor)) {
                        queue.add(successor);
                    }
                }
            }
            out.println("    }");
        }
        out.println("}");
        out.close();
    }

    /** The operands of a set, sorted by name. */
    private static String names(Set<Operand> operands) {
        // Sorting keeps the output the same whatever the set's iteration order.
        return operands.stream().map(Operand::toString).sorted().collect(Collectors.joining(" "));
    }
}
