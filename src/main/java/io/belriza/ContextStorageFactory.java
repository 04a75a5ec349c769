/*
 * Single-method factory that builds an InstallIdSource from an Android Context.
 */
package io.belriza;

import android.content.Context;

import io.belriza.internal.InstallIdSource;

interface ContextStorageFactory {
    InstallIdSource create(Context context);
}
