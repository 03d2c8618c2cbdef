package com.landavia.mobile.user.ZXing;

/**
 * Declares no methods, so it serves only as a type.
 */
public interface CaptureListener {
}
