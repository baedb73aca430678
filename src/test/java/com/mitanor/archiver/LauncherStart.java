/*
 * Runs the launcher once under Robolectric with an ArchiveService started from the bundled
 * archive.zip. It repeats LauncherSupport.start() by hand, splitting create from the rest of the
 * lifecycle so text watchers can be attached in between, and then polls for the activity the
 * launcher starts.
 */
package com.mitanor.archiver;

import static com.mitanor.archiver.LauncherSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import example.archiveservice.ArchiveService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/**
 * The launcher's start (mvn -q test -Dtest=LauncherStart): Android's part, on wifi, with the
 * archive service's stand-in running. Prints what the screen shows and the activity it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {
    @Test
    public void run() throws Exception {
        ArchiveService service = new ArchiveService("1043", new File(ASSETS, "archive.zip"));
        // Wifi is already the active network when onCreate runs; the broadcast this sends reaches
        // no receiver of the activity, because the activity does not exist yet.
        network(1);
        ActivityController<MainActivity1> controller = Robolectric.buildActivity(MainActivity1.class).create();
        MainActivity1 activity = controller.get();
        System.out.println("screen: " + text(activity, "download_title"));
        for (String id : new String[] {"download_title", "progress_num"}) {
            ((TextView) view(activity, id)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void afterTextChanged(Editable text) { System.out.println("screen: " + text); }
            });
        }
        network(1); // as start() does: the receiver's sticky broadcast
        controller.start().postCreate(null).resume().visible();
        Intent started = null;
        // Allows up to 600 rounds of 100 ms of looper time plus 100 ms of real sleep for the
        // worker threads, about a minute before giving up.
        for (int i = 0; i < 600 && started == null; i++, Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            started = shadowOf(activity).getNextStartedActivity();
        }
        // Prints "nothing" if the loop ended without seeing a start.
        System.out.println("started: " + (started == null ? "nothing" : started.getComponent().getClassName()));
        service.stop();
    }
}
