/*
 * Runs the launcher in download mode against a local ArchiveService serving the bundled
 * archive.zip. It steers the reported network type and watches the download button, the title
 * text, dialogs and toasts. Each test ends in one of two ways. One is a check that the game
 * activity started, the marker was written, files were extracted and the downloaded archive was
 * removed. The other is a check of the error that was shown.
 */
package com.mitanor.archiver;

import static com.mitanor.archiver.LauncherSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.mitanor.archiver.core.util.FileUtils;

import example.archiveservice.ArchiveService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * Download mode against the archive service's stand-in, which serves the bundled archive.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private ArchiveService service;

    @Before
    public void serve() throws Exception {
        // Set before every test, so each launch takes the download path.
        config("is_download_zip", true);
        service = new ArchiveService("1043", new File(ASSETS, "archive.zip"));
    }

    @After
    public void stop() {
        service.stop();
    }

    private static boolean gameStarted(MainActivity1 activity) {
        // Drains 100 ms of main-looper work, then only peeks, so finishes can still take the
        // started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(activity).peekNextStartedActivity() != null;
    }

    /**
     * Waits for the downloader, then clicks the button that shows label.
     */
    private static void click(MainActivity1 activity, String label) throws Exception {
        // Waiting first keeps the click from landing before the downloader has set the expected
        // label.
        assertTrue(await(() -> view(activity, "download_btn").getVisibility() == View.VISIBLE && text(activity, "download_btn").equals(label)));
        view(activity, "download_btn").performClick();
    }

    private static void finishes(MainActivity1 activity) throws Exception {
        assertTrue(await(() -> gameStarted(activity)));
        assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After a finished run the marker must hold 43, and save/slot0.json must be among the
        // extracted files.
        assertEquals("43", read(FileUtils.DOWNLOAD_MARKER_FILE));
        assertTrue(dataFile("save/slot0.json").exists());
        // The downloaded archive must be gone by the time the game starts.
        assertFalse(new File(FileUtils.getArchivePath(activity)).exists());
    }

    @Test
    public void onWifiDownloadsExtractsAndStartsGame() throws Exception {
        network(1);
        // On wifi the download starts without any click.
        finishes(start());
    }

    @Test
    public void onMobileDataWaitsForTheButtonWhichPausesAndResumes() throws Exception {
        MainActivity1 activity = start();
        // On mobile data nothing starts until the button is clicked, and its label then changes.
        click(activity, "开始");
        assertEquals("暂停", text(activity, "download_btn"));
        click(activity, "暂停");
        // The 50 ms let the paused state reach the title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("下载已暂停", text(activity, "download_title"));
        click(activity, "开始");
        finishes(activity);
    }

    @Test
    public void switchToMobileDataPausesRunningDownload() throws Exception {
        network(1);
        MainActivity1 activity = start();
        assertTrue(await(() -> text(activity, "download_btn").equals("暂停")));
        // No looper drain follows, so the switch to mobile data must update the button and the
        // title straight away.
        network(0);
        assertEquals("开始", text(activity, "download_btn"));
        assertEquals("您当前正在使用数据流量,请注意流量消耗,建议使用wifi下载!", text(activity, "download_title"));
    }

    @Test
    public void withoutNetworkAsksForOne() throws Exception {
        network(-1);
        MainActivity1 activity = start();
        // The title follows each network change without a new launch.
        assertTrue(text(activity, "download_title").startsWith("网络链接失败"));
        network(0);
        assertTrue(text(activity, "download_title").startsWith("您当前正在使用数据流量"));
        network(-1);
        assertEquals("网络链接失败，请检查网络连接!", text(activity, "download_title"));
    }

    @Test
    public void failedDownloadOffersRetryAndClearsMarker() throws Exception {
        // A marker left from an earlier run must be cleared when the download fails.
        write(FileUtils.DOWNLOAD_MARKER_FILE, "42");
        MainActivity1 activity = start();
        assertTrue(await(() -> view(activity, "download_btn").getVisibility() == View.VISIBLE));
        // The service is stopped only once the button is visible, so the download fails rather
        // than the start-up request.
        service.stop();
        click(activity, "开始");
        assertTrue(await(() -> text(activity, "download_btn").equals("重试")));
        // The title starts with the prefix Downloader gives to onDownloadFailed.
        assertTrue(text(activity, "download_title").startsWith("下载失败"));
        assertEquals("", read(FileUtils.DOWNLOAD_MARKER_FILE));

        // A fresh service lets the retry finish the whole run on the same activity.
        service = new ArchiveService("1043", new File(ASSETS, "archive.zip"));
        click(activity, "重试");
        finishes(activity);
    }

    @Test
    public void serviceErrorsAreShown() throws Exception {
        // An unknown game id gets a refusal, which is shown as an alert dialog with the service's
        // message.
        config("game_id", 99);
        start();
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("应用不存在或已下架", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        service.stop();
        start();
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
        // With the service down the request itself fails, and the toast starts with the prefix
        // ApiClient puts on onError(0, ...).
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("获取下载资源失败"));
    }
}
