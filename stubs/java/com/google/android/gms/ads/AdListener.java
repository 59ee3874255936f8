// Stand-in for the AdMob ad listener: a plain stand-in for an outside service this machine
// can't reach. Only the callback the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
