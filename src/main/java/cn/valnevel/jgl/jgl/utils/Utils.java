/*
 * Static helpers for an Android app that hosts React Native. They read manifest meta-data, format
 * strings and colours, XOR byte ranges, and keep per-version flags in one private
 * SharedPreferences file. The upgrade path starts from a DownloadManager id stored under a key
 * that includes the current version code. It then queries that download's status and, when the
 * file is ready, calls installApk, which must pass canInstall before it launches the system
 * package installer. On Android O and later without install permission, canInstall shows a dialog
 * or opens the settings screen and returns false, so the install has to be triggered again once
 * the user allows it.
 */
package cn.valnevel.jgl.jgl.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.valnevel.jgl.jgl.MainApplication;
import cn.valnevel.jgl.jgl.R;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Utils {
  private static final char key = 'y';
  private static final String PREFRENCE_COMMON = "PREFRENCE_COMMON";
  private static final String KEY_CUR_VERSION_FIRST_APP_EXT = "KEY_CUR_VERSION_FIRST_APP_EXT";
  private static final String KEY_DOWNLOAD_APK_ID = "KEY_DOWNLOAD_APK_ID";
  private static final String ANDROID_DATA = "/Android/data";

  /**
   * Appends /Android/data to the shared external storage root, for example /storage/emulated/0
   * gives /storage/emulated/0/Android/data; nothing checks that the storage is mounted.
   */
  public static String getRootExternalStorage() {
    return Environment.getExternalStorageDirectory().getAbsolutePath() + ANDROID_DATA;
  }

  /**
   * Returns an empty string for a null context, an empty name, or a key absent from the meta-data;
   * a present key with a non-string value yields null from Bundle.getString, and
   * NameNotFoundException propagates to the caller.
   */
  static public String getMetaValue(Context context, String metaName) throws Exception{

    if (context == null) {return "";}
    if (TextUtils.isEmpty(metaName)) {return "";}

    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    if (null != appInfo) {
      if (appInfo.metaData != null) {
        if (appInfo.metaData.containsKey(metaName)) {
          return appInfo.metaData.getString(metaName);
        }
      }
    }
    return "";
  }
  /**
   * Bundle.getInt yields 0 when appId is missing, so null comes back only for a null context or
   * when the manifest has no meta-data at all.
   */
  static public Integer getAppId(Context context) throws PackageManager.NameNotFoundException {

    if (context == null) {return null;}

    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    if (null != appInfo) {
      if (appInfo.metaData != null) {
        return appInfo.metaData.getInt("appId");
      }
    }

    return null;
  }
  /**
   * Alpha is always written as 1, so any alpha in the colour is dropped; for example 0xFF336699
   * becomes rgba(51,102,153,1).
   */
  static public String colorToRGBA(int color) {
    return String.format(Locale.CHINA,"rgba(%d,%d,%d,1)", Color.red(color), Color.green(color), Color.blue(color));
  }
  /**
   * A fixed locale keeps the output independent of the device locale, which matters because the
   * preference keys below are built with it.
   */
  static public String format(String format, Object... o) {
    return String.format(Locale.CHINA, format, o);
  }

  /**
   * Changes arr in place; running decrypt over the same range afterwards restores the original
   * bytes.
   */
  static public void encrypt(byte[] arr, int offset, int length ) {
     modifyBytes(arr, offset, length);
  }

  static public void decrypt(byte[] arr, int offset, int length ) {
    modifyBytes(arr, offset, length);
  }

  // XOR is symmetric, so the same routine both encrypts and decrypts
  private static void modifyBytes(byte[] arr, int offset, int length) {
    if (arr == null) {
      return;
    }

    // Covers indices offset through offset+length-1 with no bounds check, so a range past the end
    // throws ArrayIndexOutOfBoundsException; for example byte 1 XOR 235 gives 234 (stored as -22),
    // and a second pass gives 1 again.
    for(int i = offset; i < offset + length; i++) {
      arr[i] ^= getKeyInt();
    }
  }

  private static int getKeyInt() {
    return 235;
  }

  /**
   * Every flag and download id in this class lives in this single private preferences file.
   */
  public static SharedPreferences getSharedPref(Context context) {
    return context.getSharedPreferences(PREFRENCE_COMMON, Context.MODE_PRIVATE);
  }

  /**
   * The key includes the version name, so after an update that changes versionName the flag reads
   * its default true again; version 2.1 reads KEY_CUR_VERSION_FIRST_APP_EXT_2.1.
   */
  public static boolean isCurrentVersionFirstAppExt(Context context) {
    String  versionName = getVersionName();
    return getSharedPref(context).getBoolean(getKeyCurVersionFirstAppExt(versionName), true);
  }

  public static void setCurrentVersionFirstAppExt(Context context, boolean b) {
    String versionName = getVersionName();
    getSharedPref(context).edit().putBoolean(getKeyCurVersionFirstAppExt(versionName), b).apply();
  }

  /**
   * Keyed by the installed version code, so an id saved by another build is not found; returns 0
   * when nothing was stored, and version code 12 reads KEY_DOWNLOAD_APK_ID_12.
   */
  public static long getDownloadApkId(Context context) {
    int versionCode = getVersionCode(context);
    return getSharedPref(context).getLong(format("%s_%d", KEY_DOWNLOAD_APK_ID, versionCode), 0);
  }
  public static void setDownloadApkId(Context context, long id) {
    int versionCode = getVersionCode(context);
    getSharedPref(context).edit().putLong(format("%s_%d", KEY_DOWNLOAD_APK_ID, versionCode), id).apply();
  }
  /**
   * Uses the application singleton, not a passed context; the v1.0 fallback applies only when the
   * package lookup throws.
   */
  private static String getVersionName() {
    Context appContext = MainApplication.getApp();
    String name = "v1.0";
    try {
      name = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return name;
  }

  /**
   * Gives an empty string instead of failing when the key is absent.
   */
  public static String strFromReadableMap(ReadableMap data, String key) {
    return data.hasKey(key) ? data.getString(key) : "";
  }

  private static String getKeyCurVersionFirstAppExt(String versionName) {
    return format("%s_%s", KEY_CUR_VERSION_FIRST_APP_EXT, versionName);
  }

  /**
   * Scales by the application's display density, so 10dp at density 2.0 gives 20px.
   */
  public static float dp2px(float dp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        dp, MainApplication.getApp().getResources().getDisplayMetrics());
  }

  /**
   * Prefers the app-specific external cache directory; otherwise it builds the conventional path
   * under external storage without creating it.
   */
  private static String getExternalCachesDirectory(Context context) {
    File extCacheDir = context.getExternalCacheDir();
    if (extCacheDir != null) {
      return extCacheDir.getAbsolutePath();
    }

    return String.format(Locale.CHINA, "%s/Android/data/%s/cache", getExternalStorageDirectoryPath(), context.getPackageName());
  }
  private static String getExternalStorageDirectoryPath() {
    return Environment.getExternalStorageDirectory().getAbsolutePath();
  }

  /**
   * Returns without installing whenever canInstall is false; that check may itself show a prompt
   * or open settings.
   */
  public static void installApk(String filePath, Context context,String remoteUrl) {
    if (!canInstall(context)) {
      return;
    }

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    File file = new File(filePath);

    // From Android N a file URI cannot be handed to another app, so a FileProvider content URI
    // with read permission is used; the authority must match a provider declared as the package
    // name plus .provider.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      try {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider",file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
      } catch (Exception e) {
        // getUriForFile throws when the file is outside the provider's configured paths; the
        // download URL is then handed to whatever app views it, or nothing happens if remoteUrl is
        // null.
        if (remoteUrl != null) {
          Intent intentOpenUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(remoteUrl));
          intentOpenUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          context.startActivity(intentOpenUrl);
        }
        return;
      }
    } else {
      intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    }

    context.startActivity(intent);
  }

  /**
   * Looks up the id saved for the current version code, 0 if none was saved.
   */
  public static boolean immediateInstallApkIfDownloaded(Context context) {
    return immediateInstallApkIfDownloaded(context, getDownloadApkId(context));
  }

  /**
   * True while the download is pending, running or paused, or once a finished file was passed to
   * installApk, even if installApk stops at the permission check; false for an unknown id, a
   * failed download or a missing file.
   */
  public static boolean immediateInstallApkIfDownloaded(Context context, long downloadApkId) {
    Map<String, Object> map = getDMQueryResultById(downloadApkId, context);
    if (map.size() > 0) {
      int status = (int) map.get("status");

      // 在下载,等待,暂停操作中
      if (status == DownloadManager.STATUS_PENDING
          || status == DownloadManager.STATUS_RUNNING
          || status == DownloadManager.STATUS_PAUSED) {
        return true;
      }

      if (status != DownloadManager.STATUS_SUCCESSFUL) {
        return false;
      }

      String localUri = (String) map.get("localUri");
      String uri = (String) map.get("uri");
      // localUri is a file URI string from DownloadManager, and its path part locates the
      // downloaded file.
      File file = new File(Uri.parse(localUri).getPath());

      if (file.exists()) {
        // 如果文件存在,则直接启动安装流程
        installApk(file.getAbsolutePath(), context, uri);
        return true;
      }
      return false;
    }

    return false;
  }

  /**
   * Returns an empty map when the id matches no row or the query throws, which callers treat as no
   * download; otherwise the map holds status, localUri, uri, progress and total, and finally
   * closes the cursor on every path.
   */
  public static Map<String, Object> getDMQueryResultById(long downloadId, Context context) {
    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterById(downloadId);
    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    Map<String, Object> map = new HashMap<>();
    Cursor cursor = null;
    try {
      cursor = downloadManager.query(query);
      if (cursor != null) {
        if (cursor.moveToNext()) {
          int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
          String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
          String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));

          int bytesDownloadSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
          int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

          map.put("status", status);
          map.put("localUri", localUri);
          map.put("uri", uri);
          map.put("progress", bytesDownloadSoFar);
          map.put("total", bytesTotal);
        }
      }
    } catch (Exception e) {
    } finally {
        if (cursor != null) {
          cursor.close();
        }
    }

    return map;
  }

  /**
   * True below Android O, where no per-app check is made, or when installs may already be
   * requested; every other branch prompts the user and returns false.
   */
  private static boolean canInstall(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return true;
    } else if (context.getPackageManager().canRequestPackageInstalls()) {
      return true;
    } else if (context instanceof ReactApplicationContext) {
      Activity activity = ((ReactApplicationContext) context).getCurrentActivity();
      if (activity != null) {
        String appName = "App";
        // Falls back to App if reading the label throws, for example when there is no label
        // resource and nonLocalizedLabel is null.
        try {
          ApplicationInfo info = context.getApplicationInfo();
          int labelRes = info.labelRes;
          if (labelRes == 0) {
            appName = info.nonLocalizedLabel.toString();
          } else {
            appName = context.getString(labelRes);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        Dialog alertDialog = new Dialog(activity);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.custom_upgrade_alert_dialog, null);
        if (layout != null) {
          Button positiveButton = layout.findViewById(R.id.positive_button);
          Button negativeButton = layout.findViewById(R.id.negative_button);
          TextView tvContent = layout.findViewById(R.id.tv_content);
          String content = "为了正常升级“" + appName + "“,请允许“" + appName + "“安装未知来源应用,本功能只限用于版本升级";
          tvContent.setText(content);
          ImageView closeButton = layout.findViewById(R.id.close_button);
          closeButton.setOnClickListener(view -> alertDialog.dismiss());
          // The positive button opens the settings screen and then dismisses; the install itself
          // is not retried here.
          positiveButton.setOnClickListener(view -> {
            openSettingUnknown(context);
            alertDialog.dismiss();
          });

          negativeButton.setOnClickListener(view -> alertDialog.dismiss());
        }
        // Clears the default window background so only the inflated layout is drawn.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(layout);
        alertDialog.show();
      } else {
        openSettingUnknown(context);
      }
    } else {
      // Without a React context or a current activity, the settings screen opens directly with no
      // dialog.
      openSettingUnknown(context);
    }

    return false;
  }

  /**
   * With a current activity the result returns to that activity's onActivityResult; otherwise the
   * new-task flag is needed because the screen is started from a non-activity context.
   */
  private static void openSettingUnknown(Context context) {
    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
    Activity activity = null;
    if (context instanceof ReactApplicationContext) {
      activity = ((ReactApplicationContext) context).getCurrentActivity();
    }

    if (activity != null) {
      activity.startActivityForResult(intent, 2019);
    } else {
      context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }

  /**
   * Returns null when the package lookup fails, and getVersionCode then yields 0.
   */
  private static PackageInfo getPackageInfo(Context context) {
    PackageInfo pkgInfo = null;

    PackageManager pm = context.getPackageManager();

    try {
      pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return pkgInfo;
  }

  private static int getVersionCode(Context context) {
    int versionCode = 0;
    PackageInfo packageInfo = getPackageInfo(context);
    if (packageInfo != null) {
      versionCode = packageInfo.versionCode;
    }
    return versionCode;
  }

  /**
   * Asks for at most one task, the most recent, and returns an empty string when the list is null
   * or empty; since Android 5.0 the call may report only the caller's own tasks.
   */
  public static String getTopActivityPackage(Context context) {
    ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
    if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
      return runningTaskInfos.get(0).topActivity.getPackageName();
    }
    return "";
  }

}
