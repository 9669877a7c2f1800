/*
 * Unity activity that owns the single Billing object and exposes static entry points to it.
 * onCreate stores the instance in act before building Billing, whose constructor and fields read
 * MainActivity.act, and then initializes GameInterface and OBilling. The static methods reach
 * everything through act, so they work only after onCreate has run.
 */
package com.elvilia.gunrider;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.cmgame.billing.api.GameInterface;

import com.lylib.OBilling;
import com.unicom.dcLoader.Utils;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

    public static MainActivity act;
    private static int payInd = -1;
    public static String name = "MainActivity";
    public Billing bill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
        bill = new Billing();
        GameInterface.initializeApp(this);
        OBilling.init(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // swallow the first press of the back key
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
                && (event.getRepeatCount() == 0)) {
            // Every initial back press (repeat count 0) is consumed; only the repeat events of a
            // held key reach the base class.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public static void pay(int ind) {
        // The index passes through the static payInd, so if two calls are queued before the UI
        // thread runs, both runnables use the later index and Billing's guard drops the second.
        payInd = ind;
        act.runOnUiThread(new Runnable() {
            public void run() {
                act.bill.pay(payInd);
            }
        });
    }

    public static void moreGame() {
        act.bill.moreGame();
    }

    public static void exit() {
        act.bill.exit();
    }

    /**
     * Shows a fixed title and message with a single button that has no listener, so the button
     * only dismisses the dialog.
     */
    public static void showDialog() {
        act.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setTitle("title")
                        .setMessage("message")
                        .setPositiveButton("确定", null);
                builder.show();
            }
        });
    }

    public String getTitle(int ind) {
        return bill.getTitle(ind);
    }

    public int getPrice(int ind) {
        return bill.getPrice(ind);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are forwarded to the Utils instance after the base class has handled
        // them.
        Utils.getInstances().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.getInstances().onPause(this);
    }

    public static int getProviderCode() {
        return act.bill.getProviderCode();
    }
}
