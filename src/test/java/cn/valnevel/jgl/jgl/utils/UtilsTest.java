/*
 * Robolectric tests for the Utils helpers: manifest metadata reads, per-version preferences, APK
 * installation through a FileProvider or a remote URL, the install-permission prompt with and
 * without a current activity, installing from a DownloadManager entry, byte masking over a range,
 * and small formatting helpers. setUp creates an empty APK file in external storage before each
 * test, so install paths point at a real file.
 */
package cn.valnevel.jgl.jgl.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.valnevel.jgl.jgl.R;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
  /**
   * MIME type every install intent must carry.
   */
  private static final String APK = "application/vnd.android.package-archive";
  /**
   * Remote fallback passed to each install call; tests only compare it with intent data.
   */
  private static final String URL = "https://example.invalid/app.apk";
  private Application app;
  private File apk;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Placed under external storage's Download folder, which the provider exposes under its
    // external root, as the content URI asserted below shows.
    apk = new File(Environment.getExternalStorageDirectory(), "Download/app.apk");
    apk.getParentFile().mkdirs();
    apk.createNewFile();
    // Robolectric gives each test its own external storage; FileProvider keeps the first one it saw.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    // sCache is a private static map, so it is cleared by reflection; otherwise a later test would
    // build URIs against an earlier test's storage root.
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  private void allowInstalls(boolean allowed) {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowed);
  }

  /**
   * The settings screen must be scoped to this app's package rather than opened for all apps.
   */
  private void assertSettingsIntent(Intent intent) {
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
    assertEquals(Uri.parse("package:cn.valnevel.jgl.jgl"), intent.getData());
  }

  @Test
  public void readsAppSettingsFromTheManifest() throws Exception {
    // Puts a meta-data entry into the installed package info that the shadow package manager hands
    // back.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData.putString("channel", "store");
    assertEquals("store", Utils.getMetaValue(app, "channel"));
    // A missing key, an empty key and a null context all yield an empty string rather than null.
    assertEquals("", Utils.getMetaValue(app, "missing"));
    assertEquals("", Utils.getMetaValue(app, ""));
    assertEquals("", Utils.getMetaValue(null, "channel"));
    assertEquals(Integer.valueOf(1), Utils.getAppId(app));
  }

  @Test
  public void keepsStatePerVersion() {
    // A fresh install starts as first run for this version with no recorded download id.
    assertTrue(Utils.isCurrentVersionFirstAppExt(app));
    assertEquals(0, Utils.getDownloadApkId(app));
    Utils.setCurrentVersionFirstAppExt(app, false);
    Utils.setDownloadApkId(app, 42);
    assertFalse(Utils.isCurrentVersionFirstAppExt(app));
    assertEquals(42, Utils.getDownloadApkId(app));

    // Changing versionName and versionCode makes both values return to their defaults, so the flag
    // and the download id are kept per app version.
    PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    info.versionName = "2.0";
    info.versionCode = 2;
    assertTrue(Utils.isCurrentVersionFirstAppExt(app));
    assertEquals(0, Utils.getDownloadApkId(app));
  }

  @Test
  public void installsThroughFileProviderOrOpensRemoteUrl() {
    allowInstalls(true);
    // With install permission granted, a file under external storage becomes a content URI from
    // the app's provider, with read permission granted to the installer.
    Utils.installApk(apk.getPath(), app, URL);
    Intent installer = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals(APK, installer.getType());
    assertEquals(Uri.parse("content://cn.valnevel.jgl.jgl.provider/external/Download/app.apk"), installer.getData());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // A file in the app's internal files directory gives no install intent; installApk starts a
    // view of the remote URL instead, and nothing else is started.
    Utils.installApk(new File(app.getFilesDir(), "app.apk").getPath(), app, URL);
    assertEquals(Uri.parse(URL), shadowOf(app).getNextStartedActivity().getData());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void asksForInstallPermissionInADialogOverTheActivity() {
    allowInstalls(false);
    // With install permission denied and a current activity on the React context, the prompt is a
    // dialog over that activity.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ReactApplicationContext context = new ReactApplicationContext(app);
    // onHostResume makes this activity the context's current activity.
    context.onHostResume(activity);
    Utils.installApk(apk.getPath(), context, URL);

    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The message names the app in quotes.
    assertTrue(((TextView) dialog.findViewById(R.id.tv_content)).getText().toString().contains("“jgl“"));
    // Confirming starts the unknown-sources settings for a result from the activity and dismisses
    // the dialog.
    dialog.findViewById(R.id.positive_button).performClick();
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertSettingsIntent(settings.intent);
    assertEquals(2019, settings.requestCode);
    assertFalse(dialog.isShowing());
  }

  @Test
  public void opensInstallSettingsWithoutAnActivity() {
    allowInstalls(false);
    // A plain Application and a React context with no current activity both start the settings
    // screen directly, which needs FLAG_ACTIVITY_NEW_TASK outside an activity.
    for (Context context : new Context[] {app, new ReactApplicationContext(app)}) {
      Utils.installApk(apk.getPath(), context, URL);
      Intent settings = shadowOf(app).getNextStartedActivity();
      assertSettingsIntent(settings);
      assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
  }

  @Test
  public void installsWhenAlreadyDownloaded() {
    allowInstalls(true);
    // Enqueues a download whose destination is the test APK, then records its id as the app's
    // pending download.
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(URL)).setDestinationUri(Uri.fromFile(apk));
    long id = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    ShadowDownloadManager.ShadowRequest download = shadowOf(request);
    Utils.setDownloadApkId(app, id);

    // The overload without an id reads the stored id and returns true while the download is
    // running; the query map exposes the remote and local URIs.
    download.setStatus(DownloadManager.STATUS_RUNNING);
    assertTrue(Utils.immediateInstallApkIfDownloaded(app));
    Map<String, Object> result = Utils.getDMQueryResultById(id, app);
    assertEquals(URL, result.get("uri"));
    assertEquals(Uri.fromFile(apk).toString(), result.get("localUri"));

    // A failed download, or an id the manager does not know, returns false, and an unknown id
    // gives an empty query map.
    download.setStatus(DownloadManager.STATUS_FAILED);
    assertFalse(Utils.immediateInstallApkIfDownloaded(app));
    assertTrue(Utils.getDMQueryResultById(id + 1, app).isEmpty());
    assertFalse(Utils.immediateInstallApkIfDownloaded(app, id + 1));

    // Once the download has succeeded and the file exists, the install intent is started; after
    // the file is deleted the same id returns false.
    download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    assertTrue(Utils.immediateInstallApkIfDownloaded(app, id));
    assertEquals(APK, shadowOf(app).getNextStartedActivity().getType());
    apk.delete();
    assertFalse(Utils.immediateInstallApkIfDownloaded(app, id));
  }

  @Test
  public void masksOnlyTheGivenRange() {
    // Indices 1 and 2 must change and be restored by decrypt, while 0 and 3 stay as they are.
    byte[] bytes = {1, 2, 3, 4};
    Utils.encrypt(bytes, 1, 2);
    assertEquals(1, bytes[0]);
    assertNotEquals(2, bytes[1]);
    assertNotEquals(3, bytes[2]);
    assertEquals(4, bytes[3]);
    Utils.decrypt(bytes, 1, 2);
    assertArrayEquals(new byte[] {1, 2, 3, 4}, bytes);
    // A null array must not throw.
    Utils.encrypt(null, 0, 1);
  }

  @Test
  public void helpers() {
    // An opaque colour prints alpha as 1.
    assertEquals("rgba(1,2,3,1)", Utils.colorToRGBA(Color.rgb(1, 2, 3)));
    assertEquals("1-a", Utils.format("%d-%s", 1, "a"));
    // dp2px scales by the display density, compared within a small tolerance.
    assertEquals(10 * app.getResources().getDisplayMetrics().density, Utils.dp2px(10), 0.001);
    assertEquals("b", Utils.strFromReadableMap(JavaOnlyMap.of("a", "b"), "a"));
    // A missing key gives an empty string.
    assertEquals("", Utils.strFromReadableMap(JavaOnlyMap.of("a", "b"), "c"));
    assertTrue(Utils.getRootExternalStorage().endsWith("/Android/data"));

    // With no running tasks the result is empty; after one task is set, its top activity's package
    // is returned.
    assertEquals("", Utils.getTopActivityPackage(app));
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName("com.example.other", "com.example.other.MainActivity");
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    assertEquals("com.example.other", Utils.getTopActivityPackage(app));
  }
}
