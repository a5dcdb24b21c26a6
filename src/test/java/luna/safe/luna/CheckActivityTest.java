/*
 * Drives CheckActivity under Robolectric by shaping the device through shadows: sensors, installed
 * packages, system properties, a battery broadcast and marker files in the app's data directory.
 * Each test then launches the screen, answers its permission request and waits for a verdict,
 * using RunApp's helpers. The clean device passes all ten checks. Each flagged test breaks one
 * condition of that device and asserts the message, the check result and the "n/10" count where
 * the run stopped. The fields app, controller and activity are shared by the helpers, which must
 * run in the order start, answer, then awaitEnd.
 */
package luna.safe.luna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CheckActivityTest {
    /**
     * This is the permission the screen is expected to request, and the one relaunch withdraws so
     * that a new screen has to ask for it again.
     */
    private static final String PERMISSION = "com.android.permission.GET_INSTALLED_APPS";

    /**
     * Holds the native-library directories made by libraries(); JUnit deletes them after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * Replaced by relaunch, so a test can run a second screen against the same device.
     */
    private ActivityController<CheckActivity> controller;
    /**
     * Null until start(), which is why close() checks for null before using it.
     */
    private CheckActivity activity;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(CheckActivity.class);
    }

    @After
    public void close() {
        // close() is called by several tests and then again by @After, and the isDestroyed guard
        // turns that second call into a no-op.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void screenOpensWithFingerprintAndWaits() {
        start();
        // Expects six rows of eight four-digit groups, each group followed by a space and each row
        // by a newline, which makes 48 groups in all.
        assertTrue(text(R.id.tvSystemDetails).matches("Fingerprint:\n((\\d{4} ){8}\n){6}"));
        assertEquals(app.getString(R.string.waiting_permission), text(R.id.tvMessage));
    }

    @Test
    public void permissionDeniedOnceWaitsAndDeniedForGoodFinishes() {
        start();
        // Denied while Android may still ask, so the screen only shows a toast and keeps waiting,
        // and no device details are filled in.
        answer(false, true);
        assertArrayEquals(new String[] {PERMISSION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("请在系统设置中手动开启读取应用列表权限", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.checking), text(R.id.tvMessage));
        assertEquals("", text(R.id.tvDeviceDetails));

        // Once the permission is granted, a new screen would be handed it without asking, so
        // relaunch denies it first.
        relaunch();
        start();
        // With askAgain false, the permission is denied for good, which leads to a second toast
        // and finish().
        answer(false, false);
        // The count includes the toast from the first screen, since both screens run within this
        // one test.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingBeforeTheTimerMakesNoRequest() {
        start();
        close();
        // answer() idles one second to let the timer fire, so idling two seconds after destroy
        // shows that a destroyed screen never posts its request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void cleanDevicePassesAllTen() throws IOException {
        cleanDevice();
        run();
        assertEquals(app.getString(R.string.normal_device), text(R.id.tvMessage));
        assertTrue(text(R.id.tvDeviceDetails).endsWith("\n10/10"));
        assertEquals("", text(R.id.tvCheckResult));
    }

    @Test
    public void evilAppStopsTheRunAtTheFirstCheck() throws IOException {
        cleanDevice();
        // Installed as a user app with no library directory, so only the package name can trip the
        // first check.
        install("com.omarea.vtools", false, null);
        assertFlagged("Found:Evil App", 1);
        assertEquals(app.getColor(R.color.luna_evil_red), ((ColorDrawable) activity.findViewById(R.id.root_layout).getBackground()).getColor());
        assertTrue(text(R.id.tvDeviceDetails).startsWith("Android "));
    }

    @Test
    public void suspiciousFileFlagIsFlagged() throws IOException {
        cleanDevice();
        // The mere existence of this file in the data directory is what makes the second check
        // fail.
        assertTrue(new File(app.getDataDir(), "hasSuspiciousFiles").createNewFile());
        assertFlagged("Found:Magisk", 2);
    }

    @Test
    public void x86AbiIsAnEmulator() throws IOException {
        cleanDevice();
        // Robolectric resets ShadowBuild between tests, so the x86_64 ABI leaks into no other
        // test.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        assertFlagged("Found:emulator 模拟器", 3);
    }

    @Test
    public void unlockedBootloaderIsFlaggedByBootStateOrOemUnlock() throws IOException {
        cleanDevice();
        ShadowSystemProperties.override("ro.boot.verifiedbootstate", "orange");
        assertFlagged("Found:Bootloader Unlocked", 4);
        // The first run left this file behind, as the assert shows. Deleting it makes the second
        // run depend on oem_unlock_allowed alone, with the boot state set back to green.
        assertTrue(new File(app.getDataDir(), "isBootloaderUnlocked").delete());

        ShadowSystemProperties.override("ro.boot.verifiedbootstate", "green");
        Settings.Global.putInt(app.getContentResolver(), "oem_unlock_allowed", 1);
        relaunch();
        assertFlagged("Found:Bootloader Unlocked", 4);
    }

    @Test
    public void fewerThanFifteenSensorsIsAnEmulator() throws IOException {
        cleanDevice();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // cleanDevice adds exactly 15 sensors, so removing one leaves 14, which is below the
        // limit.
        shadowOf(sensors).removeSensor(sensors.getSensorList(Sensor.TYPE_ALL).get(0));
        assertFlagged("Found:emulator 模拟器 - 未识别到传感器", 5);
    }

    @Test
    public void suspiciousNativeLibraryIsARootModule() throws IOException {
        cleanDevice();
        install("com.example.module", false, libraries("libshizuku.so"));
        assertFlagged("Found:Root Module", 6);
    }

    @Test
    public void closingDuringTheModuleScanEndsItsThreads() throws InterruptedException, IOException {
        cleanDevice();
        // 10000 files in one directory, shared by 400 packages, make the native-library scan slow
        // enough to be caught while it is still running.
        String[] names = new String[10000];
        for (int i = 0; i < names.length; i++) {
            names[i] = "libplain" + i + ".so";
        }
        String libraryDir = libraries(names);
        for (int i = 0; i < 400; i++) {
            install("com.example.large" + i, false, libraryDir);
        }
        start();
        answer(true, true);
        // Waits until the check thread waits for the scan while scan threads read libraries.
        Thread checks = null;
        List<Thread> scans = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        // Each pass takes a fresh snapshot of every thread's stack. It stops once one thread waits
        // on a latch inside hasSuspiciousDexModules and at least one thread is inside
        // hasNativeLib. The assert bounds the wait to 20 seconds.
        while (checks == null || scans.isEmpty()) {
            assertTrue(System.currentTimeMillis() < end);
            checks = null;
            scans.clear();
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                String stack = Arrays.toString(thread.getValue());
                if (stack.contains("CountDownLatch.await") && stack.contains("hasSuspiciousDexModules")) {
                    checks = thread.getKey();
                } else if (stack.contains("CheckActivity.hasNativeLib")) {
                    scans.add(thread.getKey());
                }
            }
        }
        // Destroys the screen mid-scan; every scan thread must then end within 5 seconds.
        close();
        for (Thread scan : scans) {
            scan.join(5000);
            assertFalse(scan.isAlive());
        }
        checks.join(20000);
    }

    @Test
    public void tooFewUserAppsIsFlagged() throws IOException {
        // userApps 7 installs user0 through user5, six apps, and the app itself makes seven, one
        // short of the clean device's eight.
        device(7, libraries("libyuv.so", "libc++_shared.so"));
        assertFlagged("被拉入黑名单或白名单", 7);
    }

    @Test
    public void noUserAppWithBothLibrariesIsFlagged() throws IOException {
        // Eight user apps, but the only library directory lacks libc++_shared.so. This also fails
        // check 7, so one check covers both the app count and the libraries.
        device(8, libraries("libyuv.so"));
        assertFlagged("被拉入黑名单或白名单", 7);
    }

    @Test
    public void noSimChargingAndFullIsAnEmulator() throws IOException {
        cleanDevice();
        // Sticky, so the screen can read the battery state at any later time: charging at level
        // 100 of scale 100, that is, full.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertFlagged("疑似主板机,模拟器", 9);
    }

    @Test
    public void magiskMountFlagIsFlagged() throws IOException {
        cleanDevice();
        // As with the other flag files, only the existence of this empty file matters.
        assertTrue(new File(app.getDataDir(), "seclabel").createNewFile());
        assertFlagged("模拟 Magisk模块调用 Magisk API成功", 10);
    }

    /** A device that passes every check: 15 sensors, 300 apps, 8 user apps, one with both libraries. */
    private void cleanDevice() throws IOException {
        device(8, libraries("libyuv.so", "libc++_shared.so"));
    }

    /**
     * Builds 15 accelerometers, 300 system packages and userApps user apps, of which only user0
     * carries libraryDir. For example, userApps 8 installs user0 through user6.
     */
    private void device(int userApps, String libraryDir) throws IOException {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        for (int i = 0; i < 15; i++) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        for (int i = 0; i < 300; i++) {
            // 150 packages start with com.android.system and 150 with com.vendor.system, all
            // flagged FLAG_SYSTEM.
            install((i < 150 ? "com.android.system" : "com.vendor.system") + i, true, null);
        }
        // This app is a user app too, so userApps - 1 are installed here.
        install("com.example.user0", false, libraryDir);
        for (int i = 1; i < userApps - 1; i++) {
            install("com.example.user" + i, false, null);
        }
    }

    /**
     * The FLAG_SYSTEM bit alone separates system apps from user apps here. A null libraryDir means
     * the package has no native libraries.
     */
    private void install(String name, boolean system, String libraryDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.nativeLibraryDir = libraryDir;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Each call makes a new folder, so packages from different calls never share files. The files
     * are empty because only their names matter.
     */
    private String libraries(String... names) throws IOException {
        File dir = folder.newFolder();
        for (String name : names) {
            assertTrue(new File(dir, name).createNewFile());
        }
        return dir.getPath();
    }

    private void start() {
        activity = controller.setup().get();
    }

    /** Closes the screen and builds a new one, which will have to ask for the permission again. */
    private void relaunch() {
        close();
        controller = Robolectric.buildActivity(CheckActivity.class);
        shadowOf(app).denyPermissions(PERMISSION);
    }

    /** Answers the permission request as the user; askAgain is whether Android may ask again. */
    private void answer(boolean allow, boolean askAgain) {
        // The XXPermissions stub reads this rationale flag to decide "never": askAgain false means
        // denied for good.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, askAgain);
        RunApp.answer(activity, allow);
    }

    /** Starts the screen, allows the permission and waits for the checks to end. */
    private void run() {
        start();
        answer(true, true);
        RunApp.awaitEnd(activity);
    }

    /** Runs the checks, then closes the screen, which waits for the check thread to stop. */
    private void assertFlagged(String description, int point) {
        // Runs the checks and closes the screen. The idle then runs what the check thread posted
        // before it stopped, so the asserts see the final texts.
        run();
        close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.evil_device), text(R.id.tvMessage));
        assertEquals(description, text(R.id.tvCheckResult));
        // For example, point 4 requires the details to end with "\n4/10".
        assertTrue(text(R.id.tvDeviceDetails).endsWith("\n" + point + "/10"));
    }

    private String text(int id) {
        return RunApp.text(activity, id);
    }
}
