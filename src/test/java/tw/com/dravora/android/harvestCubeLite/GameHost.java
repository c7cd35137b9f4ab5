package tw.com.dravora.android.harvestCubeLite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import host.DeviceSurfaceShadow;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** Starts HarvestCubeLite the way the README does and drives it with real touches. */
class GameHost {
  static final int CUBE = 70;
  final ActivityController<HarvestCubeLite> controller =
      Robolectric.buildActivity(HarvestCubeLite.class).setup();
  final HarvestCubeLite activity = controller.get();
  HarvestCubeLiteView view;

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  static void click(int button) {
    dialog().getButton(button).performClick();
    idle();
  }

  /** Answers the sound dialog (true: sound on) and waits for the menu scene. */
  GameHost start(boolean soundOn) {
    click(soundOn ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
    view = (HarvestCubeLiteView) ((ViewGroup) activity.findViewById(android.R.id.content))
        .getChildAt(0);
    waitFor("menu", () -> view.getScene() == HarvestCubeLiteView.SCENE_MENU && frame() != null);
    return this;
  }

  void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 90_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      idle();
      SystemClock.sleep(10);
    }
  }

  /** Waits until the render thread has posted n more frames. */
  void frames(int n) {
    int target = surface().getFrameCount() + n;
    waitFor(n + " frames", () -> surface().getFrameCount() >= target);
  }

  DeviceSurfaceShadow surface() {
    return Shadow.extract(view);
  }

  Bitmap frame() {
    return surface().getFrame();
  }

  /** A touch down and up at a point of the game view, dispatched to the activity. */
  void tap(float x, float y) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    long now = SystemClock.uptimeMillis();
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      MotionEvent event = MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0);
      activity.dispatchTouchEvent(event);
      event.recycle();
    }
    idle();
  }

  /** Taps menu item i (start, continue, about, exit) at the place the view draws it. */
  void menu(int item) {
    int offsetY = (view.getHeight() - 760) / 2;
    tap(view.getWidth() / 2 - 20, view.getHeight() - 60 * (5 - item) - offsetY + 30);
  }

  int offsetY() {
    return (view.getHeight() - CUBE * 3 - 500) / 2;
  }

  void close() {
    controller.pause().stop().destroy();
  }
}
