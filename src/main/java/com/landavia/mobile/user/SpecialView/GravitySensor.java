/*
 * Turns accelerometer readings into a portrait or landscape status and reports each change to one
 * listener. registerListener and unregisterListener start and stop event delivery, and the status
 * starts as PORTRAIT. Each reading is classified by checkStatus, and the listener hears only when
 * the result differs from the stored status.
 */
package com.landavia.mobile.user.SpecialView;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 *
 * @Description: 重力感应器（判断屏幕旋转方向）
 *
 */
public class GravitySensor implements SensorEventListener {
    public enum GravitySensorStatus {
        PORTRAIT(1), LANDSCAPE(2);

        private int intValue;

        private GravitySensorStatus(int intValue) {
            this.intValue = intValue;
        }

        /**
         * An overload, not an override of Object.equals, that compares the stored int values.
         */
        public boolean equals(GravitySensorStatus object) {
            return this.intValue == object.intValue;
        }
    }

    private SensorManager sensorManager;
    private Sensor sensor;

    private GravitySensorStatus sensorStatus = GravitySensorStatus.PORTRAIT;

    public GravitySensor(Context context) {
        init(context);
    }

    private void init(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void unregisterListener() {
        sensorManager.unregisterListener(this);
    }

    public void registerListener() {
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Absolute values make the test ignore which way the device is tilted.
        float x = Math.abs(event.values[0]);
        float y = Math.abs(event.values[1]);
        float z = Math.abs(event.values[2]);
        GravitySensorStatus status = checkStatus(x, y, z);
        // The stored status changes only while a listener is set, so a rotation that happens with
        // no listener is reported at the first reading after one is attached.
        if (!isNullListener() && !sensorStatus.equals(status)) {
            sensorStatus = status;
            listener.onChangeDone(sensorStatus);
        }
    }

    /**
     * Example: x 9.5, y 1, z 2 is not flat and x is at least 5, so it gives LANDSCAPE; x 1, y 9.5,
     * z 2 gives PORTRAIT.
     */
    private GravitySensorStatus checkStatus(float x, float y, float z) {
        GravitySensorStatus status = sensorStatus;
        // lying flat keeps the previous status
        if (!(y < 5 && z > 5)) {
            if (x >= 5) {
                status = GravitySensorStatus.LANDSCAPE;
            } else {
                status = GravitySensorStatus.PORTRAIT;
            }
        }
        return status;
    }

    private boolean isNullListener() {
        return listener == null;
    }

    private onGravitySensorListener listener;

    public void setListener(onGravitySensorListener listener) {
        this.listener = listener;
    }

    public interface onGravitySensorListener {
        public void onChangeDone(GravitySensorStatus status);
    }
}
