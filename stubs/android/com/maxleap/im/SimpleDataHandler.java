// Stand-in for the MaxLeap IM SDK (client and server), which no registry serves here: written
// from our callers (not from the SDK).
package com.maxleap.im;

import android.util.Log;

/** A {@link DataHandler} for incoming messages: only onSuccess is needed; errors are logged. */
public abstract class SimpleDataHandler<T> extends DataHandler<T> {

    @Override
    public void onError(ParrotException e) {
        Log.w("MLParrot", "IM error: " + e.getMessage());
    }
}
