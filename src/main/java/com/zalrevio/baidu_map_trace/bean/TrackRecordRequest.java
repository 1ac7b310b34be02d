/*
 * Holds the arguments of a history track query: service id, entity name, start and end time,
 * paging, a supplement mode, sort type, a processed flag and optional point processing settings in
 * the nested ProcessOption. checkArgs checks the required values in the order serviceId,
 * entityName, startTime, endTime and returns the message for the first one that is missing, or an
 * empty string when all are set. The paging getters map values of zero or below to page size 10
 * and page index 1.
 */
package com.zalrevio.baidu_map_trace.bean;

import android.text.TextUtils;

public class TrackRecordRequest {

    private long serviceId;
    private String entityName;
    private long startTime;
    private long endTime;
    /**
     * Null unless set; no default ProcessOption is created here.
     */
    private ProcessOption processOption;
    private int pageSize = 10;
    private int pageIndex = 1;
    /**
     * Starts as the string "no_supplement"; the setter accepts any string, including null.
     */
    private String supplementMode = "no_supplement";
    /**
     * sortType and isProcessed stay 0 unless set.
     */
    private int sortType;
    private int isProcessed;

    /**
     * Only tests for zero or empty values, so an endTime earlier than startTime still passes. With
     * serviceId set, entityName "" and startTime 0, the result is the entityName message, because
     * the first failing check decides.
     */
    public String checkArgs() {
        String result = "";
        if (serviceId == 0) {
            result = "serviceId无效";
        } else if (TextUtils.isEmpty(entityName)) {
            result = "entityName不能为空";
        } else if (startTime == 0) {
            result = "startTime不能为0";
        } else if (endTime == 0) {
            result = "endTime不能为0";
        }
        return result;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getIsProcessed() {
        return isProcessed;
    }

    public void setIsProcessed(int isProcessed) {
        this.isProcessed = isProcessed;
    }

    public ProcessOption getProcessOption() {
        return processOption;
    }

    public void setProcessOption(ProcessOption processOption) {
        this.processOption = processOption;
    }

    public int getPageSize() {
        // A page size of 0 is returned as 10; the stored field is left as it was set.
        return pageSize <= 0 ? 10 : pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        // A page index of -1 is returned as 1.
        return pageIndex <= 0 ? 1 : pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getSupplementMode() {
        return supplementMode;
    }

    public void setSupplementMode(String supplementMode) {
        this.supplementMode = supplementMode;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    /**
     * Point processing switches for a track query; a new instance has denoise and vacuate on, map
     * matching off, radius threshold 0 and transport mode "driving".
     */
    public static class ProcessOption {

        private boolean needDenoise = true;
        private boolean needMapMatch = false;
        private boolean needVacuate = true;
        private int radiusThreshold;
        private String transportMode = "driving";

        public boolean isNeedDenoise() {
            return needDenoise;
        }

        public void setNeedDenoise(boolean needDenoise) {
            this.needDenoise = needDenoise;
        }

        public boolean isNeedMapMatch() {
            return needMapMatch;
        }

        public void setNeedMapMatch(boolean needMapMatch) {
            this.needMapMatch = needMapMatch;
        }

        public boolean isNeedVacuate() {
            return needVacuate;
        }

        public void setNeedVacuate(boolean needVacuate) {
            this.needVacuate = needVacuate;
        }

        public int getRadiusThreshold() {
            return radiusThreshold;
        }

        public void setRadiusThreshold(int radiusThreshold) {
            this.radiusThreshold = radiusThreshold;
        }

        public String getTransportMode() {
            return transportMode;
        }

        public void setTransportMode(String transportMode) {
            this.transportMode = transportMode;
        }
    }
}
