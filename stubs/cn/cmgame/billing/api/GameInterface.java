// Stand-in for the China Mobile billing SDK: billing services are not rebuilt. A purchase is
// answered on the main thread, as after the SDK's own payment screen: failed (2) unless a test's
// own call to answerPaid(true) set it to paid (1).
package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GameInterface {
    private static boolean paid;

    public interface IPayCallback {
        void onResult(int resultCode, String billingIndex, Object obj);
    }

    public static void answerPaid(boolean paid) {
        GameInterface.paid = paid;
    }

    public static void initializeApp(Activity activity) {
    }

    public static void doBilling(Context context, boolean useSms, boolean repeated,
                                 final String billingIndex, String cpparam, final IPayCallback callback) {
        final boolean answer = paid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(answer ? 1 : 2, billingIndex, answer ? billingIndex : null);
            }
        });
    }
}
