/*
 * Drives the update flow end to end under Robolectric: creating MainActivity runs the check, a
 * local UpdateServer answers it and serves the APK, and the asserts read dialogs, toasts, files
 * and started activities. The JVM's HTTP proxy points at that server, so its folder decides every
 * answer. The io scheduler becomes trampoline, so only main-thread deliveries wait until the
 * looper is idled. The package-manager shadow supplies the app's signature, an installer activity
 * and archive signatures.
 */
package com.belnemex.yi;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.nineoldandroids.animation.ValueAnimator;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.Scheduler;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LevelUpToolsTest {

    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Content is arbitrary: it is only compared byte for byte, and archive signatures come from
     * the shadow.
     */
    private static final byte[] APK = "apk bytes".getBytes(UTF_8);

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private Application app;
    private ShadowPackageManager pm;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        // Static state survives between tests here, so a version kept from an earlier test is
        // dropped first.
        LevelUpTools.cleanVersionCheckBean();
        // Robolectric empties the main looper between tests, stranding earlier animations.
        ValueAnimator.clearAllAnimations();
        // Requests and downloads end in line.
        RxJavaPlugins.setIoSchedulerHandler(new Function<Scheduler, Scheduler>() {
            @Override
            public Scheduler apply(Scheduler scheduler) {
                // subscribeOn(io) work now runs at once on the subscribing thread, while
                // observeOn(mainThread) results still queue on the looper.
                return Schedulers.trampoline();
            }
        });
        server = UpdateServer.start(served.getRoot());
        // Java's default proxy selector reads these, so http requests to any host, the API and the
        // APK link alike, reach the local server, which only looks at the path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        pm = shadowOf(app.getPackageManager());
        // A fake installer accepting ACTION_VIEW of APK data on content URIs, so the install
        // intent has an activity to resolve to.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallActivity");
        pm.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, APK_TYPE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        pm.addIntentFilterForActivity(installer, filter);
        // The app's own signature, compared against what archiveSignedWith registers for the
        // download.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Every field is a string, as VersionCheckBean reads them. After Java and JSON unescaping, the
     * message holds a literal backslash and n, not a newline, and the dialog still splits it into
     * two lines.
     */
    private static String version(String code, String level) {
        return "{\"version_code\":\"" + code + "\",\"title\":\"Yi " + code + "\",\"link\":\"http://www.appserver.example/yi.apk\","
                + "\"message\":\"Faster start\\\\nFewer bugs\",\"update_level\":\"" + level + "\"}";
    }

    /** Serves the version (none when null), starts the app and returns the dialog it shows. */
    private Dialog start(String versionJson) throws IOException {
        // An earlier version.json is never deleted, so any call wanting the status 0 answer must
        // come before the first write.
        if (versionJson != null) {
            Files.write(new File(served.getRoot(), "version.json").toPath(), versionJson.getBytes(UTF_8));
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the queued main-thread deliveries: the check result and any dialog it shows.
        shadowOf(getMainLooper()).idle();
        // Null when no dialog has been shown in this test.
        return ShadowDialog.getLatestDialog();
    }

    private Dialog download() throws IOException {
        // Must exist before the click starts the download.
        Files.write(new File(served.getRoot(), "yi.apk").toPath(), APK);
        Dialog dialog = start(version("104", "0"));
        dialog.findViewById(R.id.submit).performClick();
        // Delivers the download's progress and end, including the install check.
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    private File downloaded() {
        return new File(LevelUpDialog.getDefPathForDownload(app, "Yi"), "yi.apk");
    }

    private void archiveSignedWith(String signature) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature(signature)};
        // Keyed by the downloaded file's path; with no such entry the archive is refused, as
        // otherSignatureOrUnreadableArchiveIsRefused shows.
        pm.setPackageArchiveInfo(downloaded().getAbsolutePath(), archive);
    }

    private static String toast() {
        // Throws if no toast has been shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startShowsTheServedUpdate() throws IOException {
        // Level 1 hides cancel, and the two message parts become two rows.
        Dialog dialog = start(version("104", "1"));

        assertTrue(dialog.isShowing());
        assertTrue(LevelUpTools.hasCheckVersion());
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
        assertEquals("Yi 104", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        LinearLayout lines = dialog.findViewById(R.id.llv_content);
        assertEquals(2, lines.getChildCount());
        assertEquals("Faster start", ((TextView) lines.getChildAt(0)).getText().toString());
        assertEquals("Fewer bugs", ((TextView) lines.getChildAt(1)).getText().toString());
    }

    @Test
    public void notNewerOrFailedCheckShowsNothing() throws IOException {
        // status 0 (no version served), older, unparseable, a broken answer, then no server
        assertNull(start(null));
        assertNull(start(version("103", "0")));
        // A code that is not a whole number does not count as newer.
        assertNull(start(version("1.0.4", "0")));
        // Truncated JSON fails to parse and reaches the error path.
        assertNull(start("{\"version_code\":"));
        server.stop(0);
        assertNull(start(version("104", "0")));
        // No failed or not-newer check leaves a pending version.
        assertFalse(LevelUpTools.hasCheckVersion());
    }

    @Test
    public void cleanVersionCheckBeanDropsThePendingUpdate() throws IOException {
        start(version("104", "0"));
        LevelUpTools.cleanVersionCheckBean();
        assertFalse(LevelUpTools.hasCheckVersion());
    }

    @Test
    public void deniedStoragePermissionToastsAndShowsNoDialog() throws IOException {
        // Revoking one of the three is enough for the denied path.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);

        assertNull(start(version("104", "0")));
        assertEquals("权限申请失败！", toast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void dialogAnimatesSwallowsBackAndClosesOnCancel() throws IOException {
        Dialog dialog = start(version("104", "2"));
        View content = dialog.findViewById(R.id.content);
        // The entry animation has not run yet, so the content is still transparent.
        assertEquals(0f, content.getAlpha(), 0.01f);
        // Two seconds cover the entry animation, which ends at full alpha and scale 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1f, content.getAlpha(), 0.01f);
        assertEquals(1f, content.getScaleX(), 0.01f);

        // A full back press, down then up, must leave the dialog open.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void submitDownloadsTheApkAndCloses() throws IOException {
        // A leftover APK that the download must delete.
        File stale = new File(LevelUpDialog.getDefPathForDownload(app, "Yi"), "old.apk");
        stale.getParentFile().mkdirs();
        stale.createNewFile();

        Dialog dialog = download();

        assertFalse(stale.exists());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.submit).getVisibility());
        assertArrayEquals(APK, Files.readAllBytes(downloaded().toPath()));
        assertFalse(dialog.isShowing());
        // The one toast is the install check's refusal, since no archive signature is registered
        // here.
        assertEquals(1, ShadowToast.shownToastCount());

        // Dismissed before the looper runs, so its queued results must show no second toast.
        dialog = start(version("104", "0"));
        dialog.findViewById(R.id.submit).performClick();
        dialog.dismiss();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void matchingSignatureStartsTheInstaller() throws IOException {
        archiveSignedWith("0a0b");
        download();

        // The install goes through a FileProvider content URI with read permission granted.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.belnemex.yi.fileprovider", intent.getData().getAuthority());
        assertEquals(APK_TYPE, intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void otherSignatureOrUnreadableArchiveIsRefused() throws IOException {
        download();
        assertEquals("安装包校验失败！", toast());

        // Readable now, but signed differently from the app.
        archiveSignedWith("0c0d");
        download();
        // Toasts accumulate within a test: one refusal per download.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadPathFollowsExternalStorage() {
        // Mounted storage holds the folder; otherwise it moves to the app's files dir, named
        // package then app name in both cases.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/com.belnemex.yi/Yi/",
                LevelUpDialog.getDefPathForDownload(app, "Yi"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(app.getFilesDir().getAbsolutePath() + "/com.belnemex.yi/Yi/",
                LevelUpDialog.getDefPathForDownload(app, "Yi"));
    }
}
