package com.talvario.sdk.types;

/**
 * Thrown when code that must run on the main thread runs elsewhere.
 */
public class NotMainThreadException extends RuntimeException {
}
