package ru.raldaro.jclazz.decompiler.engine;

import java.util.Enumeration;
import java.util.Hashtable;

import ru.raldaro.jclazz.decompiler.engine.ops.CaseLabel;
import ru.raldaro.jclazz.decompiler.engine.ops.ElseBlock;
import ru.raldaro.jclazz.decompiler.engine.ops.ExprView;
import ru.raldaro.jclazz.decompiler.engine.ops.GoToView;
import ru.raldaro.jclazz.decompiler.engine.ops.IfBlock;
import ru.raldaro.jclazz.decompiler.engine.ops.ReturnView;
import ru.raldaro.jclazz.decompiler.engine.ops.SyncBlock;
import unnamed.Block;
import unnamed.ExceptionHandler;
import unnamed.Instruction;
import unnamed.ItemList;
import unnamed.LabelBlock;
import unnamed.Node;
import unnamed.Range;
import unnamed.TryBlock;

/**
 * Turns the reduced basic blocks into nested statements. It walks a range of code in order and
 * recognises, at each block, a try statement (from the exception table), a loop (a later block
 * jumps back to it), a synchronized statement, an if (a forward conditional jump; else when the
 * then part ends by jumping over code), a switch, and jumps that leave structures, which
 * TryBlock.resolveJumpTarget binds to the statement they break or continue. Each range is built
 * with its follow: where control goes after it, so a jump there just ends the range.
 */
final class Structurer {
    private final MethodDecompiler m;
    private final Code code;

    /** Live blocks (not merged away) in bytecode order, and by start and end offset. */
    private final ItemList live = new ItemList();
    private final BasicBlock[] startingAt;
    private final BasicBlock[] endingAt;

    private final ItemList tries = new ItemList();

    /** Handler offset of each synchronized statement, by the offset its body starts at. */
    private final Hashtable syncs = new Hashtable();

    private final Hashtable loopsDone = new Hashtable();

    /** How each block ends in the code, by start offset: building makes the jumps it places fall. */
    private final int[] termAt;

    Structurer(MethodDecompiler m) {
        this.m = m;
        this.code = m.graph.code;
        // One slot past the code, as a block's end offset may equal the code length.
        startingAt = new BasicBlock[code.bytes.length + 1];
        endingAt = new BasicBlock[code.bytes.length + 1];
        BasicBlock[] blocks = m.graph.blocks;
        for (int i = 0; i < blocks.length; i++) {
            if (!blocks[i].merged) {
                live.add(blocks[i]);
                startingAt[blocks[i].start] = blocks[i];
                endingAt[blocks[i].end] = blocks[i];
            }
        }
        // cutCopies reads the copies that readHandlers gathers into tries, so these two calls must
        // stay in this order.
        readHandlers(m.graph.handlers);
        cutCopies();
        // Taken after cutCopies and before any building. The builders rewrite b.term to FALL for
        // jumps they place, while jumps, isElseSkip and leaves must still see how each block
        // really ends.
        termAt = new int[code.bytes.length + 1];
        for (int i = 0; i < live.count(); i++) {
            BasicBlock b = (BasicBlock) live.get(i);
            termAt[b.start] = b.term;
        }
    }

    /**
     * @return whether the block ends with a goto or conditional jump in the code
     */
    private boolean jumps(BasicBlock b) {
        return termAt[b.start] == BasicBlock.GOTO || termAt[b.start] == BasicBlock.COND;
    }

    /**
     * A try statement as the exception table shows it: the try body's range, its catch handlers,
     * and the finally handler with the places javac copied the finally body to.
     */
    private static final class TryRegion {
        int start;
        int bodyEnd;
        final ItemList catches = new ItemList(2);
        /** The caught classes of each catch handler, internal names joined by '|'. */
        final Hashtable types = new Hashtable();
        int finallyPc = -1;
        int finallyEnd;
        /** FlowGraph.copies items: first and last offset of each copy of the finally body. */
        final ItemList copies = new ItemList(2);
        /** Range items: each gap in the finally handler's ranges (copies and the exits after them). */
        final ItemList holes = new ItemList(2);
        boolean done;

        TryRegion(int start, int bodyEnd) {
            this.start = start;
            this.bodyEnd = bodyEnd;
        }

        /**
         * finallyEnd is 0 without finally, so the extent is then the start of the last catch
         * handler. tryAt uses this to build the widest try at an offset first.
         */
        int extent() {
            int extent = finallyEnd;
            for (int i = 0; i < catches.count(); i++) {
                extent = Math.max(extent, ((ExceptionHandler) catches.get(i)).handlerPc);
            }
            return extent;
        }
    }

    private void readHandlers(ExceptionHandler[] handlers) {
        Hashtable anyRanges = new Hashtable();
        for (int i = 0; i < handlers.length; i++) {
            ExceptionHandler h = handlers[i];
            if (h.catchType != null) {
                addCatch(h, handlers);
            } else if (syncEnd(h.handlerPc) > 0) {
                // A range starting at or after its handler gives no body start.
                if (h.startPc < h.handlerPc) {
                    Integer body = new Integer(h.startPc);
                    Integer old = (Integer) syncs.get(body);
                    // Of several handlers for one body start, the one at the lowest offset is
                    // kept.
                    if (old == null || old.intValue() > h.handlerPc) {
                        syncs.put(body, new Integer(h.handlerPc));
                    }
                }
            } else {
                Integer pc = new Integer(h.handlerPc);
                ItemList ranges = (ItemList) anyRanges.get(pc);
                if (ranges == null) {
                    ranges = new ItemList(4);
                    anyRanges.put(pc, ranges);
                }
                int k = 0;
                while (k < ranges.count() && ((ExceptionHandler) ranges.get(k)).startPc < h.startPc) {
                    k++;
                }
                // Kept sorted by start offset, so addFinally can take the first entry as the range
                // that starts lowest.
                ranges.insert(k, h);
            }
        }
        // The keys come in no set order. Each region takes at most one finally, as addFinally only
        // picks regions whose finallyPc is still below 0.
        for (Enumeration e = anyRanges.keys(); e.hasMoreElements();) {
            Integer pc = (Integer) e.nextElement();
            addFinally(pc.intValue(), (ItemList) anyRanges.get(pc));
        }
    }

    private void addCatch(ExceptionHandler h, ExceptionHandler[] handlers) {
        int start = h.startPc;
        int end = h.endPc;
        // All ranges of the same handler are merged, so protected code split into several ranges
        // makes one try region. Example: [4, 10) and [14, 20) give [4, 20).
        for (int i = 0; i < handlers.length; i++) {
            if (handlers[i].handlerPc == h.handlerPc) {
                start = Math.min(start, handlers[i].startPc);
                end = Math.max(end, handlers[i].endPc);
            }
        }
        TryRegion region = null;
        for (int i = 0; i < tries.count(); i++) {
            TryRegion r = (TryRegion) tries.get(i);
            // Regions are matched by their exact body range, so handlers over the same code share
            // one try statement.
            if (r.start == start && r.bodyEnd == end) {
                region = r;
            }
        }
        if (region == null) {
            region = new TryRegion(start, end);
            tries.add(region);
        }
        int k = 0;
        while (k < region.catches.count()) {
            ExceptionHandler c = (ExceptionHandler) region.catches.get(k);
            if (c.handlerPc == h.handlerPc) {
                String types = (String) region.types.get(c);
                // A name is added only when it is not already listed. Example: types "a/B" plus
                // "c/D" gives "a/B|c/D", and adding "a/B" again leaves it unchanged.
                if (!("|" + types + "|").equals("|" + h.catchType.getInternalName() + "|")
                        && ("|" + types + "|").indexOf("|" + h.catchType.getInternalName() + "|") < 0) {
                    region.types.put(c, types + "|" + h.catchType.getInternalName());
                }
                return;
            }
            // The catches stay sorted by handler offset; a new handler goes before the first one
            // that starts after it.
            if (c.handlerPc > h.handlerPc) {
                break;
            }
            k++;
        }
        region.catches.insert(k, h);
        region.types.put(h, h.catchType.getInternalName());
    }

    /**
     * A finally handler joins the try-catch that starts where its ranges start and whose handlers
     * they cover; without one it makes a try-finally. The gaps between its ranges hold the copies
     * (FlowGraph finds both).
     */
    private void addFinally(int handlerPc, ItemList ranges) {
        ExceptionHandler first = (ExceptionHandler) ranges.first();
        int end = 0;
        for (int i = 0; i < ranges.count(); i++) {
            end = Math.max(end, ((ExceptionHandler) ranges.get(i)).endPc);
        }
        TryRegion region = null;
        for (int i = 0; i < tries.count(); i++) {
            TryRegion r = (TryRegion) tries.get(i);
            // Picks a region that starts where the finally ranges start, has no finally yet, and
            // has all its handlers before the ranges' end. Of those, the one with the widest body
            // wins.
            if (r.start == first.startPc && r.finallyPc < 0 && r.extent() < end
                    && (region == null || r.bodyEnd > region.bodyEnd)) {
                region = r;
            }
        }
        if (region == null) {
            region = new TryRegion(first.startPc, end);
            tries.add(region);
        }
        region.finallyPc = handlerPc;
        region.finallyEnd = rethrowEnd(handlerPc);
        region.holes.addAll((ItemList) m.graph.gaps.get(new Integer(handlerPc)));
        for (int i = 0; i < m.graph.copies.count(); i++) {
            int[] copy = (int[]) m.graph.copies.get(i);
            // copy[2] holds the offset of the finally handler the copy belongs to.
            if (copy[2] == handlerPc) {
                region.copies.add(copy);
            }
        }
    }

    /**
     * Drops the finally copies from the blocks, their statements, the jumps that end in them and
     * the try statements in them, so that only the finally clause shows the finally body.
     */
    private void cutCopies() {
        for (int i = 0; i < tries.count(); i++) {
            ItemList copies = ((TryRegion) tries.get(i)).copies;
            for (int k = 0; k < copies.count(); k++) {
                int[] copy = (int[]) copies.get(k);
                for (int j = 0; j < tries.count(); j++) {
                    TryRegion inner = (TryRegion) tries.get(j);
                    // A try statement that starts inside a copy belongs to the copied finally
                    // body; marking it done keeps tryAt from building it.
                    inner.done |= inner.start >= copy[0] && inner.start <= copy[1];
                }
                for (int j = 0; j < live.count(); j++) {
                    BasicBlock b = (BasicBlock) live.get(j);
                    // Walks backwards so that removeAt does not shift statements not yet checked.
                    for (int s = b.stmts.count() - 1; s >= 0; s--) {
                        int pc = ((Node) b.stmts.get(s)).getOffset();
                        if (pc >= copy[0] && pc <= copy[1]) {
                            b.stmts.removeAt(s);
                        }
                    }
                    int last = m.graph.lastPc(b);
                    if (last >= copy[0] && last <= copy[1]) {
                        // a jump out of a copy that ends in a jump or return is its exit
                        boolean out = (b.term == BasicBlock.GOTO || b.term == BasicBlock.COND)
                            && (b.target < copy[0] || b.target > code.next(copy[1]));
                        b.term = out && Code.ends(code.op(copy[1])) ? BasicBlock.GOTO : BasicBlock.FALL;
                    }
                }
            }
        }
    }

    /**
     * @return the offset after the "aload t; athrow" that ends the finally handler at pc, which
     *         starts by storing the exception in t
     */
    private int rethrowEnd(int pc) {
        int slot = code.slot(pc);
        // Searches forward for a load of the slot the exception was stored in, directly followed
        // by the throw. The offset after that throw ends the handler.
        for (int p = code.next(pc); p < code.bytes.length; p = code.next(p)) {
            int next = code.next(p);
            if (code.slot(p) == slot && !code.isStore(p) && !code.isIinc(p) && next < code.bytes.length
                    && code.op(next) == 191) {
                return code.next(next);
            }
        }
        throw new IllegalStateException("finally handler at " + pc + " does not rethrow");
    }

    /**
     * @return the offset after a synchronized statement's handler at pc (store the exception,
     *         exit the monitor, throw it again), or -1 when the code there is not one
     */
    private int syncEnd(int pc) {
        int p2 = code.next(pc);
        int p3 = code.next(p2);
        int p4 = code.next(p3);
        int p5 = code.next(p4);
        // Five instructions in a row: a reference store, a load, the monitor exit, a load of the
        // stored slot, and the throw. The last of them must lie inside the code.
        if (p5 >= code.bytes.length || !code.isStore(pc) || code.localKind(pc) != 'A'
                || code.slot(p2) < 0 || code.op(p3) != 195 || code.slot(p4) != code.slot(pc)
                || code.op(p5) != 191) {
            return -1;
        }
        return code.next(p5);
    }

    /**
     * Example: with to 40 and follow 55, end 40 gives 55 and end 30 gives 30.
     */
    private static int followOf(int end, int to, int follow) {
        return end >= to ? follow : end;
    }

    /**
     * @return whether a jump to target from inside [.., to) stays in the range or just ends it:
     *         the end offset only counts when the range's follow is there too (a loop body ends
     *         where the loop exits but continues the loop)
     */
    private static boolean within(int target, int to, int follow) {
        // Example: with to 40, a target of 39 is within. A target of 40 is within when follow is
        // 40, but not when follow is 55.
        return target < to || target == to && follow == to;
    }

    /**
     * Builds the statements of [from, to) into block.
     */
    void build(Block into, int from, int to, int follow) {
        int pc = from;
        while (pc < to) {
            BasicBlock block = startingAt[pc];
            if (block == null) {
                throw new IllegalStateException("no block starts at " + pc);
            }
            TryRegion region = tryAt(pc);
            BasicBlock back = loopBack(block, to);
            int next;
            // A try statement whose body reaches past the start of the block jumping back encloses
            // the loop. Otherwise the loop is built first and the try is found again inside its
            // body.
            if (region != null && (back == null || region.bodyEnd > back.start)) {
                next = buildTry(into, region, to, follow);
            } else if (back != null) {
                next = buildLoop(into, block, back, to, follow);
            } else {
                next = buildBlock(into, block, to, follow);
            }
            // Every builder must return an offset past pc; one that made no progress would
            // otherwise keep this loop turning at the same offset.
            if (next <= pc) {
                throw new IllegalStateException("code at " + pc + " does not nest");
            }
            pc = next;
        }
    }

    /**
     * Among the regions at pc not yet built, the one with the largest extent is the outermost. It
     * is built first, and the inner ones are built inside its body.
     */
    private TryRegion tryAt(int pc) {
        TryRegion best = null;
        for (int i = 0; i < tries.count(); i++) {
            TryRegion r = (TryRegion) tries.get(i);
            if (!r.done && r.start == pc && (best == null || r.extent() > best.extent())) {
                best = r;
            }
        }
        return best;
    }

    /**
     * @return the last block of [block, to) that jumps back to block's start, or null. In the
     *         body of a loop built at the same start, only the goto closing a while loop whose
     *         test at block exits right after that goto starts one.
     */
    private BasicBlock loopBack(BasicBlock block, int to) {
        BasicBlock back = null;
        for (int i = 0; i < live.count(); i++) {
            BasicBlock b = (BasicBlock) live.get(i);
            // The last such block in order is kept, so the loop covers every jump back to its
            // head.
            if (b.start >= block.start && b.start < to && (b.term == BasicBlock.GOTO || b.term == BasicBlock.COND)
                    && b.target == block.start) {
                back = b;
            }
        }
        if (back != null && loopsDone.get(new Integer(block.start)) != null
                && !(back.term == BasicBlock.GOTO && tests(block) && block.target == back.end)) {
            return null;
        }
        return back;
    }

    /**
     * @return whether the block only tests a condition
     */
    private static boolean tests(BasicBlock block) {
        // No statements, and no values left on the stack for the block after it.
        return block.term == BasicBlock.COND && block.stmts.isEmpty() && block.exit.length == 0;
    }

    /**
     * @return whether a block of [from, to) jumps to target; when gotoOnly, only by a goto that
     *         does not skip an else part, a conditional jump that skips no then part, or a jump
     *         out of a nested loop
     */
    private boolean jumpedTo(int target, int from, int to, boolean gotoOnly) {
        for (int i = 0; i < live.count(); i++) {
            BasicBlock b = (BasicBlock) live.get(i);
            if (b.start >= from && b.start < to && b.target == target
                    && (b.term == BasicBlock.GOTO && !(gotoOnly && isElseSkip(b) && !inLoop(b, from, to))
                    || b.term == BasicBlock.COND && (!gotoOnly || inLoop(b, from, to) || leaves(b.start, b)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a loop: a while when the first block only tests and jumps out past the last jump
     * back (the loop then ends where that jump goes, after any code javac put behind the last
     * jump back) or to the loop's end; else a do-while when the last jump back is conditional;
     * else an endless loop. A while whose last block is
     * jumped to from inside (continue) is a for loop with that block's statements as update.
     */
    private int buildLoop(Block into, BasicBlock head, BasicBlock back, int to, int follow) {
        int start = head.start;
        int end = back.end;
        // Recorded before the body is built. A do or endless loop body starts at this same offset,
        // and loopBack must not find this loop again there.
        loopsDone.put(new Integer(start), head);
        LabelBlock loop;
        int bodyFrom = start;
        int cont = start;
        // A loop of one block cannot be a while whose test comes before its body.
        boolean tested = head != back && tests(head);
        if (tested && head.target > end && within(head.target, to, follow)
                || back.term != BasicBlock.COND && tested
                && (head.target == end || head.target == followOf(end, to, follow))) {
            loop = new LabelBlock(into, LabelBlock.WHILE, head.cond.negate());
            loop.setCode(head.condStart, head.end);
            bodyFrom = head.end;
            // The loop grows to where the test exits, so code placed after the last jump back
            // becomes part of the body.
            end = Math.max(end, head.target <= to ? head.target : end);
        } else if (back.term == BasicBlock.COND) {
            loop = new LabelBlock(into, LabelBlock.DO, back.cond);
            cont = back.condStart;
            loop.setCode(start, start);
        } else {
            loop = new LabelBlock(into, LabelBlock.WHILE, null);
            loop.setCode(start, start);
        }
        int bodyTo = end;
        // Only a jump back that ends the loop becomes a fall-through, so the body closes without
        // an explicit continue.
        if (back.end == end) {
            back.term = BasicBlock.FALL;
            // A for loop needs a last block with statements that a continue jumps to. It also
            // needs no jump from before that block straight to the head, as that would skip the
            // update.
            if (loop.getKind() == LabelBlock.WHILE && back != head && back.start > bodyFrom
                    && !back.stmts.isEmpty() && jumpedTo(back.start, bodyFrom, back.start, true)
                    && !jumpedTo(start, bodyFrom, back.start, false)) {
                cont = back.start;
                bodyTo = back.start;
                loop.makeFor(null, back.stmts);
            }
        }
        BasicBlock exit = end < to ? startingAt[end] : null;
        if (exit != null && exit.term == BasicBlock.GOTO && exit.target == exit.end && exit.stmts.isEmpty()
                && jumpedTo(exit.end, bodyFrom, end, false) && !jumpedTo(exit.start, bodyFrom, end, false)) {
            // the loop falls into a goto to where its breaks go: it ends there
            end = exit.end;
        }
        loop.setFollow(followOf(end, to, follow));
        loop.setContinueOffset(cont);
        into.add(loop);
        // The body's follow is the continue offset, so a jump there just ends the body instead of
        // becoming an explicit continue.
        build(loop, bodyFrom, bodyTo, cont);
        return end;
    }

    private int buildBlock(Block into, BasicBlock block, int to, int follow) {
        checkStack(block);
        for (int i = 0; i < block.stmts.count(); i++) {
            Node node = (Node) block.stmts.get(i);
            Expr monitor = node instanceof ExprView ? ((ExprView) node).getExpr() : null;
            // A monitor entry must be the last statement of its block and store the monitor in a
            // local. buildSync takes the code after it as the synchronized body.
            if (monitor != null && monitor.kind == Expr.MONITOR && monitor.op == 194) {
                if (i + 1 != block.stmts.count() || monitor.a.kind != Expr.ASSIGN) {
                    throw new IllegalStateException("monitor outside a synchronized statement");
                }
                return buildSync(into, block, node, to, follow);
            }
            into.add(node);
        }
        switch (block.term) {
            case BasicBlock.GOTO:
                // a goto to the next offset is a break when the range ends there but goes on elsewhere
                if (block.target != block.end || block.end == to && follow != to) {
                    jump(into, block, to, follow);
                }
                return block.end;
            case BasicBlock.COND:
                return buildIf(into, block, to, follow);
            case BasicBlock.SWITCH:
                return buildSwitch(into, block, to, follow);
            default:
                return block.end;
        }
    }

    private void checkStack(BasicBlock block) {
        // A handler block starts with the caught exception on the stack, so its entry is not
        // checked.
        if (block.entry == null || block.handler) {
            return;
        }
        for (int i = 0; i < block.entry.length; i++) {
            // A stack slot without a value at block entry means a value was carried across blocks,
            // which no statement can hold.
            if (block.entry[i].kind == Expr.SLOT && block.entry[i].a == null) {
                throw new IllegalStateException("values left on the stack at " + block.start);
            }
        }
    }

    /**
     * Adds a jump at the block's end and binds it, unless it closes a try body or a catch clause:
     * the try statement binds those once it has cut its finally copies.
     */
    private void jump(Block into, BasicBlock block, int to, int follow) {
        GoToView jump = new GoToView(block.target);
        jump.setCode(block.condStart, block.end);
        into.add(jump);
        // A jump that closes a try body or catch clause is left unbound; buildTry binds it once
        // the whole try statement is known.
        if ((into instanceof TryBlock || into instanceof Instruction) && block.end == to) {
            return;
        }
        bind(jump, into, followOf(block.end, to, follow));
    }

    /**
     * Binds a jump to the loop, switch or labelled block it breaks or continues; the search
     * starts at the innermost of those, as an enclosing block's end is no target of a jump from
     * its middle. A jump that only ends its block goes.
     */
    private static void bind(GoToView jump, Block block, int natural) {
        // A jump to where control goes anyway that is the block's last node just ends the block. A
        // natural of -1 never matches, so such jumps are then always kept.
        if (jump.getTarget() == natural && block.lastNode() == jump) {
            block.dropJump();
            return;
        }
        Block start = block;
        while (start != null && !(start instanceof LabelBlock)) {
            start = start.getParent();
        }
        if (start == null || !TryBlock.resolveJumpTarget(jump, start)) {
            throw new IllegalStateException("jump from " + jump.getOffset() + " to " + jump.getTarget()
                + " leaves no statement");
        }
    }

    /**
     * Binds the jump that closes a catch clause, as TryBlock does with its own: one to the try
     * statement's follow goes.
     */
    private static void bindLast(GoToView jump, Block clause) {
        if (!TryBlock.resolveJumpTarget(jump, clause)) {
            clause.dropJump();
        }
    }

    /**
     * @return whether the offset is in code javac copied from a finally body (or the jump after
     *         such a copy)
     */
    private boolean inCopy(int pc) {
        for (int i = 0; i < tries.count(); i++) {
            ItemList holes = ((TryRegion) tries.get(i)).holes;
            for (int k = 0; k < holes.count(); k++) {
                Range hole = (Range) holes.get(k);
                // Holes are half-open: start included, end excluded.
                if (pc >= hole.start && pc < hole.end) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return whether the block lies in a loop nested in [from, to)
     */
    private boolean inLoop(BasicBlock b, int from, int to) {
        for (int i = 0; i < live.count(); i++) {
            BasicBlock g = (BasicBlock) live.get(i);
            if (g.start >= b.start && g.start < to && (g.term == BasicBlock.GOTO || g.term == BasicBlock.COND)
                    && g.target >= from && g.target <= b.start) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the block ends with a jump forward over an else part: the offset after it is
     *         where one earlier conditional jump goes and nothing else jumps, no jump from the
     *         then part goes into the else part, and no statement holding that if ends before the
     *         jump's target (the jump then continues or breaks)
     */
    private boolean isElseSkip(BasicBlock b) {
        // A jump backward or to the very next offset skips no else part.
        if (b.target <= b.end) {
            return false;
        }
        BasicBlock a = null;
        for (int i = 0; i < live.count(); i++) {
            BasicBlock x = (BasicBlock) live.get(i);
            if (x.start < b.start && jumps(x) && x.target == b.end) {
                // Reads termAt rather than x.term, since building may already have turned earlier
                // jumps into fall-throughs.
                if (a != null || termAt[x.start] != BasicBlock.COND) {
                    return false;
                }
                a = x;
            }
        }
        for (int i = 0; a != null && i < live.count(); i++) {
            BasicBlock x = (BasicBlock) live.get(i);
            if (x.start > a.start && x.start < b.start && jumps(x) && x.target > b.end && x.target < b.target) {
                return false;
            }
        }
        return a != null && !leaves(a.start, b);
    }

    /**
     * @return whether a jump from before start lands inside (start, the jump's target): a goto, or
     *         a conditional jump past code that goes on to there or skips an else part to
     *         elsewhere. A statement holding start ends there, so the jump leaves it; where the
     *         code before ends with a return, break or continue, the conditional jump may start an
     *         else part, and javac may have sent a jump to that if's end straight on. So does a
     *         try body holding start that ends before the target, unless it goes on there, and a
     *         switch case that ends there.
     */
    private boolean leaves(int start, BasicBlock jump) {
        for (int i = 0; i < tries.count(); i++) {
            TryRegion r = (TryRegion) tries.get(i);
            BasicBlock exit = startingAt[r.bodyEnd];
            if (start >= r.start && start < r.bodyEnd && jump.target > r.bodyEnd
                    && !(exit != null && termAt[exit.start] == BasicBlock.GOTO && exit.target == jump.target)) {
                return true;
            }
        }
        for (int i = 0; i < live.count(); i++) {
            BasicBlock x = (BasicBlock) live.get(i);
            if (x.start >= start) {
                continue;
            }
            if (termAt[x.start] == BasicBlock.SWITCH) {
                // The table holds n keys, then n targets, then the default. Starting at length /
                // 2, which is n, covers every target and the default. Example: length 5 gives n =
                // 2 and checks indexes 2, 3 and 4.
                for (int k = x.table.length / 2; k < x.table.length; k++) {
                    if (x.table[k] > start && x.table[k] < jump.target) {
                        return true;
                    }
                }
            }
            if (jumps(x) && x.target > start && x.target < jump.target) {
                BasicBlock before = endingAt[x.target];
                if (termAt[x.start] == BasicBlock.GOTO || before == null || before == jump
                        || termAt[before.start] == BasicBlock.FALL
                        || termAt[before.start] == BasicBlock.COND || termAt[before.start] == BasicBlock.GOTO
                        && before.target != jump.target && isElseSkip(before)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int buildIf(Block into, BasicBlock block, int to, int follow) {
        int target = block.target;
        int next = block.end;
        boolean inside = target >= next && within(target, to, follow);
        // An if is started by a forward jump inside the range, or by a jump to the range's follow
        // that is not just to the next offset. Its condition is the negated jump test.
        if (inside || target == follow && target != next) {
            int thenEnd = inside ? target : to;
            BasicBlock last = endingAt[thenEnd];
            int elseEnd = inside && target < to ? jumpOver(next, target, to, follow) : -1;
            IfBlock branch = new IfBlock(into, block.cond.negate());
            branch.setCode(block.condStart, block.end);
            into.add(branch);
            if (elseEnd < 0) {
                branch.setFollow(followOf(thenEnd, to, follow));
                build(branch, next, thenEnd, branch.getFollow());
                return thenEnd;
            }
            int gotoPc = m.graph.lastPc(last);
            // The then part's closing goto over the else becomes a fall-through, so it is not
            // placed as a jump. A goto inside a finally copy's hole is kept.
            if (last != block && last.term == BasicBlock.GOTO && !inCopy(gotoPc)
                    && (last.target == elseEnd || elseEnd == to && last.target == follow)) {
                last.term = BasicBlock.FALL;
            }
            int ifFollow = followOf(elseEnd, to, follow);
            branch.setFollow(ifFollow);
            build(branch, next, target, ifFollow);
            ElseBlock other = new ElseBlock(into);
            other.setCode(gotoPc, gotoPc);
            other.setFollow(ifFollow);
            into.add(other);
            build(other, target, elseEnd, ifFollow);
            // With an empty then part, the else body moves into an if on the original condition.
            // The else is removed and the if, now the last node, is replaced.
            if (branch.count() == 0) {
                IfBlock inverse = new IfBlock(into, block.cond);
                inverse.setCode(block.condStart, block.end);
                inverse.setFollow(ifFollow);
                while (other.count() > 0) {
                    inverse.add(other.get(0));
                    other.removeAt(0);
                }
                into.removeAt(into.count() - 1);
                into.set(into.count() - 1, inverse);
            }
            return elseEnd;
        }
        // A backward jump, or one that leaves the range, becomes an if holding a break or
        // continue. bind gets -1 as natural, so this jump is never dropped.
        IfBlock branch = new IfBlock(into, block.cond);
        branch.setCode(block.condStart, block.end);
        branch.setFollow(followOf(next, to, follow));
        into.add(branch);
        GoToView jump = new GoToView(target);
        jump.setCode(block.end, block.end);
        branch.add(jump);
        bind(jump, branch, -1);
        return next;
    }

    /**
     * @return the end of the else part after the then part [from, target): where jumps from the
     *         then part go past it (the jump at its end, or ones from inside that javac sent
     *         straight on; no break or continue); the range's end when they go to its follow; -1
     *         when none does, or the then part goes on into the code after it or jumps there
     */
    private int jumpOver(int from, int target, int to, int follow) {
        BasicBlock last = endingAt[target];
        int term = last == null ? BasicBlock.EXIT : termAt[last.start];
        // A then part that falls into target, or ends with a conditional jump, has no else.
        if (term == BasicBlock.FALL || term == BasicBlock.COND) {
            return -1;
        }
        int end = -1;
        boolean toFollow = false;
        for (int i = 0; i < live.count(); i++) {
            BasicBlock b = (BasicBlock) live.get(i);
            if (b.start < from || b.start >= target) {
                continue;
            }
            // A jump to target from inside the then part reaches target without skipping it, so
            // target starts no else.
            if (jumps(b) && b.target == target) {
                return -1;
            }
            if (b.target > target && !inCopy(m.graph.lastPc(b))
                    && (b.term == BasicBlock.GOTO ? isElseSkip(b) : b.term == BasicBlock.COND && !leaves(b.start, b))) {
                if (within(b.target, to, follow)) {
                    end = Math.max(end, b.target);
                } else if (b.target == follow) {
                    toFollow = true;
                }
            }
        }
        // When only jumps to the follow skip past target, the else part runs to the range's end.
        return end < 0 && toFollow ? to : end;
    }

    private int buildSwitch(Block into, BasicBlock block, int to, int follow) {
        int[] table = block.table;
        // Example of the layout: length 7 gives n = 3, with keys at 0 to 2, targets at 3 to 5 and
        // the default at 6.
        int n = (table.length - 1) / 2;
        int dflt = table[table.length - 1];
        ItemList targets = new ItemList();
        // Collects the distinct case starts, the default's included, in ascending order.
        for (int i = n; i < table.length; i++) {
            int k = 0;
            while (k < targets.count() && ((Integer) targets.get(k)).intValue() < table[i]) {
                k++;
            }
            if (k == targets.count() || ((Integer) targets.get(k)).intValue() != table[i]) {
                targets.insert(k, new Integer(table[i]));
            }
        }
        int min = ((Integer) targets.first()).intValue();
        int max = ((Integer) targets.last()).intValue();
        int end = -1;
        int lastEnd = -1;
        for (int i = 0; i < live.count(); i++) {
            BasicBlock b = (BasicBlock) live.get(i);
            if (b.term != BasicBlock.GOTO || b.start < min || b.start >= to
                    || !(within(b.target, to, follow) || b.target == follow)) {
                continue;
            }
            // A goto from before the last case start to that start or past it is a break. The
            // nearest such target is taken as the switch's end.
            if (b.start < max && b.target >= max && (end < 0 || b.target < end)) {
                end = b.target;
            } else if (b.start >= max && b.target > max) {
                lastEnd = Math.max(lastEnd, b.target);
            }
        }
        if (end < 0) {
            // A default at the largest target has no code of its own and marks the end. Otherwise
            // the end is the furthest goto from the last case, or else the range's end.
            end = dflt == max ? max : lastEnd > 0 ? lastEnd : to;
        }
        int stop = Math.min(end, to);
        String[] constants = m.cls.enumCases(block.selector, table, n);
        // a switch on an enum switches on the value whose ordinal indexes javac's map
        Expr selector = constants == null ? block.selector : block.selector.resolve().b.resolve().a;
        LabelBlock sw = new LabelBlock(into, LabelBlock.SWITCH, selector);
        sw.setCode(block.condStart, block.end);
        // An end past the range is used as the follow itself.
        sw.setFollow(end <= to ? followOf(end, to, follow) : end);
        into.add(sw);
        String type = block.selector.type();
        for (int i = 0; i < targets.count(); i++) {
            int start = ((Integer) targets.get(i)).intValue();
            if (start >= stop) {
                break;
            }
            ItemList labels = new ItemList();
            for (int k = 0; k < n; k++) {
                if (table[n + k] == start) {
                    labels.add("case " + (constants != null ? constants[k]
                        : Literals.format(new Integer(table[k]), type)) + ":");
                }
            }
            if (dflt == start) {
                labels.add("default:");
            }
            String[] texts = new String[labels.count()];
            labels.copyTo(texts);
            CaseLabel label = new CaseLabel(texts);
            label.setCode(-1, -1);
            sw.add(label);
            // Each case runs up to the next case's start. That start is its follow, so falling
            // into the next case needs no jump.
            int caseEnd = i + 1 < targets.count() ? Math.min(((Integer) targets.get(i + 1)).intValue(), stop) : stop;
            build(sw, start, caseEnd, caseEnd == stop ? sw.getFollow() : caseEnd);
        }
        return stop;
    }

    private int buildSync(Block into, BasicBlock block, Node enter, int to, int follow) {
        Expr assign = ((ExprView) enter).getExpr().a;
        // The synchronized body starts right after the block holding the monitor entry, the offset
        // readHandlers used as key.
        Integer handler = (Integer) syncs.get(new Integer(block.end));
        if (handler == null) {
            throw new IllegalStateException("synchronized statement at " + block.start + " without handler");
        }
        int end = syncEnd(handler.intValue());
        SyncBlock sync = new SyncBlock(into, assign.b);
        sync.setCode(enter.getOffset(), enter.getCodeEnd());
        sync.setFollow(followOf(end, to, follow));
        into.add(sync);
        build(sync, block.end, handler.intValue(), sync.getFollow());
        // A synchronized statement implies its monitor exits, so every exit on this monitor local
        // is removed, nested ones included.
        removeMonitorExits(sync, assign.a.var);
        return end;
    }

    private static void removeMonitorExits(Block block, LocalVar monitor) {
        for (int i = block.count() - 1; i >= 0; i--) {
            Node node = block.get(i);
            if (node instanceof ExprView && ((ExprView) node).getExpr() != null) {
                Expr e = ((ExprView) node).getExpr();
                if (e.kind == Expr.MONITOR && e.op == 195 && e.a.resolve().kind == Expr.LOCAL
                        && e.a.resolve().var == monitor) {
                    block.removeAt(i);
                }
            } else if (node instanceof Block) {
                removeMonitorExits((Block) node, monitor);
            }
        }
    }

    /**
     * @return where a try statement whose body does not go on after it ends: where a catch clause
     *         jumps past the start of the last handler (the clauses between end in it), else to
     */
    private int clausesExit(ItemList pcs, int to, int follow) {
        int last = ((Integer) pcs.last()).intValue();
        for (int i = 1; i < pcs.count(); i++) {
            BasicBlock b = endingAt[((Integer) pcs.get(i)).intValue()];
            if (b != null && b.term == BasicBlock.GOTO && b.target > last && within(b.target, to, follow)) {
                return b.target;
            }
        }
        return to;
    }

    /**
     * Builds a try statement through its TryBlock: the body, then the catch and finally clauses;
     * the TryBlock binds its closing jump. Without finally, statements javac put between the
     * body's range and the handlers (more than the jump or return that ends the body, as
     * try-with-resources makes) follow the try statement; its catch clauses must not go on then.
     */
    private int buildTry(Block into, TryRegion region, int to, int follow) {
        // Marked done before the body is built. The body starts at region.start too, so without
        // this tryAt would find this region again there and build it without end.
        region.done = true;
        ItemList pcs = new ItemList();
        for (int i = 0; i < region.catches.count(); i++) {
            pcs.add(new Integer(((ExceptionHandler) region.catches.get(i)).handlerPc));
        }
        if (region.finallyPc >= 0) {
            pcs.add(new Integer(region.finallyPc));
        }
        int firstHandler = ((Integer) pcs.first()).intValue();
        BasicBlock bodyLast = endingAt[firstHandler];
        int exit = bodyLast != null && bodyLast.term == BasicBlock.GOTO && bodyLast.target > firstHandler
            ? bodyLast.target : -1;
        int expected = region.finallyPc >= 0 ? region.finallyEnd
            : exit > 0 && within(exit, to, follow) ? exit : clausesExit(pcs, to, follow);
        int tryFollow = followOf(expected, to, follow);
        BasicBlock after = startingAt[region.bodyEnd];
        // Without finally, the block at bodyEnd may hold statements (not only a return) and start
        // with an empty stack. The body is then built only up to bodyEnd, and the code from there
        // is built after the clauses, at the end of this method.
        int tail = region.finallyPc < 0 && after != null && after.entry.length == 0
            && !(after.stmts.isEmpty() || after.stmts.count() == 1 && after.stmts.first() instanceof ReturnView)
            ? region.bodyEnd : firstHandler;

        TryBlock block = new TryBlock(region.start, region.bodyEnd, into);
        block.setCode(region.start, region.start);
        block.setFollow(tail < firstHandler ? tail : tryFollow);
        build(block, region.start, tail, block.getFollow());
        block.computeExitOffset();
        int end = region.finallyPc >= 0 ? region.finallyEnd
            : within(block.getExitOffset(), to, follow) ? block.getExitOffset() : expected;

        ItemList clauses = new ItemList();
        for (int i = 0; i < pcs.count(); i++) {
            int pc = ((Integer) pcs.get(i)).intValue();
            // Each clause runs to the next handler's start, and the last one to end.
            int clauseEnd = i + 1 < pcs.count() ? ((Integer) pcs.get(i + 1)).intValue() : end;
            boolean isFinally = pc == region.finallyPc;
            BasicBlock first = startingAt[pc];
            String caught = isFinally ? null : (String) region.types.get(region.catches.get(i));
            // Reuses the variable the handler stores the exception in; otherwise a new one is
            // made.
            LocalVar var = first.caughtVar != null ? first.caughtVar : m.newVar(caught);
            Instruction clause = new Instruction(into, isFinally, caught, var);
            clause.setCode(pc, code.next(pc));
            clause.setFollow(tryFollow);
            build(clause, pc, clauseEnd, tryFollow);
            if (isFinally) {
                // The rethrow closing the finally handler is not a statement of the finally body,
                // so it is removed.
                Node rethrow = clause.lastNode();
                if (!(rethrow instanceof ReturnView) || !((ReturnView) rethrow).isThrow()) {
                    throw new IllegalStateException("finally handler at " + pc + " does not rethrow");
                }
                clause.removeAt(clause.count() - 1);
            }
            block.addClause(clause);
            clauses.add(clause);
        }
        // the copies of the finally body are cut before building (cutCopies): no ranges to trim
        block.setFinallyBlocks(region.holes);
        block.trimRanges();
        // Closing jumps of the body were left unbound by jump() so that resolveJumps binds them
        // here; the clauses' own closing jumps are bound in the loop below.
        block.resolveJumps();
        into.add(block);
        for (int i = 0; i < clauses.count(); i++) {
            Instruction clause = (Instruction) clauses.get(i);
            Node last = clause.lastNode();
            if (last instanceof GoToView && !((GoToView) last).isBound()) {
                bindLast((GoToView) last, clause);
            }
            into.add(clause);
            // With such a tail the statement goes on at the tail, so a clause that does not end in
            // a return or throw would go on in a second place.
            if (tail < firstHandler && !(clause.lastNode() instanceof ReturnView)) {
                throw new IllegalStateException("try statement at " + region.start + " goes on in two places");
            }
        }
        if (tail < firstHandler) {
            build(into, tail, firstHandler, tryFollow);
        }
        return end;
    }
}
