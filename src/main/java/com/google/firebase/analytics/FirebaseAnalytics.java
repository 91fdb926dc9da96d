/*
 * Keeps a client passed to the constructor, which rejects null; the nested Options, Event and
 * Builder classes declare no members.
 */
package com.google.firebase.analytics;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.cu;

public final class FirebaseAnalytics {
    private final cu client;

    public FirebaseAnalytics(cu client) {
        Preconditions.checkNotNull(client);
        this.client = client;
    }

    public static class Options {

    }

    public static class Event {

    }

    public static class Builder {

    }
}
