/*
 * The amount is a double and the currency a free-form string. Neither is checked in this class.
 */
package io.belriza;

/**
 * An amount in a currency, e.g. 1.99 "USD".
 */
public class Money {
    private final double amount;
    private final String currency;

    public Money(double amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }
}
