/*
 * Holds an empty static hook that runs just after createPreviewSession builds its output
 * configuration.
 */
package jp.gr.java_conf.siranet.sunshine;

public abstract class CompatFinalizer {
    public static void finish() {
    }
}
