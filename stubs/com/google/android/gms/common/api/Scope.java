// Stand-in for Google Play services' OAuth Scope (Play services are not served by any registry):
// names a scope a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
