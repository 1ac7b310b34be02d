package com.baidu.trace.model;

/** Stand-in for the Baidu trace SDK: the way of travel that track processing assumes. */
public enum TransportMode {
    driving, riding, walking
}
