// Stand-in for the MaxLeap IM SDK (client and server), which no registry serves here: written
// from our callers (not from the SDK).
package com.maxleap.im;

/** An IM call that failed (not initialised, not logged in, not a room member, no receiver). */
public class ParrotException extends Exception {

    public ParrotException(String message) {
        super(message);
    }
}
