// Stand-in for the AdMob ad request: a plain stand-in for an outside service this machine
// can't reach. It carries nothing; only the Builder and build() the app calls.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
