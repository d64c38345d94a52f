// Stand-in for Google Play services' AdvertisingIdClient: there is no advertising id service
// here, so asking for the id always fails.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    /** Always throws: no advertising id is available. */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Advertising id service is not available");
    }

    /** An advertising id. */
    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
