package edu.quatadex.decaf;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Generates the intermediate representation from an AST. */
public class CodeGenerator extends BaseCodeGenerator {
   
    /**
     * Stacks of loop labels with the innermost loop on top, so break and continue in nested loops
     * target the nearest loop.
     */
    private Deque breakLabels = new ArrayDeque();
    private Deque continueLabels = new ArrayDeque();
    /**
     * One exit label per function; beginFunction replaces it, and both the epilogue and every
     * return in the body use it.
     */
    private Operand exitLabel = null; 

    // beginFunction()
    // Save a new label for the function's end as an instance member called
    // 'exitLabel'
    @Override
    public final void beginFunction(ASTFunction n) {
        // The label has to exist before the body is generated, because return statements in the
        // body jump to it.
        exitLabel = Operand.newLabel();
    }
    
    // generateFunction()
    // Emit the prologue, the function body and the epilogue
    @Override
    public final void generateFunction(ASTFunction n) {
            // The caller's BP is pushed before BP is overwritten; the epilogue pops it back in the
            // reverse order.
            emit(n, Opcode.PUSH, Operand.BP); 
            addComment(n, "prologue");
            emit(n, Opcode.I2I, Operand.SP, Operand.BP);
            
            
            // The "localSize" attribute must be present; unboxing a missing value throws
            // NullPointerException. The stack grows downward, so the size is subtracted: localSize
            // 8 emits SP + (-8).
            int localSlots = (Integer)n.attributes.get("localSize");
            
            emit(n, Opcode.ADD_I, Operand.SP, Operand.newIntConst(-localSlots), Operand.SP);
            addComment(n, "allocate space for local variables (" + localSlots + " bytes)");
            
            copyCode(n, n.body);
            
            // Every return jumps here, so all exits run the same epilogue.
            emit(n, Opcode.LABEL, exitLabel);
            
            // Resetting SP from BP discards the locals. It must come before the POP so that the
            // POP reads the saved BP.
            emit(n, Opcode.I2I, Operand.BP, Operand.SP);
            addComment(n, "epilogue");
            
            emit(n, Opcode.POP, Operand.BP);
            emitInstruction(n, new Instruction(Opcode.RETURN, new Operand[0])); 
            
           
        
    }

    /*
     *  Copies the code of each statement in the block
     * */
    @Override
    public final void generateBlock(ASTBlock n)
    {
        // Add each statement in the block sequentially
        for(ASTStatement s : n.statements) {
            copyCode(n, s);
        }
    }
    
    // generateAssignment()
    // determine whether this is a store.I or store.A operation,
    // copy the ASTAssignment's rhs, and determine its size and
    // register constraints
    @Override
    public final void generateAssignment(ASTAssignment n) {

        // Calculate the assignment's rhs
        copyCode(n, n.value);
        
        // Use the rhs operand as an lhs for the store instruction
        Operand value = getResult(n.value);

        Opcode opcode;
        
        DataSymbol sym = lookupSymbol(n, n.location.name);
        Operand[] operands = new Operand[]
                {
                    value, 
                    getBase(n, sym), 
                    getOffset(sym)
                };
        
        // The value's code is copied before the index's code, so the right side is evaluated
        // first.
        if(n.location.hasIndex())
        {
            copyCode(n, n.location.index);
            // The constant offset is replaced by a register holding the element offset, which is
            // why STORE_AO is used instead of STORE_AI.
            operands[2] = getIndexedOffset(n, sym, getResult(n.location.index));
            
            opcode = Opcode.STORE_AO;
        }
        else
        {
            opcode = Opcode.STORE_AI;
        }
        
        Instruction store = new Instruction(opcode, operands);
        store.comment =  sym.name;
        emitInstruction(n, store);
        
        addComment(n, n.location.toString() + " = " + n.value.toString() );
    }
    
    //generateVoidFunctionCall()
    //generates the overall function for void function call
    //then generates instructions for the function(s) and arguments inside
    @Override
    public final void generateVoidFunctionCall(ASTVoidFunctionCall n) 
    {
        String fName = n.name;
        
        // Handle the special-case Decaf print_int library function
        if (fName.equals("print_int") || fName.equals("print_bool")) 
        {
            // Only the first argument is generated and printed; any other arguments produce no
            // code.
            copyCode(n, n.arguments.get(0));
            
            Operand rhs = getResult(n.arguments.get(0));
            emit(n, Opcode.PRINT, rhs);
        } 
        
        // Handle the special-case Decaf print_str library function
        else if (fName.equals("print_str")) 
        {
           
            // The argument must be an ASTLiteral holding a String, or the casts throw
            // ClassCastException. No code is copied for it because the string is emitted as a
            // constant.
            ASTLiteral l = (ASTLiteral)n.arguments.get(0);
            String str = (String)l.value;
            emit(n, Opcode.PRINT, Operand.newStringConst(str));
        } 
        
        // Generate all other functions
        else 
        {
            // Push function call parameters onto the stack
            int argCount = pushArguments(n, n.arguments);

            emit(n, Opcode.CALL,Operand.newCallTarget(fName));

            // Four bytes per argument: three arguments free 12 bytes. The caller removes what
            // pushArguments pushed.
            int argStackSize = argCount << 2;
            emit(n, Opcode.ADD_I, Operand.SP, 
                        Operand.newIntConst(argStackSize), 
                        Operand.SP);
            addComment(n, "de-allocate space for parameters (" + argStackSize + " bytes)");
        }
        
    }
    
    //generateConditional
    //generates the overall if/else statement
    //then generates the if 'body' and the else statement/s within
    @Override
    public final void generateConditional(ASTConditional n) 
    {
        // Calculate the value of the test expression
        Operand condition = getResult(n.condition);
        
        Operand thenLabel = Operand.newLabel();
        Operand elseLabel = Operand.newLabel();
        // Without an else block, nextLabel is the same label as elseLabel, so only one join label
        // is emitted.
        Operand nextLabel = n.hasElseBlock() ? Operand.newLabel() : elseLabel;
        
        
        copyCode(n, n.condition);
        
        emit(n, Opcode.CBR, condition, thenLabel, elseLabel);
        
       
        emit(n, Opcode.LABEL, thenLabel);
        addComment(n,"if " + n.condition.toString());
        copyCode(n, n.ifBlock);
        
       
        // The jump only skips an else block. Without one, control falls straight through to
        // elseLabel.
        if(n.hasElseBlock())
            emit(n, Opcode.JUMP, nextLabel);
        
        
        emit(n, Opcode.LABEL, elseLabel);
                
       
        if(n.hasElseBlock())
        {
            addComment(n,"else");
            copyCode(n, n.elseBlock);
            emit(n, Opcode.LABEL, nextLabel);
        }
    }
     // beginWhileLoop()
    // Save new labels for the start label and end label to the instance
    // So if we encounter a break or continue (in whichever order), we
    // can get the loop labels to use in the jump
    @Override
    public final void beginWhileLoop(ASTWhileLoop n) {
        // The labels are pushed here and popped in generateWhileLoop. Any break or continue
        // generated in between reads them from the top of the stack.
        continueLabels.push(Operand.newLabel());
        breakLabels.push(Operand.newLabel());
    }
    
    //generateWhileLoop()
    //generates the overall while loop 
    //then generates it's condition and body within it
    @Override
    public final void generateWhileLoop(ASTWhileLoop n) 
    {
        // Popping puts the enclosing loop's labels back on top for statements after this loop.
        Operand start = (Operand)continueLabels.pop();
        Operand end = (Operand)breakLabels.pop();
        
        // Create a label to represent the body of the loop
        Operand bodyLabel = Operand.newLabel();
        
        emit(n, Opcode.LABEL, start);
        
        // Calculate the loop condition
        Operand cond = getResult(n.condition);
        copyCode(n, n.condition);
        
        // Create the conditional to decide whether to exit the loop to the
        // endLabel, or to enter the body
        emit(n, Opcode.CBR, cond, bodyLabel, end);
        
        // Add a label to represent the code in the body of the loop
        emit(n, Opcode.LABEL, bodyLabel);
        addComment(n,"while " + n.condition.toString());
        
        // Emit the body of the while loop
        copyCode(n, n.body);
        
        // Continue targets this same label, so the guard is re-evaluated on every iteration.
        emit(n, Opcode.JUMP, start);
        
        // Add a label at the end to indicate where control flow ends
        emit(n, Opcode.LABEL, end);
        
        
    }
    
    //generateBreak()
    //jumps to the end of the innermost loop
    @Override
    public final void generateBreak(ASTBreak n) 
    {
        // Precondition: this is inside a loop. The assert only runs when assertions are enabled,
        // and peek on an empty deque returns null.
        assert (breakLabels.size() > 0);
        emit(n, Opcode.JUMP, (Operand)breakLabels.peek());
        addComment(n,"break");
    }

    //generateContinue()
    //jumps back to the start of the innermost loop
    @Override
    public final void generateContinue(ASTContinue n) 
    {
        assert (continueLabels.size() > 0);
        emit(n, Opcode.JUMP, (Operand)continueLabels.peek());
        addComment(n,"continue");
    }

    //generateReturn()
    //moves the return value, if there is one, into the return register
    //and jumps to the function's exit label
    @Override
    public final void generateReturn(ASTReturn n) 
    {
        if (n.hasValue()) 
        {
            copyCode(n, n.value);
            // The value travels in RET; the jump makes the epilogue run before returning.
            emit(n, Opcode.I2I, getResult(n.value), Operand.RET);
        }
        
        emit(n, Opcode.JUMP, exitLabel);
        addComment(n,"return " + (n.hasValue() ? n.value.toString() : ""));
    }

   //generateBinaryExpression
    //generates a primitive arithmetic operation of some sort
    @Override
    public final void generateBinaryExpr(ASTBinaryExpr n) 
    {
        // Calculate the value of the LHS operand
        Operand l = getResult(n.left);
        
        // Calculate the value of the RHS operand
        Operand r = getResult(n.right);
        
        // Create a new virtual register to store the value of the new expr
        Operand result = Operand.newVirtualReg();
        
        // Determine which instruction to use
        Opcode opcode = Opcode.NOP;
        
        switch (n.operator) 
        {
            case ADD: 
                opcode =  Opcode.ADD; 
                break;
            case SUB: 
                opcode =  Opcode.SUB; 
                break;
            case MUL: 
                opcode = Opcode.MUL; 
                break;
            case DIV: 
                opcode = Opcode.DIV; 
                break;
            // This opcode is never emitted for MOD; the MOD branch below emits its own
            // three-instruction sequence.
            case MOD: 
                opcode = Opcode.DIV; 
                break;
            case EQ: 
                opcode = Opcode.CMP_EQ;
                break;
            case NE: 
                opcode = Opcode.CMP_NE;
                break;
            case LT: 
                opcode = Opcode.CMP_LT;
                break;
            case LE: 
                opcode = Opcode.CMP_LE;
                break;
            case GE: 
                opcode = Opcode.CMP_GE;
                break;
            case GT: 
                opcode = Opcode.CMP_GT;
                break;
            case AND: 
                opcode = Opcode.AND;
                break;
            case OR: 
                opcode = Opcode.OR;
                break;
        }
        
        // Both children's code comes before this node's instruction, left before right, so l and r
        // hold values when it runs.
        copyCode(n, n.left);
        
        copyCode(n, n.right);
        
        // a % b is computed as a - (a / b) * b
        if(n.operator==ASTBinaryExpr.BinOp.MOD)
        {
            Operand tmp1 = Operand.newVirtualReg();
            Operand tmp2 = Operand.newVirtualReg();
            // Example: 7 % 3 gives tmp1 = 7 / 3 = 2, then tmp2 = 3 * 2 = 6, then result = 7 - 6 =
            // 1.
            emit( n, Opcode.DIV, l, r, tmp1);
            emit( n, Opcode.MUL,  r, tmp1, tmp2);
            emit( n, Opcode.SUB,  l, tmp2, result);
            
        }
        else
        {
            emit( n, opcode, l, r, result);
        }
        setResult(n, result);
       
    }

    //generateUnaryExpr 
    //generates a negation or a logical not
    @Override
    public final void generateUnaryExpr(ASTUnaryExpr n) 
    {
        Operand r = getResult(n.child);
        
        Operand result = Operand.newVirtualReg();
        
        copyCode(n,n.child);
        switch (n.operator) 
        {
            case NEG: 
                emit( n, Opcode.NEG, r, result);
                
                break;
            case NOT:
                emit( n, Opcode.NOT, r, result);
                
                break;
        }
        setResult(n, result); 
    }
    
    //pushArguments()
    //Pushes the arguments onto the stack in reverse order
    //and returns how many were pushed
    //Helper function for function calls
    private int pushArguments(ASTNode n, List<ASTExpression> parameters) 
    {
        List<Operand> args = new ArrayList<Operand>();
        for (ASTExpression param : parameters) 
        {
            // All arguments are evaluated left to right before any PUSH is emitted.
            copyCode(n, param);
            Operand arg = getResult(param);
            // Inserting at the front reverses the order. For f(a, b, c) the pushes are c, b, a, so
            // the first argument is pushed last.
            args.add(0, arg);
        }
        
        for (Operand arg : args) 
        {
            emit( n, Opcode.PUSH, arg);
           
        }
        
        return args.size();
    }
    
    //generateFunctionCall
    //pushes the arguments, calls the function, frees the argument space
    //and copies the return register into a new virtual register
    @Override
    public final void generateFunctionCall(ASTFunctionCall n) 
    {
        int argCount = pushArguments(n, n.arguments);

        emit( n, Opcode.CALL, Operand.newCallTarget(n.name));
        
        int argStackSize = argCount << 2;
        emit(n, Opcode.ADD_I, Operand.SP, 
                    Operand.newIntConst(argStackSize), 
                    Operand.SP);
        addComment(n, "de-allocate space for parameters (" + argStackSize + " bytes)");

        Operand result = Operand.newVirtualReg();
        // RET is copied right away because a later call would overwrite it.
        emit(n, Opcode.I2I, Operand.RET, result); 

        setResult(n,result);
    }
    
    //generateLocation
    //loads a variable, or an array element, into a new virtual register
    @Override
    public final void generateLocation(ASTLocation n) 
    {
        Operand result = Operand.newVirtualReg();
        
        Opcode opcode;
        
        DataSymbol sym = lookupSymbol(n, n.name);
        Operand[] operands = new Operand[]
                {
                    getBase(n, sym), 
                    getOffset(sym),
                    result
                };
        
        if (n.hasIndex()) 
        {
            copyCode(n, n.index);
            // The index register replaces the constant offset, and LOAD_AO takes the offset from a
            // register.
            operands[1] = getIndexedOffset(n, sym, getResult(n.index));
            
            opcode = Opcode.LOAD_AO;
        }
        else
        {
            opcode = Opcode.LOAD_AI;
        }
        
        Instruction load = new Instruction(opcode, operands);
        load.comment = sym.name;
        emitInstruction(n, load);
        
        setResult(n, result);
    }
    
    //generateLiteral()
    //loads an integer or boolean literal into a new virtual register
    @Override
    public final void generateLiteral(ASTLiteral n) 
    {
        Operand r = Operand.newVirtualReg();
        
        switch (n.type) 
        {
            case INT:
                emit(n, Opcode.LOAD_I, Operand.newIntConst((Integer)n.value), r);
                break;
            // Booleans are represented as the integers 0 and 1.
            case BOOL:
                if (n.value == Boolean.FALSE) 
                {
                    emit(n, Opcode.LOAD_I, Operand.newIntConst(0), r);
                } 
                else 
                {
                    emit(n, Opcode.LOAD_I, Operand.newIntConst(1), r);
                }
                break;

            case VOID:
                // A void literal has no value to load into a register.
                throw new RuntimeException("Void literal encountered");
        }
        
        setResult(n,r);
    }

}
