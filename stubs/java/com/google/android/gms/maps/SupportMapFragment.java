/* Stand-in for the Google Maps SDK's SupportMapFragment (stubs/): an AndroidX Fragment (usable from
 * a layout's <fragment android:name=...> tag) whose view is an empty FrameLayout standing for the
 * map, and which owns one GoogleMap. getMapAsync hands that map to the callback on the main
 * thread, never inside the call. Not the real SDK. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // No main-thread check is made here, whereas the real getMapAsync throws when called off
        // the main thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
