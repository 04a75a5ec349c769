/*
 * There are two device kinds with lowercase labels, so String.valueOf(PHONE) gives "phone" while
 * name() still gives "PHONE".
 */
package io.belriza;

/**
 * toString returns the label, not the constant name, so string conversion yields the label.
 */
enum DeviceType {

    PHONE("phone"),
    TABLET("tablet"),
    ;

    private final String label;

    DeviceType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
