/*
 * Runs the startup screen: it reads a bundled JSON config and the installed version, may ask for
 * the overlay permission, then either unpacks a zip bundled in assets or asks a server for a zip
 * and downloads it, and finally starts the game activity. onCreate loads the config, inflates a
 * layout that fits the screen orientation and hands off to applySplashResources, which calls
 * checkAndStart. checkAndStart chooses between the bundled path (extractArchiveAsync and the
 * onExtract callbacks) and the network path (ApiClient, then onDownloadInfo and the Downloader
 * callbacks). Version markers written in onExtractComplete decide whether a later launch skips
 * straight to launchGame. Callbacks that can arrive off the main thread post view changes through
 * runOnUiThread, while fields such as totalSize, extracting and onWifi are shared between them.
 */
package com.mitanor.archiver;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitanor.archiver.core.ArchiveExtractor;
import com.mitanor.archiver.core.stats.StatsReporter;
import com.mitanor.archiver.core.net.ApiClient;
import com.mitanor.archiver.core.listener.DownloadListener;
import com.mitanor.archiver.core.listener.ExtractListener;
import com.mitanor.archiver.core.util.AppUtils;
import com.mitanor.archiver.core.util.Downloader;
import com.mitanor.archiver.core.util.FileUtils;
import com.mitanor.archiver.core.util.NetworkUtils;
import com.mitanor.archiver.core.util.OverlayDialogs;
import com.mitanor.archiver.core.util.ResourceHelper;
import com.mitanor.archiver.sdk.recevice.NetBroadcastReceiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity1 extends Activity implements ExtractListener, DownloadListener {
    private ImageView splashAge;
    private RelativeLayout splashLayout;
    private ImageView splashView;
    private ImageView homeBg;
    private ImageView appIcon;
    private RelativeLayout downloadLayout;
    private TextView downloadButton;
    private TextView downloadTitle;
    private TextView appName;
    private TextView progressNum;
    private ProgressBar progressBar;
    private TextView appSummary;
    /**
     * Read from game_id in mitanor.json; if it is missing or 0, onCreate stops before any layout
     * is set.
     */
    private int gameId;
    /**
     * When true, launchGame will not start the game while any network connection is up.
     */
    private boolean closeNetwork;
    private NetBroadcastReceiver mReceiver;
    /**
     * Updated by onNetworkStateChanged; onDownloadInfo reads it to decide whether a new download
     * starts at once or waits paused.
     */
    private boolean onWifi;
    /**
     * Chooses the server download path in checkAndStart, and picks which marker file
     * onExtractComplete writes.
     */
    private boolean isDownloadZip;
    /**
     * When false, isArchiveCurrent accepts any non-empty marker, even one holding an older
     * version.
     */
    private boolean isUpdateArchive;
    /**
     * Installed package versionCode, compared as a decimal string with the marker files; it stays
     * 0 if the package lookup fails.
     */
    private long versionCode = 0;
    private static final int OVERLAY_REQUEST_CODE = 10001;
    /**
     * Config flag: when true and the permission is not yet held, onCreate asks for the overlay
     * permission before loading any resources.
     */
    private boolean overlayGranted;
    private Downloader downloader;
    /**
     * Byte count shown in the summary line; the bundled path sums zip entry sizes into it, and the
     * network path sets it from the server's size field.
     */
    private long totalSize;
    /**
     * Time of the last back press that showed the exit toast; 0 makes the first press always count
     * as a first press.
     */
    private long lastBackPress = 0;
    /**
     * Only 8, 12 and 16 choose an age badge; any other value leaves the badge image unset.
     */
    private int age;
    /**
     * Secret appended to the signed fields before hashing them into the request's ext value.
     */
    private String nonce;
    /**
     * Set by the extract callbacks so that onKeyDown can warn about leaving mid-extraction.
     */
    private boolean extracting;

    static {
        // Loads the native library when the class is first loaded; if it is absent, an
        // UnsatisfiedLinkError is thrown before any activity method runs.
        System.loadLibrary("vmcc");
    }

    private void saveFileContent(String fileName, String content) {
        try {
            // IOException is only printed, so callers never learn that the marker was not written.
            FileUtils.writeFile(this, fileName, content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置splash图
     */
    private void applySplashResources() {
        splashView.setImageBitmap(ResourceHelper.getInstance(this).getBitmap("auth_splash.png"));
        // Badge chosen by the configured age, e.g. age 12 loads bf_ic_age_12.png.
        switch (age) {
            case 8:
                splashAge.setImageBitmap(ResourceHelper.getInstance(this).getBitmap("bf_ic_age_8.png"));
                break;
            case 12:
                splashAge.setImageBitmap(ResourceHelper.getInstance(this).getBitmap("bf_ic_age_12.png"));
                break;
            case 16:
                splashAge.setImageBitmap(ResourceHelper.getInstance(this).getBitmap("bf_ic_age_16.png"));
                break;
        }

        //设置下载按钮背景
        downloadButton.setBackground(ResourceHelper.getInstance(this).getDrawable("bf_download_btn_bg.xml"));
        // Kept hidden until onDownloadInfo has built a downloader, so the click handler has
        // something to pause or start.
        downloadButton.setVisibility(View.INVISIBLE);
        // This background is loaded through the static loader; a null result is treated as missing
        // resources, which shows the error dialog and never starts the game.
        Bitmap bitmap = ResourceHelper.loadBitmap("bf_main_bg.dat");
        //设置进度条
        progressBar.setProgressDrawable(ResourceHelper.getInstance(this).getDrawable("bf_greenprogress.xml"));
        //设置app icon
        appIcon.setImageDrawable(AppUtils.getAppIcon(this));
        progressNum.setText("0%");
        appName.setText(AppUtils.getAppName(this));
        // Must run before checkAndStart, which reads marker files and archive paths through
        // FileUtils.
        FileUtils.initialize(this);
        if (bitmap != null) {
            homeBg.setImageBitmap(bitmap);
            //判断是否是第一次安装，或者有网更新版本
            checkAndStart();
        } else {
            AppUtils.showErrorDialog(this, FileUtils.ERROR_MESSAGE);
        }
    }

    /**
     * Any previous archive is deleted before a new download. The download folder sits beside the
     * external files dir, and the resumable file there is always named mitanor.zip.
     */
    private void startDownload(long size, String path) {
        // Any earlier archive file is deleted first, so a new download never sits beside stale
        // data.
        File zip = new File(FileUtils.getArchivePath(this));
        if (zip.exists()) {
            FileUtils.deleteFile(zip);
        }

        // Example: if the external files dir is /storage/emulated/0/Android/data/pkg/files, the
        // folder becomes /storage/emulated/0/Android/data/pkg/downloader.
        String downloadPath = getExternalFilesDir(null).getParent() + File.separator + "downloader";
        File file = new File(downloadPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Building does not start the transfer; onDownloadInfo calls start or pause depending on
        // onWifi.
        downloader = new Downloader.DownloaderBuilder().setContext(this).setDirectory(file.getPath()).setTotalSize(size).setFileName("mitanor.zip").setListener(this).setResumable(true).setUrl(path).build();
    }

    private void registerNetworkReceiver() {
        // The null check keeps repeat calls from registering a second receiver; onDestroy
        // unregisters the one stored here.
        if (mReceiver == null) {
            mReceiver = new NetBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(mReceiver, filter);
            mReceiver.setListener(this);
        }
    }

    /**
     * 绑定控件
     */
    private void bindViews(View rootView) {
        // Views are looked up by their id names through ResourceHelper instead of generated R ids.
        downloadLayout = (RelativeLayout) ResourceHelper.getInstance(this).findView(rootView, "download_rl");
        splashLayout = (RelativeLayout) ResourceHelper.getInstance(this).findView(rootView, "splash_rl");
        splashView = (ImageView) ResourceHelper.getInstance(this).findView(rootView, "splash_view");
        splashAge = (ImageView) ResourceHelper.getInstance(this).findView(rootView, "splash_age");
        homeBg = (ImageView) ResourceHelper.getInstance(this).findView(rootView, "home_bg");
        appIcon = (ImageView) ResourceHelper.getInstance(this).findView(rootView, "app_icon");
        appName = (TextView) ResourceHelper.getInstance(this).findView(rootView, "app_name");
        appSummary = (TextView) ResourceHelper.getInstance(this).findView(rootView, "app_summary");
        downloadTitle = (TextView) ResourceHelper.getInstance(this).findView(rootView, "download_title");
        progressBar = (ProgressBar) ResourceHelper.getInstance(this).findView(rootView, "progress_bar");
        progressNum = (TextView) ResourceHelper.getInstance(this).findView(rootView, "progress_num");
        downloadButton = (TextView) ResourceHelper.getInstance(this).findView(rootView, "download_btn");
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the transfer; the label always names the action the next tap will
                // perform, e.g. after pausing it reads 开始.
                if (downloader.isPaused()) {
                    downloader.start();
                    downloadButton.setText("暂停");
                } else {
                    downloader.pause();
                    // The paused title is set 50 ms later rather than at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadTitle.setText("下载已暂停");
                        }
                    }, 50);
                    downloadButton.setText("开始");
                }
            }
        });
    }

    /**
     * 判断是否有绘制权限
     */
    private boolean canDrawOverlays() {
        // Below API 23 the overlay permission is granted at install time, so there is nothing to
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this);
        } else {
            return true;
        }
    }

    /**
     * A read failure or an empty marker counts as not current. Example: marker "5" with
     * versionCode 6 returns true when isUpdateArchive is false and false when it is true.
     */
    private boolean isArchiveCurrent(String fileName) {
        String marker = "";
        try {
            marker = FileUtils.readFile(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(marker)) {
            return false;
        }
        boolean versionMatched = TextUtils.equals(marker, String.valueOf(versionCode));
        return versionMatched || !isUpdateArchive;
    }

    /**
     * Strict version of the check: the marker must be non-empty and equal to versionCode, so an
     * empty marker left by onDownloadFailed never matches.
     */
    private boolean isMarkerMatching(String fileName) {
        String marker = "";
        try {
            marker = FileUtils.readFile(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return !TextUtils.isEmpty(marker) && TextUtils.equals(marker, String.valueOf(versionCode));
    }

    /**
     * 检查是否更新，并自动开启游戏
     */
    private void checkAndStart() {

        //第一次，或者存档更新时，触发联网检查版本
        if (!isDownloadZip || isMarkerMatching(FileUtils.DOWNLOAD_MARKER_FILE)) {
            // Unpacks again when mitanor_archiver.t is missing or out of date; otherwise it starts
            // the game directly.
            if (!isArchiveCurrent("/mitanor_archiver.t")) {
                splashLayout.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                extractArchiveAsync();  //第一次，解压assets存档
            } else {
                launchGame();
            }
        } else {
            splashLayout.setVisibility(View.GONE);
            downloadLayout.setVisibility(View.VISIBLE);
            // Network changes from here on reach onNetworkStateChanged, which may pause the
            // download.
            registerNetworkReceiver();
            int netStatus = NetworkUtils.getNetworkType(this);
            // -1 means there is no connection, so no request is sent.
            if (netStatus == -1) {
                downloadTitle.setText("网络链接失败，请检查网络连接。");
            } else {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("app_id", String.valueOf(gameId));
                    jsonObject.put("code", String.valueOf(AppUtils.getVersionCode(this)));
                    jsonObject.put("sign", AppUtils.getSignature(this, getPackageName()));
                    jsonObject.put("time", String.valueOf(System.currentTimeMillis()));
                    // ext is the hash of app_id, code, sign, time and nonce joined in that order,
                    // e.g. "12"+"3"+sign+time+nonce.
                    jsonObject.put("ext", AppUtils.hash(jsonObject.getString("app_id")
                            + jsonObject.getString("code") + jsonObject.getString("sign") + jsonObject.getString("time") + nonce));
                } catch (JSONException e) {
                    // If a put fails, the request is still sent with the fields set so far.
                    e.printStackTrace();
                }
                // This activity is passed as the callback target for the reply.
                ApiClient.request(jsonObject, "https://app2.archive-service.example/app_download_v2?", this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the system settings screen: without the permission it asks again, so setup
        // only goes on once overlays are allowed.
        if (requestCode == OVERLAY_REQUEST_CODE) {
            if (canDrawOverlays()) {
                applySplashResources();
            } else {
                requestOverlayPermission();
            }
        }
    }

    /**
     * 获取悬浮窗权限
     */
    private void requestOverlayPermission() {
        // The dialog is shown 500 ms after the call rather than at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OverlayDialogs.showOverlayPermissionDialog(MainActivity1.this, new OverlayDialogs.OverlayCallback() {
                    @Override
                    public void onConfirm() {
                        // The settings screen is opened only on API 23 and later and only while
                        // overlays are still denied; its result returns to onActivityResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity1.this)) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, OVERLAY_REQUEST_CODE);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Refusing the permission ends the whole process instead of going on
                        // without it.
                        System.exit(0);
                    }
                });
            }
        }, 500);
    }

    /**
     * 开始游戏
     */
    private void launchGame() {
        // Swaps back to the splash view whichever path led here.
        splashLayout.setVisibility(View.VISIBLE);
        downloadLayout.setVisibility(View.GONE);
        int netStatus = NetworkUtils.getNetworkType(this);
        // With closeNetwork set and any network up, the game is never started; the user must go
        // offline and relaunch.
        if (netStatus != -1 && closeNetwork) {
            if (appSummary != null) {
                appSummary.setText("请关闭wifi和数据网络并重新启动游戏");
            }
            Toast.makeText(this, "请关闭wifi和数据网络并重新启动游戏", Toast.LENGTH_LONG).show();
        } else {
            //统计上报
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Startup is reported once the 2000 ms splash delay has passed, just before
                    // the game opens.
                    StatsReporter.getInstance().reportStart(gameId);//统计加载启动
                    Intent intent = new Intent();
                    // The game activity's class name comes from the config value
                    // normal_archive_start_game, inside this package.
                    intent.setClassName(MainActivity1.this.getPackageName(), AppUtils.getConfigValue(MainActivity1.this, "normal_archive_start_game"));
                    startActivity(intent);
                    // Finishing keeps the back button from returning to this screen.
                    finish();
                }
            }, 2000);
        }
    }

    public void extractArchiveAsync() {
        downloadTitle.setText("正在准备解压存档文件!");
        // Reading and extracting the zip happen on a worker thread so the main thread is not
        // blocked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is;
                try {
                    is = getResources().getAssets().open(ResourceHelper.ASSET_DIR + "archive.zip");
                    ZipInputStream zipInputStream = new ZipInputStream(is);
                    ZipEntry zipEntry = zipInputStream.getNextEntry();
                    // Adds each entry's uncompressed size from its header; entries are skipped
                    // without being read.
                    while (zipEntry != null) {
                        totalSize += zipEntry.getSize();
                        zipEntry = zipInputStream.getNextEntry();
                    }
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The size check and the summary text are posted to the main thread because they
                // touch views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (totalSize == 0) {
                            launchGame();
                        } else {
                            appSummary.setText("资源大小：" + AppUtils.formatSize(totalSize) + "/当前剩余：" + AppUtils.getAvailableSpace());
                        }
                    }
                });
                // Extraction runs on this worker thread with the summed size; its progress returns
                // through the onExtract callbacks below.
                ArchiveExtractor.extract(MainActivity1.this, totalSize, MainActivity1.this);
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The stats reporter is initialised before any other setup, so launchGame can report
        // later.
        StatsReporter.getInstance().initialize();
        super.onCreate(savedInstanceState);
        // Keeps the screen awake during long downloads and extractions.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager
                .LayoutParams.FLAG_KEEP_SCREEN_ON);
        //获取到初始化必要的信息
        String content = FileUtils.readAssetText(ResourceHelper.ASSET_DIR + "mitanor.json", this);
        try {
            // Keys are read in order and the first missing one throws, so later fields keep their
            // defaults; e.g. without age, nonce stays null.
            JSONObject object = new JSONObject(content);
            gameId = object.getInt("game_id");
            closeNetwork = object.getBoolean("close_network");
            isDownloadZip = object.getBoolean("is_download_zip");
            overlayGranted = object.getBoolean("is_overlay_permission_granted");
            isUpdateArchive = object.getBoolean("is_update_archive");
            age = object.getInt("age");
            nonce = object.getString("nonce");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // game_id missing or 0 from mitanor.json stops setup before any layout is set.
        if (gameId == 0) {
            Toast.makeText(this, "数据异常无法下载，请联系客服！", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The int versionCode field is used and widened to long for the marker comparisons.
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Configuration configuration = getResources().getConfiguration(); //获取设置的配置信息
        int ori = configuration.orientation; //获取屏幕方向
        View rootView = null;
        // The layout file follows the current orientation; the two variants must hold the same
        // view ids for bindViews.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            rootView = ResourceHelper.getInstance(this).inflateLayout("bf_land_activity_main.xml");
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            rootView = ResourceHelper.getInstance(this).inflateLayout("bf_activity_main.xml");
        }
        setContentView(rootView);
        bindViews(rootView);
        // The permission is asked for only when the config requires it and it is not already held;
        // otherwise resources load straight away.
        if (!canDrawOverlays() && overlayGranted) {
            requestOverlayPermission();
        } else {
            applySplashResources();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both are set only on the download path, hence the null checks.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (downloader != null) {
            downloader.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on key down only; every back press is consumed here.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (extracting) {
                // This warning is shown in addition to the exit logic below, which still runs.
                Toast.makeText(this, "正在解压数据请勿退出", Toast.LENGTH_LONG).show();
            }
            // Two presses within 1000 ms exit: a press at t=0 shows the toast, and a second one
            // 800 ms later calls finish; one after 1500 ms shows the toast again.
            if (System.currentTimeMillis() - lastBackPress > 1000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackPress = System.currentTimeMillis();
            } else
                finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // appSummary is null when onCreate returned early, so the refresh is skipped then.
        if (appSummary != null) {
            appSummary.setText("资源大小：" + AppUtils.formatSize(totalSize) + "/当前剩余：" + AppUtils
                    .getAvailableSpace());
        }
    }

    @Override
    public void onError(int code, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Code 0 shows a short toast and 103 an error dialog; any other code is ignored.
                if (code == 0) {
                    Toast.makeText(MainActivity1.this, message, Toast.LENGTH_SHORT).show();
                } else if (code == 103) {
                    AppUtils.showErrorDialog(MainActivity1.this, message);
                }
            }
        });
    }

    @Override
    public void onNetworkStateChanged(int status) {
        // Status 1 is Wi-Fi, 0 is mobile data and -1 is no connection, the same -1 that
        // NetworkUtils.getNetworkType reports.
        if (status == 1) {
            onWifi = true;
        } else if (status == 0) {
            onWifi = false;
            downloadTitle.setText("您当前正在使用数据流量,请注意流量消耗,建议使用wifi下载!");
            // On mobile data a running download is paused and has to be resumed by hand with the
            // button.
            if (downloader != null && !downloader.isPaused()) {
                downloader.pause();
                downloadButton.setText("开始");
            }
        } else if (status == -1) {
            downloadTitle.setText("网络链接失败，请检查网络连接!");
        }
    }

    @Override
    public void onDownloadInfo(JSONObject object) {
        if (object != null) {
            try {
                // The reply needs both path and size; if either is missing, the exception is only
                // printed and no download is set up.
                final String path = object.getString("path");
                totalSize = object.getLong("size");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appSummary.setText("资源大小：" + AppUtils.formatSize(totalSize) + "/当前剩余：" +
                                AppUtils.getAvailableSpace());
                        // The downloader is built on the main thread before the button that uses
                        // it is shown.
                        startDownload(totalSize, AppUtils.resolveUrl(path));
                        downloadButton.setVisibility(View.VISIBLE);
                        // Starts at once only on Wi-Fi; otherwise the download waits paused for
                        // the user.
                        if (onWifi) {
                            downloader.start();
                            downloadButton.setText("暂停");
                        } else {
                            downloader.pause();
                            downloadButton.setText("开始");
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResourcesFetching() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadTitle.setText("正在获取下载资源...");
            }
        });
    }

    @Override
    public void onExtractStarted() {
        // Set before the UI post so that onKeyDown sees it at once.
        extracting = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadTitle.setText("开始解压....");
            }
        });
    }

    @Override
    public void onExtractProgress(final String fileName, final int progress) {
        extracting = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(fileName)) {
                    // Only the last path segment is shown, e.g. data/save/slot1.dat shows
                    // slot1.dat.
                    String[] segments = fileName.split("[/]");
                    downloadTitle.setText("正在解压文件: " + segments[segments.length - 1]);
                } else {
                    downloadTitle.setText("正在解文件....");
                }
                progressNum.setText(progress + "%");
                progressBar.setProgress(progress);
            }
        });
    }

    @Override
    public void onExtractFailed(Exception e) {
        // Clearing the flag removes the back-press warning once extraction stops.
        extracting = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadTitle.setText("解压失败.");
            }
        });
    }

    @Override
    public void onExtractComplete() {
        extracting = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadTitle.setText("解压完成.");
                progressNum.setText("100%");
                progressBar.setProgress(100);
                // The downloader is released here as well as in onDestroy.
                if (downloader != null) {
                    downloader.release();
                }
                // Download mode records the version in the download marker, but only when
                // versionCode is known. Bundled mode writes mitanor_archiver.t, which
                // isArchiveCurrent checks on the next start.
                if (isDownloadZip) {
                    if (versionCode != 0) {
                        saveFileContent(FileUtils.DOWNLOAD_MARKER_FILE, String.valueOf(versionCode));
                    }
                } else {
                    saveFileContent("/mitanor_archiver.t", String.valueOf(versionCode));
                }
                // The game starts right after the marker is saved, so the next launch can skip
                // extraction.
                launchGame();
            }
        });
    }

    @Override
    public void onDownloadConnecting(long size) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadTitle.setText("正在建立下载连接..");
            }
        });
    }

    @Override
    public void onDownloadProgress(final int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadTitle.setText("正在下载游戏资源，请勿关闭当前界面...");
                progressNum.setText(percent + "%");
                progressBar.setProgress(percent);
            }
        });
    }

    @Override
    public void onDownloadComplete() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadTitle.setText("下载完成");
                progressNum.setText("100%");
                progressBar.setProgress(100);
                // The button is hidden because there is nothing left to pause or resume.
                downloadButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onDownloadFailed(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadTitle.setText(message);
                downloadButton.setText("重试");
            }
        });
        // Pause is called directly on the calling thread, not inside the UI post.
        downloader.pause();
        // Emptying the download marker makes isMarkerMatching fail on the next launch, so
        // checkAndStart takes the network path again.
        saveFileContent(FileUtils.DOWNLOAD_MARKER_FILE, "");
    }

}
