/*
 * Runs the app under Robolectric as if on a device. It restores the private files from
 * target/device and sets up the launcher activity. Then it gives every service the app starts its
 * start intents, idling the main looper between rounds. When nothing new has started for two
 * seconds, it copies the private files back and prints the visible text of the activity window,
 * then of a showing dialog and the latest toast. The services map sends later intents for a class
 * to the instance its first intent created.
 */
package com.selmevia.dnbradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part, under Robolectric: starts the launcher activity, runs each service that a
 * started intent names as Android would, keeps the app's private files in target/device between
 * runs, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Controllers keyed by fully qualified service class name; a service is created on its first
     * intent and kept, so later intents reach onStartCommand of that same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File device = new File("target/device");
        // Restored before the activity is built, so its onCreate already sees the files left by
        // the previous run.
        copy(device, app.getFilesDir());
        Activity activity = Robolectric.buildActivity(Shoutcastradio_1627271821_48ff644601.class).setup().get();
        // Runs the started services until the app has been quiet for two seconds.
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 2000; ) {
            // Each call removes and returns the oldest intent not yet taken, in the order the app
            // started them, so no intent is run twice.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                run(next);
                // Every new intent restarts the two-second window: intents taken at 0.3 s and 1.1
                // s end the loop near 3.1 s.
                quietSince = System.currentTimeMillis();
            }
            // The pause gives the IntentService and FileDownloader worker threads time to finish,
            // and idling the looper then runs what they posted to the main thread, such as local
            // broadcasts and AsyncTask results that may start further services.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Copied back only after the services went quiet, so files they wrote are there for the
        // next run.
        copy(app.getFilesDir(), device);
        System.out.println("== screen");
        print(activity.getWindow().getDecorView());
        // getLatestDialog is the last dialog created; it is printed only while it still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void run(Intent intent) throws Exception {
        // The intent must name a component; the class name is used both as the map key and for
        // Class.forName.
        String name = intent.getComponent().getClassName();
        System.out.println("service " + intent.getComponent().getShortClassName() + ": " + intent.getAction());
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        // withIntent sets the intent onStartCommand receives; flags are 0 and the start id is the
        // number of services created so far.
        service.withIntent(intent).startCommand(0, services.size());
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their text prints; empty texts are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth first in child order, so texts print in layout order rather than screen
            // position.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void copy(File from, File to) throws Exception {
        // listFiles is null when from does not exist, as on a first run without target/device;
        // then nothing is copied, but to is still created.
        File[] files = from.listFiles();
        to.mkdirs();
        for (int i = 0; files != null && i < files.length; i++) {
            // Only entries directly inside from are copied; REPLACE_EXISTING overwrites files that
            // an earlier copy left.
            Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
