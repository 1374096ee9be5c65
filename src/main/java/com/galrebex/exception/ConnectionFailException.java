package com.galrebex.exception;

/**
 * This exception will handle the connection can not create.
 * @ClassName: ConnectionFailException
 */
public class ConnectionFailException extends Exception{

	/**
	 * Checked exception, so callers must catch it or declare it.
	 */
	private static final long serialVersionUID = 1L;

	public ConnectionFailException(String msg) {
        super(msg);
    }
}
