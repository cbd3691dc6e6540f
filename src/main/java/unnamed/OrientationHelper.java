package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands the accelerometer's readings (m/s², device axes) to listener while enabled: x as pitch, y
 * as roll.
 */
public class OrientationHelper implements SensorEventListener {
    public interface OrientationListener {
        void onAccelerate(float pitch, float roll);
    }

    public OrientationListener listener = null;
    public final SensorManager sensorManager;
    public boolean enabled = false;

    public OrientationHelper(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setEnabled(boolean on) {
        if (on == enabled) return;
        enabled = on;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (on && sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        OrientationListener l = listener;
        if (l != null && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            l.onAccelerate(event.values[0], event.values[1]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
