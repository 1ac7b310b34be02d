package com.baidu.trace.api.track;

import com.baidu.trace.model.ProcessOption;
import com.baidu.trace.model.SortType;

/**
 * Stand-in for the Baidu trace SDK: a page of an entity's points whose loc time (seconds) lies
 * between two times; when processed, the process option cleans them. Gaps are not supplemented.
 */
public class HistoryTrackRequest {
    public final int tag;
    public final long serviceId;
    public final String entityName;
    public final long startTime;
    public final long endTime;
    public final boolean processed;
    public final ProcessOption processOption;
    public final SortType sortType;
    public final int pageIndex;
    public final int pageSize;

    public HistoryTrackRequest(int tag, long serviceId, String entityName, long startTime, long endTime,
                               boolean processed, ProcessOption processOption, SupplementMode supplementMode,
                               SortType sortType, int pageIndex, int pageSize) {
        this.tag = tag;
        this.serviceId = serviceId;
        this.entityName = entityName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.processed = processed;
        this.processOption = processOption;
        this.sortType = sortType;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }
}
