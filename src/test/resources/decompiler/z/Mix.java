/*
 * A self-contained program in which each method runs one Java control-flow or expression construct
 * on fixed inputs, and main prints their results in one fixed sequence. The constructs include
 * locks left by break and continue, try/finally blocks left by return, break and exceptions,
 * compound assignment on narrow types, evaluation order, enum constant bodies, labeled loops and
 * non-short-circuit boolean operators. The static counter hits is shared by many methods and is
 * never reset. Every hits value that main prints therefore depends on all the calls made before
 * it.
 */
package z;

public class Mix {
    /**
     * Monitor used by both synchronized blocks in syncLoop.
     */
    static final Object L = new Object();
    /**
     * Running total bumped mostly from finally blocks and loops in the static methods; finallyNest
     * adds its doubled result.
     */
    static int hits;
    int field;
    float speed = 1.5f;
    static double total = 2.5;

    /**
     * Sums the positive entries until the first negative one; zeros are skipped. For example,
     * {1,0,2,-1,5} gives 1+2=3, and an empty array gives 0. The lock on L is released on every
     * path out of the block, including break and continue.
     */
    static int syncLoop(int[] xs) {
        int s = 0;
        for (int i = 0; i < xs.length; i++) {
            synchronized (L) {
                if (xs[i] < 0) {
                    break;
                }
                if (xs[i] == 0) {
                    continue;
                }
                s += xs[i];
            }
        }
        synchronized (L) {
        }
        return s;
    }

    static String trySwitch(int k) {
        String r = "";
        try {
            switch (k) {
                case -5:
                    r = "neg";
                    break;
                case 1000:
                    throw new IllegalStateException("big");
                case 7:
                    try {
                        // Only reached with k equal to 7, so the divisor is 0 and the
                        // ArithmeticException always sets r to "div".
                        r = "seven" + (10 / (k - 7));
                    } catch (ArithmeticException e) {
                        r = "div";
                    }
                    break;
                default:
                    r = "d" + k;
            }
        } catch (IllegalStateException e) {
            r = e.getMessage();
        } finally {
            // Runs on every path, including the IllegalStateException for 1000, so each call adds
            // exactly 1 to hits.
            hits++;
        }
        return r;
    }

    /**
     * For k=1 the return value 10 is fixed before either finally runs; r still becomes
     * (0+100+1)*2=202 and is added to hits. For k=3, r goes 1, 101, 104, then 208, which is both
     * added to hits and returned.
     */
    static int finallyNest(int k) {
        int r = 0;
        try {
            try {
                if (k == 1) {
                    return 10;
                }
                r = 1;
            } finally {
                r += 100;
                for (int i = 0; i < k; i++) {
                    r++;
                }
            }
        } finally {
            r *= 2;
            hits += r;
        }
        return r;
    }

    /**
     * With {'a','b'}, {1,2} and 9, returns "b5217d63221". Each ++, += and -= on char, byte or
     * short narrows its result back to that type.
     */
    static String narrow(char[] cs, byte[] bs, short s) {
        int i = 0;
        cs[i++]++;
        bs[i++] += 3;
        byte b = bs[0];
        byte c = b++;
        s -= 2;
        char ch = cs[0];
        ch += 2;
        long[] ls = {1L, 2L};
        int j = 0;
        ls[j++] += 5L;
        long old = ls[1]++;
        return "" + cs[0] + bs[1] + b + c + s + ch + ls[0] + ls[1] + old + i + j;
    }

    String chain(Mix o, boolean p) {
        String t = (p ? "left" : "right").toUpperCase();
        // Post-increments the field of whichever object is selected; n keeps the old value.
        int n = (p ? o : this).field++;
        o.field = this.field = n + 1;
        int[] a = new int[3];
        int k = 0;
        // The left index is evaluated first (0, then k becomes 1), so both a[1] and a[0] receive
        // 1+10=11.
        a[k++] = a[k] = k + 10;
        return t + n + o.field + field + a[0] + a[1] + k;
    }

    /**
     * continue in a do-while jumps to the while test, so multiples of 3 are skipped but still
     * counted by i. doLoop(5) returns 1205 (acc 12, i 5). doLoop(50) stops at i=13 with acc 48,
     * giving 4813.
     */
    static int doLoop(int n) {
        int i = 0;
        int acc = 0;
        do {
            i++;
            if (i % 3 == 0) {
                continue;
            }
            if (acc > 40) {
                break;
            }
            acc += i;
        } while (i < n);
        return acc * 100 + i;
    }

    static String nan(float a, float b) {
        float x = a * 2;
        String r = "";
        if (x < b) {
            r += "lt";
        }
        // With NaN both x<b and x>=b are false, so nan(NaN,1) returns only "nge", while nan(1,3)
        // returns "ltnge".
        if (!(x >= b) || a != a) {
            r += "nge";
        }
        return r;
    }

    /**
     * ADD and NEG override apply in their own bodies. ZERO uses the no-argument constructor, which
     * delegates with the sign "0", and keeps the base apply, which returns 0.
     */
    enum Op {
        ADD("+") {
            int apply(int a, int b) {
                return a + b;
            }
        },
        NEG("-") {
            int apply(int a, int b) {
                return -a;
            }
        },
        ZERO;

        final String sign;

        Op() {
            this("0");
        }

        Op(String sign) {
            this.sign = sign;
        }

        int apply(int a, int b) {
            return 0;
        }
    }

    /**
     * continue inside the switch moves to the next enum constant, while break only leaves the
     * switch. ops(5) returns "add+7ADD1--5NEG", and ZERO appends nothing.
     */
    static String ops(int a) {
        String r = "";
        for (Op op : Op.values()) {
            switch (op) {
                case ADD:
                    r += "add";
                    break;
                case ZERO:
                    continue;
                default:
                    r += op.ordinal();
            }
            r += op.sign + op.apply(a, 2) + Op.valueOf(op.name());
        }
        return r;
    }

    static String codes(char c) {
        int code = c;
        System.out.println((int) c);
        System.out.println(code);
        return "" + (int) c + code;
    }

    static boolean bools(int x) {
        boolean a = x == 11;
        boolean b = x > 3;
        // & binds tighter than | and neither short-circuits. bools(2) prints true, because x==2
        // holds, and returns false.
        System.out.println(a & b | x == 2);
        return a ^ b;
    }

    static int loops(int[] a, int u, int v) {
        int i = 0;
        while (i < a.length) {
            if (a[i] != 0) {
                break;
            }
        }
        int k = -1;
        // Pre-increment makes k the index of the first nonzero entry, or a.length if there is
        // none.
        while (++k < a.length) {
            if (a[k] != 0) {
                break;
            }
        }
        // Reduces u and v by repeated subtraction and swapping until they are equal. (12,18) ends
        // with u=6, and (5,3) ends with u=1.
        do {
            while (u > v) {
                u -= v;
            }
            if (u == v) {
                break;
            }
            int t = u;
            u = v;
            v = t;
        } while (u != 0);
        return i * 100 + k * 10 + u;
    }

    /**
     * Returns the index of the first row whose entries are all zero; an empty row qualifies at
     * once. hits counts every zero examined, including zeros in rows that are later rejected.
     */
    static int firstClean(int[][] rows) {
        outer:
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                if (rows[i][j] == 0) {
                    hits++;
                } else {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * With true, hits rises only by 101 because the return skips the later try blocks. With false,
     * it rises by 1103.
     */
    static void finallyExits(boolean c) {
        try {
            hits += 1;
            if (c) {
                return;
            }
        } finally {
            hits += 100;
        }
        try {
            hits += 1;
        } finally {
            if (c) {
                hits += 10;
            }
        }
        try {
            hits += 1;
        } finally {
            if (c) {
                hits += 10;
            } else {
                hits += 1000;
            }
        }
    }

    static String finallyLeaves(String[] keys, int[] d, int a) {
        for (int i = 0; i < keys.length; i++) {
            try {
                if (keys[i].equals("y")) {
                    return "at" + i;
                }
            } finally {
                hits++;
            }
        }
        int i = 0;
        while (i < d.length) {
            try {
                try {
                    if (d[i] < 0) {
                        // This break still runs both finally blocks, inner (+1) then outer (+2).
                        break;
                    }
                    hits += d[i];
                } finally {
                    hits += 1;
                }
            } finally {
                hits += 2;
            }
            i++;
        }
        try {
            // 10/a throws only when a is 0, so the catch always returns "caught" plus i.
            hits += 10 / a;
        } catch (ArithmeticException e) {
            if (a == 0) {
                return "caught" + i;
            }
        } finally {
            hits += 100;
        }
        return "end" + i;
    }

    static int finallyNested(int x) {
        int r = x;
        for (int i = 0; i < 3; i++) {
            try {
                try {
                    if (i == x) {
                        break;
                    }
                } finally {
                    hits++;
                }
            } finally {
                if (x == 2) {
                    // A return from this finally replaces the pending loop continuation or break.
                    // For x=2 the method returns 9 after one hits++.
                    return 9;
                }
            }
        }
        try {
            if (r > 3) {
                return 7;
            }
        } finally {
            // Runs after the value 7 has been fixed, so finallyNested(5) still returns 7. For x=0
            // the negation gives 0.
            r = -r;
        }
        return r;
    }

    /**
     * boolOps(7,0) returns "truefalsetrue[true]". 7>0 ^ 7>6 is false, and the Vector prints in
     * brackets.
     */
    static String boolOps(int x, int y) {
        boolean g = x > 0 & x < 10;
        boolean e = x > 1 ? true : x < -5;
        java.util.Vector v = new java.util.Vector();
        v.addElement(Boolean.valueOf(e));
        return "" + g + (x > 0 ^ x > 6) + (x > 0 | y > 0) + v;
    }

    static String localTypes(boolean f, String s, int i, int x) {
        char c = f ? 'z' : 'B';
        boolean ok = x > 0;
        ok &= x < 10;
        // charAt widens to int, so ch prints as a code such as 98 for 'b', not as a character.
        int ch = i < s.length() ? s.charAt(i) : -1;
        if (ch < 0) {
            ch = 0;
        }
        char d = c;
        boolean t = ok ^ f;
        boolean[] flags = new boolean[1];
        flags[0] = t;
        return "" + d + ok + ch + !t + flags[0];
    }

    static boolean[] initializer(int x) {
        // initializer(2) yields three true values; initializer(4)[1] takes the x>5 branch and is
        // false.
        return new boolean[] {x > 1, x < 3 ? x > 0 : x > 5, !(x > 2)};
    }

    /**
     * Each operand keeps its pre-step value: o, old, x and y are all 2.5 or 1.5 as first read. The
     * static total drops by 1 and speed rises by 1 on every call.
     */
    String postSteps() {
        double[] a = {1.5};
        double o = a[0]++;
        float old = speed++;
        double x = total--;
        double y = x--;
        return o + " " + a[0] + " " + old + " " + speed + " " + x + " " + y + " " + total;
    }

    static int continues(int[] a, int n) {
        int s = 0;
        for (int x : a) {
            if (x > 1) {
                if (x == 3) {
                    continue;
                }
                s += 5;
                if (x == 4) {
                    continue;
                }
            }
            s += 10;
        }
        for (int i = 0; i < n; i++) {
            if (i % 2 == 0 && i > 2) {
                s++;
            } else if (i == 3 || i == 1) {
                continue;
            } else {
                if (i == 5) {
                    continue;
                }
                s += 5;
            }
            try {
                s += 10 / (i - 2);
            } catch (ArithmeticException e) {
                if (n > 3) {
                    // With n of 3 or less the division by zero at i=2 falls through and still adds
                    // 100. continues(new int[0],3) ends at 14948.
                    continue;
                }
            }
            s += 100;
        }
        for (int i = 0; i < n; i++) {
            if (i < 2) {
                s += 2;
            } else if (i < 4) {
                continue;
            } else if (i < 7) {
                if (i == 5) {
                    continue;
                } else {
                    s++;
                }
            } else {
                s += 4;
                break;
            }
            s *= 3;
        }
        for (int i = 0; i < n; i++) {
            switch (i % 3) {
                case 0:
                    if (i > 3) {
                        continue;
                    }
                    s++;
                    break;
                default:
                    s += 9;
            }
            try {
                if (i == 4) {
                    // This continue skips s *= 2 for i=4.
                    continue;
                }
                s += 10 / (i - 2);
            } catch (ArithmeticException e) {
                s += 7;
            }
            s *= 2;
        }
        return s;
    }

    public static void main(String[] args) {
        System.out.println(codes('A') + bools(11) + bools(5) + bools(2));
        System.out.println(loops(new int[] {3, 0}, 12, 18) + loops(new int[0], 5, 3) + " " + firstClean(new int[][] {{1}, {0, 0}}) + hits);
        System.out.println(syncLoop(new int[] {1, 0, 2, -1, 5}) + " " + syncLoop(new int[0]));
        System.out.println(trySwitch(-5) + trySwitch(1000) + trySwitch(7) + trySwitch(3) + " " + hits);
        System.out.println(finallyNest(1) + " " + finallyNest(3) + " " + hits);
        System.out.println(narrow(new char[] {'a', 'b'}, new byte[] {1, 2}, (short) 9));
        Mix m = new Mix();
        System.out.println(m.chain(new Mix(), true) + m.chain(m, false));
        System.out.println(doLoop(5) + " " + doLoop(50));
        System.out.println(nan(1, 3) + nan(Float.NaN, 1) + nan(5, 1));
        System.out.println(ops(5));
        finallyExits(true);
        finallyExits(false);
        // Operands run left to right, so the first hits is read before either finallyLeaves call
        // and the last one after both.
        System.out.println(hits + finallyLeaves(new String[] {"x", "y"}, new int[] {1, -1}, 0) + finallyLeaves(new String[0], new int[] {2}, 5) + hits);
        System.out.println(boolOps(5, -1) + boolOps(-7, 0) + boolOps(7, 0));
        System.out.println(continues(new int[] {0, 1, 2, 3, 4}, 9) + " " + continues(new int[0], 3));
        System.out.println(finallyNested(0) + " " + finallyNested(2) + " " + finallyNested(5) + " " + hits);
        boolean[] in = initializer(2);
        System.out.println(in.length + " " + in[0] + in[1] + in[2] + initializer(4)[1]);
        System.out.println(m.postSteps());
        System.out.println(localTypes(true, "ab", 1, 5) + localTypes(false, "ab", 4, 12));
    }
}
