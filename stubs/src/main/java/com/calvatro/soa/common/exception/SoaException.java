package com.calvatro.soa.common.exception;

/**
 * Stand-in for the maker's SoaException (served by no registry): the checked exception of its libraries.
 */
public class SoaException extends Exception {

    public SoaException(String message, Throwable cause) {
        super(message, cause);
    }
}
