// Stand-in for the UnitedPay aggregator SDK's loader: there is no SDK to load, so it only writes
// the call to android.util.Log (tag "UnitedPay").
package com.torvomex.payment.helper;

import android.content.Context;
import android.util.Log;

public class UnitedPayLoader {
    public static void loadSdk(Context context) {
        Log.i("UnitedPay", "loadSdk");
    }
}
