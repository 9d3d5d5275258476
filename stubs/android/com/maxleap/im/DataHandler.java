// Stand-in for the MaxLeap IM SDK (client and server), which no registry serves here: written
// from our callers (not from the SDK).
package com.maxleap.im;

/** Receives the result of an IM call or an incoming message, on the main thread. */
public abstract class DataHandler<T> {

    public abstract void onSuccess(T t);

    public abstract void onError(ParrotException e);
}
