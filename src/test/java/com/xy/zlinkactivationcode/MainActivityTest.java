/*
 * Robolectric tests that start MainActivity with a temporary folder mounted as a USB volume and
 * check how it activates the unit from code files on that volume. Each test lays out files under
 * the mounted folder, starts the activity through the Start helper, and then inspects the metazone
 * dwords 0x100D5 to 0x100D9, the system properties, the rewritten code files, and the toast,
 * notification and popup. The dwords live in a static store in the AtcMetazone stub, so blankUnit
 * zeroes them before every test; otherwise a dword left by an earlier test could make the unit
 * look already activated.
 */
package com.xy.zlinkactivationcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.SystemProperties;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.autochips.metazone.AtcMetazone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File udisk;

    @Before
    public void blankUnit() throws IOException {
        // Covers all five dwords the tests read: four for the code text and 0x100D9 for the number
        // stored with it.
        for (int address = 0x100D5; address <= 0x100D9; address++) {
            AtcMetazone.writeval(address, 0);
        }
        app = RuntimeEnvironment.getApplication();
        udisk = tmp.newFolder("udisk");
    }

    // Activation from the USB disk

    @Test
    public void activatesFirstFittingUnusedCode() throws IOException {
        // "X;y" is skipped because the semicolon marks a used code. The 17-character line is
        // skipped because four dwords hold only 16 characters. The 13-character line is the first
        // one that fits, and "NEXT8888" is left unused.
        File codes = write("a/car_play_code/codes.txt", "X;y\nABCDEFGHIJKLMNOPQ\nabcdefghijklm\nNEXT8888\n");
        mountAndRun();

        // The characters are packed four to a dword with the first one in the high byte, so "abcd"
        // becomes 0x61626364 and the lone 'm' becomes 0x6D.
        assertEquals(0x61626364, dword(0x100D5));
        assertEquals(0x65666768, dword(0x100D6));
        assertEquals(0x696A6B6C, dword(0x100D7));
        assertEquals(0x6D, dword(0x100D8));
        // 1339 is below 2048, so the 11-bit mask leaves it as 1339. This is the same number that
        // follows the colon in the persisted property.
        assertEquals(1339 & 0x7FF, dword(0x100D9));
        assertEquals("abcdefghijklm", SystemProperties.get("sys.zlink.regcode"));
        assertEquals("abcdefghijklm:1339", SystemProperties.get("persist.xy.zlink.regcode"));

        // The file is rewritten in place. Only the chosen line gains a ';' suffix, and the line
        // count and every other line stay unchanged.
        List<String> lines = Files.readAllLines(codes.toPath());
        assertEquals(4, lines.size());
        assertEquals("X;y", lines.get(0));
        assertEquals("ABCDEFGHIJKLMNOPQ", lines.get(1));
        assertTrue(lines.get(2), lines.get(2).startsWith("abcdefghijklm;"));
        assertEquals("NEXT8888", lines.get(3));

        String shown = "abcdefghijklm\n" + app.getString(R.string.preset);
        assertEquals(shown, onlyNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        TextView popup = Start.popupText(latestPopup());
        assertEquals(shown, popup.getText().toString());
        assertEquals(app.getColor(R.color.successful), popup.getCurrentTextColor());
    }

    @Test
    public void takesOnlyTxtFilesDirectlyInCodeFolderAtAnyDepth() throws IOException {
        // Only a .txt file placed directly inside a car_play_code folder counts. That folder may
        // sit at any depth, but subfolders and other extensions are ignored.
        File inner = write("x/y/z/car_play_code/sub/inner.txt", "INNER1\n");
        File csv = write("x/y/z/car_play_code/codes.csv", "CSV1\n");
        File txt = write("x/y/z/car_play_code/codes.txt", "GOOD1\n");
        mountAndRun();

        assertEquals("GOOD1", SystemProperties.get("sys.zlink.regcode"));
        assertTrue(read(txt).startsWith("GOOD1;"));
        assertEquals("INNER1\n", read(inner));
        assertEquals("CSV1\n", read(csv));
    }

    @Test
    public void usesOnlyFirstFileThatYieldsCode() throws IOException {
        File one = write("car_play_code/one.txt", "ONE1\n");
        File two = write("car_play_code/two.txt", "TWO2\n");
        mountAndRun();

        boolean oneUsed = read(one).startsWith("ONE1;");
        boolean twoUsed = read(two).startsWith("TWO2;");
        // The order in which the folder is listed is not fixed, so either file may be the one
        // used, but exactly one may be used.
        assertTrue(oneUsed != twoUsed);
        String code = oneUsed ? "ONE1" : "TWO2";
        assertEquals(code, SystemProperties.get("sys.zlink.regcode"));
        assertEquals(code + "\n" + app.getString(R.string.preset), Start.popupText(latestPopup()).getText().toString());
    }

    // An already activated unit

    @Test
    public void showsStoredCodeOnActivatedUnit() throws IOException {
        // 0x41424344 and 0x4546 spell "ABCD" and "EF". A non-zero code area marks the unit as
        // activated.
        AtcMetazone.writeval(0x100D5, 0x41424344);
        AtcMetazone.writeval(0x100D6, 0x4546);
        File codes = write("car_play_code/codes.txt", "NEW1\n");
        Start.mount(app, udisk);
        // The looper is not idled here, so the popup for an activated unit is expected at once
        // rather than after the delay.
        Robolectric.buildActivity(MainActivity.class).setup();

        TextView popup = Start.popupText(latestPopup());
        assertEquals("ABCDEF\n" + app.getString(R.string.already_activate), popup.getText().toString());
        assertEquals(Color.RED, popup.getCurrentTextColor());
        // An activated unit must leave the codes on the disk unused.
        assertEquals("NEW1\n", read(codes));
    }

    // What goes wrong

    @Test
    public void toastsWithoutUsbDisk() {
        Start.run();

        // This message is a fixed literal, not a string resource.
        assertEquals("===未插入u盘===", ShadowToast.getTextOfLatestToast());
        for (int address = 0x100D5; address <= 0x100D9; address++) {
            assertEquals(0, dword(address));
        }
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void reportsMissingCodeFile() throws IOException {
        // A codes file outside any car_play_code folder counts as no file at all.
        write("other/codes.txt", "CODE1\n");
        mountAndRun();

        String noFile = app.getString(R.string.no_file);
        assertEquals(noFile, ShadowToast.getTextOfLatestToast());
        assertEquals(noFile, onlyNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        TextView popup = Start.popupText(latestPopup());
        assertEquals(noFile, popup.getText().toString());
        assertEquals(Color.RED, popup.getCurrentTextColor());
    }

    @Test
    public void reportsUsedUpCodes() throws IOException {
        // Every line already carries a ';', so the codes are used up and the file must stay
        // byte-for-byte the same.
        File codes = write("car_play_code/codes.txt", "A1;x\nB2;y\n");
        mountAndRun();

        TextView popup = Start.popupText(latestPopup());
        assertEquals(app.getString(R.string.code_exhaust), popup.getText().toString());
        assertEquals(Color.RED, popup.getCurrentTextColor());
        assertEquals("A1;x\nB2;y\n", read(codes));
    }

    // The popup

    @Test
    public void buttonDismissesPopup() {
        // An empty disk still produces a popup, so the button can be tested without any code
        // files.
        mountAndRun();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());

        ((ViewGroup) popup.getContentView()).getChildAt(1).performClick();

        assertFalse(popup.isShowing());
    }

    /**
     * The volume has to be mounted before the activity starts, because the activity looks for
     * volumes when it starts.
     */
    private void mountAndRun() {
        Start.mount(app, udisk);
        Start.run();
    }

    private File write(String path, String text) throws IOException {
        File file = new File(udisk, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The stub returns 0 for an address that was never written.
     */
    private static int dword(int address) {
        int[] value = new int[1];
        AtcMetazone.readval(address, value);
        return value[0];
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Fails unless exactly one notification was posted.
     */
    private Notification onlyNotification() {
        List<Notification> all = notifications().getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private PopupWindow latestPopup() {
        return shadowOf(app).getLatestPopupWindow();
    }
}
