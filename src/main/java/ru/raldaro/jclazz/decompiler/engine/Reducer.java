package ru.raldaro.jclazz.decompiler.engine;

import unnamed.ItemList;

/**
 * Folds the blocks that javac makes of a single expression back into one block, until none fold:
 * two conditional jumps in a row that share a target into one condition with && or ||; a
 * condition whose two branches each push one value and meet into a ?: value; and a block that
 * takes stack values from its only predecessor into that predecessor.
 */
final class Reducer {
    private final BasicBlock[] blocks;

    Reducer(BasicBlock[] blocks) {
        this.blocks = blocks;
    }

    void reduce() {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < blocks.length; i++) {
                BasicBlock b = blocks[i];
                // Each pass tries the rules in this order and stops at the first that folds b. A
                // fold can enable another one further back, so passes repeat until a whole pass
                // changes nothing.
                if (!b.merged && (condition(b) || chained(b) || conditional(b) || choice(b) || join(b))) {
                    changed = true;
                }
            }
        }
    }

    private BasicBlock after(BasicBlock b) {
        for (int i = 0; i < blocks.length; i++) {
            // Merged blocks keep their start and end, so they must be skipped or a folded block
            // would be found again.
            if (blocks[i].start == b.end && !blocks[i].merged) {
                return blocks[i];
            }
        }
        return null;
    }

    private BasicBlock at(int pc) {
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i].start == pc && !blocks[i].merged) {
                return blocks[i];
            }
        }
        return null;
    }

    /**
     * @return whether b only takes a branch: no statements, its stack passed on unchanged, and a
     *         as its only way in
     */
    private static boolean passes(BasicBlock b, BasicBlock from) {
        if (b == null || b.handler || !b.stmts.isEmpty() || b.preds.count() != 1 || b.preds.first() != from
                || b.exit.length != b.entry.length) {
            return false;
        }
        for (int i = 0; i < b.exit.length; i++) {
            // Compared after resolve: a slot bound to the value below it counts as that same
            // value.
            if (b.exit[i].resolve() != b.entry[i].resolve()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the block after a when both end in a condition and that block only passes a's
     *         branch on (see passes), else null
     */
    private BasicBlock conditionAfter(BasicBlock a) {
        if (a.term != BasicBlock.COND) {
            return null;
        }
        BasicBlock b = after(a);
        return passes(b, a) && b.term == BasicBlock.COND ? b : null;
    }

    /**
     * if (x) goto T; if (y) goto F; goto T; F:  ->  if (x || !y) goto T; F:  (javac sends a jump
     * into a then part that only jumps on straight to that jump's target).
     */
    private boolean chained(BasicBlock a) {
        BasicBlock b = conditionAfter(a);
        if (b == null) {
            return false;
        }
        BasicBlock c = after(b);
        if (!passes(c, b) || c.term != BasicBlock.GOTO || c.target != a.target || b.target != c.end) {
            return false;
        }
        // a jumps to T on x, b falls to c's goto T when y is false, so T is reached on x || !y.
        // a.target stays T, and after absorbing c, a falls through to F.
        a.cond = Expr.binary(Expr.LOR, a.cond, b.cond.negate(), "Z");
        // Both binds come before absorb, because absorb replaces a.exit with the absorbed block's
        // exit.
        bind(b.entry, a.exit);
        bind(c.entry, a.exit);
        absorb(a, b);
        absorb(a, c);
        a.term = BasicBlock.COND;
        return true;
    }

    /**
     * if (x) goto T; if (y) goto T  ->  if (x || y) goto T, and
     * if (x) goto F; if (y) goto T; F:  ->  if (!x && y) goto T.
     */
    private boolean condition(BasicBlock a) {
        BasicBlock b = conditionAfter(a);
        if (b == null) {
            return false;
        }
        if (b.target == a.target) {
            a.cond = Expr.binary(Expr.LOR, a.cond, b.cond, "Z");
        } else if (b.end == a.target) {
            // a jumps over b to F, so T is reached only when x is false and y is true.
            a.cond = Expr.binary(Expr.LAND, a.cond.negate(), b.cond, "Z");
            a.target = b.target;
        } else {
            return false;
        }
        bind(b.entry, a.exit);
        absorb(a, b);
        a.term = BasicBlock.COND;
        return true;
    }

    /**
     * if (c) goto D; if (b) goto X; goto Y; D: if (d) goto X; Y:  ->  if (c ? d : b) goto X; Y:
     * (javac's code for a condition that is itself a ?: expression).
     */
    private boolean conditional(BasicBlock a) {
        BasicBlock b = conditionAfter(a);
        if (b == null) {
            return false;
        }
        BasicBlock c = after(b);
        if (!passes(c, b) || c.term != BasicBlock.GOTO || c.end != a.target) {
            return false;
        }
        BasicBlock d = at(a.target);
        // d must start at a's target, reach only from a, jump where b jumps and end where c jumps,
        // so both arms meet at X and at Y.
        if (!passes(d, a) || d.term != BasicBlock.COND || d.target != b.target || d.end != c.target) {
            return false;
        }
        // a true runs d, a false runs b.
        a.cond = Expr.ternary(a.cond, d.cond, b.cond);
        a.target = b.target;
        bind(b.entry, a.exit);
        bind(d.entry, a.exit);
        absorb(a, b);
        absorb(a, c);
        absorb(a, d);
        a.term = BasicBlock.COND;
        return true;
    }

    /**
     * if (x) goto Y; push v; goto D; Y: push w; D:  ->  push !x ? v : w; D:  (javac jumps on the
     * negated condition, so negating it back gives the source's order where that reads plainly)
     */
    private boolean choice(BasicBlock a) {
        if (a.term != BasicBlock.COND) {
            return false;
        }
        BasicBlock x = after(a);
        // x is the fall-through arm, running when a.cond is false. It must end where y starts and
        // jump over y.
        if (x == null || x.end != a.target || !pushesOne(x, a) || x.term != BasicBlock.GOTO) {
            return false;
        }
        BasicBlock y = at(a.target);
        // y is the taken arm. It may jump or fall, but it must reach the same join as x.
        if (!pushesOne(y, a) || y.term != BasicBlock.FALL && y.term != BasicBlock.GOTO
                || y.next() != x.target) {
            return false;
        }
        Expr taken = y.exit[y.exit.length - 1];
        Expr fallen = x.exit[x.exit.length - 1];
        Expr source = a.cond.negate();
        // Both forms read cond ? taken : fallen. If negating only wraps cond in a unary not, the
        // unnegated form is used to avoid a leading !.
        Expr value = source.kind == Expr.UNARY ? Expr.ternary(a.cond, taken, fallen)
            : Expr.ternary(source, fallen, taken);
        bind(x.entry, a.exit);
        bind(y.entry, a.exit);
        // The stack after the choice is a's stack plus the one chosen value. It is built before
        // absorb overwrites a.exit with y's exit.
        Expr[] exit = new Expr[a.exit.length + 1];
        System.arraycopy(a.exit, 0, exit, 0, a.exit.length);
        exit[a.exit.length] = value;
        int join = x.target;
        absorb(a, x);
        absorb(a, y);
        a.exit = exit;
        a.cond = null;
        // After absorbing y, a ends where y ends, so the join is either the next block or a jump
        // away.
        a.term = join == a.end ? BasicBlock.FALL : BasicBlock.GOTO;
        a.target = join;
        return true;
    }

    private static boolean pushesOne(BasicBlock b, BasicBlock from) {
        if (b == null || b.handler || !b.stmts.isEmpty() || b.preds.count() != 1 || b.preds.first() != from
                || b.exit.length != b.entry.length + 1) {
            return false;
        }
        for (int i = 0; i < b.entry.length; i++) {
            if (b.exit[i].resolve() != b.entry[i].resolve()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins into a the block after it when a is its only way in and it starts with values on the
     * stack.
     */
    private boolean join(BasicBlock a) {
        // A goto to a's own end is treated as a fall-through.
        if (a.term != BasicBlock.FALL && !(a.term == BasicBlock.GOTO && a.target == a.end)) {
            return false;
        }
        BasicBlock d = after(a);
        if (d == null || d.handler || d.entry.length == 0 || d.preds.count() != 1 || d.preds.first() != a) {
            return false;
        }
        bind(d.entry, a.exit);
        a.stmts.addAll(d.stmts);
        absorb(a, d);
        // a takes d's whole ending: kind, target, condition and switch data.
        a.term = d.term;
        a.target = d.target;
        a.cond = d.cond;
        a.condStart = d.condStart;
        a.selector = d.selector;
        a.table = d.table;
        a.exit = d.exit;
        return true;
    }

    private static void bind(Expr[] slots, Expr[] values) {
        for (int i = 0; i < slots.length && i < values.length; i++) {
            // Only a still unbound slot is bound, and never to itself, so an earlier binding is
            // kept and no slot points at itself. The shorter of the two arrays sets how many slots
            // are bound.
            if (slots[i].kind == Expr.SLOT && slots[i].a == null && slots[i] != values[i]) {
                slots[i].a = values[i];
            }
        }
    }

    /**
     * Makes b part of a: a ends where b ends and b's successors come from a.
     */
    private void absorb(BasicBlock a, BasicBlock b) {
        // Marked first, so at() below cannot return b, for example on a jump back to b's own
        // start.
        b.merged = true;
        // max keeps a's end even if b lies before a.
        a.end = Math.max(a.end, b.end);
        a.exit = b.exit;
        int[] succ = b.successors();
        for (int i = 0; i < succ.length; i++) {
            BasicBlock s = at(succ[i]);
            if (s != null) {
                int k = indexOf(s.preds, b);
                if (k >= 0) {
                    s.preds.removeAt(k);
                }
                // Each successor lists a at most once, even when a and b both led to it.
                if (indexOf(s.preds, a) < 0) {
                    s.preds.add(a);
                }
            }
        }
    }

    private static int indexOf(ItemList list, Object o) {
        for (int i = 0; i < list.count(); i++) {
            if (list.get(i) == o) {
                return i;
            }
        }
        return -1;
    }
}
