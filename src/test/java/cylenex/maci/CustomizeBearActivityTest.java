/*
 * Drives CustomizeBearActivity through its Robolectric lifecycle and checks acd.log for instance
 * 7, the only id this activity logs. The TestHost helpers feed sensor readings and touches and
 * wait on the activity's GL thread, so every test relies on the sensors that open adds first.
 */
package cylenex.maci;

import static cylenex.maci.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomizeBearActivityTest
{
    ActivityController<CustomizeBearActivity> controller;
    CustomizeBearActivity activity;

    @Before
    public void open()
    {
        addSensors();
        // setup() runs create, start and resume, so the instance is already shown and its sensors
        // registered when each test begins.
        controller = Robolectric.buildActivity(CustomizeBearActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void openShowsInstance7InAGlViewWithSensors() throws Exception
    {
        // Only the first two acd lines are pinned here; the pause test counts the later visibility
        // line as well.
        assertEquals(List.of("acdCreate 7", "acdOnVisibilityChanged 7 1"), log("acd").subList(0, 2));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.surfaceView, content.getChildAt(0));
        // The renderer is GLSurfaceView's private field, and queuing its draw runs it on the
        // view's own GL thread, which drain then waits for.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(activity.surfaceView, "mRenderer");
        activity.surfaceView.queueEvent(() -> renderer.onDrawFrame(null));
        assertEquals(List.of("acdRenderFrame 7"), drain(activity.surfaceView, "acdRenderFrame"));
        assertTrue(sensors().hasListener(activity, accelerometer) && sensors().hasListener(activity, magnetometer));
    }

    @Test
    public void everyMotionSendsTouchAndTiltFromTheNewBaseline() throws Exception
    {
        // Unlike the wallpaper engine, the activity treats a move as a touch, so ACTION_MOVE at
        // 10, 20 must log acdTouched 7 10 20.
        assertTouchRezeroesTilt(activity.surfaceView, activity::dispatchTouchEvent, MotionEvent.ACTION_MOVE, 7, 10, 20);
    }

    @Test
    public void tiltSendsPitchAndRollDeltas() throws Exception
    {
        tilt(activity.surfaceView);
        List<String> tilts = log("acdGyroscopeChanged");
        assertEquals(1, tilts.size());
        // FLAT with NORTH only sets the baseline, so the single logged change is TILTED's pitch of
        // 45 degrees, about -0.785 radians, followed by two zeros.
        assertArgs(tilts.get(0), 7, (float) -Math.PI / 4, 0, 0);
    }

    @Test
    public void orientationNeedsBothSensorsAndARotation() throws Exception
    {
        assertOrientationRules(activity.surfaceView);
    }

    @Test
    public void pauseAndResumeHideAndShowTheInstanceAndItsSensors() throws Exception
    {
        controller.pause();
        assertFalse(sensors().hasListener(activity));
        controller.resume();
        assertTrue(sensors().hasListener(activity, accelerometer) && sensors().hasListener(activity, magnetometer));
        // Opening alone logs visible twice; the pause then logs 0 and the resume logs 1 again.
        assertEquals(List.of("acdOnVisibilityChanged 7 1", "acdOnVisibilityChanged 7 1", "acdOnVisibilityChanged 7 0",
                "acdOnVisibilityChanged 7 1"), log("acdOnVisibilityChanged"));
    }

    @Test
    public void closeDestroysTheInstanceAndRemovesSensors() throws Exception
    {
        controller.pause().stop().destroy();
        assertEquals(List.of("acdDestroy 7"), log("acdDestroy"));
        assertFalse(sensors().hasListener(activity));
    }
}
