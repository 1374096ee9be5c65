package com.galrebex.exception;

/**
 * handle the image can not read exception
 * @ClassName: ImageReadException
 */
public class ImageReadException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked exception that carries only a message and no cause.
     */
    public ImageReadException(String msg) {
        super(msg);
    }
}
