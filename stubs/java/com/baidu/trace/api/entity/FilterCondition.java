package com.baidu.trace.api.entity;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Baidu trace SDK: which entities a list holds. Each part is skipped when empty:
 * the names, the time (seconds) of the last point at or after which an entity counts as active,
 * and column values an entity must have.
 */
public class FilterCondition {
    public final List<String> entityNames;
    public final long activeTime;
    public final Map<String, String> columns;

    public FilterCondition(List<String> entityNames, long activeTime, Map<String, String> columns) {
        this.entityNames = entityNames;
        this.activeTime = activeTime;
        this.columns = columns;
    }
}
