/*
 * Checked exception whose one constructor passes its message straight to Exception.
 */
package com.galrebex.exception;

public class ParseFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseFailedException(String msg) {
        super(msg);
    }
}
