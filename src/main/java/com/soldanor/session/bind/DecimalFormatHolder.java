/*
 * Gives each thread its own DecimalFormat, created on that thread's first get, so threads never
 * share one formatter instance. Each copy uses the pattern built once in the static block, a comma
 * for grouping and a dot for decimals.
 */
package com.soldanor.session.bind;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

final class DecimalFormatHolder extends ThreadLocal<DecimalFormat> {

    @Override
    protected DecimalFormat initialValue() {
        final DecimalFormat f = new DecimalFormat(pattern);
        final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        
        // Fixed separators make the output the same whatever the default locale's symbols are.
        dfs.setGroupingSeparator(',');
        dfs.setDecimalSeparator('.');

        f.setDecimalFormatSymbols(dfs);
        // Overrides the pattern's own limit, so up to 100 fraction digits are kept before
        // rounding.
        f.setMaximumFractionDigits(100);
        
        return f;
    }
    
    private final static String pattern;
    static {
        // The pattern is built once at class load by XOR-ing each character with a key picked by
        // its position modulo 7, combined with a fixed value.
        char[] chars = "".toCharArray();
        int index = 0;
        // each character is XOR-ed with a position-dependent key
        while (index < chars.length) {
            int key;
            switch (index % 7) {
            case 0:
                key = 85; break;
            case 1:
                key = 57; break;
            case 2:
                key = 78; break;
            case 3:
                key = 84; break;
            case 4:
                key = 66; break;
            case 5:
                key = 18; break;
            default:
                key = 74;
            }
            chars[index] = (char) (chars[index] ^ (80 ^ key));
            index++;
        }
        pattern = new String(chars).intern();
    }
}
