/*
 * Abstract class with no members, so it cannot be instantiated itself.
 */
package jp.gr.java_conf.siranet.sunshine;

public abstract class EmptyBase {
}
