package com.galrebex.exception;

/**
 * this exception will handle the connection can not access.
 * @ClassName: ConnectionTimeoutException
 */
public class ConnectionTimeoutException extends Exception{

	private static final long serialVersionUID = 1L;

    /**
     * Checked exception that carries only a message and no cause.
     */
    public ConnectionTimeoutException(String msg) {
        super(msg);
    }
}
