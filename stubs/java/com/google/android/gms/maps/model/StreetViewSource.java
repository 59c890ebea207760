/* Stand-in for the Google Maps SDK's StreetViewSource (stubs/): which panoramas a search may
 * return (DEFAULT any, OUTDOOR outdoor only). Not the real SDK. */
package com.google.android.gms.maps.model;

public final class StreetViewSource {
    public static final StreetViewSource DEFAULT = new StreetViewSource("DEFAULT");
    public static final StreetViewSource OUTDOOR = new StreetViewSource("OUTDOOR");

    private final String name;

    private StreetViewSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "StreetViewSource:" + name;
    }
}
