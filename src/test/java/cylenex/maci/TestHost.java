/*
 * Shared helpers for the engine and activity tests: they register shadow sensors, store options,
 * send sensor readings, read acd.log lines by method prefix, and sync with a GLSurfaceView's GL
 * thread through latches queued behind earlier work. tilt and the assert methods combine these
 * into checks that both test classes run, and addSensors must run before any of them.
 */
package cylenex.maci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** What the tests share: the engine stand-in's acd.log, the GL thread's queue and sensor input. */
final class TestHost
{
    static final float[] FLAT       = { 0, 0, 9.81f };          // gravity, phone lying flat
    static final float[] TILTED     = { 0, 6.94f, 6.94f };      // pitched by 45 degrees
    /**
     * With zero gravity SensorManager cannot build a rotation matrix, so this reading must yield
     * no orientation change.
     */
    static final float[] FREE_FALL  = { 0, 0, 0 };
    static final float[] NORTH      = { 0, 30, -40 };           // geomagnetic field

    /**
     * addSensors reassigns these fields, and send and the hasListener checks use the sensors it
     * created last.
     */
    static Sensor accelerometer;
    static Sensor magnetometer;

    static void addSensors()
    {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors().addSensor(accelerometer);
        sensors().addSensor(magnetometer);
    }

    static ShadowSensorManager sensors()
    {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    static void setOption(String key, boolean value)
    {
        // commit writes before it returns, so an engine created right after reads the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    static void send(Sensor sensor, float[] values)
    {
        // Cloning keeps a listener that edits event values from altering the shared constants for
        // later sends.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values.clone()).build());
    }

    /** Lines of acd.log that start with one of the given method names. */
    static List<String> log(String... methods) throws Exception
    {
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "acd.log");
        // The whole file is reread on each call, and the prefix match lets "acd" pick every line
        // and "acdOnSurface" pick both surface callbacks.
        return Files.readAllLines(log.toPath()).stream()
                .filter(l -> Arrays.stream(methods).anyMatch(l::startsWith)).collect(Collectors.toList());
    }

    /** Waits until the view's GL thread has run all that was queued before, then reads the log. */
    static List<String> drain(GLSurfaceView view, String... methods) throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        // The GL thread runs its queue in order, so once this latch counts down everything queued
        // earlier has run; after 10 seconds the test fails.
        view.queueEvent(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return log(methods);
    }

    /** Keeps the view's GL thread busy until the returned latch is counted down. */
    static CountDownLatch hold(GLSurfaceView view)
    {
        CountDownLatch release = new CountDownLatch(1);
        view.queueEvent(() -> {
            try { release.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        return release;
    }

    /**
     * After a tilt, a touch reaches native with its own position and re-zeroes the tilt. The event is
     * recycled and reused while the GL thread is held, as the framework does.
     */
    static void assertTouchRezeroesTilt(GLSurfaceView view, Consumer<MotionEvent> owner, int action, int id, int x, int y) throws Exception
    {
        tilt(view);
        CountDownLatch held = hold(view);
        // While the GL thread is held, the touch can only be queued; the event is then recycled
        // and a new one at 1, 2 is obtained, which may reuse the same object, so the logged x and
        // y come out right only if they were read before queueing.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        owner.accept(event);
        event.recycle();
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 2, 0);
        held.countDown();
        assertEquals(List.of("acdTouched " + id + " " + x + " " + y), drain(view, "acdTouched"));
        List<String> tilts = log("acdGyroscopeChanged");
        // The touch sets a new baseline, so the last orientation line after it must carry zero
        // deltas.
        assertArgs(tilts.get(tilts.size() - 1), id, 0, 0, 0);
    }

    /** Flat first, which sets the baseline, then pitched forward. */
    static void tilt(GLSurfaceView view) throws Exception
    {
        send(accelerometer, FLAT);
        send(magnetometer, NORTH);
        send(accelerometer, TILTED);
        drain(view);
    }

    static void assertArgs(String line, float... expected)
    {
        String[] words = line.split(" ");
        float[] args = new float[words.length - 1];
        // The method name is skipped, so a line such as "acdGyroscopeChanged 0 -0.785 0 0" yields
        // 0, -0.785, 0, 0, compared within 0.001.
        for (int i = 0; i < args.length; i++) args[i] = Float.parseFloat(words[i + 1]);
        assertArrayEquals(line, expected, args, 1e-3f);
    }

    /** No orientation before both sensors have read, none for the baseline, none in free fall. */
    static void assertOrientationRules(GLSurfaceView view) throws Exception
    {
        // TILTED comes before any magnetometer reading, NORTH then only sets the baseline, and
        // FREE_FALL gives no rotation, so nothing may be logged.
        send(accelerometer, FLAT);
        send(accelerometer, TILTED);
        send(magnetometer, NORTH);
        send(accelerometer, FREE_FALL);
        assertEquals(List.of(), drain(view, "acdGyroscopeChanged"));
    }
}
