/*
 * Runs JSON requests, uploads, and image, audio and file downloads on NetworkThread workers, and
 * hands each result back through one static Handler. The Handler picks the callback from the
 * message's what value and the task type in obj. initHttpManger sets the shared context and the
 * memory and file image caches, and it must run before getBitmap, which uses both caches. Requests
 * and uploads make up to three attempts. The listener's onDao runs on the worker thread, while
 * onComplete, onError and the loader callbacks run on the Handler's thread.
 */
package com.landavia.lib.android.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.landavia.lib.android.utils.UtilsMethod;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkHttp {
    private static Context mContext;
    private static ImageMemoryCache mMemoryCache;
    private static ImageFileCache mFileCache;
    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that initializes this
     * class, and every callback below runs there. Known what values are 3855 completion, 3854
     * error, 3853 image, 3850 file and 3851 audio. Any other value, including the 3852 posted by
     * an attempt that will be retried, reaches default and does nothing.
     */
    private static Handler sHander = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A successful request task posts this after onDao has already run on the worker.
                case 3855:
                    if (msg.obj instanceof NetworkTask) {
                        NetworkTask task = (NetworkTask) msg.obj;
                        task.listener.onComplete(task.id);
                    }
                    if (msg.obj instanceof UpLoadHasFileTask) {
                        UpLoadHasFileTask upLoadHasFileTask = (UpLoadHasFileTask) msg.obj;
                        upLoadHasFileTask.listener.onComplete(upLoadHasFileTask.id);
                    }
                    break;
                // Reads the code and msg that the task set before posting: 1000 when offline, the
                // server's status code, or 10000/10001 after the last failed attempt.
                case 3854:
                    if (msg.obj instanceof NetworkTask) {
                        NetworkTask task = (NetworkTask) msg.obj;
                        task.listener.onError(task.id, task.code, task.msg);
                    }
                    if (msg.obj instanceof UpLoadHasFileTask) {
                        UpLoadHasFileTask upLoadHasFileTask = (UpLoadHasFileTask) msg.obj;
                        upLoadHasFileTask.listener.onError(upLoadHasFileTask.id, upLoadHasFileTask.code,
                                upLoadHasFileTask.msg);
                    }
                    break;
                case 3853:
                    if (msg.obj instanceof ImageLoaderTask) {
                        ImageLoaderTask imageLoaderTask = (ImageLoaderTask) msg.obj;
                        if (imageLoaderTask.imageview != null) {
                            // A task created with an ImageView needs its listener to be an
                            // ImageViewLoaderListener; any other listener type makes this cast
                            // throw ClassCastException.
                            ImageViewLoaderListener imageViewLoaderListener = (ImageViewLoaderListener) imageLoaderTask.listener;
                            imageViewLoaderListener.onImageLoadComplete(imageLoaderTask.id, imageLoaderTask.bitmap,
                                    imageLoaderTask.imageview, imageLoaderTask.imageUrl);
                        } else {
                            imageLoaderTask.listener.onImageLoadComplete(imageLoaderTask.id, imageLoaderTask.bitmap,
                                    imageLoaderTask.imageUrl);
                        }
                    }
                    break;
                case 3850:
                    if (msg.obj instanceof FileLoaderTask) {
                        FileLoaderTask fileLoaderTask = (FileLoaderTask) msg.obj;
                        // The file listener is called only when the worker stored a path.
                        if (fileLoaderTask.filePath != null) {
                            fileLoaderTask.listener.onFileLoadComplete(fileLoaderTask.id, fileLoaderTask.filePath);
                        }
                    }
                    break;
                case 3851:
                    if (msg.obj instanceof AudioLoaderTask) {
                        AudioLoaderTask audioLoaderTask = (AudioLoaderTask) msg.obj;
                        // A message is posted whenever the task's url is set, but the listener is
                        // called only when a downloaded path was stored.
                        if (audioLoaderTask.audioFilePath != null) {
                            audioLoaderTask.listener.onAuidoLoadComplete(audioLoaderTask.id,
                                    audioLoaderTask.audioFilePath);
                        }
                    }
                default:
                    break;
            }
        }
    };

    /**
     * The caches stay null until this runs, so getBitmap depends on it. While mContext is null,
     * request and uploadhasfileRequest skip their connectivity check.
     */
    public static final void initHttpManger(Context context) {
        mContext = context;
        mMemoryCache = new ImageMemoryCache(mContext);
        mFileCache = new ImageFileCache(mContext);
    }

    /**
     * 异步获取bitmap数据,有则从内存中获取
     * 
     * @param id
     *            标识请求类型
     * @param url
     *            图片
     * @param listener
     *            ImageLoaderListener回调
     */
    public static Bitmap getBitmap(int id, String url, ImageLoaderListener listener) {
        final ImageLoaderTask task = new ImageLoaderTask(id, url, listener);
        // On a memory-cache hit the bitmap is returned at once, no task is started, and the
        // listener is never called for this request.
        task.bitmap = mMemoryCache.getBitmap(task.imageUrl);
        if (task.bitmap != null) {
            return task.bitmap;
        }
        // On a miss the caller gets null and waits for a 3853 message. The worker tries the file
        // cache first, then the network.
        NetworkThread.execute(new Runnable() {

            @Override
            public void run() {
                task.bitmap = mFileCache.getBitmap(task.imageUrl);
                if (task.bitmap == null) {
                    task.bitmap = ImageFromUrl.downloadBitmap(task.imageUrl, task.appName_flag);
                    if (task.bitmap != null) {
                        // A downloaded bitmap goes into both caches, so a later call with the same
                        // url hits memory.
                        mFileCache.saveBitmap(task.imageUrl, task.bitmap);
                        mMemoryCache.addBitmapToCache(task.imageUrl, task.bitmap);
                    }
                } else {
                    // A file-cache hit is promoted into memory for the next call.
                    mMemoryCache.addBitmapToCache(task.imageUrl, task.bitmap);
                }
                // A failed load posts nothing, so the listener hears nothing about it.
                if (task.bitmap != null) {
                    sHander.sendMessage(sHander.obtainMessage(3853, task));
                }
            }
        });
        return null;
    }

    /**
     * 异步获取bitmap数据,从网络获取
     * 
     * @param id
     *            标识请求类型
     * @param url
     *            图片
     * @param listener
     *            ImageLoaderListener回调
     */
    public static void getBitmapFromNetwork(int id, String url, ImageLoaderListener listener) {
        // With a null or empty url, no task starts and no callback ever comes.
        if (!TextUtils.isEmpty(url)) {
            final ImageLoaderTask task = new ImageLoaderTask(id, url, listener);
            NetworkThread.execute(new Runnable() {
                @Override
                public void run() {
                    // This skips both caches and stores nothing, so every call downloads again.
                    task.bitmap = ImageFromUrl.downloadBitmap(task.imageUrl);
                    if (task.bitmap != null) {
                        sHander.sendMessage(sHander.obtainMessage(3853, task));
                    }
                }
            });
        }
    }

    /**
     * 异步获取bitmap数据,从网络获取,回调时带回ImageView
     * 
     * @param id
     *            标识请求类型
     * @param url
     *            图片
     * @param imageview
     *            回调时带回的ImageView
     * @param listener
     *            ImageViewLoaderListener回调
     */
    public static void getBitmapFromNetwork(int id, String url, final ImageView imageview,
            ImageLoaderListener listener) {
        if (!TextUtils.isEmpty(url)) {
            // The ImageView only travels with the task to the 3853 case, where its presence
            // selects the view-aware callback.
            final ImageLoaderTask task = new ImageLoaderTask(id, url, imageview, listener);
            NetworkThread.execute(new Runnable() {
                @Override
                public void run() {
                    task.bitmap = ImageFromUrl.downloadBitmap(task.imageUrl);
                    if (task.bitmap != null) {
                        sHander.sendMessage(sHander.obtainMessage(3853, task));
                    }
                }
            });
        }
    }

    /**
     * 异步获取bitmap数据,从网络获取
     * 
     * @param id
     *            标识请求类型
     * @param url
     *            图片
     * @param listener
     *            ImageLoaderListener回调
     */
    public static void getBitmapFromNetwork(int id, String appName_flag, String url, ImageLoaderListener listener) {
        if (!TextUtils.isEmpty(url)) {
            final ImageLoaderTask task = new ImageLoaderTask(id, appName_flag, url, listener);
            NetworkThread.execute(new Runnable() {
                @Override
                public void run() {
                    // Uses the same download call as getBitmap's network step, including
                    // appName_flag, but the result is not cached.
                    task.bitmap = ImageFromUrl.downloadBitmap(task.imageUrl, task.appName_flag);
                    if (task.bitmap != null) {
                        sHander.sendMessage(sHander.obtainMessage(3853, task));
                    }
                }
            });
        }
    }

    /**
     * 
     * @param url
     *            请求地址
     * @param params
     *            请求参数,
     * @param httpMethod
     *            请求的协议，"post" 或 "get"
     * @param listener
     *            NetworkListener回调状态
     * @param id
     *            用标识请求的接口
     */
    public static final synchronized void request(String url, NetworkParameters params, String httpMethod,
            NetworkListener listener, int id) {
        final NetworkTask task = new NetworkTask(id, url, params, httpMethod, listener);
        // When offline, the error is posted straight to the Handler with code 1000 and a fixed
        // message, and no worker runs. This check happens only after initHttpManger has set a
        // context.
        if (mContext != null && !UtilsMethod.checkNet(mContext)) {
            task.code = 1000;
            task.msg = "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38,\u8bf7\u8bbe\u7f6e\u7f51\u7edc!";
            sHander.sendMessage(sHander.obtainMessage(3854, task));
        } else {
            // The task's run method does the request on a worker thread.
            NetworkThread.execute(task);
        }
    }

    /**
     * 关闭当前所有的请求
     */
    public static final synchronized void cancelAll() {
        NetworkThread.cancelAll();
    }

    /**
     * 异步下载音频文件
     * 
     * @param context
     *            全局context
     * @param id
     *            标识请求类型
     * @param url
     *            音频url
     * @param audioName
     *            音频名称
     * @param listener
     *            AudioLoaderListener回调
     */
    public static void getAudioFromNetwork(Context context, int id, String url, String audioName,
            AudioLoaderListener listener) {
        if (!TextUtils.isEmpty(url)) {
            // The audio download runs on a worker. The result path is stored in the task and
            // handed to the Handler with what 3851.
            final AudioLoaderTask task = new AudioLoaderTask(id, url, audioName, listener);
            NetworkThread.execute(new Runnable() {
                @Override
                public void run() {
                    task.audioFilePath = AudioFromUrl.downloadAudio(context, task.audioUrl, task.audioName);
                    if (task.audioUrl != null) {
                        sHander.sendMessage(sHander.obtainMessage(3851, task));
                    }
                }
            });
        }
    }

    public static void getFileFromNetwork(final Context context, int id, final int fileType, String url,
            final boolean moreEncrypt, final FileLoaderListener listener) {
        if (!TextUtils.isEmpty(url)) {
            // Takes the text after the last slash, for example "a/b/c.pdf" gives "c.pdf". With no
            // slash, lastIndexOf returns -1 and the whole url is kept.
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            final FileLoaderTask task = new FileLoaderTask(id, url, fileName, listener);
            NetworkThread.execute(new Runnable() {
                @Override
                public void run() {
                    // A null result posts nothing, so the listener is not called for that
                    // download.
                    String imgPath = FileFromUrl.downloadFile(context, fileType, task.fileUrl, moreEncrypt);
                    if (imgPath != null) {
                        if (imgPath == "insufficient_memory") {
                            sHander.sendMessage(sHander.obtainMessage(3849, task));
                        } else {
                            task.filePath = imgPath;
                            if (task.fileUrl != null) {
                                // The 3850 case passes filePath to onFileLoadComplete.
                                sHander.sendMessage(sHander.obtainMessage(3850, task));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 带文件上传的请求
     */
    public static final synchronized void uploadhasfileRequest(String url, NetworkParameters params,
            NetworkParameters imgPathParams, NetworkParameters amrPathParams, NetworkListener listener, int id) {
        final UpLoadHasFileTask upLoadHasFileTask = new UpLoadHasFileTask(id, url, params, imgPathParams, amrPathParams,
                listener);
        // Applies the same offline short-circuit as request, with code 1000.
        if (mContext != null && !UtilsMethod.checkNet(mContext)) {
            upLoadHasFileTask.code = 1000;
            upLoadHasFileTask.msg = "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38,\u8bf7\u8bbe\u7f6e\u7f51\u7edc!";
            sHander.sendMessage(sHander.obtainMessage(3854, upLoadHasFileTask));
        } else {
            NetworkThread.execute(upLoadHasFileTask);
        }
    }

    /**
     * A Runnable for one JSON or single-file request. The Handler reads its id, code and msg
     * fields when it dispatches the task.
     */
    private static class NetworkTask implements Runnable {
        private final int id;
        private final String url;
        private final NetworkParameters params;
        private String httpMethod;
        private final NetworkListener listener;
        /**
         * code and msg are written on the worker before the message is posted, and read on the
         * Handler's thread afterwards.
         */
        private int code;

        private String msg;

        public NetworkTask(int id, String url, NetworkParameters params, String type, NetworkListener listener) {
            this.id = id;
            this.url = url;
            this.params = params;
            this.httpMethod = type;
            this.listener = listener;
        }

        @Override
        public void run() {
            Message msg = null;
            // up to three attempts; operateDevice is only tried once
            for (int i = 0; i < 3; i++) {
                // Holds the last path segment, for example "api/operateDevice" gives
                // "operateDevice". That endpoint gets exactly one attempt.
                String temp = url.substring(url.lastIndexOf("/") + 1);
                if ("operateDevice".equals(temp)) {
                    // This is reached only through continue after a failure. The first attempt has
                    // already posted its error, so breaking here posts nothing more.
                    if (i > 0)
                        break;
                }
                // Every attempt, including the first, waits one second before sending.
                SystemClock.sleep(1000);
                // 3852 is the default, so an attempt that fails but can still retry posts only
                // this no-op. For example, three transport failures post 3852, 3852, then 3854
                // with code 10000.
                msg = sHander.obtainMessage(3852, this);
                AbsNetwork jsonData = null;
                try {
                    // A non-empty "Filedata" value switches to a multipart upload. It is left out
                    // of a copy of the caller's params, so it is not also sent as a text field
                    // and each retry still finds it.
                    String imgPath = params.get("Filedata");
                    if (!TextUtils.isEmpty(imgPath)) {
                        NetworkParameters fields = (NetworkParameters) params.clone();
                        fields.remove("Filedata");
                        jsonData = new NetworkImage(url, fields, imgPath);
                    } else {
                        jsonData = new NetworkJsonData(url, params, httpMethod);
                    }
                    // request throws NetworkException when transport fails. JSONException comes
                    // from parsing the reply or from a missing status, code or msg field.
                    String reJson = jsonData.request();
                    JSONObject rootJson = new JSONObject(reJson);
                    JSONObject statusJson = rootJson.getJSONObject("status");
                    // Status code 0 means success: onDao runs here on the worker, then completion
                    // is posted. Any other code goes to onError with the server's msg and is not
                    // retried.
                    if (Integer.parseInt(statusJson.getString("code")) == 0) {
                        listener.onDao(id, rootJson);
                        msg = sHander.obtainMessage(3855, this);
                    } else {
                        code = Integer.parseInt(statusJson.getString("code"));
                        this.msg = statusJson.getString("msg");
                        msg = sHander.obtainMessage(3854, this);
                    }
                } catch (NetworkException e) {
                    // Only transport and parse failures retry. After the last failure (the third,
                    // or the only one of operateDevice), code is set to 10000 for transport
                    // errors or 10001 for parse errors.
                    if (i == 2 || "operateDevice".equals(temp)) {
                        code = 10000;
                        msg = sHander.obtainMessage(3854, this);
                    }
                    continue;
                } catch (JSONException e) {
                    if (i == 2 || "operateDevice".equals(temp)) {
                        code = 10001;
                        this.msg = "json\u89e3\u6790\u51fa\u9519!";
                        msg = sHander.obtainMessage(3854, this);
                    }
                    continue;
                } finally {
                    // Runs for every attempt, including ones that end in continue, so exactly one
                    // message is posted per attempt.
                    sHander.sendMessage(msg);
                }
                // Reached only after a response was handled, which ends the loop.
                return;
            }
        }
    }

    /**
     * Carries one image request from the worker to the Handler. bitmap is filled on the worker,
     * and a non-null imageview selects the view-aware callback.
     */
    private static class ImageLoaderTask {
        private final int id;
        private Bitmap bitmap;
        private final String imageUrl;
        /**
         * appName_flag stays null when either of the first two constructors is used.
         */
        private String appName_flag;
        private final ImageLoaderListener listener;
        private ImageView imageview;

        public ImageLoaderTask(int id, String imageUrl, ImageLoaderListener listener) {
            this.id = id;
            this.imageUrl = imageUrl;
            this.listener = listener;
        }
        public ImageLoaderTask(int id, String imageUrl, ImageView imageview, ImageLoaderListener listener) {
            this.id = id;
            this.imageUrl = imageUrl;
            this.listener = listener;
            this.imageview = imageview;
        }
        public ImageLoaderTask(int id, String appName_flag, String imageUrl, ImageLoaderListener listener) {
            this.id = id;
            this.imageUrl = imageUrl;
            this.listener = listener;
            this.appName_flag = appName_flag;
        }
    }

    private static class AudioLoaderTask {
        private final int id;
        private final String audioName, audioUrl;
        /**
         * Set on the worker. When it stays null, the Handler does not call the listener.
         */
        private String audioFilePath;
        private final AudioLoaderListener listener;

        public AudioLoaderTask(int id, String audioUrl, String audioName, AudioLoaderListener listener) {
            this.id = id;
            this.audioName = audioName;
            this.audioUrl = audioUrl;
            this.listener = listener;
        }
    }

    private static class FileLoaderTask {
        private final int id;
        private final String fileUrl;
        private final String fileName;
        /**
         * Set on the worker from the download result and read by the 3850 case.
         */
        private String filePath;
        private final FileLoaderListener listener;

        public FileLoaderTask(int id, String fileUrl, String fileName, FileLoaderListener listener) {
            this.id = id;
            this.fileName = fileName;
            this.fileUrl = fileUrl;
            this.listener = listener;
        }
    }

    /**
     * A Runnable for a multipart upload of audio files, image files and text fields. The two path
     * maps hold part name to local file path, and params holds field name to value.
     */
    private static class UpLoadHasFileTask implements Runnable {
        private final int id;
        private final String url;
        private final NetworkParameters params;
        private final NetworkParameters imgPathParams;
        private final NetworkParameters amrPathParams;
        private final NetworkListener listener;
        private int code;
        private String msg;

        public UpLoadHasFileTask(int id, String url, NetworkParameters params, NetworkParameters imgPathParams,
                NetworkParameters amrPathParams, NetworkListener listener) {
            this.params = params;
            this.id = id;
            this.url = url;
            this.imgPathParams = imgPathParams;
            this.amrPathParams = amrPathParams;
            this.listener = listener;
        }

        @Override
        public void run() {
            Message msg = null;
            JSONObject json;
            // Retries only after JSON errors. A non-zero status or a null reply ends the loop on
            // the first attempt.
            for (int i = 0; i < 3; i++) {
                // This no-op default is what gets posted by an attempt that fails JSON parsing but
                // can still retry.
                msg = sHander.obtainMessage(3852, this);
                try {
                    String reJson = upLoadHasFile(url, params, imgPathParams, amrPathParams);
                    // null: a missing file or a transport error, reported at once as 10000
                    if (reJson == null) {
                        code = 10000;
                        msg = sHander.obtainMessage(3854, this);
                        // The return inside try still runs finally, which posts this 3854 message.
                        return;
                    }
                    json = new JSONObject(reJson);
                    JSONObject status = json.getJSONObject("status");
                    if (Integer.parseInt(status.getString("code")) == 0) {
                        listener.onDao(id, json);
                        msg = sHander.obtainMessage(3855, this);
                    } else {
                        code = Integer.parseInt(status.getString("code"));
                        this.msg = status.getString("msg");
                        msg = sHander.obtainMessage(3854, this);
                    }
                } catch (JSONException e) {
                    // Earlier JSON errors post 3852 and send the whole upload again, files
                    // included.
                    if (i == 2) {
                        code = 10001;
                        this.msg = "json\u89e3\u6790\u51fa\u9519!";
                        msg = sHander.obtainMessage(3854, this);
                    }
                    continue;
                } finally {
                    sHander.sendMessage(msg);
                }
                return;
            }
        }

        /**
         * 带文件上传
         */
        public String upLoadHasFile(String url, NetworkParameters params, NetworkParameters imgPathParams,
                NetworkParameters amrPathParams) {
            String str = null;
            // Each call creates a fresh client and shuts its connection manager down in finally,
            // so nothing is shared between attempts.
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            MultipartEntity mpEntity = new MultipartEntity(); // 文件传输
            try {
                // Audio parts are added first as audio/amr, then images as image/jpeg, then text
                // fields as UTF-8. Any missing file returns null before anything is sent.
                if (amrPathParams != null) {
                    Iterator<Map.Entry<String, String>> iter = amrPathParams.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, String> item = iter.next();
                        File file = new File(item.getValue());
                        if (!file.exists()) {
                            Log.i("upload", "file not exists");
                            // The return passes through finally, so the client is still shut down.
                            return null;
                        }
                        FileBody fileBody = new FileBody(file, "audio/amr");
                        mpEntity.addPart(item.getKey(), fileBody);
                    }
                }

                if (imgPathParams != null) {
                    Iterator<Map.Entry<String, String>> iter = imgPathParams.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, String> item = iter.next();
                        File file = new File(item.getValue());
                        if (!file.exists()) {
                            Log.i("upload", "file not exists");
                            return null;
                        }
                        FileBody fileBody = new FileBody(file, "image/jpeg");
                        mpEntity.addPart(item.getKey(), fileBody);
                    }
                }
                // params is iterated without a null check, unlike the two file maps, so it must
                // not be null.
                Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> item = iter.next();
                    mpEntity.addPart(item.getKey(), new StringBody(item.getValue(), Charset.forName("UTF-8")));
                }
                httpPost.setEntity(mpEntity);
                HttpResponse response = httpClient.execute(httpPost);
                int aStatusCode = response.getStatusLine().getStatusCode();
                // The body is returned whatever the HTTP status is. After ClientProtocolException
                // or IOException, str stays null, which run reports as code 10000.
                str = EntityUtils.toString(response.getEntity(), "utf-8");
            } catch (ClientProtocolException e) {// Something wrong with the
                                                 // request
                e.printStackTrace();
            } catch (IOException e) {// Fatal transport error
                e.printStackTrace();
            } finally {
                if (httpPost != null) {
                    httpPost.abort();
                }
                // Shut down the connection manager to ensure
                // immediate deallocation of all system resources
                httpClient.getConnectionManager().shutdown();
            }
            return str;
        }
    }
}
