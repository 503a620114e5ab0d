// Stand-in for Crashlytics' Fabric kit (com.crashlytics.android, a discontinued library that no
// registry serves): a kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
