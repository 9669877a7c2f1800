// Stand-in for the OBilling helper of the operator billing SDKs: billing services are not rebuilt,
// so both calls do nothing.
package com.lylib;

import android.content.Context;

public class OBilling {
    public static void init(Context context) {
    }

    public static void startBilling(Context context) {
    }
}
