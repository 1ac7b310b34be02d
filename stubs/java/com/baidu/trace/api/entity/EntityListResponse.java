package com.baidu.trace.api.entity;

import com.baidu.trace.model.BaseResponse;

import java.util.List;

/** Stand-in for the Baidu trace SDK: a page of the entities that match, and how many match. */
public class EntityListResponse extends BaseResponse {
    private final int total;
    private final List<EntityInfo> entities;

    public EntityListResponse(int tag, int status, String message, int total, List<EntityInfo> entities) {
        super(tag, status, message);
        this.total = total;
        this.entities = entities;
    }

    public int getTotal() {
        return total;
    }

    public int getSize() {
        return entities == null ? 0 : entities.size();
    }

    public List<EntityInfo> getEntities() {
        return entities;
    }
}
