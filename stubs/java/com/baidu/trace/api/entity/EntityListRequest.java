package com.baidu.trace.api.entity;

/** Stand-in for the Baidu trace SDK: a page of a service's entities that pass the filter. */
public class EntityListRequest {
    public final int tag;
    public final long serviceId;
    public final FilterCondition filterCondition;
    public final int pageIndex;
    public final int pageSize;

    public EntityListRequest(int tag, long serviceId, FilterCondition filterCondition, int pageIndex, int pageSize) {
        this.tag = tag;
        this.serviceId = serviceId;
        this.filterCondition = filterCondition;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }
}
