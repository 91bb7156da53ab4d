/*
 * Exercises varargs, an interface of constants, two-level inner classes, anonymous classes nested
 * in anonymous classes, chained assignments, non-short-circuit boolean operators, empty loop
 * bodies, a try nested in a finally and float comparisons. main creates an anonymous subclass
 * whose compute adds the current base and prints every result, so any change in behaviour changes
 * the printed text.
 */
package q;

import java.io.IOException;

public abstract class More implements Runnable {
    interface Consts {
        int A = 1;
        String B = "b";
    }

    protected int base;

    protected More(int base) {
        this.base = base;
    }

    abstract int compute(int x) throws IOException;

    public void run() {
        base++;
    }

    static int sum(int... xs) {
        int s = 0;
        for (int i = 0; i < xs.length; i++) {
            s += xs[i];
        }
        return s;
    }

    class A {
        int a = base * 2;

        class B {
            int b() {
                return a + base;
            }
        }
    }

    static Runnable twoLevels(final String s) {
        return new Runnable() {
            public void run() {
                Runnable r = new Runnable() {
                    public void run() {
                        System.out.println("inner " + s);
                    }
                };
                r.run();
            }
        };
    }

    static String misc(int a, boolean p, boolean q) {
        int x;
        int y;
        x = y = a * 2;
        int[] arr = new int[3];
        int[] brr = new int[3];
        arr[0] = brr[1] = 5;
        boolean both = p & q;
        boolean either = p | q;
        boolean diff = p ^ q;
        if (p ? q : a > 0) {
            x++;
        }
        int neg = a - -1;
        int min = Integer.MIN_VALUE;
        long lmin = Long.MIN_VALUE;
        String u = "\u00e9\t\\";
        int count = 0;
        // count++ < 5 increments even when it fails, so count leaves this loop as 6; the for then
        // adds 2 to reach 8 and breaks, the do body runs once to 7, and the array length 3 gives
        // 10.
        while (count++ < 5) {
        }
        for (;;) {
            if (count > 7) {
                break;
            }
            count += 2;
        }
        do {
            count--;
        } while (false);
        Object o = arr;
        if (o instanceof int[]) {
            count += ((int[]) o).length;
        }
        return x + " " + y + arr[0] + brr[1] + both + either + diff + neg + min + lmin + u + count;
    }

    static int exceptions(String s) {
        int r = 0;
        try {
            r = Integer.parseInt(s);
        } catch (NumberFormatException e) {
        }
        try {
            r += s.length();
        } finally {
            // Trace: "12" gives 12, then 14, then 28 here; "x" keeps 0, then 1, then 2; "99"
            // reaches 202, so the throw is caught and r becomes 100.
            try {
                r *= 2;
                if (r > 100) {
                    throw new IllegalStateException();
                }
            } catch (IllegalStateException e) {
                r = 100;
            }
        }
        return r;
    }

    static double floats(float f, double d) {
        float g = f * 2.5f - 1;
        double h = d / 3 + g;
        if (g == h) {
            h += 1;
        }
        // d != d holds only for NaN, so floats(1, NaN) returns -1.0, while floats(2, 9) gets h =
        // 7.0 and returns -7.0.
        if (d != d) {
            return -1;
        }
        return h > 10.0 ? Math.floor(h) : -h;
    }

    public static void main(String[] args) throws Exception {
        More m = new More(3) {
            int compute(int x) throws IOException {
                if (x < 0) {
                    throw new IOException("neg");
                }
                return x + base;
            }
        };
        // run raises base from 3 to 4 before compute(4) returns 8.
        m.run();
        System.out.println(m.compute(4) + " " + sum(1, 2, 3) + " " + sum() + " " + Consts.A + Consts.B);
        More.A a = m.new A();
        More.A.B b = a.new B();
        System.out.println(b.b());
        twoLevels("deep").run();
        System.out.println(misc(3, true, false) + misc(-1, false, false));
        System.out.println(exceptions("12") + " " + exceptions("x") + " " + exceptions("99"));
        System.out.println(floats(2, 9) + " " + floats(8, 40) + " " + floats(1, Double.NaN));
        try {
            m.compute(-1);
        } catch (IOException e) {
            System.out.println("io " + e.getMessage());
        }
    }
}
