package com.xy.zlinkactivationcode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;

/**
 * Starts MainActivity as the head unit would, under Robolectric: the folder named by -Dudisk is
 * mounted as a USB volume (none without it), and what the unit would show is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Without -Dudisk no volume is mounted, so the run takes the no-USB-disk path.
        String udisk = System.getProperty("udisk");
        if (udisk != null) {
            mount(app, new File(udisk));
        }
        run();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // The title and text of every posted notification are printed, not just the first.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // This is null when no popup was shown.
        if (popup != null) {
            TextView text = popupText(popup);
            // The colour is printed as ARGB, so Color.RED appears as #FFFF0000.
            System.out.printf("popup (colour #%08X): %s%n", text.getCurrentTextColor(), text.getText());
        }
    }

    /**
     * The folder is added to the shadow StorageManager as a mounted volume described as "udisk";
     * the tests pass the temporary folder here.
     */
    static void mount(Context context, File folder) {
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "udisk", folder, "udisk", UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).build());
    }

    /** Starts MainActivity and lets the main looper run for 3 s, since the popup is posted late. */
    static void run() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Child 0 of the popup's content view is the message; child 1 is the button that dismisses it.
     */
    static TextView popupText(PopupWindow popup) {
        return (TextView) ((ViewGroup) popup.getContentView()).getChildAt(0);
    }
}
