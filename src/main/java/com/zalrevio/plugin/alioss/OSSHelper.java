/*
 * Static helpers over the Alibaba Cloud OSS Android SDK: getting an OSSClient for an endpoint,
 * plain and resumable uploads, plain and range-based resumable downloads, HEAD metadata and
 * presigned URLs. Callers first get a client from getOSSClient, whose credential provider takes
 * federation tokens from the options object, and then pass it with an object description to one of
 * the operation methods. Each operation is a synchronous SDK call that throws on failure. Clients
 * with the default timeout are cached in a static map keyed by endpoint, while clients with a
 * custom timeout are built fresh on each call.
 */
package com.zalrevio.plugin.alioss;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.HttpMethod;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.GeneratePresignedUrlRequest;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.Range;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

import timber.log.Timber;

public class OSSHelper {

    /**
     * Clients with the default timeout are cached by endpoint. Because the keys are weak, an entry
     * can vanish once nothing else holds its endpoint string, so a later call may build a new
     * client. The map is used only inside the synchronized getOSSClient.
     */
    private static final Map<String, OSSClient> OSS_CLIENT_POOL = new WeakHashMap<>();

    public static synchronized OSSClient getOSSClient(Context context,
                                                      final String endpoint,
                                                      final OSSOptionsInfo optionsInfo) {
        // Each token request the SDK makes is delegated to optionsInfo at that moment.
        OSSFederationCredentialProvider credentialProvider =
                new OSSFederationCredentialProvider() {
                    @Override
                    public OSSFederationToken getFederationToken() {
                        return optionsInfo.getOSSFederationToken();
                    }
                };
        OSSClient ossClient;
        // The timeout is given in seconds. A value of 15 gives 15000 ms for both the connection
        // and socket timeouts, and such clients are never cached.
        if (optionsInfo.getRequestTimeout() > 0) {
            ossClient = new OSSClient(context, endpoint, credentialProvider, new ClientConfiguration() {{
                setConnectionTimeout(optionsInfo.getRequestTimeout() * 1000);
                setSocketTimeout(optionsInfo.getRequestTimeout() * 1000);
                setMaxConcurrentRequest(10);
                setMaxErrorRetry(1);
            }});
        } else {
            // Clients without a custom timeout use 60 s timeouts and are reused per endpoint.
            ossClient = OSS_CLIENT_POOL.get(endpoint);
            if (ossClient == null) {
                ossClient = new OSSClient(context, endpoint, credentialProvider, new ClientConfiguration() {{
                    setConnectionTimeout(60 * 1000);
                    setSocketTimeout(60 * 1000);
                    setMaxConcurrentRequest(10);
                    setMaxErrorRetry(1);
                }});
                OSS_CLIENT_POOL.put(endpoint, ossClient);
                Timber.d("new oss client with %s", endpoint);
            }
        }
        // The provider is replaced on every call, so a cached client always fetches tokens from
        // the latest caller's optionsInfo.
        ossClient.updateCredentialProvider(credentialProvider);
        return ossClient;
    }

    public static void upload(OSSClient ossClient, OSSObjectBatchInfo.OSSObject object) throws Exception {
        ObjectMetadata metadata = null;
        // The ACL is sent as the x-oss-object-acl header; with no ACL, metadata stays null.
        if (!TextUtils.isEmpty(object.getAcl())) {
            metadata = new ObjectMetadata();
            metadata.setHeader("x-oss-object-acl", object.getAcl());
        }
        // Uploads the whole local file in one request, with no ACL header when metadata is null.
        PutObjectRequest request = new PutObjectRequest(object.getBucket(), object.getObjectKey(), object.getObjectLocalPath(), metadata);
        PutObjectResult result = ossClient.putObject(request);
        Timber.d("upload -----> uploadFilePath: %s, statusCode: %s, eTag: %s", object.getObjectLocalPath(), result.getStatusCode(), result.getETag());
    }

    public static void download(OSSClient ossClient, OSSObjectBatchInfo.OSSObject object) throws Exception {
        File file = new File(object.getObjectLocalPath());
        // The parent directory is created first so that opening the output file does not fail.
        IOUtils.createFolder(file.getParent());
        GetObjectRequest request = new GetObjectRequest(object.getBucket(), object.getObjectKey());
        GetObjectResult result = ossClient.getObject(request);
        Timber.d("download -----> statusCode: %s", result.getStatusCode());
        InputStream inputStream = result.getObjectContent();
        FileOutputStream outputStream = null;
        try {
            // Opens without append, so an existing file at the path is overwritten.
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            Timber.d("download -----> downloadFilePath: %s", object.getObjectLocalPath());
        } finally {
            // Both streams are closed even when reading or writing throws.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    public static void resumeUpload(Context context, OSSClient ossClient, OSSObjectInfo info, OSSProgressCallback<?> callback) throws Exception {
        ObjectMetadata metadata = null;
        if (!TextUtils.isEmpty(info.getAcl())) {
            metadata = new ObjectMetadata();
            metadata.setHeader("x-oss-object-acl", info.getAcl());
        }
        // The SDK keeps upload progress records in this directory under app storage, which lets an
        // interrupted upload resume from the parts already sent.
        File recordDirectory = new File(context.getFilesDir(), "oss_record");
        IOUtils.createFolder(recordDirectory);
        ResumableUploadRequest request = new ResumableUploadRequest(info.getBucket(), info.getObjectKey(), info.getObjectLocalPath(), metadata, recordDirectory.getAbsolutePath());
        request.setProgressCallback(callback);
        ResumableUploadResult result = ossClient.resumableUpload(request);
        Timber.d("resumeUpload -----> uploadFilePath: %s, statusCode: %s, eTag: %s", info.getObjectLocalPath(), result.getStatusCode(), result.getETag());
    }

    /**
     * Downloads with an HTTP range so a partly downloaded local file can be continued, reporting
     * absolute progress through callback, which must not be null.
     */
    public static void resumeDownload(OSSClient ossClient, OSSObjectInfo info, OSSProgressCallback<?> callback) throws Exception {
        File file = new File(info.getObjectLocalPath());
        IOUtils.createFolder(file.getParent());
        long contentLength = -1;
        long fileLength = 0;
        long length = -1;
        // With checkpoints on, HEAD gives the object size and the existing local file length
        // becomes the start offset. If the local file is already at least that size, checkpointing
        // is turned off on info and the download restarts from 0.
        if (info.isEnableCheckPoint()) {
            HeadObjectRequest head = new HeadObjectRequest(info.getBucket(), info.getObjectKey());
            contentLength = ossClient.headObject(head).getMetadata().getContentLength();
            if (file.exists() && file.isFile()) {
                fileLength = file.length();
                if (fileLength >= contentLength) {
                    info.setEnableCheckPoint(false);
                    fileLength = 0;
                }
            }
            // downloadLength limits this request to a chunk of at least 1024 bytes, and the end
            // offset is inclusive. From offset 5000, a value of 500 gives end 6023, and 4096 gives
            // end 9095.
            if (info.getDownloadLength() > 0) {
                if (info.getDownloadLength() < 1024) {
                    length = fileLength + 1023;
                } else {
                    length = fileLength + info.getDownloadLength() - 1;
                }
            }
        }
        // An end past the object size, or the -1 left when there is no checkpoint or chunk, is
        // sent as -1, which asks for everything from the start offset on.
        Range range = new Range(fileLength, length <= contentLength ? length : -1);
        Timber.d("resumeDownload -----> range: %s", range.toString());
        GetObjectRequest request = new GetObjectRequest(info.getBucket(), info.getObjectKey());
        request.setRange(range);
        GetObjectResult result = ossClient.getObject(request);
        Timber.d("resumeDownload -----> statusCode: %s", result.getStatusCode());
        long responseLength = result.getContentLength();
        // Without a HEAD request the total comes from the response length.
        if (contentLength <= 0) contentLength = responseLength;
        InputStream inputStream = result.getObjectContent();
        FileOutputStream outputStream = null;
        try {
            // Appends while checkpointing is still on; otherwise, including after the reset above,
            // the file is rewritten from scratch.
            outputStream = new FileOutputStream(file, info.isEnableCheckPoint());
            byte[] buffer = new byte[4096];
            int len, readBytes = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                readBytes += len;
                // Progress counts the bytes already on disk plus those read now, against the
                // object's total size.
                callback.onProgress(null, fileLength + readBytes, contentLength);
            }
            Timber.d("resumeDownload -----> downloadFilePath: %s", info.getObjectLocalPath());
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    public static JSONObject head(OSSClient ossClient, OSSObjectInfo info) throws Exception {
        HeadObjectRequest head = new HeadObjectRequest(info.getBucket(), info.getObjectKey());
        HeadObjectResult result = ossClient.headObject(head);
        Timber.d("head -----> statusCode: %s", result.getStatusCode());
        // The object's raw metadata map is returned as a JSON object.
        return new JSONObject(result.getMetadata().getRawMetadata());
    }

    public static String getPresignedUrl(OSSClient ossClient, OSSPresignedInfo info) throws ClientException {
        GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(info.getBucket(), info.getObjectKey());
        // The expiry is in seconds and defaults to 3600 when it is zero or negative.
        request.setExpiration(info.getExpires() > 0 ? info.getExpires() : 3600);
        // The method name is matched case-insensitively. A missing or unknown name falls back to
        // GET.
        if (TextUtils.isEmpty(info.getMethod())) {
            request.setMethod(HttpMethod.GET);
        } else {
            try {
                request.setMethod(HttpMethod.valueOf(info.getMethod().toUpperCase()));
            } catch (IllegalArgumentException e) {
                request.setMethod(HttpMethod.GET);
            }
        }
        return ossClient.presignConstrainedObjectURL(request);
    }

}
