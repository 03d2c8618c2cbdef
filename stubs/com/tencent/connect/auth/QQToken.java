package com.tencent.connect.auth;

/** Stand-in for the QQ open SDK's session token (no sign-in, so never valid). */
public class QQToken {
}
