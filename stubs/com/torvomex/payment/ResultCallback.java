// Stand-in for the UnitedPay aggregator SDK: the callback through which a purchase's outcome
// goes back to the aggregator.
package com.torvomex.payment;

public interface ResultCallback {
    void complete(boolean success);
}
