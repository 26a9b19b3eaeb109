/*
 * Wraps fixed protocol text. The int constructor stores the decimal form, and equality and hash go
 * by text, so new Token(7) equals new Token("7").
 */
package com.soldanor.p.text;

/** A ready piece of protocol text: a word, a number, a marker. */
public class Token {

    private final String text;

    public Token(String text) {
        this.text = text;
    }

    public Token(int number) {
        this.text = Integer.toString(number);
    }

    public String getText() {
        return text;
    }

    public int length() {
        return text.length();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Token && ((Token) o).text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
