package com.baidu.trace.model;

/** Stand-in for the Baidu trace SDK: the protocol of the upload (the stand-in sends nothing). */
public enum ProtocolType {
    HTTP, HTTPS
}
