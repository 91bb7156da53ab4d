package ru.raldaro.jclazz.decompiler.engine;

import java.util.Hashtable;

import unnamed.ExceptionHandler;
import unnamed.ItemList;
import unnamed.LocalVariableTableAttribute;
import unnamed.Range;

/**
 * The basic blocks of a method and its local variables. Each variable is one web: the stores
 * that reach a load, found by a reaching-definitions pass over the blocks (handlers reached from
 * any point of their ranges), are joined into one variable.
 */
final class FlowGraph {
    final Code code;

    /** The blocks in bytecode order. */
    final BasicBlock[] blocks;

    /** The block starting at each offset, null elsewhere. */
    private final BasicBlock[] at;

    final ExceptionHandler[] handlers;

    /** The variable each load, store and iinc works on, by offset. */
    private final Hashtable vars = new Hashtable();

    /** The parameters (and this) by slot; null at the second slot of a long or double. */
    final LocalVar[] params;

    /** int[] {first offset, last offset, handler offset} of each copy javac made of a finally body. */
    final ItemList copies = new ItemList();

    /** The gaps in each finally handler's ranges, which hold its copies: Range items by handler. */
    final Hashtable gaps = new Hashtable();

    FlowGraph(Code code, ExceptionHandler[] handlers, String[] paramTypes, boolean isStatic,
              LocalVariableTableAttribute table) {
        this.code = code;
        this.handlers = handlers;
        int length = code.bytes.length;
        // There is one extra entry because an endPc, or the offset after the last instruction, may
        // equal the code length.
        boolean[] leader = new boolean[length + 1];
        leader[0] = true;
        for (int pc = 0; pc < length; pc = code.next(pc)) {
            int op = code.op(pc);
            // jsr (168), ret (169) and jsr_w (201) are rejected, because both the block split and
            // the reaching-definitions pass assume no subroutines.
            if (op == 168 || op == 169 || op == 201) {
                throw new IllegalStateException("jsr/ret subroutines at " + pc);
            }
            if (Code.isCondJump(op) || Code.isGoto(op)) {
                leader[code.target(pc)] = true;
            } else if (op == 170 || op == 171) {
                int[] cases = code.switchTable(pc);
                // A switch table holds 2n + 1 ints whose last n + 1 are jump targets: for 7 ints,
                // entries 3 to 6.
                for (int i = (cases.length - 1) / 2; i < cases.length; i++) {
                    leader[cases[i]] = true;
                }
            }
            if (Code.isCondJump(op) || Code.ends(op)) {
                leader[code.next(pc)] = true;
            }
        }
        for (int i = 0; i < handlers.length; i++) {
            // endPc is exclusive. Marking it keeps every handler range made of whole blocks, which
            // the overlap test in computeVars relies on.
            leader[handlers[i].startPc] = true;
            leader[handlers[i].endPc] = true;
            leader[handlers[i].handlerPc] = true;
        }
        ItemList list = new ItemList();
        at = new BasicBlock[length + 1];
        int start = 0;
        // The walk goes one past the last instruction so the final block closes at length; at
        // length it steps by one to leave the loop.
        for (int pc = code.next(0); pc <= length; pc = pc < length ? code.next(pc) : pc + 1) {
            if (leader[pc] || pc == length) {
                BasicBlock block = new BasicBlock(start, pc);
                at[start] = block;
                list.add(block);
                start = pc;
            }
        }
        blocks = new BasicBlock[list.count()];
        list.copyTo(blocks);
        for (int i = 0; i < handlers.length; i++) {
            at[handlers[i].handlerPc].handler = true;
        }
        params = new LocalVar[paramSlots(paramTypes, isStatic)];
        findCopies();
        computeVars(paramTypes, isStatic, table);
    }

    /**
     * Finds the copies of each finally body (and of a synchronized statement's monitor exit) in
     * the gaps of its handler's ranges: each as many instructions as the handler's body, then the
     * jump or return that ends it, after the copies of outer finally bodies there. An outer
     * handler comes after an inner one's, so outer ones go first.
     */
    private void findCopies() {
        // Each pass takes the highest finally handler below the previous one, so outer handlers go
        // first and handlers sharing an offset are done once.
        for (int pc = code.bytes.length;;) {
            int next = -1;
            for (int i = 0; i < handlers.length; i++) {
                if (handlers[i].catchType == null && handlers[i].handlerPc < pc) {
                    next = Math.max(next, handlers[i].handlerPc);
                }
            }
            pc = next;
            if (pc < 0) {
                return;
            }
            ItemList ranges = new ItemList(4);
            for (int i = 0; i < handlers.length; i++) {
                ExceptionHandler h = handlers[i];
                // Only ranges that start before the handler bound the try statement's gaps.
                if (h.catchType == null && h.handlerPc == pc && h.startPc < pc) {
                    int k = 0;
                    // The ranges are kept sorted by start, so each gap runs from one range's end
                    // to the next range's start.
                    while (k < ranges.count() && ((ExceptionHandler) ranges.get(k)).startPc < h.startPc) {
                        k++;
                    }
                    ranges.insert(k, h);
                }
            }
            int bodyEnd = rethrow(pc);
            int length = 0;
            // The body is counted from after the handler's first instruction, its store of the
            // exception, up to the reload before athrow.
            for (int p = code.next(pc); p < bodyEnd; p = code.next(p)) {
                length++;
            }
            ItemList found = new ItemList(2);
            // Without a rethrow, bodyEnd is the code's end, no copies are sought and the handler
            // gets an empty gap list.
            for (int i = 0; i < ranges.count() && bodyEnd < code.bytes.length; i++) {
                int holeStart = ((ExceptionHandler) ranges.get(i)).endPc;
                // The last gap runs up to the handler itself.
                int holeEnd = i + 1 < ranges.count() ? ((ExceptionHandler) ranges.get(i + 1)).startPc : pc;
                if (holeStart < holeEnd) {
                    found.add(new Range(holeStart, holeEnd));
                    addCopies(pc, length, holeStart, holeEnd);
                }
            }
            gaps.put(new Integer(pc), found);
        }
    }

    private void addCopies(int handlerPc, int length, int from, int to) {
        int pc = from;
        while (pc < to) {
            int start = pc;
            int last = -1;
            // A gap shorter than the body yields a shorter copy that stops at to.
            for (int k = 0; k < length && pc < to; k++) {
                last = pc;
                pc = code.next(pc);
            }
            // last stays -1 only when length is 0.
            if (last >= 0) {
                copies.add(new int[] {start, last, handlerPc});
            }
            // after a copy that ends in a jump or return, an exit stands only where a jump in the
            // copy goes to its end: javac sends jumps to a goto straight on
            boolean exit = last < 0 || !Code.ends(code.op(last)) || jumpsTo(start, last, pc);
            while (pc < to && exit) {
                int[] outer = copyAt(pc);
                // A copy of an outer finally body found in the gap is skipped whole; any other
                // instruction is taken as one exit instruction.
                last = outer != null ? outer[1] : pc;
                pc = code.next(last);
                exit = !Code.ends(code.op(last)) || outer != null && jumpsTo(outer[0], last, pc);
            }
        }
    }

    /**
     * @return whether a jump in [from, to] goes to target
     */
    private boolean jumpsTo(int from, int to, int target) {
        for (int pc = from; pc <= to; pc = code.next(pc)) {
            int op = code.op(pc);
            if ((Code.isGoto(op) || Code.isCondJump(op)) && code.target(pc) == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the copy of a finally body that starts at pc, or null
     */
    private int[] copyAt(int pc) {
        for (int i = 0; i < copies.count(); i++) {
            if (((int[]) copies.get(i))[0] == pc) {
                return (int[]) copies.get(i);
            }
        }
        return null;
    }

    private static int paramSlots(String[] paramTypes, boolean isStatic) {
        int slots = isStatic ? 0 : 1;
        for (int i = 0; i < paramTypes.length; i++) {
            slots += Types.isWide(paramTypes[i]) ? 2 : 1;
        }
        return slots;
    }

    BasicBlock at(int pc) {
        return pc >= 0 && pc < at.length ? at[pc] : null;
    }

    /**
     * @return the last instruction's offset in the block
     */
    int lastPc(BasicBlock block) {
        int last = block.start;
        for (int pc = block.start; pc < block.end; pc = code.next(pc)) {
            last = pc;
        }
        return last;
    }

    LocalVar var(int pc) {
        return (LocalVar) vars.get(new Integer(pc));
    }

    /**
     * Joins stores and loads into variables and names them from the table.
     */
    private void computeVars(String[] paramTypes, boolean isStatic, LocalVariableTableAttribute table) {
        int length = code.bytes.length;
        int[] defAt = new int[length];
        // Defs 0 to params.length - 1 are the values the slots hold on entry, one per slot, so a
        // parameter's def index equals its slot. Stores and iincs follow in offset order;
        // params.length + length is an upper bound on the count.
        int[] defSlot = new int[params.length + length];
        int defs = 0;
        for (int slot = 0; slot < params.length; slot++) {
            defSlot[defs++] = slot;
        }
        for (int pc = 0; pc < length; pc++) {
            defAt[pc] = -1;
            if (code.starts[pc] && (code.isStore(pc) || code.isIinc(pc))) {
                defAt[pc] = defs;
                defSlot[defs++] = code.slot(pc);
            }
        }
        // Each int holds 32 defs, so 40 defs take 2 words.
        int words = (defs + 31) / 32;
        int[][] in = new int[blocks.length][];
        in[0] = new int[words];
        for (int d = 0; d < params.length; d++) {
            in[0][d >> 5] |= 1 << (d & 31);
        }
        ItemList work = new ItemList();
        work.add(blocks[0]);
        // The worklist is used last in, first out, until no in set grows.
        while (!work.isEmpty()) {
            BasicBlock block = (BasicBlock) work.last();
            work.removeAt(work.count() - 1);
            int index = indexOf(block);
            int[] out = copy(in[index]);
            // The all set holds the block's entry defs plus every def in the block, with nothing
            // killed. A covering handler can be entered from any instruction in the block, so
            // every def that reaches any point there must reach the handler.
            int[] all = copy(in[index]);
            for (int pc = block.start; pc < block.end; pc = code.next(pc)) {
                if (defAt[pc] >= 0) {
                    define(out, defAt[pc], defSlot, defs);
                    all[defAt[pc] >> 5] |= 1 << (defAt[pc] & 31);
                }
            }
            int[] succ = flowSuccessors(block);
            for (int i = 0; i < succ.length; i++) {
                join(in, at(succ[i]), out, work);
            }
            for (int i = 0; i < handlers.length; i++) {
                if (handlers[i].startPc < block.end && handlers[i].endPc > block.start) {
                    join(in, at(handlers[i].handlerPc), all, work);
                }
            }
        }
        int[] parent = new int[defs];
        for (int d = 0; d < defs; d++) {
            parent[d] = d;
        }
        Hashtable useDef = new Hashtable();
        for (int b = 0; b < blocks.length; b++) {
            // A block never reached keeps a null set. Its loads and stores get no def, and each
            // becomes a variable of its own below.
            if (in[b] == null) {
                continue;
            }
            int[] set = copy(in[b]);
            for (int pc = blocks[b].start; pc < blocks[b].end; pc = code.next(pc)) {
                int slot = code.slot(pc);
                if (slot < 0) {
                    continue;
                }
                if (!code.isStore(pc)) {
                    // For an iinc the walk starts from its own def, so it joins every reaching def
                    // of its slot: the increment keeps the variable it reads.
                    int first = defAt[pc];
                    for (int d = 0; d < defs; d++) {
                        if (defSlot[d] == slot && (set[d >> 5] & (1 << (d & 31))) != 0) {
                            if (first < 0) {
                                first = d;
                            } else {
                                union(parent, first, d);
                            }
                        }
                    }
                    if (first >= 0) {
                        useDef.put(new Integer(pc), new Integer(first));
                    }
                }
                // A store or iinc maps to its own def. For an iinc this replaces the entry put
                // above, which lies in the same web anyway. The def then kills the slot's other
                // defs for the rest of the block.
                if (defAt[pc] >= 0) {
                    useDef.put(new Integer(pc), new Integer(defAt[pc]));
                    define(set, defAt[pc], defSlot, defs);
                }
            }
        }
        alignCopies(parent, useDef);
        if (table != null) {
            joinByTable(parent, useDef, table);
        }
        LocalVar[] byDef = new LocalVar[defs];
        int slot = 0;
        // i = -1 stands for this and is skipped for a static method.
        for (int i = -1; i < paramTypes.length; i++) {
            if (i < 0 && isStatic) {
                continue;
            }
            String type = i < 0 ? null : paramTypes[i];
            LocalVar var = new LocalVar(slot, kindOf(type));
            var.isParam = true;
            var.isThis = i < 0;
            var.type = type;
            var.typed = true;
            params[slot] = var;
            // Because a parameter's def index equals its slot, find(parent, slot) reaches the web
            // of the parameter's entry value.
            byDef[find(parent, slot)] = var;
            nameFrom(table, var, 0);
            slot += Types.isWide(type) ? 2 : 1;
        }
        for (int pc = 0; pc < length; pc++) {
            if (!code.starts[pc] || code.slot(pc) < 0) {
                continue;
            }
            Integer def = (Integer) useDef.get(new Integer(pc));
            LocalVar var;
            if (def == null) {
                var = new LocalVar(code.slot(pc), code.localKind(pc));
            } else {
                int root = find(parent, def.intValue());
                if (byDef[root] == null) {
                    byDef[root] = new LocalVar(code.slot(pc), code.localKind(pc));
                }
                var = byDef[root];
            }
            // A store is named at the next instruction, since a LocalVariableTable entry's range
            // starts after the store that first sets it.
            nameFrom(table, var, code.isStore(pc) ? code.next(pc) : pc);
            vars.put(new Integer(pc), var);
        }
    }

    /**
     * Joins the stores and loads that the LocalVariableTable gives to one variable (one entry).
     */
    private void joinByTable(int[] parent, Hashtable useDef, LocalVariableTableAttribute table) {
        int[] first = new int[table.slot.length];
        for (int i = 0; i < first.length; i++) {
            // An entry covering a parameter from offset 0 is seeded with the parameter's entry
            // def, so accesses inside it join the parameter.
            first[i] = table.slot[i] < params.length && table.startPc[i] == 0 ? table.slot[i] : -1;
        }
        for (int pc = 0; pc < code.bytes.length; pc++) {
            Integer def = code.starts[pc] ? (Integer) useDef.get(new Integer(pc)) : null;
            if (def == null) {
                continue;
            }
            int at = code.isStore(pc) ? code.next(pc) : pc;
            for (int i = 0; i < first.length; i++) {
                // Every access of the same slot inside the entry's range joins the first def found
                // for that entry.
                if (table.slot[i] == code.slot(pc) && table.startPc[i] <= at && at < table.startPc[i] + table.length[i]) {
                    if (first[i] < 0) {
                        first[i] = def.intValue();
                    } else {
                        union(parent, first[i], def.intValue());
                    }
                }
            }
        }
    }

    /**
     * javac copies a finally body before each exit of the try statement. The copy is cut out of
     * the decompiled code and the handler's body stays, so the variables each copy stores and
     * loads are joined, instruction by instruction, to those of the handler's body.
     */
    private void alignCopies(int[] parent, Hashtable useDef) {
        for (int i = 0; i < copies.count(); i++) {
            int[] copy = (int[]) copies.get(i);
            int bodyEnd = rethrow(copy[2]);
            int b = code.next(copy[2]);
            // The copy and the handler body are walked in step, the body from after its exception
            // store. The walk stops at the first pair whose opcodes differ, unless both are local
            // accesses of the same kind and direction, whose slots may differ.
            for (int a = copy[0]; a <= copy[1] && b < bodyEnd; a = code.next(a), b = code.next(b)) {
                if (code.plainOp(a) != code.plainOp(b) && !(code.slot(a) >= 0 && code.slot(b) >= 0
                        && code.localKind(a) == code.localKind(b) && code.isStore(a) == code.isStore(b))) {
                    break;
                }
                Integer x = (Integer) useDef.get(new Integer(a));
                Integer y = (Integer) useDef.get(new Integer(b));
                if (x != null && y != null) {
                    union(parent, x.intValue(), y.intValue());
                }
            }
        }
    }

    /**
     * @return the offset of the "aload t; athrow" ending the handler at pc that stored the
     *         exception in t, or the code's end
     */
    private int rethrow(int pc) {
        int slot = code.slot(pc);
        for (int p = code.next(pc); p < code.bytes.length; p = code.next(p)) {
            int next = code.next(p);
            // This looks for a load of the slot the handler's first instruction uses, immediately
            // followed by athrow (191).
            if (code.slot(p) == slot && !code.isStore(p) && next < code.bytes.length && code.op(next) == 191) {
                return p;
            }
        }
        return code.bytes.length;
    }

    private static char kindOf(String type) {
        // null, which stands for this, and object or array descriptors give 'A'; int-like types
        // give 'I'; the rest keep their descriptor letter.
        if (type == null || type.charAt(0) == 'L' || type.charAt(0) == '[') {
            return 'A';
        }
        return Types.isIntLike(type) ? 'I' : type.charAt(0);
    }

    private static void nameFrom(LocalVariableTableAttribute table, LocalVar var, int pc) {
        if (table == null || var.named || var.isThis) {
            return;
        }
        String name = table.getName(var.slot, pc);
        if (name != null) {
            var.name = name;
            var.named = true;
            var.typed = true;
            var.type = table.getDescriptor(var.slot, pc);
        }
    }

    private int indexOf(BasicBlock block) {
        int low = 0;
        int high = blocks.length - 1;
        // Blocks are sorted by start, so this returns the index of the block that starts at
        // block.start.
        while (low < high) {
            int mid = (low + high) / 2;
            if (blocks[mid].start < block.start) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    /**
     * @return the offsets the block's last instruction lets control go to
     */
    private int[] flowSuccessors(BasicBlock block) {
        int last = lastPc(block);
        int op = code.op(last);
        if (Code.isGoto(op)) {
            return new int[] {code.target(last)};
        }
        if (Code.isCondJump(op)) {
            // The fall-through offset block.end always starts a block, since it is marked as a
            // leader.
            return new int[] {block.end, code.target(last)};
        }
        if (op == 170 || op == 171) {
            int[] table = code.switchTable(last);
            int n = (table.length - 1) / 2;
            int[] result = new int[n + 1];
            System.arraycopy(table, n, result, 0, n + 1);
            return result;
        }
        // Running off the code's end leads nowhere.
        if (Code.ends(op) || block.end >= code.bytes.length) {
            return new int[0];
        }
        return new int[] {block.end};
    }

    private void join(int[][] in, BasicBlock to, int[] set, ItemList work) {
        int index = indexOf(to);
        // The first visit copies the set. Later visits OR into it and requeue the block only if it
        // grew, so the sets only grow and the loop ends.
        if (in[index] == null) {
            in[index] = copy(set);
            work.add(to);
            return;
        }
        boolean changed = false;
        for (int i = 0; i < set.length; i++) {
            if ((in[index][i] | set[i]) != in[index][i]) {
                in[index][i] |= set[i];
                changed = true;
            }
        }
        if (changed) {
            work.add(to);
        }
    }

    private static int[] copy(int[] set) {
        int[] result = new int[set.length];
        System.arraycopy(set, 0, result, 0, set.length);
        return result;
    }

    private static void define(int[] set, int def, int[] defSlot, int defs) {
        for (int d = 0; d < defs; d++) {
            // Every def of the same slot is cleared, then def is set.
            if (defSlot[d] == defSlot[def]) {
                set[d >> 5] &= ~(1 << (d & 31));
            }
        }
        set[def >> 5] |= 1 << (def & 31);
    }

    private static int find(int[] parent, int d) {
        while (parent[d] != d) {
            // Path halving: each node visited is pointed at its grandparent.
            parent[d] = parent[parent[d]];
            d = parent[d];
        }
        return d;
    }

    private static void union(int[] parent, int a, int b) {
        // a's root is put under b's root.
        parent[find(parent, a)] = find(parent, b);
    }
}
