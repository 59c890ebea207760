/*
 * Holds an empty static hook that runs just before createPreviewSession builds its output
 * configuration.
 */
package jp.gr.java_conf.siranet.sunshine;

public abstract class CompatPreparer {
    public static void prepare() {
    }
}
