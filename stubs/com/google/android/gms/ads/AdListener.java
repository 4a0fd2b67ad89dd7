// Stand-in for Google's ad SDK (AdListener): the stand-in ads never call it.
package com.google.android.gms.ads;

public abstract class AdListener {
    // An ad was loaded.
    public void b() {
    }

    // An ad was closed.
    public void c() {
    }
}
