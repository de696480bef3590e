/*
 * Stops an active screen recording when the device is shaken. startListening registers an
 * accelerometer listener at the fastest rate and subscribes this object to the default EventBus.
 * Each sample arriving at least 70 ms after the last accepted one is compared with that sample. A
 * large enough change posts ShakingStop, which this same object receives on the main thread. If a
 * recording is running, the handler vibrates, unsubscribes from the bus, stops the recording and
 * logs an analytics event. The sensor stays registered until stopListening releases it and the
 * bus.
 */
package screen.recorder.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.config.Logger;
import screen.recorder.modules.event.ShakingStop;
import screen.recorder.modules.screen.CaptureScreenRecorder;
import screen.recorder.prefs.AnalyticsLogger;

public class ShakeDetector {
    private static volatile ShakeDetector instance;
    private Context context;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    // 震动变量......................
    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastShakeTime;

    public ShakeDetector(Context context) {
        this.context = context;
    }

    /**
     * Double-checked singleton: volatile publishes the fully built instance to other threads. Only
     * the application context is kept, and later context arguments are ignored.
     */
    public static ShakeDetector getInstance(Context context) {
        if(instance == null) {
            synchronized (ShakeDetector.class) {
                if(instance == null ) {
                    instance = new ShakeDetector(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ShakingStop(ShakingStop event){
        Logger.log("CaptureScreenRecorder", "event bus  ShakingStop()");
        // Does nothing when no recording is running.
        if (CaptureScreenRecorder.getInstance(context).isRecording()) {
            AppUtils.vibrate(context);
            // Unsubscribing first means ShakingStop events posted by later samples of the same
            // shake no longer reach this object, until registerEventBus runs again.
            unregisterEventBus();
            CaptureScreenRecorder.getInstance(context).stopRecord();
            AnalyticsLogger.logEvent(context, "shake_to_stop");
        }
    }

    public boolean isListening(){
        // Reflects the sensor registration only. The bus registration can differ, because the
        // ShakingStop handler unsubscribes without clearing sensorManager.
        return sensorManager != null;
    }

    public void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void startListening() {
        // Repeated calls do nothing while listening. Without an accelerometer the bus is still
        // joined and isListening still turns true.
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            if (accelerometer != null){
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
            }
            registerEventBus();
        }
    }

    //unregister EventBus
    public void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void stopListening() {
        // Releases both the bus and the sensor, and nulls the fields so a later startListening
        // registers again.
        if (sensorManager != null) {
            unregisterEventBus();
            sensorManager.unregisterListener(sensorListener);
            sensorManager = null;
            accelerometer = null;
        }
    }

    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            long mCurrentTime = System.currentTimeMillis();
            long timeInterval = mCurrentTime - lastShakeTime;

            // Samples within 70 ms of the last accepted one are dropped entirely, so they do not
            // become the next baseline either.
            if (timeInterval < 70) return;

            lastShakeTime = mCurrentTime;

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float deltaX = x - lastX;
            float deltaY = y - lastY;
            float deltaZ = z - lastZ;

            lastX = x;
            lastY = y;
            lastZ = z;

            // The size of the change between accepted samples, divided by elapsed milliseconds and
            // scaled by 10000. Example: a change of (3, 4, 0) over 100 ms gives 5 / 100 * 10000 =
            // 500, well below 3500; at 70 ms a change of 24.5 is needed. lastShakeTime starts at
            // 0, so the first sample's interval is the whole epoch time and its speed is near
            // zero.
            double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
            // 当加速度的差值大于指定的阀值时认为是晃动
            if (speed >= 3500) {
                // Only posts the event. The subscriber's MAIN thread mode runs the stop on the
                // main thread.
                EventBus.getDefault().post(new ShakingStop());
            }
        }
    };
}
