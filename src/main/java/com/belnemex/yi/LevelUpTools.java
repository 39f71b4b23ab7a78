/*
 * Runs the in-app update flow. versionCheck fetches the latest version, and when its code is
 * higher than this build's, it stores the reply in a static field and requests phone-state and
 * storage permissions. The READ_EXTERNAL grant opens LevelUpDialog filled from that stored reply.
 * A finished download goes to the package installer only if the APK carries this app's package
 * name and the same signatures. hasCheckVersion and cleanVersionCheckBean let callers test or
 * reset the shared reply.
 */
package com.belnemex.yi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.joker.api.Permissions4M;
import com.joker.api.wrapper.ListenerWrapper;
import com.belnemex.yi.api.RetrofitApi;
import com.belnemex.yi.bean.VersionCheckBean;
import com.belnemex.yi.http.HttpCallBack;
import com.belnemex.yi.http.RxHelper;
import com.belnemex.yi.utils.EmptyUtils;
import com.belnemex.yi.utils.StringUtil;

import java.io.File;
import java.util.Arrays;

public class LevelUpTools {

    /**
     * Request codes paired by position with the three permissions in checkPermission; only the
     * READ_EXTERNAL grant triggers anything.
     */
    public static final int WRITE_EXTERNAL = 7;
    public static final int READ_EXTERNAL = 8;
    public static final int PHONE_STATE = 9;
    /**
     * Newest reply whose version beats this build. It is null until versionCheck finds one, or
     * after cleanVersionCheckBean, and showLevelUpDialog does nothing while it is null.
     */
    private static VersionCheckBean versionCheckBean;

    public static boolean hasCheckVersion(){
        return EmptyUtils.isNotEmpty(versionCheckBean);
    }

    public static void cleanVersionCheckBean(){
        versionCheckBean = null;
    }

    public static void versionCheck(final Activity activity){
        RetrofitApi.getInstance().versionCheck("2").compose(RxHelper.rxSchedulerHelper()).subscribe(new HttpCallBack<VersionCheckBean>() {
            @Override
            public void onSuc(VersionCheckBean data) {
                // Only a strictly higher code stores the reply; a reply of 103 against
                // VERSION_CODE 103 does nothing. Failures in onFail are dropped silently.
                if (StringUtil.toInt(data.getVersion_code(),0) > AppBuildConfig.VERSION_CODE){
                    versionCheckBean = data;
                    checkPermission(activity,true);
                }
            }

            @Override
            public void onFail(int failCode, String msg) {

            }
        });
    }

    /**
     * With isShowDialog false, the same permissions are requested but no dialog follows. A denial
     * of any code shows the same failure toast.
     */
    public static void checkPermission(final Activity activity,final boolean isShowDialog){
        Permissions4M.get(activity)
                .requestPermissions(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .requestCodes(PHONE_STATE,WRITE_EXTERNAL,READ_EXTERNAL)
                .requestListener(new ListenerWrapper.PermissionRequestListener() {
                    @Override
                    public void permissionGranted(int requestCode) {
                        switch (requestCode){

                            // The dialog depends on the READ_EXTERNAL grant alone; grants for the
                            // other codes take no action.
                            case READ_EXTERNAL:
                                if (isShowDialog){
                                    showLevelUpDialog(activity);
                                }
                                break;

                        }
                    }

                    @Override
                    public void permissionDenied(int requestCode) {
                        ToastUtils.showShort("权限申请失败！");
                    }

                    @Override
                    public void permissionRationale(int requestCode) {

                    }
                }).request();
    }

    private static void showLevelUpDialog(final Activity activity){
        if (!EmptyUtils.isEmpty(versionCheckBean)){

            final LevelUpDialog dialog = new LevelUpDialog(activity);

            dialog.setDownloadListener(new LevelUpDialog.DownloadListener() {

                @Override
                public void onDownloadComplete(File f) {
                    openFile(activity,f);
                }

                @Override
                public void onDismiss() {

                }
            });

            // show() must come before initHttpView, because the dialog's views are created in its
            // onCreate during the first show.
            dialog.show();
            String versionCode = versionCheckBean.getVersion_code();

            String title = versionCheckBean.getTitle();
            String apkLink = versionCheckBean.getLink();
            String[] strContent = {};
            boolean isForce = false;
            String message = versionCheckBean.getMessage();
            if (!TextUtils.isEmpty(message)){
                // The regex matches a literal backslash followed by n, not a newline. A message
                // "Fix A\nFix B" written with those two characters gives two note rows.
                strContent = message.split("\\\\n");
            }

            // update_level 1 makes the update forced, which hides cancel; any other value leaves
            // the update optional.
            if (StringUtil.toInt(versionCheckBean.getUpdate_level(),0) == 1){
                isForce = true;
            }
            dialog.initHttpView(title,strContent,apkLink,isForce,versionCode);
        }
    }

    /**
     * Accepts the APK only if its archive info parses, has at least one signature and has this
     * app's package name. Its signature array must also equal the installed app's array, element
     * by element and in the same order. Any failed check, including a NameNotFoundException for
     * the installed package, returns false.
     */
    private static boolean isSignedLikeThisApp(Activity activity, File file) {
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !activity.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void openFile(Activity activity,File file) {
        if (!isSignedLikeThisApp(activity, file)) {
            ToastUtils.showShort("安装包校验失败！");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces any existing flags rather than adding to them, so each branch ends
            // up with only its own single flag.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            data = FileProvider.getUriForFile(activity, "com.belnemex.yi.fileprovider", file);
            intent.setDataAndType(data, "application/vnd.android.package-archive");
        } else {
            data = Uri.fromFile(file);
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ActivityUtils.startActivity(intent);
    }
}
