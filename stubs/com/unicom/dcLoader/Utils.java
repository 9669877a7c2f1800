// Stand-in for the China Unicom billing SDK: billing services are not rebuilt. A purchase is
// answered on the main thread, as after the SDK's own payment screen: failed (2) unless a test's
// own call to answerPaid(true) set it to paid (1). onResume and onPause are written to
// android.util.Log (tag "Unipay").
package com.unicom.dcLoader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Utils {
    private static final Utils instance = new Utils();
    private static boolean paid;

    public interface UnipayPayResultListener {
        void PayResult(String paycode, int ret, int cpparam, String desc);
    }

    public static Utils getInstances() {
        return instance;
    }

    public static void answerPaid(boolean paid) {
        Utils.paid = paid;
    }

    public void pay(Context context, final String paycode, final UnipayPayResultListener listener) {
        final boolean answer = paid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.PayResult(paycode, answer ? 1 : 2, 0, answer ? "paid" : "failed");
            }
        });
    }

    public void onResume(Context context) {
        Log.i("Unipay", "onResume");
    }

    public void onPause(Context context) {
        Log.i("Unipay", "onPause");
    }
}
