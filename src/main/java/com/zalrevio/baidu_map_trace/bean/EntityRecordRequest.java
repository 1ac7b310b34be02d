/*
 * Holds the arguments of an entity list query: a service id, paging, an active time, a list of
 * entity names and a string map of column keys. checkArgs returns an empty string when serviceId
 * is set and otherwise a message naming the problem. The paging getters replace values that are
 * zero or below with defaults, so a caller can read them without checking first.
 */
package com.zalrevio.baidu_map_trace.bean;

import java.util.List;
import java.util.Map;

public class EntityRecordRequest {

    private long serviceId;
    private int pageSize = 10;
    private int pageIndex = 1;
    private long activeTime;
    private List<String> entityNames;
    private Map<String, String> columnKey;

    public String checkArgs() {
        String result = "";
        if (serviceId == 0) {
            result = "serviceId无效";
        }
        return result;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public int getPageSize() {
        // A page size of zero or below, such as -5, is returned as 10, but the stored value stays
        // as it was set.
        return pageSize <= 0 ? 10 : pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        // A page index of 0 is returned as 1, so paging never starts below the first page.
        return pageIndex <= 0 ? 1 : pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    public List<String> getEntityNames() {
        return entityNames;
    }

    public void setEntityNames(List<String> entityNames) {
        this.entityNames = entityNames;
    }

    public Map<String, String> getColumnKey() {
        return columnKey;
    }

    public void setColumnKey(Map<String, String> columnKey) {
        this.columnKey = columnKey;
    }
}
