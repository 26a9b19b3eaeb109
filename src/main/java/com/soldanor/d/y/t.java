/*
 * Factory that builds protocol objects (b, u, v, i), each carrying the credentials picked by s():
 * b when d is true, otherwise X. After C() sets Y, S and E pass X instead, while X and k return
 * the shared stateless p and l in place of new objects. The static initializer fills b, X, d, p
 * and l once, so every instance shares them. E, X and k expect an ap context and assert it when
 * assertions are enabled.
 */
package com.soldanor.d.y;

import com.soldanor.request.r;
import com.soldanor.session.ap;
import com.soldanor.d.d.e;
import com.soldanor.session.g;
import com.soldanor.session.bind.k;
import com.soldanor.d.session.p;
import com.soldanor.init.j;
import com.soldanor.buffer2.s_;

public class t extends e {
    /**
     * Built from decoded entries 0 and 2; s() returns it only when d is true.
     */
    private static q b;
    /**
     * Fallback pair, used when d is false and by every factory method after C().
     */
    private static q X;
    private static p p;
    private static com.soldanor.d.z.w l;
    /**
     * Set once from j.I applied to decoded entry 1; it chooses between b and X in s().
     */
    private static final boolean d;
    /**
     * Per instance, set only by C() and never cleared here; it moves the factory methods off s()
     * for good.
     */
    private boolean Y = false;
    /**
     * True when assertions are disabled, which turns the instanceof checks below into no-ops.
     */
    static final boolean L = !t.class.desiredAssertionStatus();

    // Decodes the packed string table.
    static {
        // Three slots filled in order by i; entry 0 and entry 2 feed b, and entry 1 feeds d.
        String[] strArr = new String[3];
        java.util.Arrays.fill(strArr, "");
        String str = "";
        int length = "".length();
        // Length of the current segment; the first is 3, and each later one is read from the char
        // that follows a segment.
        char c = 3;
        int i = 0;
        int pos = -1;
        while (true) {
            pos++;
            char[] charArray = (length > 0 ? str.substring(pos, pos + c) : "").toCharArray();
            int index = 0;
            while (index < charArray.length) {
                int key = 53;
                // The key depends on the index modulo 7, so the mask repeats every seven chars;
                // index 8 gives 8 % 7 = 1 and key 77.
                switch (index % 7) {
                    case 0:
                        key = 85;
                        break;
                    case 1:
                        key = 77;
                        break;
                    case 2:
                        key = 88;
                        break;
                    case 3:
                        key = 115;
                        break;
                    case 4:
                        key = 95;
                        break;
                    case 5:
                        key = 117;
                        break;
                    case 6:
                        key = 7;
                        break;
                }
                // Each char is XORed with 53 ^ key, so index 0 uses 53 ^ 85 = 96.
                charArray[index] = (char) (charArray[index] ^ (53 ^ key));
                index++;
            }
            String intern = new String(charArray).intern();
            int next = i + 1;
            strArr[i] = intern;
            // Trace: pos goes from -1 to 0, chars [0, 3) are read, pos becomes 3, and if 3 <
            // length, c = charAt(3); the next pass increments pos to 4 and reads [4, 4 + c).
            pos += c;
            if (pos < length) {
                i = next;
                c = str.charAt(pos);
            } else {
                // Runs only once the packed string is used up, so the static fields are assigned
                // after every segment has been decoded.
                String[] strArr2 = strArr;
                b = new q(strArr2[0], strArr2[2]);
                X = new q("", "");
                d = j.I(strArr2[1], "", true);
                p = new x();
                l = new w();
                break;
            }
        }
    }

    /**
     * Depends only on the static d, so it gives the same result for every instance.
     */
    private static q s() {
        return d ? b : X;
    }

    @Override
    public boolean e() {
        return false;
    }

    public void C() {
        this.Y = true;
    }

    /**
     * When Y is false, the credentials are s(), which may itself be X if d is false; once Y is
     * set, they are always X.
     */
    @Override
    public com.soldanor.d.z.e S(r connection, boolean flag, k bufferedSink, s_ streamState) {
        return !this.Y ? new b(connection, flag, bufferedSink, streamState, this.x, s()) : new b(connection, flag, bufferedSink, streamState, this.x, X);
    }

    @Override
    public com.soldanor.d.z.b E(g requestContext) {
        // With assertions off, a context that is not an ap fails at the cast with a
        // ClassCastException.
        if (!L && !(requestContext instanceof ap)) {
            throw new AssertionError();
        }
        return !this.Y ? new u((ap) requestContext, this.x, s()) : new u((ap) requestContext, this.x, X);
    }

    @Override
    public p X(g requestContext) {
        // Before C(), each call builds a new v with s(); afterwards every caller gets the one
        // shared x, whose methods do nothing.
        if (!this.Y) {
            if (!L && !(requestContext instanceof ap)) {
                throw new AssertionError();
            }
            return new v((ap) requestContext, this.x, s());
        }
        return p;
    }

    @Override
    public com.soldanor.d.z.w k(g requestContext, int i) {
        // Before C(), a new i is built with the given channel count; afterwards the shared w is
        // returned, and its g also yields p.
        if (!this.Y) {
            if (!L && !(requestContext instanceof ap)) {
                throw new AssertionError();
            }
            return new i((ap) requestContext, this.x, i, s());
        }
        return l;
    }

    /**
     * Lets w return the same shared p for every channel.
     */
    static p z() {
        return p;
    }
}
