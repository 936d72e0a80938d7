/*
 * Connects GLSurfaceView's renderer callbacks to the native library. Each of the three callbacks
 * runs on the GL thread and forwards to the native function for the single instance id given at
 * construction. The library is loaded when the class is first used.
 */
package cylenex.maci;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MaciWSRenderer implements GLSurfaceView.Renderer {
     static
     {
          System.loadLibrary("acd");
     }

     private native void acdRenderFrame(int instanceId);
     private native void acdOnSurfaceCreated(int instanceId);
     private native void acdOnSurfaceChanged(int instanceId, int width, int height);


     /**
      * Passed unchanged to every native call, so one renderer only ever draws the engine instance
      * it was built for.
      */
     private int           instanceId;                                     // Instance ID of the native engine to render
     private Context       m_Context;
     private long          time;
     private long          deltaTime;

     public MaciWSRenderer(int instId, Context context)
     {
          super();

          m_Context = context;
          instanceId = instId;
     }

     public void onDrawFrame(GL10 unused)
     {
          acdRenderFrame(instanceId);
     }

     public void onSurfaceChanged(GL10 gl, int width, int height)
     {
          acdOnSurfaceChanged(instanceId, width, height);
     }

     public void onSurfaceCreated(GL10 gl, EGLConfig config)
     {
          acdOnSurfaceCreated(instanceId);
     }
}
