// Stand-in for a Google Play services internal type (obfuscated name "cu", kept as the caller writes it).
package com.google.android.gms.internal;

public class cu {
}
