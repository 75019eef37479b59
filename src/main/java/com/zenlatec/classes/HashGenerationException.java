/*
 * Checked exception for hash generation failures; its four constructors pass message and cause
 * straight to Exception.
 */
package com.zenlatec.classes;

public class HashGenerationException extends Exception {

    public HashGenerationException() {
        super();
    }

    public HashGenerationException(String message, Throwable cause) {
        super(message, cause);
    }

    public HashGenerationException(String message) {
        super(message);
    }

    public HashGenerationException(Throwable cause) {
        super(cause);
    }

}
