/*
 * Robolectric tests of the launcher activity, each started through LauncherSupport.start() under a
 * different state: the marker file in the data folder, a config overlay, the network, the overlay
 * permission or missing assets. A marker holding 43, the version the first test expects extraction
 * to write, lets the launcher skip extraction and go straight to the game activity. Time moves
 * only when the main looper is driven: startedGame advances it 2 s before reading the next started
 * intent, and await runs it until a condition holds.
 */
package com.mitanor.archiver;

import static com.mitanor.archiver.LauncherSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mitanor.archiver.core.util.ResourceHelper;
import com.mitanor.testing.ExitTrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Idling after the click lets the button's posted handling and the dialog's dismissal run
     * before the test reads any state.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs everything posted within 2 s of looper time; the result is null if the launcher started
     * nothing in that window.
     */
    private static Intent startedGame(MainActivity1 activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartExtractsBundledArchiveThenStartsGame() throws Exception {
        MainActivity1 activity = start();
        assertTrue(await(() -> text(activity, "download_title").equals("解压完成.")));
        assertEquals("100%", text(activity, "progress_num"));
        assertEquals("City Shop Supermarket Simulator", text(activity, "app_name"));
        assertTrue(text(activity, "app_summary").startsWith("资源大小：122B/当前剩余："));
        assertEquals("{\"music\":0.8,\"sound\":1.0,\"language\":\"zh\"}\n", read("save/settings.json"));
        assertEquals("43\n", read("config/version.txt"));
        assertEquals("43", read("mitanor_archiver.t"));
        // The game is not started the moment extraction finishes; it appears only once startedGame
        // advances the clock on the next line.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(GAME, startedGame(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void currentMarkerStartsGameWithoutExtractingInLandscape() throws Exception {
        write("mitanor_archiver.t", "43");
        MainActivity1 activity = start();
        RelativeLayout.LayoutParams icon = (RelativeLayout.LayoutParams) ResourceHelper.getInstance(activity)
                .findView(activity.getWindow().getDecorView(), "app_icon").getLayoutParams();
        // A rule value of 0 means CENTER_HORIZONTAL is unset, so in landscape the icon is not
        // centred.
        assertEquals(0, icon.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(GAME, startedGame(activity).getComponent().getClassName());
        // The absent save folder shows that the archive was never extracted.
        assertFalse(dataFile("save").exists());
    }

    @Test
    public void olderMarkerExtractsAgainOnlyWhenUpdatesAreOn() throws Exception {
        write("mitanor_archiver.t", "42");
        MainActivity1 activity = start();
        // The marker is 2 bytes long both before and after (42, then 43), so the appearance of
        // config/version.txt is what shows extraction ran; the next line checks that the marker
        // was rewritten.
        assertTrue(await(() -> dataFile("mitanor_archiver.t").length() == 2 && dataFile("config/version.txt").exists()));
        assertEquals("43", read("mitanor_archiver.t"));

        // Second run: the marker is stale again and the version file is gone, but updates are
        // switched off, so the game starts and nothing is extracted.
        write("mitanor_archiver.t", "42");
        dataFile("config/version.txt").delete();
        config("is_update_archive", false);
        MainActivity1 again = start();
        assertEquals(GAME, startedGame(again).getComponent().getClassName());
        assertFalse(dataFile("config/version.txt").exists());
    }

    @Test
    public void closeNetworkStartsGameOnlyOffline() throws Exception {
        write("mitanor_archiver.t", "43");
        config("close_network", true);
        MainActivity1 online = start();
        assertEquals("请关闭wifi和数据网络并重新启动游戏", ShadowToast.getTextOfLatestToast());
        assertNull(startedGame(online));

        // With no active network, the same config lets the launcher go on to the game.
        network(-1);
        assertEquals(GAME, startedGame(start()).getComponent().getClassName());
    }

    @Test
    public void overlayPermissionIsAskedForWhenDemanded() throws Exception {
        write("mitanor_archiver.t", "43");
        config("is_overlay_permission_granted", true);
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity1 activity = start();
        // The permission dialog is not shown during start(); it appears only after up to 500 ms of
        // looper time.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());

        // still missing: asked again; granted: the launcher goes on
        shadowOf(activity).receiveResult(settings, 0, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // With the permission still missing after the first result, a dialog is shown again; that
        // same dialog is reused below for the cancel path.
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(second.isShowing());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(GAME, startedGame(activity).getComponent().getClassName());

        // ExitTrap turns the process exit behind the negative button into a SecurityException that
        // can be asserted on. It is removed in finally so it does not stay installed for later
        // tests in this JVM.
        System.setSecurityManager(new ExitTrap());
        try {
            click(second, AlertDialog.BUTTON_NEGATIVE);
            fail("cancel must end the process");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void backKeyTwiceWithinASecondFinishes() throws Exception {
        write("mitanor_archiver.t", "43");
        MainActivity1 activity = start();
        // Robolectric's clock starts near 0, where a device's shows the date
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Marks extraction as running, so the first back press shows the do-not-quit toast as well
        // as the press-again toast.
        activity.onExtractStarted();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(ShadowToast.showedToast("正在解压数据请勿退出"));
        assertTrue(ShadowToast.showedToast("再按一次退出程序"));
        assertFalse(activity.isFinishing());
        // The second press, within a second of the first, finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingGameIdStopsWithToast() throws Exception {
        config("game_id", 0);
        MainActivity1 activity = start();
        assertEquals("数据异常无法下载，请联系客服！", ShadowToast.getTextOfLatestToast());
        // The content view has no children, so no launcher layout was ever attached.
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertNull(startedGame(activity));
    }

    /**
     * An install whose launcher images are missing.
     */
    public static class NoImagesApp extends Application {
        @Override
        public AssetManager getAssets() {
            // A freshly constructed AssetManager holds none of the app's asset paths, so the
            // launcher's images cannot be opened.
            return ReflectionHelpers.callConstructor(AssetManager.class);
        }
    }

    @Test
    @Config(application = NoImagesApp.class)
    public void missingBackgroundShowsErrorDialog() throws Exception {
        MainActivity1 activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("游戏资源缺失，请重新安装游戏！", shadowOf(dialog).getMessage());
        // No marker is written when the background image is missing.
        assertFalse(dataFile("mitanor_archiver.t").exists());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
