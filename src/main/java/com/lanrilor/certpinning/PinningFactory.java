/*
 * Wraps a context in a PinningOverride; the context must implement SSLPinningContext or the cast
 * throws.
 */
package com.lanrilor.certpinning;

import android.content.Context;
import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class PinningFactory {

    public static PinningSettings create(Context context) {
        return new PinningOverride((SSLPinningContext) context, context);
    }
}
