package com.baidu.trace.model;

/** Stand-in for the Baidu trace SDK: GPS and network, network only, or GPS only. */
public enum LocationMode {
    High_Accuracy, Battery_Saving, Device_Sensors
}
