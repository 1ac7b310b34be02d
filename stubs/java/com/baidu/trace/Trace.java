package com.baidu.trace;

import android.app.Notification;

/**
 * Stand-in for the Baidu trace SDK (not served by any registry): the trace of one entity of a
 * service, with the ongoing notification shown while it runs.
 */
public class Trace {
    final long serviceId;
    final String entityName;
    Notification notification;

    public Trace(long serviceId, String entityName) {
        this.serviceId = serviceId;
        this.entityName = entityName;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }
}
