// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Ignored here, unlike the real setting.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
