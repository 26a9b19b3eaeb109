/*
 * Wraps an optional delegate n so that each callback is forwarded to it before the channel W is
 * settled through r2. Successful completion is claimed through a generation counter in a
 * per-thread z: W() and L() each try to move q from A to A+1, and whichever runs first wins. If L
 * wins on the creating thread, completion happened inline and W() later returns true. Otherwise L
 * reports through r2.r, while P and p go through c() and r2.V.
 */
package com.soldanor.n.h;

import com.soldanor.values.va;
import com.soldanor.values.vc;

import java.io.IOException;

abstract class rv extends vc implements n {
    private final n m;
    /**
     * Per-thread state, kept only in testing mode when a.o() returned null; null disables inline
     * completion detection.
     */
    private final z B;
    final r2 W;
    /**
     * Value of B.q captured at construction, or -1 when no state is tracked.
     */
    private final int A;
    /**
     * True when assertions are disabled for r2, so every !U check is skipped in that case.
     */
    static final boolean U;
    private static final String a_2;

    public rv(r2 channel, va forWait, n delegate, boolean testing) {
        super(forWait, a_2);
        int[] guard = a.o();
        this.W = channel;
        this.m = delegate;
        if (testing) {
            // bump the per-thread nesting counter and remember our generation
            z state = (z) r2.c().get();
            state.q = state.q + 1;
            // With a non-null guard the counter is still bumped, but this falls through and leaves
            // B null and A at -1.
            if (guard == null) {
                this.B = state;
                this.A = state.q;
                return;
            }
        }

        this.B = null;
        this.A = -1;
    }

    private void L() {
        this.c();
        // Only the creating thread can claim, and only before W() moved q past A; with A=3, q goes
        // from 3 to 4 here and a later W() returns true.
        if (this.B != null && this.B == (z) r2.c().get() && this.B.q == this.A) {
            this.B.q = this.B.q + 1;
        } else {
            // Completion is untracked or already claimed by W(), so the channel is told directly.
            r2.r(this.W, false);
        }

    }

    public boolean W() {
        if (this.B == null) {
            return false;
        } else if (this.B.q == this.A) {
            this.B.q = this.B.q + 1;
            return false;
        } else {
            // L() already claimed, so q must be exactly A+1.
            if (!U && this.B.q != this.A + 1) {
                throw new AssertionError();
            }

            return true;
        }
    }

    @Override
    public void i(int status, boolean isIndication) {
        if (this.m != null) {
            this.m.i(status, isIndication);
        }

    }

    @Override
    public void H(int nRead) {
        if (this.m != null) {
            this.m.H(nRead);
        }

    }

    @Override
    public void T() {
        if (this.m != null) {
            this.m.T();
            // A delegate still reporting i() true finishes later through f(), which runs L().
            if (this.m.i()) {
                return;
            }
        }

        this.L();
    }

    @Override
    public void P(IOException ex) {
        if (this.m != null) {
            this.m.P(ex);
        }

        this.c();
        // Backoff is requested for every IOException except an rj.
        boolean backoff = !(ex instanceof rj);
        r2.V(this.W, false, backoff, rb.W(ex));
    }

    @Override
    public void p(Throwable ex) {
        if (this.m != null) {
            this.m.p(ex);
        }

        this.c();
        r2.V(this.W, false, true, ry.w.e());
    }

    @Override
    public void f() {
        // f() is only valid after T() deferred completion, which needs a delegate whose i() is
        // true.
        if (!U && this.m == null) {
            throw new AssertionError();
        } else if (!U && !this.m.i()) {
            throw new AssertionError();
        } else {
            this.m.f();
            this.L();
        }
    }

    @Override
    public boolean i() {
        return this.m != null ? this.m.i() : false;
    }

    static {
        // decodes the label handed to the superclass
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        // Each char is XORed with this key combined with a salt chosen by index mod 7; key is
        // nonzero, so the inner loop handles one char per outer pass.
        int key = 54;
        int state;
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }

        while (true) {
            if (state == 0) {
                int currentKey = key;
                char[] target = buffer;
                int position = index;

                while (true) {
                    char c = target[position];
                    int salt;
                    switch (index % 7) {
                    case 0:
                        salt = 56;
                        break;
                    case 1:
                        salt = 56;
                        break;
                    case 2:
                        salt = 113;
                        break;
                    case 3:
                        salt = 71;
                        break;
                    case 4:
                        salt = 72;
                        break;
                    case 5:
                        salt = 65;
                        break;
                    default:
                        salt = 67;
                        break;
                    }

                    target[position] = (char) (c ^ (currentKey ^ salt));
                    ++index;
                    if (key != 0) {
                        break;
                    }

                    currentKey = key;
                    target = buffer;
                    position = key;
                }

                state = 1;
                continue;
            }

            if (limit <= index) {
                a_2 = (new String(buffer)).intern();
                // U is set here, after the label, and is read by every assertion check.
                U = !r2.class.desiredAssertionStatus();
                break;
            }

            state = 0;
        }
    }
}
