// Stand-in for the host platform's base exception: a RuntimeException with a message.
package com.torrotro.deployit.engine.spi.exception;

public class DeployitException extends RuntimeException {

    public DeployitException(String message) {
        super(message);
    }
}
