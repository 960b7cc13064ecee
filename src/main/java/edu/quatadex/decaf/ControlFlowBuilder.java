/*
 * Computes statement-level control flow for each function body by walking blocks recursively,
 * given what follows each block and the nearest enclosing loop. Conditionals branch to both arms,
 * loops to their body and their exit, break to the statement after its loop, continue to its loop,
 * and return to nothing.
 */
package edu.quatadex.decaf;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets on every statement of a block the attribute "successors": the statements that can run
 * right after it.
 */
public final class ControlFlowBuilder extends AstVisitor {

    @Override
    public void preVisit(ASTFunction node) {
        // Nothing follows the end of a function body, and no loop encloses it.
        linkBlock(node.body, null, null, null);
    }

    /**
     * Links the statements of a block. next is what runs after the block, loop the innermost
     * enclosing loop and loopNext what runs after that loop (null when there is none).
     */
    private void linkBlock(ASTBlock block, ASTStatement next, ASTWhileLoop loop, ASTStatement loopNext) {
        List<ASTStatement> statements = block.statements;
        for (int i = 0; i < statements.size(); i++) {
            ASTStatement statement = statements.get(i);
            // The last statement of a block falls through to whatever follows the block, e.g. the
            // loop itself at the end of a loop body.
            ASTStatement after = i + 1 < statements.size() ? statements.get(i + 1) : next;
            List<ASTStatement> successors = new ArrayList<ASTStatement>();
            if (statement instanceof ASTConditional) {
                ASTConditional conditional = (ASTConditional) statement;
                add(successors, first(conditional.ifBlock, after));
                // Without an else the false branch falls through; an empty if block with no else
                // gives after twice, which add keeps once.
                add(successors, conditional.hasElseBlock() ? first(conditional.elseBlock, after) : after);
                linkBlock(conditional.ifBlock, after, loop, loopNext);
                if (conditional.hasElseBlock()) {
                    linkBlock(conditional.elseBlock, after, loop, loopNext);
                }
            } else if (statement instanceof ASTWhileLoop) {
                ASTWhileLoop whileLoop = (ASTWhileLoop) statement;
                // An empty body makes the loop its own successor.
                add(successors, first(whileLoop.body, whileLoop));
                add(successors, after);
                // Inside the body, control returns to the loop after the last statement, and break
                // targets the statement after the loop.
                linkBlock(whileLoop.body, whileLoop, whileLoop, after);
            } else if (statement instanceof ASTBreak) {
                // Outside any loop loopNext is null, so break gets no successors.
                add(successors, loopNext);
            } else if (statement instanceof ASTContinue) {
                add(successors, loop);
            } else if (!(statement instanceof ASTReturn)) {
                add(successors, after);
            }
            statement.attributes.put("successors", successors);
        }
    }

    /** The first statement of the block, or next when the block is empty. */
    private static ASTStatement first(ASTBlock block, ASTStatement next) {
        return block.statements.isEmpty() ? next : block.statements.get(0);
    }

    /** Adds a statement once; null (nothing follows) is left out. */
    private static void add(List<ASTStatement> successors, ASTStatement statement) {
        if (statement != null && !successors.contains(statement)) {
            successors.add(statement);
        }
    }
}
