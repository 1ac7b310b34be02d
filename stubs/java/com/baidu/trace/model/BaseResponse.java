package com.baidu.trace.model;

/** Stand-in for the Baidu trace SDK: the tag of the request and the outcome (status 0 is success). */
public class BaseResponse {
    private final int tag;
    private final int status;
    private final String message;

    public BaseResponse(int tag, int status, String message) {
        this.tag = tag;
        this.status = status;
        this.message = message;
    }

    public int getTag() {
        return tag;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
