package io.belriza.internal;

/**
 * A source tied to an Android Context, made by a ContextStorageFactory.
 */
public interface InstallIdSource {
}
