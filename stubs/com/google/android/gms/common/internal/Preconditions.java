// Stand-in for Google Play services internal Preconditions (obfuscated name "c", kept as the caller writes it).
package com.google.android.gms.common.internal;

public final class c {
    private c() {
    }

    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
