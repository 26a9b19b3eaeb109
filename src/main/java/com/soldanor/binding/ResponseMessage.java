package com.soldanor.binding;

/** A message a request handler answers with, to be processed as the next step. */
public class ResponseMessage {

    public final String text;

    public ResponseMessage(String text) {
        this.text = text;
    }
}
