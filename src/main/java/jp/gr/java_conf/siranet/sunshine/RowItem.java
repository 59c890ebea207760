/*
 * Holds one row's title, subtitle and coordinates for RowAdapter.
 */
package jp.gr.java_conf.siranet.sunshine;

public class RowItem {
    String title;
    String subtitle;
    Double latitude;
    Double longitude;

    RowItem() {}
}
