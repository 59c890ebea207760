/*
 * Declares an abstract class with no members, so it cannot be instantiated.
 */
package jp.gr.java_conf.siranet.sunshine;

public abstract class CompatHolder {
}
