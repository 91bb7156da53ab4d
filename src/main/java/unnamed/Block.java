package unnamed;

import ru.raldaro.jclazz.decompiler.engine.MethodDecompiler;
import ru.raldaro.jclazz.decompiler.engine.ops.GoToView;
import ru.raldaro.jclazz.decompiler.engine.ops.ReturnView;

/**
 * A braced sequence of statements in bytecode order. Its follow offset is where control goes when
 * its last statement completes, so a jump there from inside only leaves the block. The deep
 * searches (nodeAfter, statementAt) also walk nested blocks and the clauses that stand
 * beside their statements (catch, finally, else).
 */
public class Block extends Node {

    /** The statements, in bytecode order. */
    protected final ItemList nodes = new ItemList();

    /** Where control goes when the block completes normally; -1 when nothing follows. */
    protected int follow = -1;

    /** Set on the outermost block of a method only. */
    MethodDecompiler owner;

    /** The node findNode gives for a jump that leaves the block; it sorts after every node. */
    private Node exit;

    /**
     * owner stays null here; only setOwner sets it, and only on a method's outermost block.
     */
    public Block(Block parent) {
        this.parent = parent;
    }

    /**
     * Makes this block the body of a method.
     */
    public final void setOwner(MethodDecompiler owner) {
        this.owner = owner;
    }

    public final void add(Node node) {
        // Every insertion path sets parent first; removal does not clear it.
        node.parent = this;
        nodes.add(node);
    }

    public final void insert(int index, Node node) {
        node.parent = this;
        nodes.insert(index, node);
    }

    public final void removeAt(int index) {
        nodes.removeAt(index);
    }

    public final void set(int index, Node node) {
        node.parent = this;
        nodes.set(index, node);
    }

    public final int count() {
        return nodes.count();
    }

    public final Node get(int index) {
        return (Node) nodes.get(index);
    }

    public final int indexOf(Node node) {
        // Compares by identity, scanning from the end; gives -1 when the node is absent.
        for (int i = nodes.count() - 1; i >= 0; i--) {
            if (nodes.get(i) == node) {
                return i;
            }
        }
        return -1;
    }

    public final void setFollow(int follow) {
        this.follow = follow;
    }

    public final int getFollow() {
        return follow;
    }

    /**
     * @return the last statement, or null for an empty block
     */
    public final Node lastNode() {
        return nodes.isEmpty() ? null : (Node) nodes.last();
    }

    /**
     * @return the first statement, at any depth, that starts after offset; null if none
     */
    public final Node nodeAfter(int offset) {
        for (int i = 0; i < nodes.count(); i++) {
            Node node = get(i);
            // A node's own offset is checked before its inside, so a nested block that starts
            // after offset is returned whole, not its first statement.
            if (node.offset > offset) {
                return node;
            }
            if (node instanceof Block) {
                Node inner = ((Block) node).nodeAfter(offset);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /**
     * Takes the outermost statement that starts at offset out of this block or a nested one.
     *
     * @return the statement taken out, or null when none starts there
     */
    public final Node statementAt(int offset) {
        for (int i = 0; i < nodes.count(); i++) {
            Node node = get(i);
            if (node.offset == offset) {
                // The node comes out of whichever block holds it; its parent field is left
                // unchanged.
                nodes.removeAt(i);
                return node;
            }
            // Statements are in offset order, so once one starts past offset nothing later, nested
            // or not, can start there.
            if (node.offset > offset) {
                break;
            }
            if (node instanceof Block) {
                Node inner = ((Block) node).statementAt(offset);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /**
     * @return the node a jump to target lands on when the jump only leaves this block (target is
     *         the follow offset), else null
     */
    public Node findNode(int target) {
        return target == follow ? exitNode() : null;
    }

    protected final Node exitNode() {
        // Made once and kept, so every call gives the same node and identity comparisons against
        // it hold.
        if (exit == null) {
            exit = new Exit();
        }
        return exit;
    }

    /**
     * Cuts out the statements from offset on, except a closing jump or return, which stays: the
     * code javac copied in front of that exit.
     */
    public final void splitAt(int offset) {
        // Only a trailing ReturnView is spared; the backward loop keeps removals from shifting
        // indexes still to visit.
        int keep = lastNode() instanceof ReturnView ? nodes.count() - 1 : nodes.count();
        for (int i = keep - 1; i >= 0; i--) {
            if (get(i).offset >= offset) {
                nodes.removeAt(i);
            }
        }
    }

    /**
     * Removes a trailing jump: control reaches its target by leaving the block anyway.
     */
    public final void dropJump() {
        if (lastNode() instanceof GoToView) {
            nodes.removeAt(nodes.count() - 1);
        }
    }

    /**
     * @return whether this is a clause printed after the statement it belongs to (catch, finally,
     *         else); its bytecode comment goes inside its braces
     */
    protected boolean isClause() {
        return false;
    }

    /**
     * @return the opening brace, on the header's line or the next one, the statements one level
     *         deeper, and the closing brace with a newline
     */
    public String toSource() {
        StringBuffer buf = new StringBuffer();
        // Bit 1 of newlinePolicy puts the brace on its own line at the header's indent.
        if ((DecompilerSettings.newlinePolicy & 1) != 0) {
            buf.append('\n').append(indent).append('{');
        } else {
            buf.append(" {");
        }
        buf.append('\n');
        // A clause prints its bytecode comment here, inside its braces; appendBody skips it for
        // clauses so it appears once.
        if (isClause() && DecompilerSettings.printLineNumbers) {
            buf.append(method().codeComment(this, indent + DecompilerSettings.indent));
        }
        appendBody(buf);
        return buf.append(indent).append("}\n").toString();
    }

    /**
     * Appends the statements, each with its bytecode comment when line numbers are printed.
     */
    protected final void appendBody(StringBuffer buf) {
        for (int i = 0; i < nodes.count(); i++) {
            Node node = get(i);
            // The indent must be set before codeComment and toSource read it.
            node.indent = childIndent(node);
            method().setLineIndent(node.indent);
            if (DecompilerSettings.printLineNumbers && !(node instanceof Block && ((Block) node).isClause())) {
                buf.append(method().codeComment(node, node.indent));
            }
            buf.append(node.toSource());
        }
    }

    /**
     * @return the indentation of a statement of this block
     */
    protected String childIndent(Node node) {
        return indent + DecompilerSettings.indent;
    }

    /**
     * The end of a block, the landing place of jumps that leave it.
     */
    private static final class Exit extends Node {
        Exit() {
            // MAX_VALUE offsets place the exit after every real statement.
            offset = Integer.MAX_VALUE;
            codeEnd = offset;
        }

        public String toSource() {
            return "";
        }
    }
}
