/*
 * Exercises constants of each primitive kind and String, inner and nested classes, anonymous
 * subclasses of an interface, Object and a concrete class, and common statement shapes:
 * mixed-precedence arithmetic, float and double comparisons with NaN, loops with continue and
 * labelled jumps, switches on int, char and String with fall-through, try with catch and finally,
 * synchronized blocks and array updates. main prints results line by line; counter is a static
 * changed by tries and sync, so later lines depend on earlier calls.
 */
package rt;

import java.util.Vector;
import java.util.Hashtable;

public class Sample {
    static final int LIMIT = 100;
    static final long BIG = 1234567890123L;
    static final char LETTER = 'q';
    static final boolean ON = true;
    static final String NAME = "sam\"ple\n";
    static final double HALF = 0.5;
    static final float THIRD = 1.0f / 3;
    static int counter;
    static int[] table = {1, 2, 3, 5, 8};
    private int value;
    protected String label = "L";
    private long total;

    public Sample(int value) {
        this.value = value;
    }

    public Sample() {
        this(7);
    }

    interface Shape {
        double area();
    }

    static class Square implements Shape {
        private final double side;

        Square(double side) {
            this.side = side;
        }

        public double area() {
            return side * side;
        }
    }

    class Counter {
        int step;

        Counter(int step) {
            this.step = step;
        }

        int next() {
            value += step;
            return value;
        }
    }

    static int arith(int a, int b, int c) {
        int r = (a + b) * c - a / (b + 1) + (a - (b - c)) % 7;
        // & binds tighter than |, so for arith(3, 4, 5) this adds 12 | (2 & 0) = 12.
        r += a << 2 | b >> 1 & c >>> 3;
        r ^= ~a;
        r = -r + (a > b ? a : b);
        long l = (long) a * b + BIG;
        l >>= 3;
        double d = (double) a / (b + 1) + HALF;
        float f = a * THIRD;
        short s = (short) (a + 1000);
        byte bt = (byte) (a * 3);
        char ch = (char) ('a' + a % 26);
        return r + (int) (l % 1000) + (int) d + (int) f + s + bt + ch;
    }

    static String compare(long a, long b, double x, double y, float p) {
        StringBuilder sb = new StringBuilder();
        if (a < b) {
            sb.append("lt ");
        }
        if (a >= b && x > y) {
            sb.append("ge-gt ");
        }
        if (x <= y || p != p) {
            sb.append("le-nan ");
        }
        // Unlike x >= y, !(x < y) is true when x is NaN.
        if (!(x < y)) {
            sb.append("notlt ");
        }
        if (p == 2.5f) {
            sb.append("eq ");
        }
        return sb.toString();
    }

    static String loops(int n) {
        String out = "";
        int i = 0;
        while (i < n) {
            i += 2;
            if (i == 6) {
                continue;
            }
            out += i;
        }
        do {
            i--;
        } while (i > n / 2);
        // continue at k == 3 still runs k++ and j--; loops(10) leaves this loop at k = j = 5 after
        // appending ,010,19,28,46.
        for (int k = 0, j = 10; k < j; k++, j--) {
            if (k == 3) {
                continue;
            }
            out = out + "," + k + j;
        }
        // For loops(10) this appends 0 for a = 1, 0 and 2 for a = 2, and 0, 3 and 6 for a = 3,
        // each row ending at b == a; a + b never exceeds 5 here, so break outer is not taken.
        outer:
        for (int a = 0; a < 4; a++) {
            for (int b = 0; b < 4; b++) {
                if (b == a) {
                    continue outer;
                }
                if (a + b > 5) {
                    break outer;
                }
                out += a * b;
            }
        }
        // In loops(10), i arrives here as 5 from the do loop and leaves as 21.
        while (true) {
            i++;
            if (i > 20) {
                break;
            }
        }
        return out + ":" + i;
    }

    static String switches(int k, char c, String s) {
        String r;
        switch (k) {
            case 1:
                r = "one";
                break;
            case 2:
            // Cases 2 and 3 fall through into case 4, so r ends as four-ish; case 100 still
            // matches though it follows default, which applies only when no case matches.
            case 3:
                r = "few";
            case 4:
                r = "four-ish";
                break;
            default:
                r = "many";
                break;
            case 100:
                return "hundred";
        }
        switch (c) {
            case 'a':
                r += "A";
                break;
            case 'z':
                r += "Z";
        }
        switch (s) {
            case "x":
                r += "!x";
                break;
            case "yy":
                r += "!yy";
                break;
            default:
                r += "?";
        }
        return r;
    }

    /**
     * Trace tries(0): 10 / 0 gives -1, parsing x0 fails giving 99, casting the Integer fails
     * giving 1099, plus 7 is 1106, and counter rises by 3; tries(9) returns 2 from the second try
     * and never enters the third, so counter rises by 1.
     */
    static int tries(int k) {
        int r = 0;
        try {
            r = 10 / k;
        } catch (ArithmeticException e) {
            r = -1;
        } finally {
            counter++;
        }
        try {
            if (k > 5) {
                return r * 2;
            }
            r += Integer.parseInt("x" + k);
        } catch (NumberFormatException e) {
            r += 100;
        }
        try {
            Object o = k > 2 ? (Object) "s" : (Object) new Integer(k);
            String t = (String) o;
            r += t.length();
        } catch (ClassCastException | IllegalStateException e) {
            r += 1000;
        } finally {
            r += 7;
            counter += 2;
        }
        return r;
    }

    static String nested(int k) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            try {
                try {
                    if (i == k) {
                        throw new IllegalArgumentException("bad " + i);
                    }
                    sb.append('a');
                } finally {
                    sb.append('f');
                }
            } catch (RuntimeException e) {
                sb.append(e.getMessage());
                // nested(2) appends a and f twice, then f and bad 2 before breaking, giving
                // afaffbad 2, since the inner finally runs before the catch.
                if (k == 2) {
                    break;
                }
            }
        }
        return sb.toString();
    }

    synchronized int sync(int a) {
        // The method already holds this monitor, so the block re-enters it; returning when a > 3
        // releases it.
        synchronized (this) {
            if (a > 3) {
                return a * 2;
            }
            value += a;
        }
        synchronized (Sample.class) {
            counter++;
        }
        return value;
    }

    static String arrays(int n) {
        int[] a = new int[n];
        int[][] grid = new int[3][4];
        String[] names = {"x", "y", null};
        long[] ls = new long[] {1L, -2L};
        for (int i = 0; i < a.length; i++) {
            a[i] = i * i;
            a[i]++;
            grid[i % 3][i % 4] += a[i];
        }
        int idx = 0;
        a[idx++] += 5;
        // The left index is evaluated first: idx becomes 2, then a[1] is read as 2 and
        // decremented, so a[2] = 2 and idx ends at 2.
        a[++idx] = a[idx - 1]--;
        boolean[] bs = new boolean[2];
        bs[1] = n > 2;
        char[] cs = {'h', 'i'};
        return a[0] + "/" + grid[1][1] + names[0] + names.length + ls[1] + bs[1] + new String(cs) + idx;
    }

    static String objects(Object o) {
        String r = "";
        if (o instanceof String) {
            r = "str:" + ((String) o).length();
        } else if (o instanceof Shape) {
            r = "shape:" + ((Shape) o).area();
        } else if (o == null) {
            // instanceof is false for null, so a null argument skips both earlier branches and
            // lands here, never reaching the toString call.
            r = "null";
        } else {
            r = o.toString();
        }
        Vector v = new Vector();
        v.addElement(o);
        Hashtable h = new Hashtable();
        h.put("k", v);
        return r + h.size();
    }

    int counters() {
        Counter c = new Counter(3);
        Counter d = this.new Counter(4);
        c.next();
        int v = d.next() + c.next();
        value++;
        // For the call in main, value is 20 here: value++ yields 20 and ++value 22, so w = 42.
        int w = value++ + ++value;
        total += v;
        label = label + w;
        return v + w + (int) total;
    }

    static String anonymous(final int base, String tag) {
        final String prefix = tag + ":";
        Shape s = new Shape() {
            public double area() {
                return base * 2;
            }
        };
        Object o = new Object() {
            public String toString() {
                return prefix + base;
            }
        };
        Square sq = new Square(base) {
            public double area() {
                return super.area() + 1;
            }
        };
        return s.area() + o.toString() + sq.area();
    }

    static boolean logic(int a, boolean b) {
        boolean r = a > 1;
        r = r && b || a == 7;
        boolean t = !r;
        t |= a < 0;
        int u = b ? 1 : 0;
        // ^ binds tighter than ?:, so t ^ (u > 0) picks the branch; logic(-1, false) has t true
        // and u 0, returning r, which is false.
        return t ^ (u > 0) ? r : b;
    }

    static int thrower(int a) {
        if (a < 0) {
            throw new IllegalArgumentException("negative: " + a);
        }
        return a;
    }

    public static void main(String[] args) {
        System.out.println(arith(3, 4, 5) + " " + arith(-7, 2, 9));
        System.out.println(compare(1, 2, 1.5, 0.5, 2.5f) + compare(5, 2, Double.NaN, 1, Float.NaN));
        System.out.println(loops(10) + " " + loops(3));
        System.out.println(switches(1, 'a', "x") + switches(2, 'z', "yy") + switches(7, 'b', "q") + switches(100, 'a', "x"));
        System.out.println(tries(0) + " " + tries(2) + " " + tries(9) + " " + tries(3) + " " + counter);
        System.out.println(nested(1) + " " + nested(2) + " " + nested(5));
        Sample s = new Sample();
        System.out.println(s.sync(2) + " " + s.sync(5) + " " + counter);
        System.out.println(arrays(5));
        System.out.println(objects("abc") + objects(new Square(2)) + objects(null) + objects(new Integer(4)));
        System.out.println(s.counters() + " " + s.label + " " + s.value);
        System.out.println(anonymous(3, "t"));
        System.out.println(logic(1, true) + " " + logic(7, false) + " " + logic(-1, false));
        try {
            thrower(-5);
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        }
        // The + operators group left to right, so LIMIT, BIG and LETTER add as numbers (100 +
        // 1234567890123 + 113) before the first string joins.
        System.out.println(LIMIT + BIG + LETTER + " " + ON + NAME + HALF + THIRD + table[3]);
    }
}
