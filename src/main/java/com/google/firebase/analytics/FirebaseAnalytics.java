package com.google.firebase.analytics;

import com.google.android.gms.internal.cu;

public final class AnalyticsHandle {
    private final cu client;

    public AnalyticsHandle(cu client) {
        com.google.android.gms.common.internal.c.a(client);
        this.client = client;
    }

    public static class Options {

    }

    public static class Event {

    }

    public static class Builder {

    }
}
