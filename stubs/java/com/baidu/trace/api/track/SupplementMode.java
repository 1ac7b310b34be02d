package com.baidu.trace.api.track;

/** Stand-in for the Baidu trace SDK: how gaps in a track are filled (the stand-in fills none). */
public enum SupplementMode {
    no_supplement, straight, driving, riding, walking
}
