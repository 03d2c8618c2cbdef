package com.tencent.mm.sdk.openapi;

/** Stand-in for the WeChat SDK's media object type. */
public interface IMediaObject {
}
