// Stand-in for MoPub's com.mopub.nativeads.RequestParameters (called members only).
package com.mopub.nativeads;

public class RequestParameters {

    public static class Builder {
        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
