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
                    // killSet holds the defs seen so far in this block, so only uses not preceded
                    // by a def in the block are added.
                    if (!current.killSet.contains(use))
                        current.genSet.add(use);
                }

                for (Operand def : instr.getDefs()) 
                { 
                    current.killSet.add(def);        
                }
                
                // A function call defines the return register
                if (instr.opcode == Opcode.CALL) 
                {
                    // RET has no explicit def on the CALL, so it is recorded here.
                    current.killSet.add(Operand.RET);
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
   * Repeats until no inSet changes. outSet only grows and genSet is fixed, so inSet only grows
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
            Set<Operand> candidateIn = new HashSet<Operand>();
            
            for (BasicBlock dest : current.successors)
            {
                // outSet, the live-out, collects the union of the successors' inSet.
                current.outSet.addAll(dest.inSet);
                
                if(discoveredBlocks.add(dest))
                    discoveryQueue.add(dest);
            }
            
            /*
             * For each f in LiveOut that is not in the block's KillSet, CandidateLiveIn = CandidateLiveIn + f
             */
            
            for(Operand out : current.outSet)
            {
                // Live-in is the block's uses plus live-out minus the block's defs; killSet holds
                // those defs.
                if(!current.killSet.contains(out))
                    candidateIn.add(out);
            }
            
            for(Operand in : current.genSet)           
                candidateIn.add(in);
            
            if(!current.inSet.equals(candidateIn))
            {
                current.inSet = candidateIn;
                changed = true;
            }
        }
      }
  }
}
