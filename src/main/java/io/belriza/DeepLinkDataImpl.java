/*
 * Wraps one Uri, fixed at construction, and returns it unchanged from getUri.
 */
package io.belriza;

import android.net.Uri;

class DeepLinkDataImpl implements DeepLinkData {

    private final Uri uri;
    
    DeepLinkDataImpl(Uri uri) {
        this.uri = uri;
    }
    
    @Override
    public Uri getUri() {
        return uri;
    }

}
