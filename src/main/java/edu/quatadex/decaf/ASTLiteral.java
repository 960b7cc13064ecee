/*
 * Represents a constant; it has no children, and describe and toString both render the value as it
 * would appear in source.
 */
package edu.quatadex.decaf;

/**
 * A literal: the value is an Integer, Boolean.TRUE or Boolean.FALSE, or the decoded String.
 */
public final class ASTLiteral extends ASTExpression {
    public DataType type;
    public Object value;

    public ASTLiteral(DataType type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String describe() {
        return "Literal " + this;
    }

    @Override
    public void traverse(AstVisitor visitor) {
        visitor.preVisit(this);
        visitor.postVisit(this);
    }

    @Override
    public String toString() {
        // Only STR values are quoted; an Integer or Boolean prints through its own toString, e.g.
        // 42 or true.
        return type == DataType.STR ? quote((String) value) : value.toString();
    }

    /** A string as Decaf source text: in double quotes, with its escapes. */
    public static String quote(String text) {
        // The backslash is replaced first so the backslashes added by the later replacements are
        // not doubled again.
        return "\"" + text.replace("\\", "\\\\").replace("\n", "\\n")
                .replace("\t", "\\t").replace("\"", "\\\"") + "\"";
    }
}
