/*
 * Asynchronous result whose success value is a String and whose failure can be one of three
 * exception types; each instance is labelled with the class text constant followed by the string
 * given to the constructor.
 */
package com.soldanor.buffer2;

import com.soldanor.core.ServiceException;
import com.soldanor.metadata.bridge.MetadataException;
import com.soldanor.init.ServerException;
import com.soldanor.values.async.AsyncResult;

public class TableRequest extends AsyncResult<String, ServiceException, ServerException, MetadataException>
{
    public TableRequest(final String s) {
        // String concatenation turns a null argument into the text "null" rather than failing, so
        // the label is always built.
        super(TableRequest.constantText + s);
    }

    private static final String constantText;

    static {
        // Decodes the text constant when the class is loaded.
        final char[] chars = "".toCharArray();
        // Each character is XORed with 61 combined with a mask that cycles through seven values by
        // index % 7.
        int index = 0;
        while (index < chars.length) {
            final int mask;
            switch (index % 7) {
                case 0:
                    mask = 3;
                    break;
                case 1:
                    mask = 6;
                    break;
                case 2:
                    mask = 67;
                    break;
                case 3:
                    mask = 97;
                    break;
                case 4:
                    mask = 118;
                    break;
                case 5:
                    mask = 18;
                    break;
                default:
                    mask = 72;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (61 ^ mask));
            index++;
        }
        // The static initializer finishes before any constructor runs, so every label gets the
        // same prefix.
        constantText = new String(chars).intern();
    }
}
