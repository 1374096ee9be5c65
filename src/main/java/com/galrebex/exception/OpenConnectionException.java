/*
 * Checked exception that carries only a message, with no wrapped cause.
 */
package com.galrebex.exception;

public class OpenConnectionException extends Exception{

	private static final long serialVersionUID = 1L;

	public OpenConnectionException(String msg) {
        super(msg);
    }
}
