/*
 * Checks MaciWallpaperService's engines through acd.log: engine() creates and starts an instance,
 * and each test then shows, hides, touches, scrolls, tilts or destroys it and reads the logged
 * lines with their id and option values. Options are written to default SharedPreferences before
 * the engine reads them. Work queued to an engine's GL thread is read back with drain, which waits
 * for that thread.
 */
package cylenex.maci;

import static cylenex.maci.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.widget.ListView;

import cylenex.maci.MaciWallpaperService.MaciWSEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaciWallpaperServiceTest
{
    MaciWallpaperService service;

    @Before
    public void startService()
    {
        addSensors();
        service = Robolectric.setupService(MaciWallpaperService.class);
    }

    MaciWSEngine engine()
    {
        // onCreate is called by hand, as the framework would, and it logs acdCreate and the first
        // acdSetParameters.
        MaciWSEngine engine = (MaciWSEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    MaciWSEngine shownWithGyroscope()
    {
        setOption("bGyroscope", true);
        var engine = engine();
        engine.onVisibilityChanged(true);
        return engine;
    }

    @Test
    public void startCreatesTheInstanceWithStoredOptionsOnTheEngineSurface() throws Exception
    {
        var engine = engine();
        // With the defaults only bloom is on, so after id 0 the line reads 0 for gyroscope, 1 for
        // bloom and 0 elsewhere; the surface view must draw into the engine's own holder.
        assertEquals(List.of("acdCreate 0", "acdSetParameters 0 0 1 0 0 0 0 0 0 0"), log("acd"));
        assertSame(engine.getSurfaceHolder(), engine.surfaceView.getHolder());
    }

    @Test
    public void enginesTakeIdsInTurnAndDestroyFreesTheId() throws Exception
    {
        var first = engine();
        engine().onDestroy();
        engine();
        first.onDestroy();
        engine();
        // A freed id comes back only when it was the highest one: destroying 1 lets the next
        // engine take 1, but destroying 0 while 1 is still alive gives 2.
        assertEquals(List.of("acdCreate 0", "acdCreate 1", "acdCreate 1", "acdCreate 2"), log("acdCreate"));
    }

    @Test
    public void showRereadsOptionsAndWithGyroscopeSensorsFollowVisibility() throws Exception
    {
        var engine = engine();
        setOption("bGyroscope", true);
        engine.onVisibilityChanged(true);
        assertTrue(sensors().hasListener(engine, accelerometer) && sensors().hasListener(engine, magnetometer));
        engine.onVisibilityChanged(false);
        assertFalse(sensors().hasListener(engine));
        // Index 1 is the reread on show; index 0 was written at creation, before the option
        // changed.
        assertEquals("acdSetParameters 0 1 1 0 0 0 0 0 0 0", log("acdSetParameters").get(1));
        assertEquals(List.of("acdOnVisibilityChanged 0 1", "acdOnVisibilityChanged 0 0"), log("acdOnVisibilityChanged"));
    }

    @Test
    public void sensorsOnlyWithGyroscopeAndOnceAcrossRepeatedShows() throws Exception
    {
        var plain = engine();
        plain.onVisibilityChanged(true);
        assertFalse(sensors().hasListener(plain));

        var tilting = shownWithGyroscope();
        // Showing twice and then hiding once must leave no listener, and showing again must
        // register one once more.
        tilting.onVisibilityChanged(true);
        tilting.onVisibilityChanged(false);
        assertFalse(sensors().hasListener(tilting));
        tilting.onVisibilityChanged(true);
        assertTrue(sensors().hasListener(tilting, accelerometer));
    }

    @Test
    public void pressSendsTouchAndTiltFromTheNewBaseline() throws Exception
    {
        var engine = shownWithGyroscope();
        assertTouchRezeroesTilt(engine.surfaceView, engine::onTouchEvent, MotionEvent.ACTION_DOWN, 0, 120, 340);
    }

    @Test
    public void aMoveSendsNoTouchAndWithoutGyroscopeNoTilt() throws Exception
    {
        var engine = engine();
        // The engine reacts to presses, not moves, and the gyroscope option is off, so neither a
        // touch nor a tilt reset is logged.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 120, 340, 0));
        assertEquals(List.of(), drain(engine.surfaceView, "acdTouched"));
        assertEquals(List.of(), log("acdGyroscopeChanged"));
    }

    @Test
    public void scrollSendsOffsets() throws Exception
    {
        var engine = engine();
        // Only xOffset 0.5 and a zero follow the id in the log; the 0.25 step and the -540 pixel
        // offset are not passed on.
        engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -540, 0);
        assertEquals(List.of("acdOffsetsChanged 0 0.5 0"), drain(engine.surfaceView, "acdOffsetsChanged"));
    }

    @Test
    public void tiltSendsRawAccelerationAndOrientationDeltas() throws Exception
    {
        var engine = shownWithGyroscope();
        tilt(engine.surfaceView);
        // Each accelerometer reading goes to native unchanged, while orientation is logged once:
        // FLAT has no magnetometer reading yet, NORTH sets the baseline, and only TILTED yields a
        // change.
        assertEquals(List.of("acdAccelerometerChanged 0 0 0 9.81", "acdAccelerometerChanged 0 0 6.94 6.94"), log("acdAccelerometerChanged"));
        List<String> tilts = log("acdGyroscopeChanged");
        assertEquals(1, tilts.size());
        assertArgs(tilts.get(0), 0, (float) -Math.PI / 4, 0, 0);
    }

    @Test
    public void orientationNeedsBothSensorsAndARotation() throws Exception
    {
        assertOrientationRules(shownWithGyroscope().surfaceView);
    }

    @Test
    public void glThreadCallbacksReachTheEngineInstance() throws Exception
    {
        engine();
        // Using the second engine makes the expected id 1, so a renderer that forwards another
        // instance's id fails this test.
        var engine = engine();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(engine.surfaceView, "mRenderer");
        engine.surfaceView.queueEvent(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 1080, 1920);
            renderer.onDrawFrame(null);
        });
        assertEquals(List.of("acdOnSurfaceCreated 1", "acdOnSurfaceChanged 1 1080 1920", "acdRenderFrame 1"),
                drain(engine.surfaceView, "acdOnSurface", "acdRenderFrame"));
    }

    @Test
    public void destroyFreesTheInstanceAndStopsTheGlThread() throws Exception
    {
        var engine = engine();
        engine.onDestroy();
        assertEquals(List.of("acdDestroy 0"), log("acdDestroy"));
        assertEquals(0, service.EngineInstanceCount);
        // mGLThread is GLSurfaceView's private thread field; joining it for up to 10 seconds
        // checks that destroy lets the thread end.
        Thread glThread = ReflectionHelpers.getField(engine.surfaceView, "mGLThread");
        glThread.join(10000);
        assertFalse(glThread.isAlive());
    }

    @Test
    public void settingsShowTheDefaultsAndATappedOptionReachesTheEngine() throws Exception
    {
        ListView list = Robolectric.buildActivity(MaciSettingsActivity.class).setup().get().getListView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
        {
            CheckBoxPreference option = (CheckBoxPreference) list.getItemAtPosition(i);
            shown.add(option.getKey() + "=" + option.isChecked());
        }
        assertEquals(List.of("bGyroscope=false", "bBloom=true", "bMutantModeEn=false", "bHellModeEn=false",
                "bSkateboardingEn=false", "bAlwaysNoon=false", "bPicMod=false", "bCRTMode=false"), shown);

        // Position 0 is bGyroscope, so the click turns it on before any engine exists.
        shadowOf(list).performItemClick(0);
        engine().onVisibilityChanged(true);
        assertEquals("acdSetParameters 0 1 1 0 0 0 0 0 0 0", log("acdSetParameters").get(1));
    }

    @Test
    public void optionsKeepTheirNativeArgumentSlots() throws Exception
    {
        setOption("bBloom", false);
        setOption("bSkateboardingEn", true);
        setOption("bCRTMode", true);
        engine();
        // With bloom off and skateboarding and CRT on, this line pins where each of these three
        // values sits, so reordering the native arguments fails here.
        assertEquals(List.of("acdSetParameters 0 0 0 0 1 0 0 0 0 1"), log("acdSetParameters"));
    }
}
