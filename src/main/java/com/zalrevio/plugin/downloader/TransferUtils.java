/*
 * Runs batches of file downloads and uploads over OkHttp and reports them through an optional
 * RequestCallback. download and upload wrap the file list in an MQueue, register it with
 * MQueueManager under its queue id and send that id in onStart. They then poll the queue and issue
 * one asynchronous request per FileBean, tagged with the queue id as a string. The HTTP callbacks
 * advance or quit the queue through success and fail, or directly for a single-file download.
 * interruptTransfer finds the queue by that id, cancels every OkHttp call carrying the tag and
 * quits the queue.
 */
package com.zalrevio.plugin.downloader;

import android.os.Looper;
import android.text.TextUtils;

import com.zalrevio.core.http.OkHttpUtil;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 传输工具类
 */
public class TransferUtils {

  /**
   * One file to transfer; equality and hash use only url, so url must be non-null and two beans
   * with the same url but different local paths compare equal.
   */
  public static class FileBean {
    public String url;
    public String localPath;//下载文件保存路径 / 上传文件本地路径
    /**
     * upload writes the server's reply into this object under "result", so it must be non-null for
     * uploads.
     */
    public JSONObject params;//用于web存放文件相关信息
    public String note = "";//业务相关备注用于日志
    /**
     * Sent as the content type by postFile; download ignores it.
     */
    public String mime = "image/jpeg";//文件格式
    /**
     * reqParams and headParams are read only by upload; download uses the params and headParams
     * passed to the method for every file.
     */
    public Map<String, String> reqParams;
    public Map<String, String> headParams;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      FileBean fileBean = (FileBean) o;
      return url.equals(fileBean.url);
    }

    @Override
    public int hashCode() {
      return url.hashCode();
    }

    @Override
    public String toString() {
      return "FileBean{" +
              "url='" + url + '\'' +
              ", localPath='" + localPath + '\'' +
              ", note='" + note + '\'' +
              '}';
    }
  }

  /**
   * Snapshot of queue position returned by interruptTransfer.
   */
  public static class TransferResult {
    public int current;
    public int size;

    public JSONObject toJson() {
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("current", this.current);
        jsonObject.put("size", this.size);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return jsonObject;
    }
  }

  public interface RequestCallback {
    /**
     * @param object 包含queueId
     */
    void onStart(JSONObject object);

    void onProgress(int current, int size, FileBean fileBean);

    void onComplete();

    void onFailure(FileBean fileBean, int code, String msg);
  }

  private static final String TAG = "TransferUtils";

  private static volatile TransferUtils sInstance = null;

  private TransferUtils() {

  }

  /**
   * Double-checked locking; the volatile field makes sure another thread never sees a half-built
   * instance.
   */
  public static TransferUtils getInstance() {
    if (sInstance == null) {
      synchronized (TransferUtils.class) {
        if (sInstance == null) {
          sInstance = new TransferUtils();
        }
      }
    }

    return sInstance;
  }

  /**
   * requestType 1 sends GET; any other value sends POST with the same params and headParams for
   * every file. With one file, byte progress is reported and completion follows the last progress
   * call; with several, progress is per file and onComplete comes after the loop.
   */
  public void download(List<FileBean> fileList, int strategy, RequestCallback callback, int requestType, Map params, Map headParams) throws IllegalArgumentException {
    Timber.d("download...");
    MQueue<FileBean> queue = new MQueue<>(fileList);
    // The queue is registered before onStart, so a caller that reacts to the id at once can
    // already interrupt it.
    MQueueManager.put(queue.getQueueId(), queue);
    notifyStart(callback, queue.getQueueId());

    FileBean fileBean;
    while ((fileBean = queue.poll()) != null) {
      final long start = System.currentTimeMillis();
      // A per-iteration final copy is needed because the anonymous Callback captures it while
      // fileBean is reassigned by the loop.
      final FileBean bean = fileBean;

      Callback httpCallback = new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
          Timber.e("download failed, bean:" + bean + e);
          int errorCode = -1;
          String errorMsg = e.getMessage();
          // Timeouts and refused connections map to 2102.
          if (e instanceof SocketTimeoutException
                  || e instanceof ConnectException) {
            errorCode = 2102;
            errorMsg = "下载请求连接超时失败";
          } else if (!TextUtils.isEmpty(errorMsg)) {
            // && binds tighter than ||, so any exception whose message contains "Canceled" maps to
            // 999 even if it is not a SocketException; fail treats 999 as a manual cancel.
            if (e instanceof SocketException && errorMsg.contains("Socket closed") || errorMsg.contains("Canceled")) {
              errorCode = 999;
              errorMsg = "下载请求连接中断取消";
            }
          }
          // A single-file download reports the failure and advances directly, ignoring strategy.
          if (fileList.size() == 1) {//不分片一次请求
            notifyFailure(callback, bean, errorCode, errorMsg);
            queue.next();
          } else {//分片分批请求
            fail(bean, strategy, queue, callback, errorCode, errorMsg);
          }

        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          Thread currentThread = Thread.currentThread();
          Timber.d("mainThread:" + Looper.getMainLooper().getThread());
          Timber.d("onResponse currentThread:" + currentThread);
          Timber.d("request file used time:" + (System.currentTimeMillis() - start) + "ms");
          if (response.isSuccessful()) {
            try {
              if (fileList.size() == 1) {//不分片一次请求
                OkHttpUtil.handleDownloadFile(bean.localPath, response, new OkHttpUtil.DownloadProgress() {
                  @Override
                  public void inProgress(int progress, int total) {
                    notifyProgress(callback, progress, total, bean);
                    // Example: for a 2048-byte body, the last call inProgress(2048, 2048) sends
                    // onProgress and then onComplete.
                    if (progress == total) {//先调onProgress再onComplete
                      notifyComplete(callback);
                    }
                  }
                });
                // A negative content length means the server gave none; completion is signalled
                // here for that case, after writing has returned.
                if (response.body().contentLength() < 0) {
                  notifyComplete(callback);
                }
                queue.next();
              } else {//分片分批请求
                // Batch downloads write without byte progress; success reports progress per file.
                OkHttpUtil.handleDownloadFile(bean.localPath, response);
                success(bean, queue, callback);
              }
            } catch (IOException e) {
              Timber.e("download writeFile Error, bean:" + bean + e);
              if (fileList.size() == 1) {//不分片一次请求
                notifyFailure(callback, bean, -1, "download writeFile Error:" + e.getMessage());
                queue.next();
              } else {//分片分批请求
                fail(bean, strategy, queue, callback, -1, "download writeFile Error:" + e.getMessage());
              }
            }

          } else {
            Timber.e("download failed, code:" + response.code() + ", bean:" + bean);
            // The failed response is closed to release its connection; its status code is still
            // read afterwards.
            response.close();
            if (fileList.size() == 1) {//是否分片请求
              notifyFailure(callback, bean, -1, "download fail,responseCode error: " + response.code());
              queue.next();
            } else {
              fail(bean, strategy, queue, callback, -1, "responseCode error:" + response.code());
            }

          }

        }
      };
      if (requestType == 1) {
        OkHttpUtil.getAsync(fileBean.url, String.valueOf(queue.getQueueId()), httpCallback);
      } else {
        OkHttpUtil.postAsync(fileBean.url, params, headParams, String.valueOf(queue.getQueueId()), httpCallback);
      }

    }//end while

    // Only batches send onComplete here, and they send it even when the queue was quit by fail or
    // interruptTransfer.
    if (fileList.size() > 1) {
      if (!queue.isQuited()) {//未手动退出，任务全部走完
        queue.quit(false);
      }
      notifyComplete(callback);

    }
    // After removal, interruptTransfer with this id returns null.
    MQueueManager.removeQueue(queue.getQueueId());
  }

  /**
   * 上传文件
   */
  public void upload(List<FileBean> bodyData, int strategy, RequestCallback callback) {
    Timber.i("upload...");
    // Uploads always use the batch path: each file's outcome goes through success-style progress
    // or fail with the given strategy, and onComplete is sent only if nothing quit the queue.
    MQueue<FileBean> queue = new MQueue<>(bodyData);
    MQueueManager.put(queue.getQueueId(), queue);
    notifyStart(callback, queue.getQueueId());

    FileBean bean;
    while ((bean = queue.poll()) != null) {
      File file = new File(bean.localPath);
      // A missing local file fails through fail, so strategy decides between skipping it and
      // quitting the batch.
      if (!file.exists()) {
        Timber.e("!file.exist()." + bean.localPath);
        fail(bean, strategy, queue, callback, -1, "file not exist!");
        continue;
      }
      postFile(bean, strategy, callback, queue, file);
    }

    if (!queue.isQuited()) {//未手动退出，任务全部走完
      queue.quit(false);
      notifyComplete(callback);
    }
    MQueueManager.removeQueue(queue.getQueueId());
  }

  /**
   * 取消okhttp请求call
   */
  private void cancelRequestCall(String tag) {
    if (tag == null) {
      return;
    }

    // Both waiting and executing calls are collected so a cancel also stops requests not yet
    // dispatched.
    OkHttpClient client = OkHttpUtil.getOkhttpClient();
    Dispatcher dispatcher = client.dispatcher();
    List<Call> queuedCallList = dispatcher.queuedCalls();//等待队列, 未执行的请求
    List<Call> runningCallList = dispatcher.runningCalls();//执行队列, 执行中的请求
    Set<Call> calls = new HashSet<>();
    calls.addAll(queuedCallList);
    calls.addAll(runningCallList);

    for (Call queueCall : calls) {
      // The tag is compared with String.valueOf(queueId), the same string download and upload pass
      // as the request tag.
      if (tag.equals(queueCall.request().tag())) {
        queueCall.cancel();
      }
    }

  }

  /**
   * 中断上传/下载操作
   */
  public TransferResult interruptTransfer(long queueId) {
    // Returns null when no queue is registered under the id, for example after the transfer
    // finished and removed it.
    MQueue<FileBean> queue = MQueueManager.getQueue(queueId);
    if (queue != null) {
      // Cancelled calls reach onFailure with "Canceled" and map to 999, so fail reports them
      // without advancing the queue.
      cancelRequestCall(String.valueOf(queueId));
      TransferResult transferResult = new TransferResult();
      // Holds the same lock as success and the upload response handler, so current and size are
      // read consistently with progress updates.
      synchronized (queue) {
        transferResult.current = queue.current();
        transferResult.size = queue.size();
        if (!queue.isQuited()) {
          // A manual quit makes upload skip its onComplete.
          queue.quit(true);
        }
      }

      MQueueManager.removeQueue(queueId);
      return transferResult;
    }

    return null;
  }

  private void postFile(FileBean bean, int strategy, RequestCallback callback, MQueue<FileBean> queue, File file) {
    // The file is sent as the multipart field "file", tagged with the queue id so
    // interruptTransfer can cancel it.
    OkHttpUtil.postAsync(bean.url, "file", file, bean.mime, bean.reqParams, bean.headParams,
            queue.getQueueId() + "", new Callback() {
              @Override
              public void onFailure(Call call, IOException e) {
                Timber.e("bean.localPath:" + bean.localPath + e);
                int errCode = -1;
                String errMsg = e.getMessage();
                if (e instanceof SocketTimeoutException
                        || e instanceof ConnectException) {
                  errCode = 2102;
                  errMsg = "上传请求连接超时失败";
                } else if (!TextUtils.isEmpty(errMsg)) {
                  if (e instanceof SocketException && errMsg.contains("Socket closed") || errMsg.contains("Canceled")) {
                    errCode = 999;
                    errMsg = "上传请求连接中断取消";
                  }
                }
                fail(bean, strategy, queue, callback, errCode, errMsg);
              }

              @Override
              public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                  String result = null;
                  if (response.body() != null) {
                    // The body string can be read only once; result stays null when there is no
                    // body, and the caller sees it through bean.params in onProgress.
                    result = response.body().string();
                  }

                  try {//返回文件服务器返回json
                    bean.params.put("result", result);
                  } catch (JSONException e) {
                    Timber.e("onResponse: " + e);
                  }
                  synchronized (queue) {
                    // Upload advances before reporting, so current already counts this file;
                    // download's success reports before advancing.
                    queue.next();
                    notifyProgress(callback, queue.current(), queue.size(), bean);
                  }

                } else {
                  response.close();
                  fail(bean, strategy, queue, callback, -1, "response code Error:" + response.code());
                }
              }
            });
  }

  /**
   * 队列分批分片处理成功
   */
  private void success(FileBean fileBean, MQueue<FileBean> queue, RequestCallback callback) {
    // The lock keeps the progress snapshot and the advance together against interruptTransfer.
    synchronized (queue) {
      notifyProgress(callback, queue.current(), queue.size(), fileBean);//先调用onProgress
      queue.next();
    }

  }

  /**
   * 队列分批分片处理失败
   */
  private void fail(FileBean fileBean, int strategy, MQueue<FileBean> queue, RequestCallback callback, int code, String msg) {
    // strategy 0 reports the failure and moves on, except for code 999, where the queue is left
    // where it is; any other strategy reports and quits the whole queue.
    if (strategy == 0) {//Skip when fail
      notifyFailure(callback, fileBean, code, msg);
      if (code != 999) {//手动cancel的失败不继续调用下一个
        queue.next();
      }

    } else {//Quit when fail
      notifyFailure(callback, fileBean, code, msg);
      queue.quit(true);
    }

  }

  /**
   * The caller gets {"queueId": id} and needs that id for interruptTransfer.
   */
  private void notifyStart(RequestCallback callback, long queueId) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("queueId", queueId);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (callback != null) {
      callback.onStart(jsonObject);
    }
  }

  private void notifyProgress(RequestCallback callback, int current, int size, FileBean bean) {
    // Every notify helper ignores a null callback, so transfers can run without listeners.
    if (callback != null) {
      callback.onProgress(current, size, bean);
    }
  }

  private void notifyComplete(RequestCallback callback) {
    if (callback != null) {
      callback.onComplete();
    }
  }

  private void notifyFailure(RequestCallback callback, FileBean bean, int code, String msg) {
    if (callback != null) {
      callback.onFailure(bean, code, msg);
    }
  }
}
