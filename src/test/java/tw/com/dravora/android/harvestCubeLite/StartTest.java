/*
 * Robolectric tests of startup. Each answer to the sound dialog sets the view's mute flag, and
 * sound on leads from the logo scene to the menu, whose frame is saved as a PNG under target.
 * AnimationDraw is checked on its own: with one loop it stops only after showing its last frame
 * twice.
 */
package tw.com.dravora.android.harvestCubeLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void soundOnStartsTheGameAndTheLogoGivesWayToTheMenu() throws Exception {
    GameHost game = new GameHost();
    AlertDialog sound = GameHost.dialog();
    assertEquals("Sound", shadowOf(sound).getTitle().toString());
    assertEquals("Play with sound?", shadowOf(sound).getMessage().toString());
    assertEquals("Sound on", sound.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    // The negative button is Sound on; the view exists at once but begins on the logo scene.
    game.click(AlertDialog.BUTTON_NEGATIVE);
    HarvestCubeLiteView view =
        (HarvestCubeLiteView) shadowOf(game.activity).getContentView();
    assertFalse(view.isMute());
    assertEquals(HarvestCubeLiteView.SCENE_STARTING_DISPLAY, view.getScene());
    game.view = view;
    game.waitFor("menu", () -> view.getScene() == HarvestCubeLiteView.SCENE_MENU);
    // Two more frames make sure the saved picture shows the menu drawn and not a leftover logo
    // frame.
    game.frames(2);
    Bitmap menu = game.frame();
    try (FileOutputStream png = new FileOutputStream("target/menu.png")) {
      menu.compress(Bitmap.CompressFormat.PNG, 100, png);
    }
    game.close();
  }

  @Test
  public void anAnimationStopsOnlyOnceItsLoopsArePlayed() throws Exception {
    Bitmap[] frames = new Bitmap[2];
    for (int i = 0; i < frames.length; i++) {
      frames[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }
    // Loop 1 and frames that last many calls, as the logo has.
    AnimationDraw logo = new AnimationDraw(frames, 30, 1, true, null);
    Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    int lastFrameShows = 0;
    boolean onLastFrame = false;
    // The 2000-call cap ends the loop should the animation never stop.
    for (int call = 0; call < 2000 && !logo.isStopped(); call++) {
      // A show is counted only on entering the last frame, so a frame held over many calls counts
      // once; the 2 ms sleeps let time pass between calls.
      if (logo.isLastFrame() && !onLastFrame) {
        lastFrameShows++;
      }
      onLastFrame = logo.isLastFrame();
      logo.doDrawAnimation(canvas, 0, 0);
      Thread.sleep(2);
    }
    assertTrue(logo.isStopped());
    assertEquals("the first pass, then one loop", 2, lastFrameShows);
  }

  @Test
  public void soundOffMutesTheView() {
    GameHost game = new GameHost();
    // The positive button is Sound off.
    game.click(AlertDialog.BUTTON_POSITIVE);
    HarvestCubeLiteView view =
        (HarvestCubeLiteView) shadowOf(game.activity).getContentView();
    assertTrue(view.isMute());
    game.close();
  }
}
