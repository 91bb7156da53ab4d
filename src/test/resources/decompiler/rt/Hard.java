/*
 * Gathers constructs that compile into hidden helpers or duplicated code: private members of Hard
 * used from static nested, inner, anonymous and local classes, an interface with a static factory
 * and a default method, finally blocks crossed by break, continue, return and throw, and a
 * synchronized block. The other methods cover compound assignments on long and double, char
 * arithmetic, mixed && and || conditions, a labelled search and a switch inside a loop. main
 * prints each result and ends with log, which the finally blocks and the runner append to.
 */
package rt;

public class Hard {
    private static int secret = 3;
    private int hidden = 4;
    final int constant = 12;
    static final Object LOCK = new Object();
    private static StringBuffer log = new StringBuffer();

    private Hard() {
    }

    private static int twice(int x) {
        return x * 2;
    }

    private int peek() {
        return hidden;
    }

    static class Nested {
        int read() {
            // The left operand reads secret before the call increments it: with secret at 3 this
            // is 3 + twice(3) = 9, leaving secret at 4.
            return secret + twice(secret++);
        }
    }

    class Inner {
        private int own = 1;

        private Inner() {
        }

        int touch() {
            hidden += own;
            secret -= 1;
            // With hidden 4 and own 1: hidden becomes 5, peek() returns 5, hidden++ yields 5 and
            // leaves 6, so the result is 5 + 5 + 12 = 22.
            return peek() + hidden++ + constant;
        }

        Runnable runner(final int k) {
            return new Runnable() {
                public void run() {
                    log.append(k + own + hidden);
                }
            };
        }
    }

    interface Greeter {
        Greeter POLITE = polite("dear ");

        String greet(String who);

        static Greeter polite(final String title) {
            return new Greeter() {
                public String greet(String who) {
                    return "hello " + title + who;
                }
            };
        }

        default String twiceGreet(String who) {
            return greet(who) + greet(who);
        }
    }

    /**
     * Trace for k = 3: i = 0 continues (r 2), i = 1 gives 6 then 7, i = 2 gives 8, i = 3 breaks
     * with 9, and 9 / 1 returns 9; for k = 2 the break leaves r at 8 and 8 / 0 returns 800 after
     * the finally appends f.
     */
    static int finallyReturns(int k) {
        int r = 1;
        for (int i = 0; i < 5; i++) {
            try {
                if (i == k) {
                    break;
                }
                if (i % 2 == 0) {
                    continue;
                }
                r *= 3;
            } catch (RuntimeException e) {
                return -1;
            } finally {
                r += 1;
            }
        }
        try {
            r = r / (k - 2);
        } catch (ArithmeticException e) {
            return r * 100;
        } finally {
            log.append("f");
        }
        return r;
    }

    static String syncThrow(int k) {
        synchronized (LOCK) {
            try {
                if (k == 0) {
                    throw new IllegalStateException("zero");
                }
                return "ok" + k;
            } finally {
                // Runs on both the return and the throw, and the monitor on LOCK is released
                // either way.
                log.append("s");
            }
        }
    }

    static long longs(long a, int b) {
        long x = a;
        x += b;
        x *= 3;
        x <<= b;
        x = x > 100 ? x - 1 : -x;
        long y = x++;
        // For longs(7, 2): x goes 9, 27, 108, then 107; y takes 107 while x becomes 108, then --x
        // makes it 107 and y 214; d ends at -106.25, which (long) truncates to -106, returning
        // 215.
        y = --x + y;
        double d = 1.5;
        d /= 2;
        d -= x;
        return x + y + (long) d;
    }

    static String chars(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 'a' && c <= 'z') {
                c = (char) (c - 32);
            } else if (c == ' ') {
                c = '_';
            }
            c++;
            sb.append(c);
        }
        char first = s.length() > 0 ? s.charAt(0) : '?';
        // first is a char but sb.toString() is a String, so + concatenates: chars("ab yz") yields
        // aBC`Z[b, and the empty string gives ?@.
        return first + sb.toString() + (char) (first + 1);
    }

    static String conditions(int a, int b, Object o) {
        boolean x = a > b && b > 0;
        boolean y = a == b || o != null && o.hashCode() > 0;
        String r = "";
        r += x ? "X" : "x";
        r += y ? 'Y' : 'y';
        r += (a > 0 ? b > 0 ? "pp" : "pn" : "n");
        int m = Math.max(a, b > 3 ? b : 3);
        if (!(a > 0 && (b > 0 || o == null))) {
            r += "!";
        }
        while (a > 0 && (b < 10 || a % 3 != 0)) {
            a--;
            b++;
        }
        return r + m + a + b + (x == y);
    }

    static int labelled(int[][] grid) {
        int found = -1;
        search:
        for (int i = 0; i < grid.length; i++) {
            int j = 0;
            while (j < grid[i].length) {
                if (grid[i][j] < 0) {
                    continue search;
                }
                if (grid[i][j] == 7) {
                    found = i * 10 + j;
                    break search;
                }
                j++;
            }
            found--;
        }
        int n = 0;
        do {
            n++;
            if (n == 2) {
                // continue in a do loop jumps to the condition, so n = 2 is not added: the first
                // grid in main reaches 20 at the 7 in row 2 and returns 20 + 1 + 3 + 4 = 28.
                continue;
            }
            found += n;
        } while (n < 4);
        return found;
    }

    static int switchInLoop(int[] xs) {
        int total = 0;
        for (int i = 0; i < xs.length; i++) {
            switch (xs[i]) {
                case 0:
                    // continue skips the doubling below while break only leaves the switch; for
                    // {0, 1, 2, ...} the 0 is skipped, the 1 gives 20 and the first 2 returns 20.
                    continue;
                case 1:
                    total += 10;
                    break;
                case 2:
                    if (total > 15) {
                        return total;
                    }
                    total += 20;
                    break;
                default:
                    total++;
            }
            total *= 2;
        }
        return total;
    }

    static int localCount(final int base, int n) {
        class Acc {
            int total;

            int get(int k) {
                return base * 10 + total + k;
            }
        }
        Acc acc = new Acc();
        for (int i = 0; i < n; i++) {
            acc.total += i;
        }
        Sample.Counter counter = new Sample(base).new Counter(n);
        return acc.get(n) + counter.next();
    }

    public static void main(String[] args) {
        System.out.println(Greeter.POLITE.greet("sir") + " " + localCount(3, 4));
        Hard h = new Hard();
        Hard.Inner in = h.new Inner();
        System.out.println(new Nested().read() + " " + in.touch() + " " + secret + " " + h.hidden);
        in.runner(5).run();
        Greeter g = new Greeter() {
            public String greet(String who) {
                return "hi " + who;
            }
        };
        System.out.println(g.twiceGreet("bo"));
        System.out.println(finallyReturns(1) + " " + finallyReturns(3) + " " + finallyReturns(9) + " " + finallyReturns(2));
        System.out.println(syncThrow(2));
        try {
            syncThrow(0);
        } catch (IllegalStateException e) {
            System.out.println("caught " + e.getMessage());
        }
        System.out.println(longs(7, 2) + " " + longs(500, 1));
        System.out.println(chars("ab yz") + chars(""));
        System.out.println(conditions(5, 2, null) + conditions(1, 1, "q") + conditions(-3, 9, h));
        System.out.println(labelled(new int[][] {{1, 2}, {3, -1, 7}, {7}}) + " " + labelled(new int[][] {{}}));
        System.out.println(switchInLoop(new int[] {0, 1, 2, 5, 2, 1}) + " " + switchInLoop(new int[] {1, 1, 2}));
        System.out.println(log + " " + h.constant);
    }
}
