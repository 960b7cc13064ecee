package edu.quatadex.decaf;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

/** Performs a liveness analysis of a flow graph. */


public final class LivenessAnalyzer {
  /**
   * Analyzes the liveness of all variables in <code>ir</code>.
   */
  public final void analyzeLiveness(IrProgram ir) {

    /* for each function in the program... */
    for (IrFunction function : ir.functions) 
    {
        // A breadth-first walk from the entry block; blocks not reachable from it are never
        // visited.
        BasicBlock startBlock = function.getEntryBlock();
        
        Set<BasicBlock> discoveredBlocks = new HashSet<BasicBlock>();
        Queue<BasicBlock> discoveryQueue = new ArrayDeque<BasicBlock>();
        
        // Each basic block starts with an empty GEN and KILL set
        // So populate them by stepping through each instruction
        
        discoveryQueue.add(startBlock);
        discoveredBlocks.add(startBlock);
        
        while (!discoveryQueue.isEmpty()) 
        {
            BasicBlock current = discoveryQueue.poll();
            
            for (Instruction instr : current.instructions) 
            {
                // A use not defined earlier in the block is live on entry
                for (Operand use : instr.getUses()) 
                {
                    // outSet holds the defs seen so far in this block, so only uses not preceded
                    // by a def in the block are added.
                    if (!current.outSet.contains(use))
                        current.inSet.add(use);
                }

                for (Operand def : instr.getDefs()) 
                { 
                    current.outSet.add(def);        
                }
                
                // A function call defines the return register
                if (instr.opcode == Opcode.CALL) 
                {
                    // RET has no explicit def on the CALL, so it is recorded here.
                    current.outSet.add(Operand.RET);
                }
            }
             for (BasicBlock dest : current.successors)
             {
                 // A block is marked when queued, so a join block is queued only once.
                 if(discoveredBlocks.add(dest))
                 {
                     discoveryQueue.add(dest);
                 }           
             }                             
        }
        
        propagateLiveIn(startBlock);
    }
  }
  /**
   * Repeats until no genSet changes. killSet only grows and inSet is fixed, so genSet only grows
   * over a finite set of operands and the loop ends.
   */
  private static void propagateLiveIn(BasicBlock startBlock)
  {
      Set<BasicBlock> discoveredBlocks = new HashSet<BasicBlock>();
      Queue<BasicBlock> discoveryQueue = new ArrayDeque<BasicBlock>();
      
      boolean changed = true;
      
      // Repeat until no block's live-in set changes
      while (changed)
      {
        changed = false;
        discoveredBlocks.clear();
        discoveryQueue.add(startBlock);
        discoveredBlocks.add(startBlock);
        
        while (!discoveryQueue.isEmpty())
        {
            BasicBlock current = discoveryQueue.poll();
            
            /*
             * For each basic block, calculate a candidate LiveOut:
             *       1) Starting with an empty set
             *       2) for each CFG successor, union its LiveIn with the current set
             */
            Set<Operand> candidateOut = new HashSet<Operand>();
            
            for (BasicBlock dest : current.successors)
            {
                // killSet collects the union of the successors' genSet, so it serves as this
                // block's live-out.
                current.killSet.addAll(dest.genSet);
                
                if(discoveredBlocks.add(dest))
                    discoveryQueue.add(dest);
            }
            
            /*
             * For each f in KillSet that is not in the block's out set, CandidateLiveIn = CandidateOut + f
             */
            
            for(Operand out : current.killSet)
            {
                // Live-in is the block's uses plus live-out minus the block's defs; outSet holds
                // those defs.
                if(!current.outSet.contains(out))
                    candidateOut.add(out);
            }
            
            for(Operand in : current.inSet)           
                candidateOut.add(in);
            
            if(!current.genSet.equals(candidateOut))
            {
                current.genSet = candidateOut;
                changed = true;
            }
        }
      }
  }
}
