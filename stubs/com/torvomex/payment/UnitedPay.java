// Stand-in for the UnitedPay billing aggregator: it picks the operator from the SIM and hands each
// purchase to the app's UnitedListener; the outcome that comes back is written to android.util.Log
// (tag "UnitedPay").
package com.torvomex.payment;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public class UnitedPay {
    private static UnitedPay instance;
    private final Context context;
    private UnitedListener listener;

    private UnitedPay(Context context) {
        this.context = context;
    }

    public static void create(Context context, String appId) {
        instance = new UnitedPay(context);
    }

    public static UnitedPay getInstance() {
        return instance;
    }

    public void setUnitedListener(UnitedListener listener) {
        this.listener = listener;
    }

    public void pay(final int id) {
        int code = getProviderCode(context);
        listener.pay(code, id, code, new ResultCallback() {
            @Override
            public void complete(boolean success) {
                Log.i("UnitedPay", "pay " + id + " complete " + success);
            }
        });
    }

    /** 1 China Mobile, 2 China Telecom, 3 China Unicom, 0 any other operator. */
    public static int getProviderCode(Context context) {
        String operator = context.getSystemService(TelephonyManager.class).getSimOperator();
        switch (operator == null ? "" : operator) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return 1;
            case "46003": case "46005": case "46011":
                return 2;
            case "46001": case "46006": case "46009":
                return 3;
            default:
                return 0;
        }
    }
}
