/*
 * Downloads an APK over HTTP into a folder under the app's external cache and then opens the
 * system installer for it. Binding starts the work. onCreate picks a timestamped file name and
 * clears older APKs, and onBind reads the url extra and starts a background thread. downloadApk
 * streams the response body to disk and posts progress to a main-thread Handler. That Handler
 * calls the registered ProgressListener and, on completion, installs the file named by the static
 * fileName.
 */
package com.selnotec.xiquku.serv;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.tool.DisplayUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadService extends Service {

    // 下载的文件名称
    public static String fileName;
    // 文件时间戳格式
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
    // 是否下载中
    public static boolean downloading = false;

    // 下载文件的根目录路径
    public static final String downloadDir = CoreApplication.appContext.getExternalCacheDir() + File.separator + "my_app_store_path";

    // 进度更新接口回调
    public interface ProgressListener {
        // 更新进度
        // @param progress 进度百分比，-1代表下载失败
        void onProgress(int progress);
    }

    // 下载方法
    private long downloadApk(String url, File targetFile) throws Exception {
        // Runs on the worker thread and returns the number of bytes written. Any exception,
        // including the one thrown for HTTP 404, propagates to startDownload, which posts the
        // failure message. The finally block disconnects, closes both streams and calls stopSelf
        // on success and on failure alike.
        long downloadSize = 0;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        HttpURLConnection connection = null;
        try {
            URL httpUrl = new URL(url);
            connection = (HttpURLConnection) httpUrl.openConnection();
            // The download is aborted by a timeout exception after ten seconds trying to connect
            // or twenty seconds waiting on a read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Read from the Content-Length header before the body; it is the divisor for every
            // percentage below.
            int totalSize = connection.getContentLength();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new Exception("fail!");
            }
            inputStream = connection.getInputStream();

            // false opens the file in overwrite mode rather than append mode.
            outputStream = new FileOutputStream(targetFile, false);   // 文件存在则覆盖掉
            byte buffer[] = new byte[2048];
            int readsize = 0;
            int lastProgress = 0;
            while ((readsize = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, readsize);
                downloadSize += readsize;  // 已下载字节数
                // 更新进度，是否大幅修改，不是则不通知
                if (lastProgress == 0 || (int) (downloadSize * 100 / totalSize) - 4 > lastProgress) {
                    // Reported progress rises by exactly 4 per qualifying chunk and trails the
                    // true percentage. The first chunk always reports 4. After that, a step
                    // happens only once the true percent exceeds lastProgress + 4. For example,
                    // with 100000 total bytes, reaching 9000 bytes gives 9 percent, 9 - 4 > 4
                    // holds, and 8 is sent.
                    lastProgress += 4;
                    // Posting through the main-looper Handler keeps listener calls off this worker
                    // thread; code 1 carries the percentage in arg1.
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = lastProgress;
                    handler.sendMessage(msg);
                }
            }
            // 完成通知
            handler.sendEmptyMessage(0);
            downloading = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            DisplayUtil.closeQuietly(inputStream, outputStream);
            stopSelf();
        }
        return downloadSize;
    }

    // 安装apk
    private void installApk() {
        // Rebuilds the path from downloadDir and the static fileName; if the file is missing,
        // nothing happens.
        File file = new File(downloadDir + File.separator + fileName);
        if (!file.exists()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Required because the activity is started from a Service context, which has no task of
        // its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From Android 7.0, file URIs cannot be handed to other apps. There, a FileProvider
        // content URI with this authority is used and the installer is granted read access; older
        // versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(getApplicationContext(), "com.selnotec.xiquku.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Bound to the main looper, so listener calls and installApk run on the UI thread. Code 0
     * means finished, 1 means progress in arg1, and -1 means failure; other codes are ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (progressListener != null) {
                        progressListener.onProgress(100);  // 下载完成，进度显示100
                    }
                    // Installation is attempted even when no listener is registered.
                    installApk();  // 下载完成，启动安装操作
                    break;
                case 1:
                    if (progressListener != null) {
                        progressListener.onProgress(msg.arg1);
                    }
                    break;
                case -1:
                    if (progressListener != null) {
                        progressListener.onProgress(-1);
                    }
                    break;
            }
        }
    };

    // 启动下载
    private void startDownload(final String url) {
        // The whole download runs on a new thread, keeping network I/O off the main thread.
        new Thread() {
            @Override
            public void run() {
                // 下载更新文件
                try {
                    // 下载之前确定目录是否存在；存在则删除其他apk文件
                    File dir = new File(downloadDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    } else {
                        // Repeats onCreate's cleanup on this thread, deleting every .apk except
                        // the current fileName.
                        for (File file : dir.listFiles()) {
                            if (!file.getName().equals(fileName) && file.getName().endsWith(".apk")) {
                                file.delete();
                            }
                        }
                    }
                    File file = new File(downloadDir + File.separator + fileName);

                    // 文件存在则先删除
                    if (file.exists()) {
                        file.delete();
                    }
                    downloadApk(url, file);
                } catch (Exception e) {
                    // Any failure, from directory setup or from the network, ends up here and
                    // becomes message -1.
                    e.printStackTrace();
                    // 下载失败
                    handler.sendEmptyMessage(-1);
                }
            }
        }.start();
    }

    /**
     * Created in onCreate and returned from every onBind.
     */
    private DownloadBinder binder;

    // 定义为内部类
    public class DownloadBinder extends Binder {
        /**
         * Lets a bound client reach the service instance directly, for example to call
         * setProgressListener.
         */
        public DownloadService getService(){
            return DownloadService.this;
        }
    }

    /**
     * Holds one listener. Setting a new one replaces the old one, and null silences progress
     * without stopping installation.
     */
    private ProgressListener progressListener;

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind starts a download of the url extra; the binder is returned at once while the
        // thread works.
        startDownload(intent.getStringExtra("url"));
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 后台下载，将downloading设为true
        downloading = true;
        // The millisecond timestamp gives each service instance a new file name, which lets the
        // loops below tell older APKs apart.
        fileName = "xiquku_" + dateFormat.format(new Date()) + ".apk";
        binder = new DownloadBinder();

        // 确定目录是否存在；存在则删除其他apk文件
        File dir = new File(downloadDir);
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            // The current name has no file yet, so in practice this deletes every earlier .apk in
            // the folder.
            for (File file : dir.listFiles()) {
                if (!file.getName().equals(fileName) && file.getName().endsWith(".apk")) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Lowers the flag even if the download thread is still running.
        downloading = false;
        super.onDestroy();
    }

}
