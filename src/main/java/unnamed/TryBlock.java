package unnamed;

import ru.raldaro.jclazz.decompiler.engine.ops.GoToView;
import ru.raldaro.jclazz.decompiler.engine.ops.ReturnView;

/**
 * Try statement block. catchBlocks holds Instruction items, finallyBlocks holds Range items, and
 * ranges holds int[] pairs whose [0] and [1] are compared with the byte bounds below.
 */
public final class TryBlock extends Block {

    private ItemList catchBlocks = new ItemList(1);
    private ItemList finallyBlocks = new ItemList(1);

    /**
     * May stay null; trimRanges then returns without doing anything.
     */
    private ItemList ranges;

    /**
     * -1 until computeExitOffset runs.
     */
    private int exitOffset = -1;

    // Пределы блока в байтах
    private int startOffset;
    private int endOffset;

    public TryBlock(int tryStart, int tryEnd, Block parent) {
        super(parent);
        this.startOffset = tryStart;
        this.endOffset = tryEnd;
    }

    public final void setRanges(ItemList ranges) {
        this.ranges = ranges;
    }

    public final void addClause(Instruction instruction) {
        // Appends to catchBlocks, the same list that toSource, trimRanges and resolveJumps walk.
        catchBlocks.add(instruction);
    }

    public final ItemList getCatchBlocks() {
        return catchBlocks;
    }

    public final void setFinallyBlocks(ItemList finallyBlocks) {
        this.finallyBlocks = finallyBlocks;
    }

    public final int getExitOffset() {
        return exitOffset;
    }

    public final String toSource() {
        StringBuffer buf = new StringBuffer();
        buf.append(indent).append("try").append(super.toSource());

        boolean keepNewline = true;
        if (!catchBlocks.isEmpty()) {
            Instruction first = (Instruction) catchBlocks.first();
            // The flag bit tested depends on the first clause: 16 if it is the finally clause, 8
            // otherwise. A set bit leaves the body text as is, and so does an empty catchBlocks
            // list.
            keepNewline = (DecompilerSettings.newlinePolicy & (first.isFinally() ? 16 : 8)) != 0;
        }

        if (!keepNewline) {
            // Overwrites the last character of the body text with a space. The buffer is never
            // empty here because it starts with "try".
            buf.setCharAt(buf.length() - 1, ' ');
        }

        return buf.toString();
    }

    public final void computeExitOffset() {
        Node lastNode = lastNode();
        if (lastNode instanceof GoToView && ((GoToView) lastNode).isForward()) {
            exitOffset = ((GoToView) lastNode).getTarget();
        } else {
            // With no qualifying trailing jump, MAX_VALUE stands for the exit, so every real
            // offset compares below it.
            exitOffset = Integer.MAX_VALUE;
        }
    }

    public final void trimRanges() {
        if (ranges == null) {
            return;
        }

        int rangesSize = ranges.count();
        for (int i = 0; i < rangesSize; i++) {
            int[] rangePC = (int[]) ranges.get(i);
            // Only ranges strictly inside this block's byte bounds are used. A range touching or
            // crossing either bound is skipped.
            if (rangePC[0] <= startOffset || rangePC[1] >= endOffset) {
                continue;
            }

            Node end = nodeAfter(rangePC[1]);
            if (end instanceof ReturnView) {
                int catchBlocksSize = catchBlocks.count();
                for (int j = 0; j < catchBlocksSize; j++) {
                    Instruction clause = (Instruction) catchBlocks.get(j);

                    if (clause.isFinally()) {
                        clause.countBody();
                        // Steps forward one byte offset at a time from the range start until
                        // getBodyCount non-null statements have been passed. This relies on that
                        // many statements existing at or after the start.
                        int offset = rangePC[0];
                        int remaining = clause.getBodyCount();
                        // Пропуск заданного числа непустых инструкций
                        while (remaining > 0) {
                            Node node = statementAt(offset++);
                            if (node != null) {
                                remaining--;
                            }
                        }
                        // Only the finally clause is prepared for each range.
                        break;
                    }
                }
            }
        }
    }

    public final void resolveJumps() {
        // The split happens only when the last node lies past the try's end offset.
        if (endOffset < lastNode().getOffset()) {
            splitAt(endOffset);
        }

        int finalliesSize = finallyBlocks.count();

        for (int i = 0; i < finalliesSize; i++) {
            Range range = (Range) finallyBlocks.get(i);

            int catchsSize = catchBlocks.count();
            for (int j = 0; j < catchsSize; j++) {
                Instruction clause = (Instruction) catchBlocks.get(j);

                // A finally range that starts strictly inside an unresolved catch and ends past it
                // ends that catch at the range start. For example, a catch spanning 10..30 with a
                // range of 20..40 ends at 20.
                if (!clause.isResolved() && range.start > clause.getStartNode().getOffset() && range.start < clause.getEndNode().getOffset() && range.end > clause.getEndNode().getOffset()) {
                    clause.endAt(range.start);
                }
            }
        }

        // dropJump runs only when the trailing jump's target cannot be resolved in this block or
        // any parent.
        if (lastNode() instanceof GoToView && !resolveJumpTarget((GoToView) lastNode(), this)) {
            dropJump();
        }
    }

    public static boolean resolveJumpTarget(GoToView jmp, Block block) {
        Node targetNode;
        Block local = block;

        // Searches this block first, then each parent in turn. If no ancestor has the node, the
        // loop leaves both targetNode and local null.
        while ((targetNode = local.findNode(jmp.getTarget())) == null &&
                (local = local.getParent()) != null) {
        }

        if (targetNode == null) {
            return false;
        }

        // The following node is looked up in the block where the target was found, not in the
        // starting block.
        Node next = local.nodeAfter(targetNode.getOffset());

        if (next instanceof LabelBlock) {
            jmp.setLabel((LabelBlock) next);
            jmp.bindContinue();
            return true;
        }

        if (local instanceof LabelBlock) {
            LabelBlock label = (LabelBlock) local;

            // A loop accepts the jump unless an Instruction follows the target.
            // Otherwise the label's target offset must equal jmp.getTarget() exactly.
            if (label.isLoop() && !(next instanceof Instruction)) {
                jmp.setLabel(label);
                jmp.bindToLabel();
                return true;
            }

            if (label.getTargetOffset() == jmp.getTarget()) {
                jmp.setLabel(label);
                jmp.bindToLabel();
                return true;
            }
        }

        return false;
    }
}
