package com.amap.api.track;

import java.util.Map;

/** Stand-in for the Gaode track SDK (not served by any registry): custom attributes of a track. */
public interface OnCustomAttributeListener {
    Map<String, String> onTrackAttributeCallback();
}
