package tw.com.dravora.android.harvestCubeLite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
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

  /** Clicks a button of the latest dialog, between two frames once the game view shows. */
  void click(int button) {
    act(() -> dialog().getButton(button).performClick());
  }

  /** Acts as a user does, between two frames of the render thread (it races the main thread). */
  void act(Runnable action) {
    if (view == null || surface().getFrameCount() == 0) {
      action.run();
      idle();
    } else {
      surface().betweenFrames(() -> {
        action.run();
        idle();
      });
    }
  }

  /** Answers the sound dialog (true: sound on) and waits for the menu scene. */
  GameHost start(boolean soundOn) {
    click(soundOn ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE);
    view = (HarvestCubeLiteView) ((ViewGroup) activity.findViewById(android.R.id.content))
        .getChildAt(0);
    waitFor("menu", () -> view.getScene() == HarvestCubeLiteView.SCENE_MENU
        && surface().getFrameCount() > 0);
    return this;
  }

  void waitFor(String what, BooleanSupplier condition) {
    waitFor(what, 120, condition);
  }

  void waitFor(String what, int seconds, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what + " in scene " + view.getScene() + ", state "
            + view.getGame_state() + ", waiting " + view.isWaiting() + ", render thread "
            + (view.getThread() != null && view.getThread().isAlive() ? "alive" : "stopped"));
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

  int pixel(int x, int y) {
    return surface().getPixel(x, y);
  }

  /** A touch down and up at a point of the game view, dispatched to the activity. */
  void tap(float x, float y) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    long now = SystemClock.uptimeMillis();
    act(() -> {
      for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
        MotionEvent event = MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
      }
    });
  }

  /** Taps menu item i (start, continue, about, exit) at the place the view draws it. */
  void menu(int item) {
    int offsetY = (view.getHeight() - 760) / 2;
    tap(view.getWidth() / 2 - 20, view.getHeight() - 60 * (5 - item) - offsetY + 30);
  }

  // Placeholder colours: animals and their foods share one; milk, garbage and the focus differ.
  static final int[] ANIMALS = {
    0xFFFF69B4, 0xFF00AA00, 0xFFFF8C00, 0xFF8B4513, 0xFFC8A000, 0xFFDC0000, 0xFF005AFF
  };
  static final int MILK = 0xFFFFFFFF;
  static final int GARBAGE = 0xFF5A5A5A;
  static final int FOCUS = 0xFFFFFF00;
  // Kinds of move besides MILK and GARBAGE.
  static final int MATCH = 1;
  static final int MISS = 2;
  // The frame count before which a food (0-5) or animal (6-11) column is still moving.
  private final int[] busy = new int[12];

  /** The board's offsets, as the view computes them from the cube and road sizes. */
  int offsetY() {
    return (view.getHeight() - CUBE * 3 - 500) / 2;
  }

  int foodTop() {
    return view.getHeight() - CUBE * 3 / 2 - offsetY();
  }

  static int columnX(int column) {
    return 30 + CUBE * column;
  }

  /** The colour of the front food of a column, or 0 when it is none of the food colours. */
  int food(int column) {
    int color = pixel(columnX(column) + 35, foodTop() + 45);
    return color == MILK || color == GARBAGE || isAnimal(color) ? color : 0;
  }

  /** The colour of the lowest animal of a column that has passed the fence line, or 0. */
  int animal(int column) {
    int fence = CUBE * 3 / 2 + offsetY();
    int farmTop = view.getHeight() - CUBE * 9 / 4 - offsetY();
    for (int y = farmTop - 1; y > fence + CUBE - 1; y--) {
      int color = pixel(columnX(column) + 5, y);
      if (isAnimal(color)) {
        return color;
      }
    }
    return 0;
  }

  static boolean isAnimal(int color) {
    for (int animal : ANIMALS) {
      if (animal == color) {
        return true;
      }
    }
    return false;
  }

  boolean focused(int column) {
    return pixel(columnX(column) + 1, foodTop() + CUBE - 2) == FOCUS;
  }

  /** The four digits drawn as the score (each digit picture carries its digit in red / 25). */
  int score() {
    int score = 0;
    for (int i = 0; i < 4; i++) {
      score = score * 10 + Color.red(pixel(332 + 30 * i, 34 + offsetY())) / 25;
    }
    return score;
  }

  /** The level drawn at the top right of the board (level_N carries N in blue as 90 + 20 N). */
  int level() {
    return (Color.blue(pixel(302, 4 + offsetY())) - 90) / 20;
  }

  boolean playing() {
    return view.getGame_state() == HarvestCubeLiteView.STATE_PLAY && !view.isWaiting();
  }

  /** Waits up to n frames for a condition, and tells whether it came. */
  boolean within(int n, BooleanSupplier condition) {
    int end = surface().getFrameCount() + n;
    while (!condition.getAsBoolean()) {
      if (surface().getFrameCount() > end) {
        return false;
      }
      idle();
      SystemClock.sleep(5);
    }
    return true;
  }

  /**
   * Makes one move of a kind if the board offers it: MATCH (food and animal agree), MILK, MISS
   * (they disagree) or GARBAGE (a tap on a garbage cube). Returns whether it was made.
   */
  boolean move(int kind) {
    int count = surface().getFrameCount();
    for (int i = 0; i < 6; i++) {
      int food = food(i);
      if (busy[i] > count || food == 0) {
        continue;
      }
      if (kind == GARBAGE) {
        if (food == GARBAGE) {
          return tapFood(i);
        }
        continue;
      }
      for (int j = 0; j < 6; j++) {
        int animal = animal(j);
        if (busy[6 + j] > count || animal == 0 || food == GARBAGE) {
          continue;
        }
        boolean agree = food == animal || food == MILK;
        if (kind == MILK ? food == MILK : kind == MISS ? !agree : food == animal) {
          if (!tapFood(i)) {
            return false;
          }
          tap(columnX(j) + 35, foodTop() - CUBE);
          int column = i;
          within(10, () -> !focused(column));
          busy[i] = busy[6 + j] = surface().getFrameCount() + 10;
          return true;
        }
      }
    }
    return false;
  }

  private boolean tapFood(int column) {
    boolean garbage = food(column) == GARBAGE;
    tap(columnX(column) + 35, foodTop() + 45);
    return within(10, () -> garbage ? food(column) != GARBAGE : focused(column));
  }

  /**
   * Makes a move of a kind once the points of earlier moves are in, and tells whether it scored
   * within a few frames; a move that did not take is not waited on.
   */
  boolean scores(int kind) {
    frames(5);
    int before = score();
    return move(kind) && within(5, () -> score() > before);
  }

  /**
   * Plays matches (milk and garbage too), and on into the next level after a win below the last,
   * until the condition holds. The condition is asked once a round, so it may make moves itself.
   */
  void playUntil(String what, BooleanSupplier condition) {
    waitFor(what, 400, () -> {
      if (condition.getAsBoolean()) {
        return true;
      }
      if (playing()) {
        if (!move(MATCH) && !move(MILK)) {
          move(GARBAGE);
        }
      } else if (view.getGame_state() == HarvestCubeLiteView.STATE_WIN && !view.isWaiting()
          && level() < view.getGame_max_level()) {
        tap(240, 300);
        enterStage();
      }
      return false;
    });
  }

  /** Stores the level reached, as a won level does. */
  void storeLevel(int level) {
    activity.getSharedPreferences(HarvestCubeLiteView.PREF, 0).edit()
        .putInt(HarvestCubeLiteView.LEVEL_PREF, level).commit();
  }

  /** From the menu: taps Start or Continue, then enters the stage. */
  void play(int menuItem) {
    menu(menuItem);
    enterStage();
  }

  /** Waits out the stage intro and taps into play. */
  void enterStage() {
    intro();
    tap(240, 300);
    waitFor("play", () -> playing() && food(0) != 0);
  }

  /** Waits until the stage intro is over (the menu tap leaves isWaiting false until a frame). */
  void intro() {
    frames(2);
    waitFor("stage intro", () -> view.getGame_state() == HarvestCubeLiteView.STATE_NEXTSTAGE
        && !view.isWaiting());
  }

  void close() {
    controller.pause().stop().destroy();
  }
}
