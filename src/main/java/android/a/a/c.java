package android.a.a;

/**
 * Magic mask callback used by MagicViewClass.
 * a() = mask dismissed by long-press (enable the real lock), b() = fake-crash OK pressed (go home).
 */
public interface c {

    void a();

    void b();
}
