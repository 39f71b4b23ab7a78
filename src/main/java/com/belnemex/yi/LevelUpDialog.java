/*
 * Full-screen update prompt that lists release notes, then downloads the new APK and shows its
 * progress. The views are looked up in onCreate, which runs during the first show(), so callers
 * must call show() before initHttpView. Submit empties the download folder, switches the dialog to
 * progress mode and subscribes to an RxDownload mission on the main thread. When the computed
 * fraction reaches 1, the listener receives the saved file and the dialog dismisses itself.
 * Dismissal notifies the listener, and leaving the window disposes of the download subscription.
 */
package com.belnemex.yi;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.Utils;
import com.belnemex.yi.utils.BigDecimalUtils;
import com.belnemex.yi.utils.EmptyUtils;
import com.belnemex.yi.widget.NumberProgress;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zlc.season.rxdownload3.RxDownload;
import zlc.season.rxdownload3.core.Mission;
import zlc.season.rxdownload3.core.Status;

public class LevelUpDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {

    LinearLayout llvContent;
    TextView title,submit;
    ImageView cancel;

    NumberProgress progressView;//下载进度条
    ScrollView scrollView;
    private Context context;
    private String apkLink,versionCode;//下载链接
    private DownloadListener downloadListener;
    /**
     * Subscription to the running download; it stays null until submit is pressed.
     */
    private Disposable download;

    /**
     * Callbacks for the owner: the finished APK file, and every dismissal, including the one that
     * follows a completed download.
     */
    public interface  DownloadListener{

        void onDownloadComplete(File file);
        void onDismiss();
    }

    View content;

    public LevelUpDialog(@NonNull Context context) {
        super(context,R.style.DesignDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();

        setOnKeyListener(this);
    }

    private void initView() {
        // The layout is inflated with no parent, so the window size is set explicitly below.
        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_levelup, null);
        content = inflate.findViewById(R.id.content);
        title = inflate.findViewById(R.id.title);
        llvContent = inflate.findViewById(R.id.llv_content);
        scrollView = inflate.findViewById(R.id.scroll);
        submit = inflate.findViewById(R.id.submit);
        submit.setOnClickListener(this);
        cancel = inflate.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);

        progressView = inflate.findViewById(R.id.progress);
        setContentView(inflate);
        // Clears the window's own enter and exit animation, so the scale and fade in OpenAnimator
        // is the only visible entrance.
        getWindow().setWindowAnimations(0);
        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Must run after show(), because the views it writes to are assigned in onCreate. Each call
     * appends one row per string without clearing earlier rows, and an empty array adds no rows.
     * isForce only hides cancel; passing false does not bring it back.
     */
    public void initHttpView(String title, String[] strContent,String apkLink,boolean isForce,String versionCode) {
        this.versionCode = versionCode;
        this.apkLink = apkLink;
        this.title.setText(title);
        if (isForce){
            cancel.setVisibility(View.GONE);
        }
        int N = strContent.length;
        for (int i = 0;i < N;i++){
            View view = View.inflate(context, R.layout.view_levelup, null);
            TextView textView = view.findViewById(R.id.tx);
            textView.setText(strContent[i]);
            llvContent.addView(view);
        }
    }

    /**
     * Hides the notes and both buttons. Because back is also consumed, the user cannot close the
     * dialog while the download runs.
     */
    private void initDownView() {
        title.setText("新版本正在努力下载中\n请稍后！");
        scrollView.setVisibility(View.GONE);
        submit.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }



    @Override
    public void show() {
        super.show();
        // The animation starts after super.show(), because the first show runs onCreate, which
        // assigns content.
        OpenAnimator();
    }

    @Override
    public void dismiss() {
        // The listener is told after the window is dismissed. This also fires after a completed
        // download, because the progress handler calls dismiss().
        super.dismiss();
        if (EmptyUtils.isNotEmpty(downloadListener)){
            downloadListener.onDismiss();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // On dismiss and when the activity ends, the download stops.
        if (EmptyUtils.isNotEmpty(download)){
            download.dispose();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Every back key event, both down and up, is consumed, so back never closes the dialog;
        // other keys get the default handling.
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view id are ignored.
        switch (v.getId()){

            case R.id.cancel:
                dismiss();
                break;

            case R.id.submit:
                startApkDown();
                break;
        }
    }

    private void startApkDown() {
        // The path ends with a separator, so both File(dir) and File(apkSavePath, "yi.apk")
        // resolve inside the same folder.
        final String apkSavePath = getDefPathForDownload(Utils.getApp(), "Yi");
        File dir = new File(apkSavePath);
        if (!dir.exists()){
            dir.mkdirs();
        }
        // Empties the folder before yi.apk is written into it again, so files from an earlier
        // download do not remain.
        FileUtils.deleteFilesInDir(dir);
        initDownView();
        // Status events are moved to the main thread because the handler updates the progress view
        // and may dismiss the dialog.
        download = RxDownload.INSTANCE
                .create(new Mission(apkLink, "yi.apk", apkSavePath), true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Status>() {
                    @Override
                    public void accept(Status status) throws Exception {

                        long downloadSize = status.getDownloadSize();
                        long totalSize = status.getTotalSize();

                        String percent;
                        float fPro;
                        // A zero total is shown as 0% instead of being divided by.
                        if (totalSize == 0){
                            percent = "0";
                            fPro = 0;
                        }else {
                            // percent is the fraction times 100, truncated by the int cast. For
                            // example, 0.257 shows "25".
                            fPro = (float) BigDecimalUtils.divide(downloadSize,totalSize);
                            percent = "" + (int)BigDecimalUtils.multiplication(fPro,100);
                        }
                        progressView.setCurrentProgress(percent,fPro);
                        // Completion requires the fraction to equal exactly 1. With no listener
                        // set, the dialog stays open on a full bar.
                        if (EmptyUtils.isNotEmpty(downloadListener) && fPro == 1){
                            downloadListener.onDownloadComplete(new File(apkSavePath,"yi.apk"));
                            dismiss();
                        }
                    }
                });
    }

    /**
     * Builds "<root>/<package>/<fileName>/" with a trailing separator. The root is the external
     * storage directory when it is mounted, otherwise the app's private files directory. For
     * example, package com.belnemex.yi and "Yi" on mounted storage give "<external
     * root>/com.belnemex.yi/Yi/".
     */
    public static String getDefPathForDownload(Context context, String fileName) {
        String filepath = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            StringBuffer result = new StringBuffer();
            result.append(Environment.getExternalStorageDirectory().getPath());
            result.append(File.separator + context.getPackageName() + "/");
            result.append(fileName);
            result.append(File.separator);
            filepath = result.toString();
        } else {
            filepath = context.getFilesDir().getAbsolutePath() + File.separator + context.getPackageName() + File.separator + fileName + File.separator;
        }
        return filepath;
    }

    /**
     * 获取host
     */
    private String getHost(String uri) {

        String host = "";
        Pattern p = Pattern.compile("(?<=://)([\\w-]+\\.)+[\\w-]+(?<=/?)");
        Matcher matcher = p.matcher(uri);
        if (matcher.find()) {
            host = matcher.group();
        }
        return host;
    }

    /**
     * 获取链接的协议头
     */
    private String getHead(String uri) {
        String head = "";
        if (uri.startsWith("http://")) {
            head = "http://";
        } else if (uri.startsWith("https://")) {
            head = "https://";
        }
        return head;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Scales content from half to full size on both axes with a bounce, while fading it in from
     * transparent; all three animations play together for 1000 ms.
     */
    private void OpenAnimator() {
        ObjectAnimator mAnimatScaleX =
                ObjectAnimator.ofFloat(content, "scaleX", 0.5f, 1f);
        mAnimatScaleX.setDuration(1000);
        ObjectAnimator mAnimatScaleY =
                ObjectAnimator.ofFloat(content, "scaleY", 0.5f, 1f);
        mAnimatScaleY.setDuration(1000);
        ObjectAnimator mAnimatAlpha = ObjectAnimator.ofFloat(content, "alpha", 0f, 1f);
        mAnimatAlpha.setDuration(1000);

        mAnimatScaleX.setInterpolator(new BounceInterpolator());
        mAnimatScaleY.setInterpolator(new BounceInterpolator());

        AnimatorSet set = new AnimatorSet();
        set
                .play(mAnimatScaleX)
                .with(mAnimatScaleY)
                .with(mAnimatAlpha);
        set.start();
    }
}
