package com.soldanor.core.text;

/** Character classes used when text is compared. */
public final class TextChars {

    private TextChars() {
    }

    /** A letter or a digit: a char that carries meaning, unlike blanks and punctuation. */
    public static boolean isSignificant(int codePoint) {
        return Character.isLetterOrDigit(codePoint);
    }
}
