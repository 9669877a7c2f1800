/*
 * Sells twelve in-game items for a Unity game through payment SDKs and reports each outcome back
 * to Unity. pay(ind) accepts a purchase only while billingInd is -1, stores the index there and
 * asks UnitedPay to pay. UnitedPay then calls the listener's pay, which keeps its ResultCallback
 * in rCallback and chooses doPay or woPay by type. Both SDK callbacks end in result, which sends
 * "1" or "0" to Unity and frees billingInd, and then call rCallback.complete. The parallel item
 * arrays share one index from 0 to 11.
 */
package com.elvilia.gunrider;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import com.torvomex.payment.ResultCallback;
import com.torvomex.payment.UnitedListener;
import com.torvomex.payment.UnitedPay;
import com.lylib.OBilling;
import com.elvilia.lyn.lbillview.LBillListener;
import com.elvilia.lyn.lbillview.LBillView;
import com.unicom.dcLoader.Utils;
import com.unity3d.player.UnityPlayer;

public class Billing implements LBillListener {

    /**
     * Unity object and method that invokePayResult targets through UnitySendMessage.
     */
    public static final String invokePayResultName = "ScriptsHolder";
    public static final String invokePayResultMethod = "JavaPayResult";
    /**
     * Billing codes passed to both payment SDKs; index i here matches title[i], des[i], prices[i]
     * and repeats[i], e.g. item 4 is code "005" priced 14.
     */
    public static final String[] billInd = {"001", "002", "003", "004",
            "005", "006", "007", "008", "009", "010", "011", "012"};
    public static final String[] title = {"500金币", "1500金币",
            "3000金币", "5000金币", "解锁地图2", "解锁地图3", "特惠礼包", "限时礼包",
            "油霸礼包", "一键满级", "复活战车", "土豪礼包"};
    public static final String[] des = {"立即获得500金币",
            "立即获得1500金币", "立即获得3000金币", "立即获得5000金币", "解锁地图2和二号战车",
            "解锁地图3和三号战车", "特惠礼包：获得2500金币并解锁地图2和二号战车",
            "限时礼包：获得4500金币并解锁地图3和三号战车", "油霸礼包：本日游戏时不再消耗汽油",
            "一键满级：解锁当前界面车辆的全部武器和装甲", "复活战车：复活当前战车继续游戏",
            "土豪礼包：解锁地图2、3和二、三号战车"};
    public static final int[] prices = {4, 10, 15, 20, 14, 19, 15, 20, 6,
            20, 4, 29};
    public static final boolean[] repeats = {true, true, true, true, false,
            false, false, false, true, true, true, false};
    public static final String UNAME = "APP_ID_PLACEHOLDER";
    public static final String UTAG = "word";
    /**
     * Index of the purchase in progress, or -1 when there is none. Being static, it allows one
     * purchase at a time across all Billing objects; pay sets it and result resets it.
     */
    public static int billingInd = -1;
    public static int providerCode;
    /**
     * Built from MainActivity.act when Billing is constructed, so act must already be set.
     */
    LBillView bview = new LBillView(MainActivity.act);
    /**
     * Callback from the latest UnitedPay request; the SDK result handlers call complete on it
     * after result(), passing true only on success.
     */
    ResultCallback rCallback;
    UnitedListener unitedListener = new UnitedListener() {
        // Only type chooses the route: 1 goes to doPay, 3 to woPay, and any other type shows a
        // toast naming the channel and then still uses woPay.
        public void pay(int type, final int id, final int channel, ResultCallback callback)
        {
            rCallback = callback;
            MainActivity.act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (type == 1) {
                        doPay();
                    } else if (type == 3) {
                        woPay();
                    } else {
                        Toast.makeText(MainActivity.act, "未支持的channel：" + channel,
                                Toast.LENGTH_LONG).show();
                        woPay();
                    }

                }
            });
        }

        // Only shows a toast on the UI thread; nothing is sent to Unity and billingInd is left as
        // it is.
        public void fastPayoutCompleted(int id) {
            MainActivity.act.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(MainActivity.act, "快速支付成功",
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        // Like fastPayoutCompleted, this only shows a toast; result is not called from here.
        public void cancel(int id) {
            MainActivity.act.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(MainActivity.act, "支付取消",
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    /**
     * Reads the provider code, creates the UnitedPay instance for UNAME, then registers
     * unitedListener on it so that payment requests come back to this object.
     */
    public Billing() {
        providerCode = getProviderCode();
        UnitedPay.create(MainActivity.act, UNAME);
        if (unitedListener != null) {
            UnitedPay.getInstance().setUnitedListener(unitedListener);
        }
    }

    public String getTitle(int ind) {
        return title[ind];
    }

    public int getPrice(int ind) {
        return prices[ind];
    }

    public void invokePayResult(String b) {
        UnityPlayer.UnitySendMessage(invokePayResultName,
                invokePayResultMethod, b);
    }

    /**
     * Maps every outcome to one of Unity's two values: 1 sends "1", and any other code (the
     * handlers use 2 and 3) sends "0". Clearing billingInd afterwards is what lets pay accept the
     * next purchase.
     */
    @Override
    public void result(int r) {
        if (r == 1)
            invokePayResult("1");
        else
            invokePayResult("0");
        billingInd = -1;
    }

    /**
     * Ignored while another purchase is pending, so repeated taps don't start a second payment;
     * the SDK call is posted to the UI thread.
     */
    public void pay(int ind) {
        if (billingInd == -1) {
            billingInd = ind;
            MainActivity.act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnitedPay.getInstance().pay(billingInd);
                }
            });
        }
    }

    @Override
    public void doPay() {

        MainActivity.act.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                MainActivity act = MainActivity.act;
                // Looks up the code for the pending item, e.g. billingInd 0 gives "001";
                // billingInd still holds the index here because result resets it only inside the
                // callback.
                String billingIdentification = billInd[billingInd];
                GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {

                    @Override
                    public void onResult(int resultCode,
                                         String billingIndex, Object obj) {
                        // Result 1 counts as success unless obj's text is "10", which is reported
                        // as failure. 2 is failure, and anything else goes through result(3),
                        // which Unity also receives as "0".
                        switch (resultCode) {
                            case 1:
                                if ("10".equals(obj.toString())) {
                                    result(2);
                                    rCallback.complete(false);
                                    return;
                                } else {
                                    result(1);
                                    rCallback.complete(true);
                                    return;
                                }
                            case 2:
                                result(2);
                                rCallback.complete(false);
                                return;
                            default:
                                result(3);
                                rCallback.complete(false);
                        }
                    }
                };
                OBilling.startBilling(act);
                GameInterface.doBilling(act, true, true,
                        billingIdentification, null, payCallback);
            }
        });
    }

    public void woPay() {
        Utils.getInstances().pay(MainActivity.act, billInd[billingInd],
                new Utils.UnipayPayResultListener() {

                    @Override
                    public void PayResult(String type, int ret, int cpparam,
                                          String desp) {
                        // Only ret 1 counts as success; 2, 3 and any other value call result with
                        // a code other than 1 and complete(false), so Unity gets "0" for all of
                        // them.
                        switch (ret) {
                            case 1:
                                result(1);
                                rCallback.complete(true);
                                return;
                            case 2:
                                result(2);
                                rCallback.complete(false);
                                return;
                            case 3:
                                result(3);
                                rCallback.complete(false);
                                break;
                            default:
                                result(2);
                                rCallback.complete(false);

                        }
                    }
                });
    }

    /**
     * Opens a fixed web address with an ACTION_VIEW intent and leaves the choice of handling app
     * to the system.
     */
    public void moreGame() {
        String uri = "http://moregames.example/";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        MainActivity.act.startActivity(intent);
    }

    /**
     * Builds the dialog on the UI thread. The negative button has an empty handler, so it only
     * closes the dialog; the neutral button finishes the activity and then kills the app's own
     * process.
     */
    public void exit() {
        MainActivity.act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.act)
                        .setTitle("退出游戏")
                        .setMessage("确定退出游戏吗?")
                        .setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNeutralButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.act.finish();
                                android.os.Process.killProcess(android.os.Process
                                        .myPid());
                            }
                        }).show();
            }
        });
    }


    /**
     * Queries UnitedPay on every call instead of returning the providerCode field set in the
     * constructor.
     */
    public int getProviderCode() {
        return UnitedPay.getProviderCode(MainActivity.act);
    }
}
