package com.baidu.trace.model;

/**
 * Stand-in for the Baidu trace SDK: how a processed track is cleaned. The stand-in applies the
 * radius threshold (points less accurate than it are dropped); denoise, vacuate and map matching
 * need the map service and are taken without effect.
 */
public class ProcessOption {
    public final int radiusThreshold;

    public ProcessOption(boolean needDenoise, boolean needVacuate, boolean needMapMatch, int radiusThreshold,
                         TransportMode transportMode) {
        this.radiusThreshold = radiusThreshold;
    }
}
