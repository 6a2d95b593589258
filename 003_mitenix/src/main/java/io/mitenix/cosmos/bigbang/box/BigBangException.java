/*
 * Unchecked exception for box failures whose constructors pass straight to RuntimeException's.
 * initConnector throws it when interrupted while waiting for the datahub connection.
 */
package io.mitenix.cosmos.bigbang.box;

public class BigBangException extends RuntimeException {
    public BigBangException() {}

    public BigBangException(String message) {
        super(message);
    }

    public BigBangException(String message, Throwable cause) {
        super(message, cause);
    }

    public BigBangException(Throwable cause) {
        super(cause);
    }

    public BigBangException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
