/*
 * Stand-in for the device's drawing surface: a Robolectric shadow of android.view.SurfaceView.
 * Robolectric's own shadow never creates a surface and its lockCanvas() gives null. This one
 * keeps the holder's callbacks, calls surfaceCreated once the view is laid out and
 * surfaceDestroyed when it is detached, and lets the app draw on a bitmap of the view's size.
 * Each posted frame stays readable through getFrame().
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SurfaceView.class)
public class DeviceSurfaceShadow extends ShadowView {
  @RealObject private SurfaceView surfaceView;
  private final List<SurfaceHolder.Callback> callbacks = new ArrayList<>();
  private final Holder holder = new Holder();
  // Held from lockCanvas() to unlockCanvasAndPost(), as a device's surface lock is; fair, so that
  // whoever waits gets it between two frames.
  private final ReentrantLock surfaceLock = new ReentrantLock(true);
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
  private boolean created;
  private Bitmap back;
  private Canvas canvas;
  private int[] frame;
  private int frames;

  @Implementation
  protected SurfaceHolder getHolder() {
    return holder;
  }

  @Implementation
  protected void onAttachedToWindow() {
    layoutListener = () -> {
      if (!created && surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0) {
        created = true;
        for (SurfaceHolder.Callback callback : new ArrayList<>(callbacks)) {
          callback.surfaceCreated(holder);
          callback.surfaceChanged(holder, 0, surfaceView.getWidth(), surfaceView.getHeight());
        }
      }
    };
    surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  @Implementation
  protected void onDetachedFromWindow() {
    surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    if (created) {
      created = false;
      for (SurfaceHolder.Callback callback : new ArrayList<>(callbacks)) {
        callback.surfaceDestroyed(holder);
      }
    }
    reflector(SurfaceViewReflector.class, surfaceView).onDetachedFromWindow();
  }

  /** A copy of the last frame the app posted, or null before the first one. */
  public synchronized Bitmap getFrame() {
    return frame == null ? null : Bitmap.createBitmap(
        frame, back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
  }

  /** Runs an action between two frames, while the app cannot draw. */
  public void betweenFrames(Runnable action) {
    surfaceLock.lock();
    try {
      action.run();
    } finally {
      surfaceLock.unlock();
    }
  }

  /** A pixel of the last frame the app posted. */
  public synchronized int getPixel(int x, int y) {
    return frame[y * back.getWidth() + x];
  }

  /** How many frames the app has posted so far. */
  public synchronized int getFrameCount() {
    return frames;
  }

  private synchronized void post() {
    int width = back.getWidth();
    if (frame == null || frame.length != width * back.getHeight()) {
      frame = new int[width * back.getHeight()];
    }
    back.getPixels(frame, 0, width, 0, 0, width, back.getHeight());
    frames++;
  }

  private class Holder implements SurfaceHolder {
    @Override
    public void addCallback(Callback callback) {
      callbacks.add(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
      callbacks.remove(callback);
    }

    @Override
    public Canvas lockCanvas() {
      surfaceLock.lock();
      if (back == null || back.getWidth() != surfaceView.getWidth()
          || back.getHeight() != surfaceView.getHeight()) {
        back = Bitmap.createBitmap(
            surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(back);
      }
      return canvas;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
      return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
      post();
      surfaceLock.unlock();
    }

    @Override
    public boolean isCreating() {
      return false;
    }

    @Override
    public void setType(int type) {}

    @Override
    public void setFixedSize(int width, int height) {}

    @Override
    public void setSizeFromLayout() {}

    @Override
    public void setFormat(int format) {}

    @Override
    public void setKeepScreenOn(boolean screenOn) {}

    @Override
    public Rect getSurfaceFrame() {
      return new Rect(0, 0, surfaceView.getWidth(), surfaceView.getHeight());
    }

    @Override
    public Surface getSurface() {
      return null;
    }
  }

  @ForType(SurfaceView.class)
  interface SurfaceViewReflector {
    @Direct
    void onDetachedFromWindow();
  }
}
