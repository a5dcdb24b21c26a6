/*
 * Runs a fixed series of device-environment checks after a permission request and turns the screen
 * red when any of them reports a hit. onCreate shows a random digit block, then after one second
 * proceedToDetection asks for the installed-apps permission. Once it is granted,
 * startSecurityChecks walks the SecurityCheck values in declaration order on a background pool,
 * advances a progress counter and stops at the first check that returns true. performSecurityCheck
 * maps each value to a helper and posts that value's description to tvCheckResult. Many helpers
 * write marker files into the app data directory on a hit and report a hit from the marker alone
 * on later runs, so a detection persists until app data is cleared.
 */
package luna.safe.luna;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class CheckActivity extends AppCompatActivity {
    private static final String TAG = "CheckActivity";
    /**
     * Denominator of the progress text and the final value shown when every check passes; it
     * equals the number of SecurityCheck values, whose points run 1 to 10.
     */
    private static final int TOTAL_CHECK_POINTS = 10;
    private static final long DETECTION_TIMEOUT = 30000;
    /**
     * Twice the core count, so an 8-core device gets 16 threads; this sizes the activity pool and
     * caps the per-scan pool in hasSuspiciousDexModules.
     */
    private static final int MAX_THREADS = Runtime.getRuntime().availableProcessors() * 2;
    private static final Runtime runtime = Runtime.getRuntime();
    private static final int BUFFER_SIZE = 32 * 1024 * 1024;
    private static final int INITIAL_CAPACITY = 32 * 1024 * 1024;

    /**
     * Each entry is passed to new File exactly as written, and hasSuspiciousFiles counts a hit
     * only when the path both exists and is readable.
     */
    private static final String[] SUSPICIOUS_PATHS = {
            "这里是新手级 检测2",
            "/data/adb/magisk.db",
            "/data/adb/aSecurity.db",
            "/data/adb/modules/zygisk_lsposed",
            "/data/adb/modules/zygisksu",
            "/cache/magisk.log",
            "/cache/lmkd_opt.log",
            "/cache/writeback.log",
            "/data/swap_config.conf",
            "/sdcard/yc/uperf/cur_powermode",
            "/debug_ramdisk/magisk",
            "/debug_ramdisk/magiskinit",
            "/debug_ramdisk/magiskpolicy",
            "/data/local/tmp/shizuku",
            "/data/adb/modules/safetnet-fix",
            "/data/adb/modules/zygisk_lsposed",
            "/cache/magisk",
            "/data/adb/ksu/bin/",
            "/data/local/tmp/shizuku_starter"
    };

    /**
     * Lowercased and matched as substrings anywhere in each lowercased class name of a non-system
     * app, so a short entry can match many unrelated class names.
     */
    private static final String[] SUSPICIOUS_DEX_MODULES = {
            "这里是新手级 检测2",
            "com.topjohnwu.shared",
            "com.topjohnwu.magisk",
            "YouAreLoser.A3",
            "libmagiskboot.so",
            "libkernelsu.so",
            "libksud.so",
            "xposedmodule",
            "rikka.shizuku.a",
            "xposed_scope",
            "org.lsposed.lsparanoid"
    };

    /**
     * Exact package names resolved one by one through getPackageInfo; list order decides which
     * name findEvilPackage reports when several are installed.
     */
    private static final String[] EVIL_PACKAGES = {
            "这里是新手级 检测1",
            "com.android.xwkeyboard",
            "com.xiaowei.assistant",
            "com.xiaowei.aoamanager",
            "moe.shizuku.privileged.api",
            "icu.nullptr.applistdetector",
            "me.garfieldhan.holmes",
            "com.zhenxi.hunter",
            "io.github.huskydg.memorydetector",
            "io.github.vvb2060.mahoshojo",
            "io.github.vvb2060.nativedetector",
            "icu.nullptr.nativetest",
            "com.omarea.vtools",
            "io.github.huskydg.magisk",
            "com.tsng.dyhhvf",
            "com.shiuku.uninstaller",
            "io.github.huskydg.magisk",
            "com.byxiaorun.detector"
    };

    /**
     * Static, so it survives activity recreation within the process; keyed by APK path and holding
     * the dex verdict, and concurrent because several scan tasks write to it at once.
     */
    private static final Map<String, Boolean> dexScanCache = new ConcurrentHashMap<>();

    /**
     * Lowercased and matched as substrings against lowercased file names in each scanned app's
     * native library directory.
     */
    private static final String[] SUSPICIOUS_NATIVE_LIBS = {
            "这里是新手级 检测2",
            "io.sentry.z",          // Sentry
            "libmagiskboot.so",     // Magisk启动模块
            "libkernelsu.so",       // KernelSU内核模块
            "libksud.so",           // KernelSU守护进程
            "libmagisk64.so",       // Magisk 64位版本
            "libshizuku.so",        // Shizuku权限管理框架
            "xposedmodule",         // Xposed框架标识
            "xposed_scope"          // LSPosed作用域标识
    };

    // 必需的Native库列表
    private static final String[] REQUIRED_NATIVE_LIBS = {
            "libyuv.so",            // 图像处理库
            "libc++_shared.so"      // C++标准库
    };

    /**
     * Fixed pool of max-priority threads that runs the check sequence; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS, r -> {
        Thread t = new Thread(r);
        t.setPriority(Thread.MAX_PRIORITY);
        return t;
    });

    private TextView deviceDetailsView;
    private TextView messageView;
    /**
     * Bound to the main looper so the delayed start runs on the UI thread; onDestroy clears its
     * pending callbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the matched path, or a note that the marker file was found, after hasSuspiciousFiles
     * reports a hit.
     */
    private String foundSuspiciousPath = "";
    /**
     * Written by the native-library and dex scans from several pool threads, so with concurrent
     * hits the last writer wins.
     */
    private String foundDexModule = "";
    private TextView tvCheckResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);

        deviceDetailsView = findViewById(R.id.tvDeviceDetails);
        messageView = findViewById(R.id.tvMessage);
        tvCheckResult = findViewById(R.id.tvCheckResult);

        // Runs before the delayed post so the fingerprint and waiting message appear at once,
        // before the permission dialog.
        initializeUI();

        // The runnable sets the checking text right after request() returns, not after the grant,
        // so that text is shown while the dialog is still open.
        handler.postDelayed(() -> {
            proceedToDetection();
            messageView.setText(getString(R.string.checking));
        }, 1000);
    }

    private void initializeUI() {
        // 1.显示随机生成的指纹
        ((TextView) findViewById(R.id.tvSystemDetails)).setText("Fingerprint:\n" + generateRandomNumbers(192));

        // 2.显示提示信息
        messageView = findViewById(R.id.tvMessage);
        messageView.setText(getString(R.string.waiting_permission)); // 等待权限授予
    }

    /**
     * 申请权限后进入检测
     */
    private void proceedToDetection() {
        // 检查并申请 GET_INSTALLED_APPS 权限
        XXPermissions.with(this)
                .permission("com.android.permission.GET_INSTALLED_APPS")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // Checks start only when every requested permission was granted; a partial
                        // grant leaves the screen waiting.
                        if (all) {
                            // 权限已授予，开始检测
                            messageView.setText(getString(R.string.checking));
                            startSecurityChecks();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // never is true when the user chose not to be asked again: a long toast,
                        // then the activity closes. Otherwise only a short toast appears and the
                        // activity stays open.
                        if (never) {
                            // 用户选择"不再询问"，提示并关闭页面
                            Toast.makeText(CheckActivity.this, "请在系统设置中手动开启读取应用列表权限", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(CheckActivity.this, "请在系统设置中手动开启读取应用列表权限", Toast.LENGTH_SHORT).show();
                       }
                    }
                });
     }

    private void startSecurityChecks() {
        // Resets the counter to 0/TOTAL_CHECK_POINTS on the UI thread before the background
        // sequence begins.
        updateDeviceInfo(0);

        CompletableFuture.runAsync(() -> {
            // Runs in enum declaration order; the counter shows a check's point before it runs, so
            // "3/10" is displayed while the processor check is in progress.
            for (SecurityCheck check : SecurityCheck.values()) {
                updateDeviceInfo(check.point);
                // The first hit ends the sequence: the fail screen is shown, later checks never
                // run and the counter stays at that check's point.
                if (performSecurityCheck(check)) {
                    updateFailUI();
                    return;
                }

            }

            // Reached only when all ten checks returned false; it shows the normal-device text and
            // 10/10.
            runOnUiThread(() -> {
                messageView.setText(getString(R.string.normal_device));
                updateDeviceInfo(TOTAL_CHECK_POINTS);
            });
        }, executor);
    }

    /**
     * Turns each helper's answer into a boolean; finder methods that return a String count as a
     * hit when non-null. On a hit, the check's description is posted to tvCheckResult.
     */
    private boolean performSecurityCheck(SecurityCheck check) {
        try {
            boolean result;
            switch (check) {
                case EVIL_APPS:
                    result = findEvilPackage() != null;
                    if (result) showCheckResult(check.description);
                    return result;
                case SUSPICIOUS_FILES:
                    result = hasSuspiciousFiles();
                    if (result) showCheckResult(check.description);
                    return result;
                case X86_PROCESSOR:
                    result = isX86Processor();
                    if (result) showCheckResult(check.description);
                    return result;
                case BOOTLOADER:
                    result = isBootloaderUnlocked();
                    if (result) showCheckResult(check.description);
                    return result;
                case SENSOR_COUNT:
                    // Flags a device reporting fewer than MIN_SENSOR_COUNT sensors of any type;
                    // for example, 12 sensors is below 15 and is flagged.
                    result = getSensorCount() < MIN_SENSOR_COUNT;
                    if (result) showCheckResult(check.description);
                    return result;
                case DEX_MODULES:
                    result = hasSuspiciousDexModules();
                    if (result) showCheckResult(check.description);
                    return result;
                case APP_COUNT:
                    // checkAppCount returns 1 for flagged and 0 otherwise.
                    result = checkAppCount() == 1;
                    if (result) showCheckResult(check.description);
                    return result;
                case ROOT_STATUS:
                    result = findRootEvidence() != null;
                    if (result) showCheckResult(check.description);
                    return result;
                case EMULATOR:
                    result = findEmulatorTrait() != null;
                    if (result) showCheckResult(check.description);
                    return result;
                case MOUNT_CHECK:
                    result = checkMounts() != null;
                    if (result) showCheckResult(check.description);
                    return result;
                // Reached only by a SecurityCheck value that has no case above; such a value
                // counts as a pass.
                default:
                    return false;
            }
        } catch (Exception e) {
            // Any exception escaping a helper is logged, and the check is treated as passed so the
            // sequence continues.
            Log.e(TAG, "Error performing security check: " + check.description, e);
            return false;
        }
    }

    private void updateDeviceInfo(int point) {
        // Posts to the UI thread because startSecurityChecks calls it from pool threads; the text
        // is release, brand and kernel version, then "point/10" on a second line.
        runOnUiThread(() -> {
            String details = String.format("Android %s / %s %s\n%d/%d",
                    Build.VERSION.RELEASE,
                    Build.BRAND,
                    System.getProperty("os.version", "unknown"),
                    point,
                    TOTAL_CHECK_POINTS);
            deviceDetailsView.setText(details);
        });
    }

    private void updateFailUI() {
        runOnUiThread(() -> {
            // Changes only the background colour and message; tvCheckResult was already set by
            // showCheckResult.
            RelativeLayout rLayout = findViewById(R.id.root_layout);
            rLayout.setBackgroundColor(getResources().getColor(R.color.luna_evil_red));
            messageView.setText(getString(R.string.evil_device));
        });

    }

    /**
     * Boolean form of findEvilPackage: true as soon as any listed name resolves, false after all
     * throw NameNotFoundException.
     */
    private boolean hasEvilApps() {
        PackageManager pm = getPackageManager();
        for (String pkg : EVIL_PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }

    // 检查是否存在可疑文件
    private boolean hasSuspiciousFiles() {
        // The marker check comes first, so once a hit has been recorded, later runs report it
        // without probing any path.
        try {
            // 首先检查是否存在检测标记文件
            File checkFile = new File(getApplicationContext().getDataDir(), "hasSuspiciousFiles");
            if (checkFile.exists()) {
                foundSuspiciousPath = "Found previous detection flag";
                return true;
            }

            for (String path : SUSPICIOUS_PATHS) {
                File file = new File(path);
                // A path that exists but cannot be read by this app is skipped and is not a hit.
                if (file.exists() && file.canRead()) {
                    foundSuspiciousPath = path;
                    
                    // 创建检测标记文件
                    try {
                        // A failure to create the marker is only logged; the current hit is still
                        // returned.
                        if (!checkFile.exists()) {
                            checkFile.createNewFile();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error creating hasSuspiciousFiles flag file", e);
                    }
                    
                    return true;
                }
            }
        } catch (Exception e) {
            // Errors outside the per-path loop, such as getDataDir failing, make the check report
            // no hit.
            Log.e(TAG, "Error checking suspicious files", e);
        }
        return false;
    }

    private boolean hasSuspiciousDexModules() {
        // Collects non-system packages not under com.google. or com.android., then scans each on
        // its own pool task: native libraries first, then dex classes. It waits at most five
        // seconds for the tasks.
        try {
            File checkFile = new File(getApplicationContext().getDataDir(), "hasSuspiciousDexModules");
            // 首先检查是否存在检测标记文件
            if (checkFile.exists()) {
                foundDexModule = "Found previous detection flag";
                return true;
            }

            PackageManager pm = getPackageManager();
            // Lists every installed application visible to this app; the GET_INSTALLED_APPS
            // request in proceedToDetection runs before this.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            // 跳过系统应用和 com.google./com.android. 开头的包名
            List<ApplicationInfo> filteredPackages = packages.stream()
                    .filter(pkg -> {
                        // 跳过系统应用
                        if ((pkg.flags & ApplicationInfo.FLAG_SYSTEM) != 0) return false;
                        // 跳过已知安全包名
                        return !pkg.packageName.startsWith("com.google.")
                                && !pkg.packageName.startsWith("com.android.");
                    })
                    .collect(Collectors.toList());

            // 创建自定义线程池
            ExecutorService executor = Executors.newFixedThreadPool(Math.min(filteredPackages.size(), MAX_THREADS));

            // One count per candidate package. With no candidates the pool size is Math.min(0,
            // MAX_THREADS) = 0, which newFixedThreadPool rejects with IllegalArgumentException;
            // the outer catch then returns false.
            CountDownLatch latch = new CountDownLatch(filteredPackages.size());
            // Shared by all tasks so a hit in one task lets tasks that start later skip their
            // work.
            AtomicBoolean found = new AtomicBoolean(false);

            for (ApplicationInfo pkg : filteredPackages) {
                executor.submit(() -> {
                    try {
                        // A task that starts after a hit returns at once, but the finally block
                        // still counts it down.
                        if (found.get()) return; // 快速退出

                        // 先检查native库
                        if (hasNativeLib(pkg)) {
                            found.set(true);
                            // 创建检测标记文件
                            createFlagFile();
                            return;
                        }
                        // 再检查dex
                        if (hasSuspiciousDex(pkg)) {
                            found.set(true);
                            // 创建检测标记文件
                            createFlagFile();
                        }
                    } finally {
                        // Counting down in finally keeps the latch accurate when a task returns
                        // early or throws.
                        latch.countDown();
                    }
                });
            }

            // 最多等待5秒
            try {
                // Returns after five seconds even if tasks are unfinished; its own result is
                // ignored, so only hits found within that window count.
                latch.await(5, TimeUnit.SECONDS);
            } finally {
                // shutdownNow interrupts running scans; tasks that ignore the interrupt may still
                // finish later and write flag files after this method has returned.
                executor.shutdownNow();
            }
            // Reports whether any task set the flag before the wait ended.
            return found.get();

        } catch (Exception e) {
            Log.e(TAG, "Error scanning modules", e);
            return false;
        }
    }

    /**
     * 创建检测标记文件
     */
    private void createFlagFile() {
        // Writes the marker that hasSuspiciousDexModules checks first on its next run;
        // createNewFile does nothing when the file exists, so concurrent callers end with one
        // file.
        try {
            File checkFile = new File(getApplicationContext().getDataDir(), "hasSuspiciousDexModules");
            if (!checkFile.exists()) {
                checkFile.createNewFile();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating hasSuspiciousDexModules flag file", e);
        }
    }


    private boolean hasNativeLib(ApplicationInfo pkg) {
        // One marker for all packages: once it exists, the first package scanned reports true
        // immediately, whatever its own libraries are.
        try {
            // 首先检查是否存在检测标记文件
            File checkFile = new File(getApplicationContext().getDataDir(), "hasNativeLib");
            if (checkFile.exists()) {
                foundDexModule = "Found previous native lib detection flag";
                return true;
            }

            // A null nativeLibraryDir makes new File throw, which the catch below turns into
            // false.
            File libDir = new File(pkg.nativeLibraryDir);
            if (libDir.exists() && libDir.isDirectory()) {
                // 按文件名过滤可疑库
                File[] files = libDir.listFiles((dir, name) -> {
                    // Both sides are lowercased, so a file named "LIBKSUD.so" matches the
                    // "libksud.so" entry.
                    String lowerName = name.toLowerCase();
                    for (String lib : SUSPICIOUS_NATIVE_LIBS) {
                        if (lowerName.contains(lib.toLowerCase())) {
                            foundDexModule = pkg.packageName + ":" + name;
                            
                            // 创建检测标记文件
                            try {
                                if (!checkFile.exists()) {
                                    checkFile.createNewFile();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error creating hasNativeLib flag file", e);
                            }
                            
                            return true;
                        }
                    }
                    return false;
                });
                // listFiles returns null on an I/O error, and that case counts as no hit.
                return files != null && files.length > 0;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private boolean hasSuspiciousDex(ApplicationInfo pkg) {
        DexFile dexFile = null;
        try {
            // 首先检查是否存在检测标记文件
            File checkFile = new File(getApplicationContext().getDataDir(), "hasSuspiciousDex");
            // As with the native-library marker, one existing marker makes every package report a
            // hit without opening its APK.
            if (checkFile.exists()) {
                foundDexModule = "Found previous dex detection flag";
                return true;
            }

            String apkPath = pkg.sourceDir;

            // 检查缓存
            Boolean cached = dexScanCache.get(apkPath);
            // A cached verdict for this APK path skips reopening and rescanning it, whether it was
            // true or false.
            if (cached != null) {
                return cached;
            }

            // DexFile reads the class list of the APK at sourceDir; entries() yields fully
            // qualified class names.
            dexFile = new DexFile(pkg.sourceDir);

            Enumeration<String> entries = dexFile.entries();
            while (entries.hasMoreElements()) {
                String entry = entries.nextElement().toLowerCase();
                for (String module : SUSPICIOUS_DEX_MODULES) {
                    // Any listed string found anywhere in the lowercased class name is a hit; the
                    // scan stops at the first match.
                    if (entry.contains(module.toLowerCase())) {
                        foundDexModule = entry;
                        // The positive verdict is cached before the marker is written, so a marker
                        // failure does not lose it.
                        dexScanCache.put(apkPath, true);
                        
                        // 创建检测标记文件
                        try {
                            if (!checkFile.exists()) {
                                checkFile.createNewFile();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error creating hasSuspiciousDex flag file", e);
                        }
                        return true;
                    }
                }
            }

            // False is cached only after every entry was checked; an exception skips caching, so a
            // later scan tries the APK again.
            dexScanCache.put(apkPath, false);
        } catch (Exception ignored) {
        } finally {
            // Closed in finally so the dex handle is released on every path, including early
            // returns.
            if (dexFile != null) {
                try {
                    dexFile.close();
                } catch (Exception ignored) {}
            }
        }
        return false;
    }

    private boolean isX86Processor() {
        // Any supported ABI starting with "x86", including x86_64, marks the device.
        return Arrays.stream(Build.SUPPORTED_ABIS)
                .anyMatch(abi -> abi.startsWith("x86"));
    }

    private boolean isBootloaderUnlocked() {
        // Three sources in order: the marker, the verified-boot state property, then the
        // OEM-unlock setting. Only a hit from the property or the setting writes the marker.
        try {
            // 首先检查是否存在检测标记文件
            File checkFile = new File(getApplicationContext().getDataDir(), "isBootloaderUnlocked");
            if (checkFile.exists()) {
                return true;
            }

            // 检查verified boot状态
            String verifiedBootState = getSystemProperty("ro.boot.verifiedbootstate", "");
            // Verified-boot "orange" means an unlocked bootloader and "yellow" a custom
            // verification key. "green", or the empty default when the property can't be read,
            // passes.
            if (verifiedBootState.contains("orange") || verifiedBootState.contains("yellow")) {
                // 创建检测标记文件
                try {
                    if (!checkFile.exists()) {
                        checkFile.createNewFile();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error creating isBootloaderUnlocked flag file", e);
                }
                return true;
            }

            // 检查OEM解锁设置
            if (isOemUnlockEnabled()) {
                // 创建检测标记文件
                try {
                    // Same marker as the verified-boot branch, so either cause makes future runs
                    // report a hit.
                    if (!checkFile.exists()) {
                        checkFile.createNewFile();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error creating isBootloaderUnlocked flag file", e);
                }
                return true;
            }

            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error checking bootloader state", e);
            return false;
        }
    }


    private boolean checkSensorCount() {
        // True means the device has at least MIN_SENSOR_COUNT sensors, the reverse sense of the
        // SENSOR_COUNT test in performSecurityCheck.
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        return sensorList.size() >= MIN_SENSOR_COUNT;
    }

    private boolean hasLowAppCount() {
        // Compares the total installed count, system and user together, against MIN_TOTAL_APPS; a
        // device with 80 apps is flagged.
        try {
            PackageManager pm = getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            int count = packages.size();
            // The toast is posted to the UI thread because this may be called off the main thread.
            runOnUiThread(() -> {
                Toast.makeText(CheckActivity.this, String.format("Installed apps: %d", count), Toast.LENGTH_LONG).show();
            });
            boolean result = count < MIN_TOTAL_APPS;
            if (result) {
                try {
                    File checkFile = new File(getApplicationContext().getDataDir(), "hasLowAppCount");
                    if (!checkFile.exists()) {
                        checkFile.createNewFile();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error creating hasLowAppCount flag file", e);
                }
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error checking app count", e);
            // A failure to list packages counts as a hit, not a pass.
            return true;
        }
    }

    private boolean isDeviceRooted() {
        // The marker is consulted first; the three probes then run in order and stop at the first
        // true result.
        try {
            // 首先检查是否存在检测标记文件
            File checkFile = new File(getApplicationContext().getDataDir(), "isDeviceRooted");
            if (checkFile.exists()) {
                return true;
            }

            boolean isRooted = checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
            
            // 如果检测到root，创建检测标记文件
            if (isRooted) {
                try {
                    if (!checkFile.exists()) {
                        checkFile.createNewFile();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error creating isDeviceRooted flag file", e);
                }
            }
            
            return isRooted;
        } catch (Exception e) {
            Log.e(TAG, "Error checking root status", e);
            return false;
        }
    }

    private boolean checkRootMethod1() {
        // Existence alone is enough here, unlike hasSuspiciousFiles, which also requires read
        // access.
        String[] paths = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su"
        };
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean checkRootMethod2() {
        Process process = null;
        try {
            // Runs which with the argument su; if that binary is absent, exec throws and the probe
            // reports false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any first line of output counts as found; the process's exit status is never read.
            return in.readLine() != null;
        } catch (Exception e) {
            return false;
        } finally {
            if (process != null) {
                // Destroying the process ends it on every path, including when readLine throws.
                process.destroy();
            }
        }
    }

    private boolean checkRootMethod3() {
        String buildTags = Build.TAGS;
        // Build.TAGS containing "test-keys" marks a build signed with test keys; a null tag string
        // passes.
        return buildTags != null && buildTags.contains("test-keys");
    }

    // 生成随机数字串，每4位一个空格，每32位换行
    private String generateRandomNumbers(int count) {
        // Display only: the digits vary on every launch and carry no device data.
        Random random = new Random();
        StringBuilder numbers = new StringBuilder();

        for (int i = 0; i < count; i++) {
            numbers.append(random.nextInt(10));
            // Checking (i + 1) gives 1-based positions, so count 8 yields "1234 5678 " with a
            // space after each fourth digit.
            if ((i + 1) % 4 == 0) numbers.append(' ');
            // Every 32nd digit is followed by both a space and a newline, so each line ends in a
            // trailing space.
            if ((i + 1) % 32 == 0) numbers.append('\n');
        }

        return numbers.toString();
    }

    private String getSystemProperty(String key, String defaultValue) {
        try {
            // SystemProperties is reached through reflection; any failure, including a missing
            // class or method, is logged and returns defaultValue.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class, String.class);
            return (String) getMethod.invoke(null, key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "Error getting system property: " + key, e);
            return defaultValue;
        }
    }

    private boolean isOemUnlockEnabled() {
        try {
            // The global setting oem_unlock_allowed defaults to 0 when absent, so only an explicit
            // 1 counts as enabled.
            return Settings.Global.getInt(getContentResolver(),
                    "oem_unlock_allowed", 0) == 1;
        } catch (Exception e) {
            Log.e(TAG, "Error checking OEM unlock status", e);
            return false;
        }
    }

    /**
     * Returns the first listed package that resolves, in array order, or null when none is
     * installed.
     */
    private String findEvilPackage() {
        PackageManager pm = getPackageManager();
        for (String pkg : EVIL_PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0);
                return pkg; // 找到恶意包，返回包名
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }

    private int getSensorCount() {
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Counts sensors of every type, including composite and virtual ones that the framework
        // reports.
        return sensorManager.getSensorList(Sensor.TYPE_ALL).size();
    }

    /**
     * Same path list as checkRootMethod1, but returns the first existing path so a non-null result
     * marks a hit.
     */
    private String findRootEvidence() {
        String[] paths = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su"
        };
        for (String path : paths) {
            if (new File(path).exists()) {
                return path; // 找到可疑文件路径，返回路径
            }
        }
        return null;
    }

    private String findEmulatorTrait() {
        StringBuilder traits = new StringBuilder();

        // 检查 无 SIM 卡
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // An empty or null network operator name counts as no SIM, which also covers a device with
        // a SIM and no network registration.
        String operatorName = telephonyManager.getNetworkOperatorName();
        boolean isNoSim = operatorName == null || operatorName.isEmpty();
        if (isNoSim) {
            traits.append("无SIM卡");
        }

        // 检查 检测到正在充电, 电量 100%
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean isCharging = false;
        boolean batteryFull = false;

        if (batteryIntent != null) {
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            // BATTERY_STATUS_FULL also counts as charging, since a full battery on power reports
            // that status.
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Float division keeps fractions: level 199 of scale 200 gives 99.5, which is not
            // full, while 100 of 100 gives 100 and is full.
            batteryFull = level != -1 && scale != -1 && (level * 100 / (float) scale) >= 100;
        }

        // 仅当无SIM卡、充电中且电量100%同时满足时判定
        if (isNoSim && isCharging && batteryFull) {
            // Inside this block both flags are already true, so the returned text is the no-SIM
            // label followed by both suffixes.
            if (isCharging) {
                traits.append(" + 充电中");
            }
            if (batteryFull) {
                traits.append(" + 电量100%");
            }
            return traits.toString();
        }

        return null;
    }

    private int checkAppCount() {
        // Counts system, user and "android"-named packages and looks for a user app carrying the
        // required native libraries. Any failed condition flags the device, returning 1; a pass
        // returns 0.
        try {
            PackageManager pm = getPackageManager();

            int userCount = 0;
            int systemCount = 0;
            int androidCount = 0;
            boolean hasValidNativeLib = false;

            List<ApplicationInfo> packages = pm.getInstalledApplications(
                    PackageManager.GET_META_DATA);
            for (ApplicationInfo pkg : packages) {
                // 检查系统应用
                if ((pkg.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    systemCount++;
                } else {
                    userCount++;
                    // Library directories are read only until the first user app that has all the
                    // required libraries is found.
                    if (!hasValidNativeLib && hasRequiredNativeLibs(pkg)) {
                        hasValidNativeLib = true;
                    }
                }
                // 检查 Android 应用
                if (pkg.packageName.toLowerCase().contains("android")) {
                    androidCount++;
                }
            }


            // Worked example: 20 user apps, 160 "android" names, required libraries present and
            // 250 system apps gives a total of 270, below 300, so the device is flagged.
            boolean result =
                    userCount < MIN_USER_APPS ||                         // 用户应用少于8个
                            androidCount < MIN_ANDROID_APPS ||     // Android应用少于150个
            !hasValidNativeLib ||                 // 缺少必需的native库
                    (systemCount + userCount < MIN_TOTAL_ALL_APPS); // 总应用少于300个
            if (result) {
                try {
                    // The marker is written on a hit, but this method does not read it before
                    // counting.
                    File checkFile = new File(getApplicationContext().getDataDir(), "getInstalledAppCount");
                    if (!checkFile.exists()) {
                        checkFile.createNewFile();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error creating getInstalledAppCount flag file", e);
                }
            }

            return result ? 1 : 0;

        } catch (Exception e) {
            Log.e(TAG, "Error counting apps", e);
            // A failure during counting returns 1, so it is treated as a hit.
            return 1;
        }
    }

    private boolean hasRequiredNativeLibs(ApplicationInfo pkg) {
        // Passes only when every entry in REQUIRED_NATIVE_LIBS appears as an exact file name,
        // compared case-insensitively, in the app's native library directory.
        try {
            File libDir = new File(pkg.nativeLibraryDir);
            if (!libDir.exists() || !libDir.isDirectory()) {
                return false;
            }

            // A null listing, from an I/O error, is a miss.
            File[] libs = libDir.listFiles();
            if (libs == null) {
                return false;
            }

            Set<String> libNames = Arrays.stream(libs)
                    .map(File::getName)
                    .map(String::toLowerCase)
                    .collect(Collectors.toSet());

            return Arrays.stream(REQUIRED_NATIVE_LIBS)
                    .map(String::toLowerCase)
                    .allMatch(libNames::contains);

        } catch (Exception e) {
            return false;
        }
    }

   /**
     * 检查系统挂载信息中是否存在 Magisk 模块
     * @return 如果找到相关模块，返回非空字符串；否则返回 null
     */

    private String checkMounts() {
        // The marker is named "seclabel"; when it exists, a fixed message is returned without
        // reading the mount table.
        try {
            // 首先检查是否存在检测标记文件
            File checkFile = new File(getApplicationContext().getDataDir(), "seclabel");
            if (checkFile.exists()) {
                return "Found previous mount detection flag";
            }

            // /proc/mounts lists the mounts visible in this process's mount namespace, one per
            // line.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
            StringBuilder findings = new StringBuilder();
            String line;
            int lineNumber = 0;
            boolean foundSuspicious = false;
            // A single lowercase keyword compared against each lowercased line.
            String[] keywords = new String[]{"magisk"};

            while ((line = reader.readLine()) != null) {
                lineNumber++;
                for (String keyword : keywords) {
                    if (line.toLowerCase().contains(keyword.toLowerCase())) {
                        // Each matching line is recorded with its 1-based line number, one finding
                        // per line.
                        findings.append("第 ").append(lineNumber).append(" 行: ").append(line).append("\n");
                        foundSuspicious = true;
                        break; // 找到一个关键词就够了，跳出内部循环
                    }
                }
            }
            reader.close();

            // findings is non-empty exactly when foundSuspicious was set, so the marker is written
            // whenever findings are returned.
            if (findings.length() > 0) {
                // 如果找到可疑挂载项，创建检测标记文件
                try {
                    if (foundSuspicious && !checkFile.exists()) {
                        checkFile.createNewFile();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error creating seclabel file", e);
                }
                return findings.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any read error is printed and treated as no finding.
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Sets tvCheckResult on the UI thread.
     */
    private void showCheckResult(String message) {
        // Posted to the UI thread because performSecurityCheck runs on pool threads.
        runOnUiThread(() -> {
            tvCheckResult.setText(message);
        });
    }


    /**
     * Thresholds for the app count and sensor checks; checkAppCount reads MIN_USER_APPS,
     * MIN_ANDROID_APPS and MIN_TOTAL_ALL_APPS.
     */
    private static final int MIN_USER_APPS = 8;        // 最少用户应用数
    private static final int MIN_SYSTEM_APP_COUNT = 100;     // 最少系统应用数
    private static final int MIN_ANDROID_APPS = 150;        // 最少Android相关应用数
    /**
     * Read by hasLowAppCount against the total number of installed packages.
     */
    private static final int MIN_TOTAL_APPS = 100;         // 最少总应用数
    /**
     * Used by getSensorCount's caller in performSecurityCheck and by checkSensorCount.
     */
    private static final int MIN_SENSOR_COUNT = 15;         // 最少传感器数
    /**
     * Compared with the sum of system and user packages in checkAppCount.
     */
    private static final int MIN_TOTAL_ALL_APPS = 300;      // 最少所有应用总数


    /**
     * Declaration order is run order, and each point equals its position plus one, which drives
     * the "n/10" progress text.
     */
    private enum SecurityCheck {
        EVIL_APPS(1, "Found:Evil App"),                      // 1. 检测已知的恶意应用包名
        SUSPICIOUS_FILES(2, "Found:Magisk"),                // 2. 检测与风险相关的文件
        X86_PROCESSOR(3, "Found:emulator 模拟器"),                     // 3. 检测是否使用了模拟器
        BOOTLOADER(4, "Found:Bootloader Unlocked"),                  // 4. 检测Bootloader是否已解锁
        SENSOR_COUNT(5, "Found:emulator 模拟器 - 未识别到传感器"),                     // 5. 检测可用传感器数量是否过少
        DEX_MODULES(6, "Found:Root Module"),                // 6. 检测是否存在风险模块
        APP_COUNT(7, "被拉入黑名单或白名单"),                          // 7. 检测应用安装数量是否异常
        ROOT_STATUS(8, "Found:Root"),                       // 8. 检测设备是否具有Root权限
        EMULATOR(9, "疑似主板机,模拟器"),                             // 9. 检测设备是否为模拟器环境
        MOUNT_CHECK(10, "模拟 Magisk模块调用 Magisk API成功"); // 10. 检测系统挂载状态是否异常

        /**
         * Progress value shown while this check runs, or left on screen if it fails.
         */
        final int point;
        /**
         * Text posted to tvCheckResult when this check reports a hit.
         */
        final String description;

        SecurityCheck(int point, String description) {
            this.point = point;
            this.description = description;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running check sequence; the wait then blocks the main thread
        // for up to one second.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
            try {
                // 等待线程池完全关闭
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    Log.w(TAG, "Executor did not terminate in time");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that awaitTermination cleared when it threw.
                Thread.currentThread().interrupt();
            }
        }
        if (handler != null) {
            // Removes the pending one-second start so the permission request never runs after
            // destruction.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
