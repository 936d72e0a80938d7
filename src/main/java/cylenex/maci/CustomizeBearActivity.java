/*
 * Runs one native engine instance, id 7, full screen in a GL surface. It creates the engine,
 * drives its visibility from pause and resume, and hands drawing to the shared renderer.
 * Accelerometer and magnetometer readings are fused into an orientation. The first usable
 * orientation becomes the baseline, and each later one sends pitch and roll changes to the engine
 * on the GL thread. A touch forwards its position and moves the baseline to the current
 * orientation. Native calls go through static methods of MaciWallpaperService, whose class loads
 * the library when first used.
 */
package cylenex.maci;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;

public class CustomizeBearActivity extends Activity implements SensorEventListener
{
    final int CUSTOMIZEBEAR_INSTANCEID      = 7;                                // Native engine instance id used by this activity
    MaciWSRenderer renderer                 = null;                             // Custom OpenGL renderer
    GLSurfaceView surfaceView;
    SensorManager sensorManager;
    Sensor accelerometer;
    Sensor magnetometer;
    float[] msdGravity;
    float[] msdGeomagnetic;
    /**
     * Baseline azimuth, pitch and roll in radians. An azimuth of -1000 lies outside the range
     * getOrientation returns, so it marks that no baseline has been taken yet.
     */
    float[] startupOrientation              = new float[] { -1000, 0, 0 };
    /**
     * Rotation and inclination matrices, 3x3 row-major, refilled on every sensor event rather than
     * allocated each time.
     */
    float[] msdR                            = new float[9];
    float[] msdI                            = new float[9];
    /**
     * Latest azimuth, pitch and roll, written on sensor events and read later by runnables on the
     * GL thread.
     */
    float[] msdOrient                       = new float[3];

    int counter                             = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The engine is created and marked visible before the GL surface exists; its surface
        // callbacks come afterwards from the renderer thread.
        MaciWallpaperService.acdCreate(CUSTOMIZEBEAR_INSTANCEID, getAssets(), getFilesDir().getAbsolutePath());
        MaciWallpaperService.acdOnVisibilityChanged(CUSTOMIZEBEAR_INSTANCEID, true);

        //Set up GLES

        surfaceView = new GLSurfaceView(this);
        surfaceView.setEGLContextClientVersion(2);
        // Asks to keep the EGL context across pause, so the engine's GL state may survive onPause
        // and onResume where the device allows it.
        surfaceView.setPreserveEGLContextOnPause(true);
        renderer = new MaciWSRenderer(CUSTOMIZEBEAR_INSTANCEID, this);
        surfaceView.setRenderer(renderer);

        //find accel and mag sensors; onResume, which always follows, registers for them
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        //display everything
        setContentView(surfaceView);
    }

    @Override
    protected void onDestroy()
    {
        MaciWallpaperService.acdDestroy(CUSTOMIZEBEAR_INSTANCEID);
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // Every motion event is sent, moves included, not only presses. The runnable runs on the
        // GL thread, which owns the context. The position is read now, as the event is recycled once
        // this returns.
        final float x = event.getX(), y = event.getY();
        surfaceView.queueEvent(new Runnable()
        {
            public void run()
            {
                MaciWallpaperService.acdTouched(CUSTOMIZEBEAR_INSTANCEID, x, y);
            }
        });

        // Later sensor updates are sent relative to the device's orientation at this touch.
        startupOrientation[0] = msdOrient[0];
        startupOrientation[1] = msdOrient[1];
        startupOrientation[2] = msdOrient[2];

        // The deltas are computed when the runnable runs, from whatever msdOrient and the baseline
        // hold then; with no sensor update in between, both come out 0.
        surfaceView.queueEvent(new Runnable()
        {
            public void run()
            {
                MaciWallpaperService.acdGyroscopeChanged(CUSTOMIZEBEAR_INSTANCEID, msdOrient[1] - startupOrientation[1], msdOrient[2] - startupOrientation[2], 0);
            }
        });

        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        MaciWallpaperService.acdOnVisibilityChanged(CUSTOMIZEBEAR_INSTANCEID, false);                                  // Notify engine
        if (surfaceView != null) surfaceView.onPause();                                          // GLSurfaceView onPause
        sensorManager.unregisterListener(this);                                                  // Sensors rest while paused
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        MaciWallpaperService.acdOnVisibilityChanged(CUSTOMIZEBEAR_INSTANCEID, true);                                   // Notify it
        if (surfaceView != null) surfaceView.onResume();                                         // GLSurfaceView onResume
        // Both listeners feed onSensorChanged, which needs a reading from each before it sends
        // anything.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);    // Sensors run while shown
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent)
    {
        switch (sensorEvent.sensor.getType())
        {
            case Sensor.TYPE_ACCELEROMETER:
                // Values are copied because the framework may reuse the event's array after this
                // callback.
                msdGravity = sensorEvent.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                msdGeomagnetic = sensorEvent.values.clone();
                break;
            default:
                break;
        }

        if (msdGravity == null || msdGeomagnetic == null) return;

        // getRotationMatrix returns false when the readings cannot give a rotation, for example in
        // free fall, and the event is then dropped.
        if (!SensorManager.getRotationMatrix(msdR, msdI, msdGravity, msdGeomagnetic)) return;

        SensorManager.getOrientation(msdR, msdOrient);
        // The first usable reading only sets the baseline. For example, with a baseline pitch 0.10
        // and roll -0.20, a reading of pitch 0.25 and roll -0.20 sends x = 0.15, y = 0, z = 0.
        if (startupOrientation[0] == -1000)
        {
            startupOrientation[0] = msdOrient[0];
            startupOrientation[1] = msdOrient[1];
            startupOrientation[2] = msdOrient[2];
        } else {
            surfaceView.queueEvent(new Runnable()
            {
                public void run()
                {
                    MaciWallpaperService.acdGyroscopeChanged(CUSTOMIZEBEAR_INSTANCEID, msdOrient[1] - startupOrientation[1], msdOrient[2] - startupOrientation[2], 0);
                }
            });
        }
    }
}
