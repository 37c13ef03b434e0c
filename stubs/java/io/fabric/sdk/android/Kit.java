// Stand-in for Fabric's kit base class (Fabric is not served): a kit the app starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
