/*
 * A checked exception that carries only a message, so callers must catch it or declare it.
 */
package com.talvario.sdk.types;

public class TagException extends Exception {

    public TagException(String message) {
        super(message);
    }

}
