/* Stand-in for the Google Maps SDK's SupportStreetViewPanoramaFragment (stubs/): an AndroidX
 * Fragment (usable from a layout's <fragment android:name=...> tag) whose view is an empty
 * FrameLayout standing for the panorama, and which owns one StreetViewPanorama.
 * getStreetViewPanoramaAsync hands it to the callback on the main thread, never inside the call.
 * Not the real SDK. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportStreetViewPanoramaFragment extends Fragment {
    private final StreetViewPanorama panorama = new StreetViewPanorama(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onStreetViewPanoramaReady(panorama));
    }
}
