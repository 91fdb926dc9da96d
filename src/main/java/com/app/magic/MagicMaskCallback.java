package com.app.magic;

/**
 * Magic mask callback used by MagicViewClass.
 * onMaskDismissed() = mask dismissed by long-press (enable the real lock), onCrashConfirmed() = fake-crash OK pressed (go home).
 */
public interface MagicMaskCallback {

    void onMaskDismissed();

    void onCrashConfirmed();
}
