/*
 * Holds the service id and terminal name that trace queries and starts share, and validates them.
 * checkArgs returns an error text, or an empty string when valid, and callers test for emptiness
 * before calling the trace helper.
 */
package com.zalrevio.gaode_map_trace.bean;

import android.text.TextUtils;

public class BaseRequest {

    private long serviceId;
    private String terminalName;

    /**
     * 验证入参是否合法
     *
     * @return 入参验证结果, 验证成功时返回空字符串
     */
    public String checkArgs() {
        // serviceId is checked first, so a request missing both fields reports only the serviceId
        // message.
        if (serviceId == 0) {
            return "serviceId无效";
        } else if (TextUtils.isEmpty(terminalName)) {
            return "terminalName不能为空";
        }
        return "";
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }
}
