package com.baidu.trace.model;

/** Stand-in for the Baidu trace SDK: results of starting and stopping the trace and gathering. */
public interface OnTraceListener {
    void onStartTraceCallback(int status, String message);

    void onStopTraceCallback(int status, String message);

    void onStartGatherCallback(int status, String message);
}
