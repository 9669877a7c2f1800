/*
 * Checks that MainActivity.pay hands each purchase to the billing SDK that matches the SIM
 * operator and reports the outcome to the game's scripts, read back here from the "Unity" log,
 * while the aggregator's completion lines land under "UnitedPay". Each test resets both SDK
 * answers to unpaid before launch, and pay idles the main looper so the posted answer has run
 * before any assert.
 */
package com.elvilia.gunrider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.TelephonyManager;
import cn.cmgame.billing.api.GameInterface;
import com.unicom.dcLoader.Utils;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String PAID = "ScriptsHolder.JavaPayResult(1)";
    private static final String UNPAID = "ScriptsHolder.JavaPayResult(0)";
    private MainActivity activity;

    @Before
    public void launch() {
        // Both answers are static fields that outlast a test, so without this reset a paid answer
        // from one test would carry into the next.
        GameInterface.answerPaid(false);
        Utils.answerPaid(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void simOperator(String operator) {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator(operator);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** A pay as the game's scripts make it, answered by the operator's SDK. */
    private static void pay(int ind) {
        MainActivity.pay(ind);
        // The SDK posts its answer to the main looper; without idling, the logs would still be
        // empty at the assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchaseGoesThroughTheSimOperatorsSdk() {
        simOperator("46000"); // China Mobile
        GameInterface.answerPaid(true);
        pay(0);
        assertEquals(List.of(PAID), logs("Unity"));

        simOperator("46001"); // China Unicom
        // Utils still answers unpaid from launch, so this message carries 0 even though
        // GameInterface now answers paid.
        pay(1);
        assertEquals(List.of(PAID, UNPAID), logs("Unity"));

        simOperator("46003"); // China Telecom: not supported, so Unicom's SDK
        GameInterface.answerPaid(false);
        Utils.answerPaid(true);
        pay(2);
        // getProviderCode maps 46003 to 2, which raises this toast, yet the purchase still goes
        // through and is answered by Utils.
        assertEquals("未支持的channel：2", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(PAID, UNPAID, PAID), logs("Unity"));
        assertEquals(List.of("loadSdk", "pay 0 complete true", "pay 1 complete false", "pay 2 complete true"),
                logs("UnitedPay"));
    }

    @Test
    public void aPayWhileAnotherIsOpenIsIgnored() {
        simOperator("46000");
        GameInterface.answerPaid(true);
        // No idle here, so purchase 3 is still open when pay(4) runs; a single answer and a single
        // completion line show that 4 was dropped, not queued.
        MainActivity.pay(3);
        pay(4);
        assertEquals(List.of(PAID), logs("Unity"));
        assertEquals(List.of("loadSdk", "pay 3 complete true"), logs("UnitedPay"));
        pay(5);
        assertEquals(List.of(PAID, PAID), logs("Unity"));
    }

    @Test
    public void providerCodeOfTheSim() {
        simOperator("46011");
        // 46011 is on getProviderCode's list for code 2.
        assertEquals(2, MainActivity.getProviderCode());
    }

    @Test
    public void aggregatorNotices() {
        // The listener is called directly, without UnitedPay; each notice only shows a toast.
        activity.bill.unitedListener.fastPayoutCompleted(0);
        assertEquals("快速支付成功", ShadowToast.getTextOfLatestToast());
        activity.bill.unitedListener.cancel(0);
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
    }
}
