package edu.quatadex.decaf;

import java.io.PrintStream;

/**
 * Prints a symbol table associated with a parsed program (i.e., AST).
 */
final class SymbolTablePrinter extends NodePrinter {
  /** Output location */
  private PrintStream out;

  /** Constructs a new symbol table printer that outputs to {@link System#out}. */
  public SymbolTablePrinter() {
    this(System.out);
  }

  /**
   * Constructs a new symbol table printer that outputs to <code>out</code>.
   * 
   * @param out
   *          the location to output the symbol table to
   */
  public SymbolTablePrinter(PrintStream out) {
    this.out = out;
  }

  @Override
  public final void printNode(ASTNode n) {
    // Only show node if there's a symbol table
    if (!n.attributes.containsKey("symbolTable")) {
      // Nodes without a symbol table print nothing at all.
      return;
    }
    SymbolTable table = (SymbolTable) n.attributes.get("symbolTable");

    // Print the correct indentation blocks based on node depth
     if(n.attributes.containsKey("depth"))
     {
        // Two spaces per depth level: depth 3 prints 6 spaces.
        for(int depth = (Integer)n.attributes.get("depth"); depth > 0; depth--)
        {
           out.print( "  " );
        }
     }
     
    
    out.println( n.describe() );

    // -1 marks a node with no "depth" attribute, in which case the table's plain toString is
    // printed.
    int depth = -1;

    if (n.attributes.containsKey("depth")) 
    {
        // Print the table indented by the node's 'depth' attribute
         
      depth = (Integer) n.attributes.get("depth");
      out.println(table.toIndentedString(depth));
    } 
    else 
    {
      // Print the table in the standard way
     
      out.println(table.toString());

    }
    // A blank line separates consecutive tables.
    out.println();
  }
}
