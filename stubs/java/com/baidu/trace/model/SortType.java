package com.baidu.trace.model;

/** Stand-in for the Baidu trace SDK: the order of a track's points by location time. */
public enum SortType {
    asc, desc
}
