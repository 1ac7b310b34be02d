package com.baidu.trace.api.entity;

import com.baidu.trace.model.BaseResponse;

/** Stand-in for the Baidu trace SDK: answers of the entity calls. */
public abstract class OnEntityListener {
    public void onUpdateEntityCallback(BaseResponse response) {
    }

    public void onEntityListCallback(EntityListResponse response) {
    }
}
