package edu.quatadex.decaf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Queue;

/**
 * Class containing the main method of the Decaf compiler.
 */
class DecafCompiler {
    /** Input Decaf source file */
    private File inputFile = null;
    /** Base name of input file, without the extension */
    private String baseName = "";

    /** If true, the list of lexed tokens will be printed to the screen */
    private boolean dumpTokens = false;
    /** If true, the completed AST will be printed to the screen */
    private boolean dumpTree = false;
    /** If true, the completed AST will be written to a GraphViz .dot file, and
     * (if dot is available on the system path) a PNG image diagram will be built
     * and stored in the current directory for viewing. */
    private boolean dumpTreeDot = false;
    /** If true, an AST with annotated symbol table entries will be printed to
     * screen */
    private boolean dumpTables = false;

    /** If true, the generated ILOC intermediate code will be dumped to screen */
    private boolean dumpIloc = false;
    /** If true, the generated ILOC code AFTER register allocation will be
     * dumped to screen (useful for debugging) */
    private boolean dumpIlocAlloc = false;

    /** Number of physical registers to simulate or allocate. */
    private int numRegisters = 4;

    /** If true, dump a DOT source file and PNG image of the control-flow graph
     * to the current directory (requires dot) */
    private boolean dumpCfgDot = false;

    /** If true, the built-in ILOC interpreter will be run to display the output
     * of the compiled Decaf program */
    private boolean runInterpreter = false;
    /** If true, the built-in ILOC interpreter will generate a trace of its execution */
    private boolean traceExecution = false;

    /** If true, the compiler will generate a NASM x86 program */
    private boolean generateAsm = false;
    /** If true, the compiler will assemble and link a Mac OS X binary */
    private boolean osxLink;
    /** If true, the compiler will assemble and link an Ubuntu binary */
    private boolean ubuntuLink;
    /** If true, the compiler will generate a Y86 program */
    private boolean generateY86 = false;
    /** If true, the compiler will assemble the Y86 program with yas */
    private boolean miniElfLink;


    public static void main(String[] args) {
        /* Instantiate this class */
        try {
            // The constructor parses the arguments and may end the JVM before any compilation
            // happens. This occurs on -h, on a missing or too-small -r value, on an unknown flag,
            // or when no input file is given.
            DecafCompiler compiler = new DecafCompiler(args);

            /* Convert Decaf source to token list */
            Lexer lexer = new Lexer();
            // A missing input file makes FileReader throw FileNotFoundException, an IOException,
            // which the handler at the bottom prints.
            Queue<Token> tokens = lexer.lex(
                    new BufferedReader(new FileReader(compiler.inputFile)),
                    compiler.inputFile.getName());

            /* Print the token list if the user wants it */
            if(compiler.dumpTokens) {
                // The for-each loop only iterates the queue and removes nothing, so the parser
                // still receives every token.
                for(Token token : tokens) {
                    System.out.println(token.toString());
                }
            }

            /* Parse the token list into an AST */
            Parser parser = new Parser();
            ASTProgram ast = parser.parse(tokens);

            /* Perform name analysis (constructs all symbol tables) */
            ast.traverse(new NameAnalyzer());
            // SymbolLinker runs after NameAnalyzer has built all the symbol tables.
            ast.traverse(new SymbolLinker());

            /* Dump the final AST if the user wants it */
            if(compiler.dumpTree) {
                // This dump comes before the type passes, so it shows the tree before
                // TypeAnnotator has run.
                ast.traverse(new AstPrinter(new PrintStream(System.out)));
            }

            /* Perform type analysis on the program */
            ast.traverse(new TypeAnnotator());
            // TypeChecker runs after TypeAnnotator has set node types on the tree.
            ast.traverse(new TypeChecker());

            /* Dump the abbreviated AST with symbol tables if the user wants it */
            if(compiler.dumpTables) {
                // The symbol-table dump runs before the error check below, so it is printed even
                // for programs with errors.
                ast.traverse(new SymbolTablePrinter(new PrintStream(System.out)));
            }

            /* Throw an exception if we have encountered errors of any type */
            if(ErrorReporter.getErrors().size() > 0) {
                // Errors from every earlier pass are collected and raised here together, so no
                // later stage ever sees a program with reported errors.
                throw new CompilerException(ErrorReporter.getErrorString());
            }

            /* Build the control flow graph on the AST nodes */
            ast.traverse(new ControlFlowBuilder());

            /* Generate ILOC intermediate code from the annotated AST */
            BaseCodeGenerator generator = new CodeGenerator();
            // The generator fills its program during the traversal, so getProgram is read only
            // after traverse returns.
            ast.traverse(generator);
            IrProgram irProgram = generator.getProgram();

            /* Run local optimizations */
            Optimizer optimizer = new Optimizer();
            // Optimization runs before the ILOC dump, so --fdump-iloc shows the optimized code.
            optimizer.optimize(irProgram);

            /* Dump ILOC if the user wants it */
            if(compiler.dumpIloc) {
                System.out.println(irProgram.toString());
            }

            /* Calculate virtual register live sets for every CFG node in the
             * program. */
            LivenessAnalyzer livenessAnalyzer = new LivenessAnalyzer();
            // Liveness is computed on the virtual-register code, after optimization and before
            // allocation.
            livenessAnalyzer.analyzeLiveness(irProgram);

            /* Register allocation with K registers.  Must always be run, since
             * the interpreter and code generator know only about physical registers. */
            RegisterAllocator allocator = new RegisterAllocator(compiler.numRegisters);
            // numRegisters is at least 2 here, because parseArgs rejects smaller -r values; the
            // default is 4.
            allocator.flatten(irProgram);

            /* Dump allocated ILOC if the user wants it */
            if(compiler.dumpIlocAlloc) {
                System.out.println(irProgram.toString());
            }

            /* Simulate ILOC execution if the user wants it */
            if(compiler.runInterpreter) {
                IlocInterpreter interpreter = new IlocInterpreter(compiler.traceExecution);
                interpreter.run(irProgram);
                System.out.println("" + interpreter.getResult());
            }

            /* Generate x86 assembly if the user wants it */
            if(compiler.generateAsm) {
                // Output names come from the base name and land in the current directory. For
                // example, "prog.decaf" gives prog.s, prog.o and an executable named prog. An input
                // without the extension gives prog.out, so the source is not overwritten.
                String filename   = compiler.baseName + ".s";
                String objectFile = compiler.baseName + ".o";
                String executable = compiler.baseName.equals(compiler.inputFile.getName())
                        ? compiler.baseName + ".out" : compiler.baseName;

                X86Emitter emitter = new X86Emitter(new PrintStream(new File(filename)));
                if(compiler.ubuntuLink) {
                    // Register arguments must be selected before emit is called, because emit
                    // writes the whole file at once.
                    emitter.useRegisterArgs();
                }
                emitter.emit(irProgram);
                // create executable if an appropriate link method was specified
                if(compiler.osxLink) {
                    // Exit values are ignored, but the output is echoed, so a failed nasm or ld
                    // run shows its messages.
                    runCommand("nasm -f macho -o " + objectFile + " " + filename, true);
                    runCommand("ld -o " + executable + " -e _start " + objectFile, true);
                }
                if(compiler.ubuntuLink) {
                    runCommand("nasm -f elf -o " + objectFile + " " + filename, true);
                    runCommand("ld -melf_i386 -o " + executable + " -e _start " + objectFile, true);
                }
            }

            /* Generate Y86 assembly if the user wants it */
            if(compiler.generateY86) {
                String filename   = compiler.baseName + ".ys";
                AssemblyEmitter emitter = new AssemblyEmitter(
                        new PrintStream(new File(filename)));
                emitter.emitProgram(irProgram);
                // assemble the program if an appropriate link method was specified
                if(compiler.miniElfLink) {
                    // Only yas output is echoed to the terminal.
                    runCommand("yas " + filename, true);
                }
            }

            /* Dump the .dot source files and (if possible) PNG images for the
             * AST and/or CFG if the user wants them. */
            if(compiler.dumpTreeDot) {
                ast.traverse(new AstDotWriter(
                        new PrintStream(compiler.baseName + "-ast.dot")));
                // The PNG goes next to the .dot file, for example prog-ast.dot becomes
                // prog-ast.png.
                String command = "dot -Tpng -Nshape=box -Nfontname=sans " +
                    compiler.baseName + "-ast.dot -o " +
                    compiler.baseName + "-ast.png";
                runCommand(command, false);
            }
            if(compiler.dumpCfgDot) {
                CfgDotWriter writer = new CfgDotWriter(
                    new PrintStream(compiler.baseName + "-cfg.dot"));
                writer.write(irProgram);
                String command = "dot -Tpng -Nshape=box -Nfontname=sans " +
                    compiler.baseName + "-cfg.dot -o " +
                    compiler.baseName + "-cfg.png";
                runCommand(command, false);
            }

        } catch(IOException e) {
            // All four handlers print the message and exit with a nonzero status.
            System.out.println(e.getMessage());
            System.exit(1);
        } catch(DecafException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        } catch(SemanticException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        } catch(CompilerException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Private constructor.  Processes command line arguments and sets instance
     * variables.
     *
     * @param args command line arguments
     */
    private DecafCompiler(String[] args) {
        // miniElfLink relies on its field default of false, while these two flags are cleared
        // here.
        osxLink = false;
        ubuntuLink = false;
        parseArgs(args);
    }

    /**
     * Parse the command-line arguments
     *
     * @param args command line arguments passed to the compiler
     */
    private void parseArgs(String[] args) {
        // Options and the input file may appear in any order.
        int i = 0;
        while(i < args.length) {
            if(args[i].equals("-h")) {
                printUsage();
                // -h exits with status 0 and ignores every later argument.
                System.exit(0);
            } else if(args[i].equals("-i")) {
                // simulate ILOC
                runInterpreter = true;
            } else if(args[i].equals("-t")) {
                // simulate ILOC with trace
                runInterpreter = true;
                // -t implies -i.
                traceExecution = true;
            } else if(args[i].equals("-s")) {
                // generate NASM x86 assembly
                generateAsm = true;
            } else if(args[i].equals("--osx")) {
                // generate NASM x86 assembly for OS X
                generateAsm = true;
                // Link flags imply -s, so the assembly is always generated before linking.
                osxLink = true;
            } else if(args[i].equals("--ubuntu")) {
                // generate NASM x86 assembly for Ubuntu
                generateAsm = true;
                ubuntuLink = true;
            } else if(args[i].equals("-y")) {
                // generate Y86 assembly
                generateY86 = true;
            } else if(args[i].equals("--minielf")) {
                // generate Y86 assembly and assemble it with yas
                generateY86 = true;
                // --minielf implies -y.
                miniElfLink = true;
            } else if(args[i].equals("--fdump-tokens")) {
                // dump token list
                dumpTokens = true;
            } else if(args[i].equals("--fdump-tree")) {
                // dump abstract syntax tree
                dumpTree = true;
            } else if(args[i].equals("--fdump-tree-dot")) {
                // dump abstract syntax tree in DOT format
                dumpTreeDot = true;
            } else if(args[i].equals("--fdump-tables")) {
                // dump symbol tables
                dumpTables = true;
            } else if(args[i].equals("--fdump-iloc")) {
                // dump ILOC intermediate code
                dumpIloc = true;
            } else if(args[i].equals("--fdump-iloc-alloc")) {
                // dump ILOC intermediate code AFTER register allocation
                dumpIlocAlloc = true;
            } else if(args[i].equals("-r")) {
                // read number of registers to simulate/allocate from next cmd line arg
                if(i >= args.length - 1) {
                    // -r given as the last argument has no value and is treated like -h.
                    printUsage();
                    System.exit(0);
                }
                try {
                    numRegisters = Integer.parseInt(args[i + 1]);
                } catch(NumberFormatException e) {
                    // A value that is not a number is treated like one below 2.
                    numRegisters = 0;
                }
                // Values below 2 print usage and exit with status 0.
                if(numRegisters < 2) {
                    printUsage();
                    System.exit(0);
                }
                // This skips the value so it is not taken as the input file name.
                i++;
            } else if(args[i].equals("--fdump-cfg-dot")) {
                // build PNG of control flow graph
                dumpCfgDot = true;
            } else if(args[i].startsWith("-")) {
                // unrecognized flag
                System.out.println("Unrecognized command line option: " + args[i]);
                printUsage();
                System.exit(-1);
            } else {
                // open input file
                inputFile = new File(args[i]);
            }
            i++;
        }
        if(inputFile == null) {
            printUsage();
            // Running without an input file exits with a nonzero status.
            System.exit(-1);
        }
        // set base name
        baseName = inputFile.getName().replace(".decaf", "");
    }

    /**
     * Prints a message describing the meaning of the command line arguments
     */
    private static void printUsage() {
        System.out.println("Usage: $INVOKE [<options>] <input file>");
        System.out.println();
        System.out.println("    The $INVOKE string will depend on the compiler's distribution form.");
        System.out.println("    If you are using the jarfile, it may look like this:");
        System.out.println();
        System.out.println("        java -jar decaf-1.0.jar [<options>] <input file>");
        System.out.println();
        System.out.println("    Standard output options:");
        System.out.println();
        System.out.println("        -i");
        System.out.println("            runs the built-in ILOC interpreter after compilation");
        System.out.println("        -t");
        System.out.println("            trace ILOC execution (implies \"-i\")");
        System.out.println("        -r <N>");
        System.out.println("            perform register allocation with N physical registers (must be >=2)");
        System.out.println("        -s");
        System.out.println("            generate NASM x86 assembly (new file w/ extension .s)");
        System.out.println("        -y");
        System.out.println("            generate Y86 assembly (new file w/ extension .ys)");
        System.out.println();
        System.out.println("    Binary output options: (requires NASM/yas)");
        System.out.println();
        System.out.println("        --osx");
        System.out.println("            link Mac OS X executable");
        System.out.println("            (implies \"-s\", also generates .o and binary)");
        System.out.println("        --ubuntu");
        System.out.println("            link Ubuntu executable");
        System.out.println("            (implies \"-s\", also generates .o and binary)");
        System.out.println("        --minielf");
        System.out.println("            link Mini-ELF executable");
        System.out.println("            (implies \"-y\", also generates .yo and binary)");
        System.out.println();
        System.out.println("    Debug output options: (some require GraphViz and ImageMagick)");
        System.out.println();
        System.out.println("        --fdump-tokens");
        System.out.println("            prints a list of all lexed tokens");
        System.out.println("        --fdump-tree");
        System.out.println("            prints the parsed abstract syntax tree");
        System.out.println("        --fdump-tree-dot");
        System.out.println("            outputs a .dot diagram of the AST to <input-basename>-ast.dot");
        System.out.println("            (also attempts to call dot/convert to build a PNG)");
        System.out.println("        --fdump-tables");
        System.out.println("            prints an abbreviated AST with symbol table contents");
        System.out.println("        --fdump-iloc");
        System.out.println("            prints the originally-generated ILOC machine code");
        System.out.println("        --fdump-iloc-alloc");
        System.out.println("            prints the ILOC machine code after register allocation");
        System.out.println("        --fdump-cfg-dot");
        System.out.println("            outputs a .dot diagram of the CFG to <input-basename>-cfg.dot");
        System.out.println("            (also attempts to call dot/convert to build a PNG)");
        System.out.println();
    }

    /**
     * Run a system command (may have a long running time), and echo the output
     * to the terminal if desired.
     *
     * @param  command system command to execute
     * @param  echo    echo the output of the command to the terminal if true
     * @throws IOException if the command cannot be run or its output cannot be read
     * @return command exit value
     */
    private static int runCommand(String command, boolean echo) throws IOException {
        Runtime rt = Runtime.getRuntime();
        // exec(String) splits the command on whitespace, so a base name containing spaces becomes
        // several arguments.
        Process p = rt.exec(command);
        BufferedReader br = new BufferedReader(
            new InputStreamReader(p.getInputStream()));
        String line = null;
        // Standard output is read to its end before standard error is read, and lines are consumed
        // even when echo is false.
        while ((line = br.readLine()) != null) {
            if(echo) {
                System.out.println(line);
            }
        }
        BufferedReader derr = new BufferedReader(
            new InputStreamReader(p.getErrorStream()));
        String dline = null;
        while ((dline = derr.readLine()) != null) {
            if(echo) {
                System.err.println(dline);
            }
        }

        try {
            // Waiting for the process to end lets exitValue read its status.
            p.waitFor();
        } catch (InterruptedException e) {
            // An interruption is only printed, and the exit value is still read.
            System.out.println("ERROR: " + e.getMessage());
        }
        return p.exitValue();
    }
}
