/*
 * An immutable pair of times with getters only. Both constructor arguments are long, so swapping
 * them still compiles. The attribution time comes first and the install time second.
 */
package io.belriza.storage;

/**
 * The stored attribution: when the install was attributed and when the app was installed, in
 * epoch milliseconds.
 */
public class Attribution {
    private final long attributedAt;
    private final long installedAt;

    public Attribution(long attributedAt, long installedAt) {
        this.attributedAt = attributedAt;
        this.installedAt = installedAt;
    }

    public long getAttributedAt() {
        return attributedAt;
    }

    public long getInstalledAt() {
        return installedAt;
    }
}
