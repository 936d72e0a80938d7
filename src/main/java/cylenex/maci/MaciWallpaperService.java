/*
 * A live wallpaper service in which each engine runs its own native engine instance, keyed by an
 * id taken from a per-service counter. An engine creates its native instance, sends the saved
 * preference flags, and draws through a GLSurfaceView subclass bound to the wallpaper's surface
 * holder. On each visibility change it re-reads the preferences, tells the native side, and pauses
 * or resumes drawing. When the wallpaper is shown with the gyroscope setting on, it also registers
 * accelerometer and magnetometer listeners. Sensor readings, touches and home-screen offsets are
 * forwarded to the native instance, most of them queued to the GL thread.
 */
package cylenex.maci;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class MaciWallpaperService extends WallpaperService
{
    static
    {
        System.loadLibrary("acd");
    }
    
    /**
     * Every native entry point takes the instance id that selects which engine instance acts; they
     * are static and are called from CustomizeBearActivity as well.
     */
    public static native void acdCreate(int instanceId, AssetManager mgr, String filesPath);
    public static native void acdSetParameters(int instanceId, boolean bGyroEnable, boolean bBloomEnable, boolean bReserved, boolean bSkateboardEnable, boolean bMutantModeEn, boolean bHellModeEn, boolean bAlwaysNoon, boolean bPicMode, boolean bCRTMode);
    public static native void acdDestroy(int instanceId);
    public static native void acdOnVisibilityChanged(int instanceId, boolean bVisible);
    public static native void acdOffsetsChanged(int instanceId, float xOffset, float yOffset);
    public static native void acdAccelerometerChanged(int instanceId, float x, float y, float z);
    public static native void acdGyroscopeChanged(int instanceId, float x, float y, float z);
    public static native void acdTouched(int instanceId, float x, float y);

    /**
     * Per service object, not static. New engines take the current count as their id. It drops again
     * only when the engine with the highest id is destroyed, so a live engine's id is never reused.
     */
    int EngineInstanceCount = 0;

    @Override
    public Engine onCreateEngine()
    {
        return new MaciWSEngine();
    }

    public class MaciWSEngine extends Engine implements SensorEventListener
    {
        Sensor accelerometer;
        Sensor magnetometer;
        vsGLSurfaceViewLWP surfaceView          = null;
        MaciWSRenderer renderer                 = null;
        SensorManager sensorManager;
        int instanceId;   
        /**
         * Set once acdCreate has run, so onDestroy frees the native instance only if it was made.
         */
        boolean hasAllocatedResources           = false;
        boolean bGyroscopeEnabled               = false;
        boolean bBloom                          = false;
        boolean bMutantModeEn                   = false;
        boolean bHellModeEn                     = false;
        boolean bSkateboardingEn                = false;
        boolean bAlwaysNoon                     = false;
        boolean bPicMod                         = false;
        boolean bCRTMode                        = false;
        /**
         * Tracks listener registration so that repeated visibility changes register or unregister
         * the sensors only once.
         */
        boolean bSensorsRegistered              = false;
        float[] msdGravity;
        float[] msdGeomagnetic;
        /**
         * Same sentinel as in the activity: an azimuth of -1000 means no baseline has been taken
         * yet.
         */
        float[] startupOrientation              = new float[] { -1000, 0, 0 };
        float[] msdR                            = new float[9];
        float[] msdI                            = new float[9];
        float[] msdOrient                       = new float[3];

        int counter                             = 0;
        
        @Override
        public void onCreate(SurfaceHolder surfaceHolder)
        {
            super.onCreate(surfaceHolder);

            // This will be the instance ID. It is used to run simultaneous instances of the native renderer,
            // one per engine
            instanceId = EngineInstanceCount++;
            acdCreate(instanceId, getAssets(), getFilesDir().getAbsolutePath());
            // Runs after acdCreate because it addresses the instance id just created.
            sendParameters();                                                            // Send user's parameters
            hasAllocatedResources = true;

            // GLStuff
            surfaceView = new vsGLSurfaceViewLWP(MaciWallpaperService.this);
            surfaceView.setEGLContextClientVersion(2);
            // Unlike the activity, the context is not kept across pause, so a resume may build a
            // new context and call onSurfaceCreated again.
            surfaceView.setPreserveEGLContextOnPause(false);
            renderer = new MaciWSRenderer(instanceId, MaciWallpaperService.this);
            surfaceView.setRenderer(renderer);

            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            bSensorsRegistered = false;

            // Without this the engine's onTouchEvent is not called.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy()
        {   
            if (hasAllocatedResources) acdDestroy(instanceId); //free assets and context
            // For example, with engines 0 and 1 alive, destroying 1 drops the count to 1, so the
            // next engine gets 1 again; destroying 0 first leaves the count at 2.
            if (instanceId == EngineInstanceCount - 1) EngineInstanceCount--;
            super.onDestroy();
            // Runs after super.onDestroy. It calls GLSurfaceView's onDetachedFromWindow, which
            // stops the view's GL thread.
            surfaceView.onDestroy();
        }
        
        public void sendParameters()
        {
            // Missing keys take the defaults given here: bloom on, every other flag off.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MaciWallpaperService.this);
            bGyroscopeEnabled = sp.getBoolean("bGyroscope", false);
            bBloom = sp.getBoolean("bBloom", true);
            bMutantModeEn = sp.getBoolean("bMutantModeEn", false);
            bHellModeEn = sp.getBoolean("bHellModeEn", false);
            bSkateboardingEn = sp.getBoolean("bSkateboardingEn", false);
            bAlwaysNoon = sp.getBoolean("bAlwaysNoon", false);
            bPicMod = sp.getBoolean("bPicMod", false);
            bCRTMode = sp.getBoolean("bCRTMode", false);

            acdSetParameters(instanceId, bGyroscopeEnabled, bBloom, false, bSkateboardingEn, bMutantModeEn, bHellModeEn, bAlwaysNoon, bPicMod, bCRTMode);
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            // Preferences are re-read on every visibility change, so edits take effect the next
            // time the wallpaper appears; renderer is null only before onCreate.
            if (renderer != null) sendParameters();
            
            acdOnVisibilityChanged(instanceId, visible);                                 // Notify engine
            if (renderer != null)
            {
                if (visible)
                {
                    // Listeners are added only if the gyroscope preference is on at the moment the
                    // wallpaper is shown.
                    if (bGyroscopeEnabled && !bSensorsRegistered)
                    {
                        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
                        bSensorsRegistered = true;
                    }
                    surfaceView.onResume();                                          // GLSurfaceView onResume
                } else
                {
                    // Drawing stops before the sensors are removed; each sensor is unregistered on
                    // its own.
                    surfaceView.onPause();                                           // GLSurfaceView onPause
                    if (bSensorsRegistered)
                    {
                        sensorManager.unregisterListener(this, magnetometer);
                        sensorManager.unregisterListener(this, accelerometer);
                        bSensorsRegistered = false;
                    }
                }
            }
            
            super.onVisibilityChanged(visible);
        }

        public void onTouchEvent(final MotionEvent event)
        {
            super.onTouchEvent(event);

            // Only a press is sent to the native side as a touch. Its position is read now, as the
            // event is recycled once this returns.
            final float x = event.getX(), y = event.getY();
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    surfaceView.queueEvent(new Runnable(){
                        public void run() { //this is actually executed by rendererEGL-thread
                            acdTouched(instanceId, x, y);
                        }
                    });
                    break;
            }

            // Any motion event, not only a press, moves the baseline to the current orientation.
            startupOrientation[0] = msdOrient[0];
            startupOrientation[1] = msdOrient[1];
            startupOrientation[2] = msdOrient[2];

            // Sends pitch, roll and azimuth deltas, computed on the GL thread when the runnable
            // runs; nothing is sent while the gyroscope setting is off.
            if (bGyroscopeEnabled)
            {
                surfaceView.queueEvent(new Runnable(){
                    public void run() { //this is actually executed by rendererEGL-thread
                        acdGyroscopeChanged(instanceId, msdOrient[1] - startupOrientation[1], msdOrient[2] - startupOrientation[2], msdOrient[0] - startupOrientation[0]);
                    }
                });
            }
        }

        @Override
        public void onOffsetsChanged(final float xOffset, final float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset)
        {
           super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
           
           // xOffset and yOffset are the launcher's scroll position, usually from 0 to 1 across
           // home screens; queued so the native call runs on the GL thread.
           surfaceView.queueEvent(new Runnable()
           {
                public void run() 
                { //this is actually executed by rendererEGL-thread
                    acdOffsetsChanged(instanceId, xOffset, yOffset);
                }
            }); 
        }
        
        /**
         * Draws into the wallpaper's surface because getHolder returns the engine's holder instead
         * of the view's own. onDestroy calls onDetachedFromWindow directly to end the GL thread.
         */
        public class vsGLSurfaceViewLWP extends GLSurfaceView
        {
             public vsGLSurfaceViewLWP(Context context){
                super(context);
            }
            
            @Override
            public SurfaceHolder getHolder() 
            {
                return getSurfaceHolder();
            }
            
            public void onDestroy()
            {
                super.onDetachedFromWindow();
            }
        }

        public void onSensorChanged(SensorEvent sensorEvent)
        {
            switch (sensorEvent.sensor.getType())
            {
                case Sensor.TYPE_ACCELEROMETER:
                    msdGravity = sensorEvent.values.clone();
                    // Raw accelerometer values reach the native instance at once, on the thread
                    // delivering sensor events; unlike the orientation updates below, they do not
                    // pass through the GL queue.
                    acdAccelerometerChanged(instanceId, msdGravity[0], msdGravity[1], msdGravity[2]);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    msdGeomagnetic = sensorEvent.values.clone();
                    break;
                default:
                    break;
            }

            if (msdGravity == null || msdGeomagnetic == null) return;

            // getRotationMatrix returns false when the readings cannot give a rotation, and the
            // event is then dropped.
            if (!SensorManager.getRotationMatrix(msdR, msdI, msdGravity, msdGeomagnetic)) return;

            SensorManager.getOrientation(msdR, msdOrient);
            // The first usable reading only sets the baseline. For example, with a baseline
            // azimuth 1.0, pitch 0.1 and roll 0.0, a reading of 1.2, 0.1 and -0.3 sends x = 0, y =
            // -0.3, z = 0.2.
            if (startupOrientation[0] == -1000)
            {
                startupOrientation[0] = msdOrient[0];
                startupOrientation[1] = msdOrient[1];
                startupOrientation[2] = msdOrient[2];
            } else {
                surfaceView.queueEvent(new Runnable(){
                    public void run() {
                        acdGyroscopeChanged(instanceId, msdOrient[1] - startupOrientation[1], msdOrient[2] - startupOrientation[2], msdOrient[0] - startupOrientation[0]);
                    }
                });
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
