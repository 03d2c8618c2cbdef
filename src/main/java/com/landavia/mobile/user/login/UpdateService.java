/*
 * Downloads an app update APK in the background, shows its progress in a status-bar notification
 * and opens the package installer when the file is ready. onStartCommand reads the request from
 * the intent, builds a target path named after the server version, registers the request id in the
 * static serviceSet and starts or reuses a Downloader keyed by URL. The Downloader reports back
 * through handler, which refreshes the notification and any open DownTipActivity, then installs
 * the file and clears the id. When serviceSet becomes empty the service stops itself, and the
 * static methods let other classes pause, reset or cancel the current download.
 */
package com.landavia.mobile.user.login;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.landavia.lib.android.downloader.Downloader;
import com.landavia.mobile.user.R;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class UpdateService extends Service {

    //下载状态
    public static int STATE = 0;
    /*** 下载器 */
    public static Downloader downloader;
    /**
     * Ids of requests in progress; a start whose serviceId is already here is ignored, and the
     * service stops once the set is empty. Being static, it lives as long as the process, not the
     * service instance.
     */
    public static HashSet<Integer> serviceSet = new HashSet<Integer>();
    /*** 按下载地址存放下载器*/
    private Map<String, Downloader> downloaders = new HashMap<String, Downloader>();

    private NotificationManager updateNotificationManager = null;
    private Notification updateNotification = null;
    private PendingIntent updatePendingIntent = null;
    private Intent updateIntent = null;

    /**
     * Kept as a field so updateProgress edits the same layout that initNotification built.
     */
    private RemoteViews rViews;


    public static DownTipActivity downTipActivity = null;  //用于与被遮挡了的DownTipActivity对话。

    /**
     * Appended either to the external storage root or to the app cache directory.
     */
    public static String LANDAVIA_CACHE_UPDATE_PATH = "/landavia/cache/update/userapp";
    /**
     * Overwritten by every start intent, so the handler always works with the most recent
     * request's values.
     */
    public String appName , downLoadUrl , versionStr , filePath;
    public int serverVersion;
    /**
     * Doubles as the notification id.
     */
    private int serviceId;

    /**
     * Returns the update directory, using external storage when it is mounted and the cache
     * directory otherwise, and creates it with its parents if missing.
     */
    private String getDirectoryPath()
    {
        String dirPath = "";
        File dir = null;
        boolean isHasSDcard = false;

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            isHasSDcard = true;
            dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else
        {
            dirPath = getCacheDir().getAbsolutePath();
        }

        if(isHasSDcard)
        {
            dirPath = dirPath.toString() + LANDAVIA_CACHE_UPDATE_PATH;
        }
        else
        {
            dirPath = dirPath.toString() + LANDAVIA_CACHE_UPDATE_PATH;
        }
        dir = new File(dirPath);
        if(!dir.exists())
        {
            dir.mkdirs();
        }

        return dirPath;
    }

    /**
     * A start carrying both appName and the URL extra starts one download. The file is named after
     * serverVersion, so version 123 goes to the update directory as 123.apk. Every branch returns
     * the superclass result.
     */
    @Override
    public int onStartCommand(Intent it, int flags, int startId) {
        // 进程被杀后系统重启服务时不带intent
        if (it == null) {
            return super.onStartCommand(it, flags, startId);
        }
        appName = it.getStringExtra("appName");
        downLoadUrl = it.getStringExtra("install_apk_name");
        // Without this extra every request gets id 100, so a second such request counts as a
        // repeat.
        serviceId = it.getIntExtra("serviceId", 100);
        serverVersion = it.getIntExtra("serverVersion", 0);
        versionStr = it.getStringExtra("versionStr");
        filePath = getDirectoryPath() + "/" + serverVersion + ".apk";
        if ((appName != null) && (downLoadUrl != null)) {
            // A repeated id leaves the running download and its notification untouched.
            if(serviceSet.size() != 0 && serviceSet.contains(serviceId))
            {
                Log.i("UpdateService","重复下载" + appName + "应用,取消服务");
                return super.onStartCommand(it, flags, startId);
            }
            // Registered before the notification and the download start, so clearServiceSet can
            // later find and cancel this id.
            serviceSet.add(serviceId);
            initNotification(serviceId);
            startDownload(downLoadUrl, filePath, 1);
            return super.onStartCommand(it, flags, startId);
        } else {
            // A missing name or URL only shows a failure toast; no id is registered.
            Toast.makeText(this, appName+"应用下载失败", Toast.LENGTH_LONG).show();
            return super.onStartCommand(it, flags, startId);
        }
    }


    /**
     * Created during construction, so it runs on the main thread's looper. It is handed to each
     * Downloader in startDownload and dispatches on msg.what.
     */
    public Handler handler = new Handler() {
        String resultLocalfile;
        // Highest percentage shown so far. The UI is refreshed only when the percentage rises, so
        // a download causes at most about 100 notification updates.
        int tempProgress = 0;

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    STATE = 3;
                    Map<String, Object> objMap = (Map<String, Object>) msg.obj;
                    int downloadSize = (Integer) objMap.get("compeleteSize");
                    int appSize = (Integer) objMap.get("appSize");
                    // Multiplying by 100L forces long arithmetic, so sizes above about 21 MB don't
                    // overflow int. For example, 5,120,000 of 10,240,000 bytes gives 50.
                    int progress = (int) (downloadSize * 100L / appSize);
                    int length = (Integer) objMap.get("length");

                    if(tempProgress < progress)
                    {
                        tempProgress = progress;
                        updateProgress(appSize,  downloadSize, progress, serviceId);
                        if(downTipActivity != null)
                        {
                            downTipActivity.updateUI(progress, versionStr);
                        }
                    }
                    break;
                // Here msg.obj carries the local file path. The downloader record is deleted and
                // reset before the install, and clearing the id may stop the service.
                case 4:
                    STATE = 2;
                    saveStatus();
                    Toast.makeText(UserApplication.getInstance(), "下载完成!", Toast.LENGTH_LONG).show();
                    resultLocalfile = msg.obj.toString();
                    if(downTipActivity != null)
                    {
                        downTipActivity.finish();
                    }
                    UpdateService.downloadDelete(downLoadUrl);
                    UpdateService.downloadReset();
                    downloadComplete(resultLocalfile, serviceId);
                    break;
                // Only the notification is cancelled; the downloader and serviceSet are left as
                // they are.
                case 5: //中断下载
                    Toast.makeText(UserApplication.getInstance(), "下载中断!", Toast.LENGTH_LONG).show();
                    if(downTipActivity != null)
                    {
                        downTipActivity.finish();
                    }
                    updateNotificationManager.cancel(serviceId);
                    break;
                // Clears the preference flag. If the target file already holds the server version,
                // it is installed directly without downloading again; otherwise nothing more
                // happens.
                case 6:
                    saveStatus();
                    if(isDownLoadBefore(filePath))
                    {
                        STATE = 2;
                        Toast.makeText(UserApplication.getInstance(), "已经存在新版本!", Toast.LENGTH_LONG).show();
                        if(downTipActivity != null)
                        {
                            downTipActivity.finish();
                        }
                        UpdateService.downloadDelete(downLoadUrl);
                        UpdateService.downloadReset();
                        installApk(filePath);
                        clearServiceSet(serviceId);
                    }
                    break;
            }
        }
    };

    /**
     * Reuses the Downloader already mapped to this URL, or creates one bound to the local file,
     * thread count, this service and handler. Either way it becomes the static downloader. If it
     * is not already downloading, older versioned files are removed first, then the download
     * starts.
     */
    private void startDownload(String urlstr, String localfile, int threadcount) {
        /*
           * *******************************************************************************
           * 先看看这文件是不是存在downloaders中，如果存在，则取
           * 如果不存在，则创建一个downloader，且此downloader绑定到这个urlstr中
           * ********************************************************************************
           * */
        downloader = downloaders.get(urlstr);
        if (downloader == null) {
            downloader = new Downloader(urlstr, localfile, threadcount, this, handler);
            downloaders.put(urlstr, downloader);
        }

        /*
           * ********************************************************************************
           * 有下载器，并且此下载器不是下载状态，则开始下载该文件，状态根据handler返回
           * 判断是否安装
           * ********************************************************************************
           * */
        if (downloader.isdownloading()) {
            /*
               * ****************************************
               * 这里要加一个toast，为已经开始下载呀
               * ****************************************
               * */
        } else {
            clearOldUpdateFile(getDirectoryPath() , serverVersion, downloader, urlstr);
            downloader.download();
        }
    }

    /**
     * 准备进度条
     */
    private void initNotification(int notification_id) {
        // Builds a progress notification with a 0–100 bar at 0 and FLAG_NO_CLEAR, so the user
        // can't swipe it away while the download runs. Tapping it opens DownTipActivity.
        Log.i("UpdateService", "prepareNotification()");
        updateNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        updateNotification = new Notification(R.drawable.down, "正在下载 ：" + appName, System.currentTimeMillis());//这个图标将在状态栏中显示

        //定义下拉通知栏时要展现的内容信息
        rViews = new RemoteViews(getPackageName(), R.layout.notify_download_layout);
        rViews.setProgressBar(R.id.dl_progress, 100, 0, false);
        rViews.setTextViewText(R.id.dl_tv, "正在下载 ：" + appName + ",进度：0%");
        updateNotification.contentView = rViews;
        updateNotification.flags |= Notification.FLAG_NO_CLEAR;

        // The request's URL, path and version reach DownTipActivity through its static fields, not
        // through extras on updateIntent.
        DownTipActivity.downLoadUrl = downLoadUrl;
        DownTipActivity.filePath = filePath;
        DownTipActivity.versionStr = versionStr;

        updateIntent = new Intent(this, DownTipActivity.class);
        updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
        updateNotification.contentIntent = updatePendingIntent;

        updateNotificationManager.notify(notification_id, updateNotification);

    }

    /**
     * 更新通知
     */
    protected void updateProgress(int appSize, int downloadSize, int progress, int notification_id) {
        // Mirrors the percentage into DownTipActivity, then rescales the bar to bytes (max
        // appSize, current downloadSize), which gives the same fill as the percentage.
        DownTipActivity.dlProgress = progress;
        //更新状态
        rViews.setProgressBar(R.id.dl_progress, appSize, downloadSize, false);
        rViews.setTextViewText(R.id.dl_tv, "正在下载 ：" + appName + ",进度：" + progress + "%");
        updateNotification.contentView = rViews;
        updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
        // At 100% the flags are replaced rather than combined. This drops FLAG_NO_CLEAR so the
        // notification can be dismissed, and the default sound plays.
        if (progress == 100) {
            updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
            updateNotification.defaults = Notification.DEFAULT_SOUND;
        }

        updateNotification.contentIntent = updatePendingIntent;
        updateNotificationManager.notify(notification_id, updateNotification);
    }


    /**
     * 下载完毕后安装并清除服务
     */
    protected void downloadComplete(String result, int notification_id) {
        Log.i("UpdateService", "onPostExecute()");

        // A null path skips the install, but the id is still cleared.
        if (result != null) {
            installApk(result);
        }

        clearServiceSet(notification_id);

    }

    /**
     * 清除服务serviceSet
     */
    private void clearServiceSet(int notification_id) {
        // Only a registered id has its notification cancelled and is removed; the emptiness check
        // below runs for any id.
        if (serviceSet.contains(notification_id)) {
            updateNotificationManager.cancel(notification_id);
            serviceSet.remove(notification_id);
        }

        /**
         * 如果serviceSet不包含任务，则停止服务
         */
        if (serviceSet.size() == 0)
            stopSelf();
    }

    /**
     * Opens the system installer through a file Uri and the APK MIME type. FLAG_ACTIVITY_NEW_TASK
     * is required because the start comes from a Service, not an Activity.
     */
    public void installApk(String filePath) {
        Toast.makeText(UserApplication.getInstance(), "开始安装!", Toast.LENGTH_LONG).show();
        Uri uri = Uri.fromFile(new File(filePath));
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(installIntent);
    }

    /*
     * 判断是否已存在新apk
     */
    private boolean isDownLoadBefore(String downloadPath) {
        // A file counts as the new version when its version name with the dots removed equals
        // serverVersion ("1.2.3" gives 123). An unreadable archive yields "0", so it never matches
        // a non-zero version, while serverVersion 0 accepts any existing file.
        File appFile = new File(downloadPath);
        if (appFile.isFile()) {

            if (serverVersion != 0 && serverVersion == Integer.parseInt(getPackageVersionName(downloadPath).replace(".", "")))
                return true;
            else if (serverVersion == 0)
                return true;

        }
        return false;
    }

    //删除低版本文件
    private void clearOldUpdateFile(String updateFilePath , int serverVersion, Downloader mDownloader, String urlstr) {
        // Treats the part of each file name before the first dot as a version. With serverVersion
        // 123, "120.apk" is deleted, and the record for urlstr is deleted from the downloader as
        // well.
        File updateDir = new File(updateFilePath);
        File[] subFile = updateDir.listFiles();
        if (subFile != null){
            for (File file : subFile) {
                if (Integer.parseInt(file.getName().split("\\.")[0]) < serverVersion) {
                    file.delete();
                    mDownloader.delete(urlstr);
                }
            }
        }
    }

    //开始下载
    public static void downloadStart() {
        // These static controls act on whichever Downloader startDownload assigned last, and each
        // does nothing when none exists. downloadStart also does nothing while a download is
        // running.
        if (downloader == null || downloader.isdownloading()) {

        } else {
            downloader.download();
        }
    }

    //暂停下载
    public static void downloadPuse() {
        if (downloader != null) {
            downloader.pause();
        }
    }

    //删除下载任务
    public static void downloadDelete(String urlstr) {
        if (downloader != null) {
            downloader.delete(urlstr);
        }
    }

    //重置下载
    public static void downloadReset() {
        if (downloader != null) {
            downloader.reset();
        }
    }

    /**
     * Pauses, deletes the record and resets, then deletes the local file even when no downloader
     * exists.
     */
    public static void cancelDownload(String urlstr, String filePath) {
        if (downloader != null) {
            //停止线程，并删除数据库中相关文件的记录
            downloader.pause();
            downloader.delete(urlstr);
            downloader.reset();
        }
        File deleteFile = new File(filePath);
        deleteFile.delete();
    }

    /**
     * 读取安装文件的版本名
     */
    private String getPackageVersionName(String filePath) {
        PackageManager pm = getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        // 文件不完整或损坏时读不出安装包，当作版本0
        return info == null ? "0" : info.versionName;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    /**
     * Clears the UPDATING flag in USER_UPDATE_STATUS and commits only when the flag was set, so a
     * repeated call writes nothing.
     */
    public void saveStatus() {
        SharedPreferences sp = getSharedPreferences("USER_UPDATE_STATUS", MODE_PRIVATE);

        if(sp.getBoolean("UPDATING", false))
        {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("UPDATING", false);
            editor.commit();
        }

    }

    @Override
    public void onDestroy() {
        // The download is paused, not deleted. The current serviceId is then cleared, which
        // cancels its notification if it is still registered.
        if (downloader != null)
            downloader.pause();
        clearServiceSet(serviceId);

        super.onDestroy();
    }
}
