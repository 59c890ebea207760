/* Stand-in for the Google Maps SDK's SupportStreetViewPanoramaFragment (stubs/): an AndroidX
 * Fragment (usable from a layout's <fragment android:name=...> tag) whose view is an empty
 * FrameLayout standing for the panorama, and which owns one StreetViewPanorama.
 * getStreetViewPanoramaAsync hands it to the callback on the main thread once the view exists.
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

import java.util.ArrayList;
import java.util.List;

public class SupportStreetViewPanoramaFragment extends Fragment {
    private final StreetViewPanorama panorama = new StreetViewPanorama(this);
    private final List<OnStreetViewPanoramaReadyCallback> pending = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SupportStreetViewPanoramaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!pending.isEmpty()) {
            mainHandler.post(this::deliver);
        }
    }

    /** The callback runs on the main thread, never inside this call. */
    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        pending.add(callback);
        if (getView() != null) {
            mainHandler.post(this::deliver);
        }
    }

    private void deliver() {
        if (getView() == null) {
            return; // delivered from onViewCreated once the view exists
        }
        List<OnStreetViewPanoramaReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        for (OnStreetViewPanoramaReadyCallback callback : callbacks) {
            callback.onStreetViewPanoramaReady(panorama);
        }
    }
}
