package com.baidu.trace.api.entity;

import java.util.Map;

/** Stand-in for the Baidu trace SDK: an entity as the entity list returns it. */
public class EntityInfo {
    private final String entityName;
    private final String entityDesc;
    private final String createTime;
    private final String modifyTime;
    private final Map<String, String> columns;
    private final LatestLocation latestLocation;

    public EntityInfo(String entityName, String entityDesc, String createTime, String modifyTime,
                      Map<String, String> columns, LatestLocation latestLocation) {
        this.entityName = entityName;
        this.entityDesc = entityDesc;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
        this.columns = columns;
        this.latestLocation = latestLocation;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntityDesc() {
        return entityDesc;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public Map<String, String> getColumns() {
        return columns;
    }

    public LatestLocation getLatestLocation() {
        return latestLocation;
    }
}
