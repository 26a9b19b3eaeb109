package com.soldanor.values;

/**
 * Translates single keys to strings.
 *
 * @param <MainExc> The exception that a translation may throw.
 */
public interface Translator<MainExc extends Throwable> {

  public String translate(String key) throws MainExc;
}
