/*
 * Runs the wallpaper engine and the preview screen once, end to end, and prints all they wrote to
 * acd.log without asserting anything.
 */
package cylenex.maci;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The start, under Robolectric as the Android host: `mvn test -Dtest=MaciStart`. It shows a wallpaper
 * engine, plays its GL thread once, opens the preview screen as the launcher would, then prints acd.log.
 */
@RunWith(RobolectricTestRunner.class)
public class MaciStart
{
    @Test
    public void start() throws Exception
    {
        MaciWallpaperService service = Robolectric.setupService(MaciWallpaperService.class);
        // The engine is only handed out here; onCreate and the visibility change are called by
        // hand, in the order the framework uses.
        MaciWallpaperService.MaciWSEngine engine = (MaciWallpaperService.MaciWSEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);

        // Once a surface exists, the GL thread creates it, sizes it and draws a frame.
        engine.renderer.onSurfaceCreated(null, null);
        // These renderer calls run straight on the test thread, not on a GL thread, so they are
        // finished before the log is printed.
        engine.renderer.onSurfaceChanged(null, 1080, 1920);
        engine.renderer.onDrawFrame(null);

        Robolectric.buildActivity(CustomizeBearActivity.class).setup();

        System.out.print(new String(Files.readAllBytes(new File(service.getFilesDir(), "acd.log").toPath())));
    }
}
