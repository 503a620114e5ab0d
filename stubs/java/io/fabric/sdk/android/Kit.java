// Stand-in for Fabric's Kit (io.fabric.sdk.android, a discontinued library that no registry
// serves): the base type of the kits handed to Fabric.Builder.kits.
package io.fabric.sdk.android;

public abstract class Kit {
}
