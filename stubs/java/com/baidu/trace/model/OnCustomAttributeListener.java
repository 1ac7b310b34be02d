package com.baidu.trace.model;

import java.util.Map;

/** Stand-in for the Baidu trace SDK: asked for the custom columns of each gathered point. */
public interface OnCustomAttributeListener {
    Map<String, String> onTrackAttributeCallback();
}
