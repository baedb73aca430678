package com.mitanor.archiver.core.util;

import android.app.Activity;
import android.app.AlertDialog;

public class OverlayDialogs {
    public interface OverlayCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * Asks for the overlay permission; the dialog can only be left through one of its buttons.
     */
    public static void showOverlayPermissionDialog(Activity activity, OverlayCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage("游戏需要悬浮窗权限才能运行，请在设置中允许。")
                .setCancelable(false)
                .setPositiveButton("去设置", (dialog, which) -> callback.onConfirm())
                .setNegativeButton("取消", (dialog, which) -> callback.onCancel())
                .show();
    }
}
