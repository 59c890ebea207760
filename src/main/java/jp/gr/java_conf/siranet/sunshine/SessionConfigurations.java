/*
 * Builds a SessionConfiguration from a session type, a raw list of output configurations, an
 * executor and a state callback. The executor given here is the one that runs the callback's
 * session events.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.SessionConfiguration;

import java.util.List;
import java.util.concurrent.Executor;

public abstract class SessionConfigurations {
    public static SessionConfiguration createSessionConfiguration(int sessionType,
            List outputs,
            Executor executor,
            CameraCaptureSession.StateCallback cb) {
        return new SessionConfiguration(sessionType, outputs, executor, cb);
    }
}
