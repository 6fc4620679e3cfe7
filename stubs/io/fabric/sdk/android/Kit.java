/*
 * Stand-in for Fabric's Kit (the Fabric SDK is not served by Maven Central): the type of the kits
 * handed to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
