/*
 * Functional interface, so a method reference such as a BooleanSupplier's getAsBoolean can serve
 * as a token; neverCancel always answers false.
 */
package com.zalnetor.ws.servlet.api.anon2;

/**
 * Polled by long waits (Python responses, stable files) to stop a job the user cancelled.
 */
@FunctionalInterface
public interface Anon2CancellationToken {

    boolean isCancellationRequested();

    static Anon2CancellationToken neverCancel() {
        return () -> false;
    }
}
