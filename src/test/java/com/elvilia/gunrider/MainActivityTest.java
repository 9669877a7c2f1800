/*
 * Launches MainActivity the way the launcher does and checks its startup wiring, the catalogue,
 * the more-games link, the exit and info dialogs, back-key handling, and lifecycle calls forwarded
 * to the Unicom SDK. Dialogs and click effects run through the main looper, so latestDialog and
 * each click idle it before state is read. The "UnitedPay" and "Unipay" log tags record the calls
 * MainActivity makes into the SDKs.
 */
package com.elvilia.gunrider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Starts MainActivity as the launcher does, from the manifest's launcher intent. */
    @Before
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails every test at setup if the manifest's launcher entry names another activity, not
        // just the test that checks startup.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, which is why "onResume" is already logged before
        // the lifecycle test does anything.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static AlertDialog latestDialog() {
        // The dialog is shown through posted work, so the looper must run first or the latest
        // dialog would be stale or null.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void start() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CmgameApplication);
        assertTrue(logs("UnitedPay").contains("loadSdk"));
        // The static act field points at the running activity, which the static entry points such
        // as exit and pay rely on.
        assertSame(activity, MainActivity.act);
        assertNotNull(activity.bill);
    }

    @Test
    public void catalogue() {
        assertEquals("解锁地图2", activity.getTitle(4));
        // Index 4 is the second map's unlock, at a price of 14.
        assertEquals(14, activity.getPrice(4));
    }

    @Test
    public void moreGame() {
        MainActivity.moreGame();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://moregames.example/", intent.getDataString());
    }

    @Test
    public void exitAsksFirst() {
        MainActivity.exit();
        AlertDialog dialog = latestDialog();
        assertEquals("退出游戏", shadowOf(dialog).getTitle().toString());
        // The negative button only dismisses: the activity must keep running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        MainActivity.exit();
        dialog = latestDialog();
        // The confirm choice sits on the neutral button, not the positive one, so a click on the
        // positive button would not exit.
        assertEquals("是", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showDialog() {
        MainActivity.showDialog();
        AlertDialog dialog = latestDialog();
        assertEquals("title", shadowOf(dialog).getTitle().toString());
        assertEquals("message", shadowOf(dialog).getMessage().toString());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void backKeyFirstPressIsSwallowed() {
        KeyEvent first = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, first));
        // The first press is consumed without FLAG_START_TRACKING, so no back action follows its
        // key-up.
        assertEquals(0, first.getFlags() & KeyEvent.FLAG_START_TRACKING);
        // a held key's repeats go on to the Activity, which starts tracking the back key
        KeyEvent repeat = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, repeat));
        // Repeat count 1 reaches Activity.onKeyDown, which sets the tracking flag.
        assertEquals(KeyEvent.FLAG_START_TRACKING, repeat.getFlags() & KeyEvent.FLAG_START_TRACKING);
    }

    @Test
    public void resumeAndPauseReachTheUnicomSdk() {
        assertEquals(List.of("onResume"), logs("Unipay"));
        // Pausing forwards onPause, logged after the onResume from setup.
        controller.pause();
        assertEquals(List.of("onResume", "onPause"), logs("Unipay"));
    }
}
