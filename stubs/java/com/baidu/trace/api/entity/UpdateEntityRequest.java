package com.baidu.trace.api.entity;

import java.util.Map;

/** Stand-in for the Baidu trace SDK: sets an entity's description and custom column values. */
public class UpdateEntityRequest {
    public final int tag;
    public final long serviceId;
    public final String entityName;
    public final String entityDesc;
    public final Map<String, String> columns;

    public UpdateEntityRequest(int tag, long serviceId, String entityName, String entityDesc,
                               Map<String, String> columns) {
        this.tag = tag;
        this.serviceId = serviceId;
        this.entityName = entityName;
        this.entityDesc = entityDesc;
        this.columns = columns;
    }
}
