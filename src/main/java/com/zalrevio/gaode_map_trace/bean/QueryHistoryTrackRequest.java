/*
 * Holds the parameters of a history track query and checks them before use, starting with the base
 * request's rules.
 */
package com.zalrevio.gaode_map_trace.bean;

public class QueryHistoryTrackRequest extends BaseRequest {

    private long startTime;
    private long endTime;
    private int recoupMode;
    private int recoupGap;
    private int sortType;
    private int pageIndex;
    private int pageSize;

    @Override
    public String checkArgs() {
        String result = super.checkArgs();
        // The first failing rule wins: a base error is returned before startTime and endTime are
        // looked at, unset times stay at their default 0 and fail, and an empty string means every
        // check passed.
        if (!result.isEmpty()) {
            return result;
        } else if (startTime == 0) {
            return "startTime不能为0";
        } else if (endTime == 0) {
            return "endTime不能为0";
        }
        return "";
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getRecoupMode() {
        return recoupMode;
    }

    public int getRecoupGap() {
        return recoupGap;
    }

    public int getSortType() {
        return sortType;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }
}
