package android.a.a;

/**
 * Fingerprint result callback (one shape for every lock view, FingerPrintLockActivity and FingerprintKeyManager).
 * a() = fingerprint not recognised, a(code, msg) = error (7 = lock-out),
 * b() = fingerprint recognised, c() = fingerprint unavailable (hide the fingerprint view).
 */
public interface a_2 {

    void a();

    void a(int code, CharSequence msg);

    void b();

    void c();
}
