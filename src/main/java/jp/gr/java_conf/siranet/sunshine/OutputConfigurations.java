/*
 * Wraps a single Surface in an OutputConfiguration so that session setup can list it as one of its
 * camera outputs.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.hardware.camera2.params.OutputConfiguration;
import android.view.Surface;

public abstract class OutputConfigurations {
    public static OutputConfiguration createOutputConfiguration(Surface surface) {
        return new OutputConfiguration(surface);
    }
}
