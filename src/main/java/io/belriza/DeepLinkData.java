/*
 * The interface has a single accessor that returns an android.net.Uri. Any parsing of the link's
 * parts is left to the caller.
 */
package io.belriza;

import android.net.Uri;

/**
 * The link that opened the app.
 */
public interface DeepLinkData {
    Uri getUri();
}
