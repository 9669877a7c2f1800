// Stand-in for the UnitedPay aggregator SDK: what the aggregator asks of the app.
package com.torvomex.payment;

public interface UnitedListener {
    void pay(int type, int id, int channel, ResultCallback callback);

    void fastPayoutCompleted(int id);

    void cancel(int id);
}
