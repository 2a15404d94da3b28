/*
 * Stand-in for Fabric's Kit base class: the real Fabric SDK needs the maker's Fabric account;
 * here a kit is an empty marker passed to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
