/*
 * Gson-parsed descriptions for batch OSS transfers. The outer object carries the endpoint and auth
 * URL shared by the batch, and each nested OSSObject names one bucket, key, local path and
 * optional ACL for OSSHelper.upload or OSSHelper.download.
 */
package com.zalrevio.plugin.alioss;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;

import org.json.JSONObject;

public class OSSObjectBatchInfo {

    private String endPoint;
    private String federationAuthUrl;

    public static OSSObjectBatchInfo withJson(JSONObject json) {
        return GsonInit.fromJson(json, OSSObjectBatchInfo.class);
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getFederationAuthUrl() {
        return federationAuthUrl;
    }

    public static class OSSObject {

        private String bucket;
        private String objectKey;
        private String objectLocalPath;
        /**
         * An empty or missing ACL means the upload sends no ACL header.
         */
        private String acl;

        public static OSSObject withJson(JSONObject json) {
            return GsonInit.fromJson(json, OSSObject.class);
        }

        public String getBucket() {
            return bucket;
        }

        public String getObjectKey() {
            return objectKey;
        }

        public String getObjectLocalPath() {
            // The stored path is resolved through FileManager on every read, not once at parse
            // time.
            return FileManager.getAbsolutePath(objectLocalPath);
        }

        public String getAcl() {
            return acl;
        }

    }

}
