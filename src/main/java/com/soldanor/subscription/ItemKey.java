/*
 * Key that pairs a name with a context, for use in hashed collections and for display. The static
 * initializer sets the guard flag if it is still zero, then builds the separator that toString
 * puts between name and data.
 */
package com.soldanor.subscription;

import com.soldanor.metadata.bridge.Context;

public class ItemKey {

    public final String name;

    public final Context data;

    public ItemKey(String name, Context data) {
        this.name = name;
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o == null)
            return false;
        if (!(o instanceof ItemKey))
            return false;
        ItemKey other = (ItemKey) o;
        // Both parts must match, and name must not be null, because its equals is called directly.
        return this.name.equals(other.name) && this.data.equals(other.data);
    }

    @Override
    public int hashCode() {
        // Hashes only the name. This stays consistent with equals, since keys that are equal
        // always have equal names.
        return this.name.hashCode();
    }

    @Override
    public String toString() {
        return name + separator + data;
    }


    private static final String separator;

    private static int guard;

    static {
        if (checkGuard() == 0) {
            setGuard(122);
        }
        separator = decode("");
    }

    /**
     * Each character is XORed with a value picked by its position modulo 7, so the mapping repeats
     * every seven characters, and applying it twice gives back the input. The result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 61;
                    break;
                case 4:
                    key = 81;
                    break;
                case 5:
                    key = 71;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (103 ^ key));
            i++;
        }
        return new String(chars).intern();
    }

    public static void setGuard(int n) {
        guard = n;
    }

    public static int getGuard() {
        return guard;
    }

    /**
     * Returns 116 while the guard is still zero and 0 once it is set, so callers get a nonzero
     * value only before the static initializer has set it.
     */
    public static int checkGuard() {
        if (ItemKey.getGuard() == 0)
            return 116;
        return 0;
    }
}
