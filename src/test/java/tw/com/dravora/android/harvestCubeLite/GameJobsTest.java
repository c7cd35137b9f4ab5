/*
 * End-to-end Robolectric tests of the game's menu, play, win, loss, no-more-match board, about
 * scene, exit paths, options menu and render thread. Each test drives the game through GameHost
 * with real touches and key events while the render thread draws on the shadowed surface. Every
 * test starts from a host that answered the sound dialog with sound on and reached the menu.
 * Scenes and states are read from the view's getters, and what is drawn is read from pixel colours
 * of posted frames. Waits poll frames and conditions instead of sleeping fixed times, because the
 * render thread runs apart from the main thread.
 */
package tw.com.dravora.android.harvestCubeLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.dravora.android.harvestCubeLite.HarvestCubeLiteView.*;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
  /**
   * Built for each test instance, so every test begins at the menu with sound on; a test that
   * replaces it closes the old host first.
   */
  private GameHost game = new GameHost().start(true);

  @After
  public void leave() {
    // Only a live activity is closed, since the render-thread test destroys its own.
    if (!game.activity.isDestroyed()) {
      game.close();
    }
  }

  private void showsAtCentre(String what, int color, int width, int height) {
    // The +3 samples just inside the top-left corner of a box centred on the view; for a 480-wide
    // view and a 300-wide box, x = 93.
    int x = (game.view.getWidth() - width) / 2 + 3;
    int y = (game.view.getHeight() - height) / 2 + 3;
    game.waitFor(what, () -> game.pixel(x, y) == color);
  }

  @Test
  public void startShowsLoadingThenTheLevelOneIntroAndATapStartsPlay() throws Exception {
    List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    // Every player reports a 200 ms duration, so the intro sound can finish while the test waits.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    Set<Integer> scenes = ConcurrentHashMap.newKeySet();
    // The loading scene can pass between two polls of the main thread, so a busy thread samples
    // the scene during the whole menu tap to catch it.
    Thread watcher = new Thread(() -> {
      while (!Thread.interrupted()) {
        scenes.add(game.view.getScene());
      }
    });
    watcher.start();
    game.menu(MENU_START);
    watcher.interrupt();
    watcher.join();
    assertTrue(scenes.contains(SCENE_LOADING));
    assertEquals(SCENE_GAME, game.view.getScene());
    assertEquals(STATE_NEXTSTAGE, game.view.getGame_state());
    game.intro();
    game.tap(240, 300);
    game.waitFor("play", () -> game.playing() && game.food(0) != 0);
    assertEquals(1, game.level());
    ShadowMediaPlayer intro = players.stream()
        .filter(player -> player.getSourceResId() == R.drawable.next_stage_music).findFirst().get();
    game.waitFor("the intro sound's end", () -> intro.getState() == State.PLAYBACK_COMPLETED
        || intro.getState() == State.END);
    // END rather than only PLAYBACK_COMPLETED shows the player was released after it played.
    assertEquals(State.END, intro.getState());
  }

  @Test
  public void playMatchesAgreeingOrMilkPairsAndClearsTappedGarbage() {
    // Storing level 3 makes Continue open that level, as a won level 2 would.
    game.storeLevel(3);
    game.play(MENU_CONTINUE);
    assertEquals(3, game.level());
    // Retried until the board offers a disagreeing pair; five frames later the score must still be
    // 0.
    game.waitFor("a mismatch", () -> game.move(GameHost.MISS));
    game.frames(5);
    assertEquals(0, game.score());
    game.playUntil("an agreeing pair's score", () -> game.scores(GameHost.MATCH));
    boolean[] garbage = new boolean[1];
    game.playUntil("a milk pair's score", () -> {
      // Only one garbage tap is tried, and only while none has been made, so the last wait ends at
      // once if this one succeeded.
      garbage[0] |= !garbage[0] && game.move(GameHost.GARBAGE);
      return game.scores(GameHost.MILK);
    });
    game.playUntil("a garbage tap", () -> garbage[0] || game.move(GameHost.GARBAGE));
  }

  @Test
  public void aWinShowsTheWinScreenAndATapStoresTheNextLevelForContinue() {
    game.play(MENU_START);
    game.playUntil("win", () -> game.view.getGame_state() == STATE_WIN);
    showsAtCentre("win screen", 0xFF008C00, 300, 100);
    game.tap(240, 300);
    // The tap stores level 2, read here with a default of 1; a fresh host then continues from it.
    assertEquals(2, game.activity.getSharedPreferences(PREF, 0).getInt(LEVEL_PREF, 1));
    game.close();
    game = new GameHost().start(true);
    game.play(MENU_CONTINUE);
    assertEquals(2, game.level());
  }

  @Test
  public void winningTheLastLevelShowsTheEndingAndATapReturnsToTheMenu() {
    // Starting on the top level makes the win lead to the ending, and playUntil does not tap on
    // into a further level there.
    game.storeLevel(game.view.getGame_max_level());
    game.play(MENU_CONTINUE);
    game.playUntil("last win", () -> game.view.getGame_state() == STATE_WIN);
    // The view ignores taps while it waits after the win, hence this wait.
    game.waitFor("win pause", () -> !game.view.isWaiting());
    game.tap(240, 300);
    assertEquals(SCENE_GAMEOVER, game.view.getScene());
    game.waitFor("ending", () -> game.pixel(25, 30) == 0xFFE6C878);
    game.tap(240, 300);
    assertEquals(SCENE_MENU, game.view.getScene());
  }

  private void lose() {
    // No moves are made; the wait allows 200 seconds for the game to reach a loss on its own.
    game.waitFor("loss", 200, () -> game.view.getGame_state() == STATE_LOSS
        && !game.view.isWaiting());
    showsAtCentre("loss screen", 0xFFAA0000, 300, 100);
    game.tap(240, 300);
    assertEquals("Game over", shadowOf(GameHost.dialog()).getTitle().toString());
  }

  @Test
  public void aLossOpensTheLossDialogWhoseRetryAndMenuLeadOn() {
    game.play(MENU_START);
    lose();
    // Retry returns to the same stage's intro, while the negative button later returns to the menu
    // scene.
    game.click(AlertDialog.BUTTON_POSITIVE);
    assertEquals(SCENE_GAME, game.view.getScene());
    assertEquals(STATE_NEXTSTAGE, game.view.getGame_state());
    game.intro();
    game.tap(240, 300);
    lose();
    game.click(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(SCENE_MENU, game.view.getScene());
  }

  @Test
  public void withNoMoreMatchTheBoardIsDealtAnewAfterThePause() {
    // Playing only matches from level 5 eventually leaves no match; after the pause a new board
    // has an animal in every column.
    game.storeLevel(5);
    game.play(MENU_CONTINUE);
    game.playUntil("no more match", () -> game.view.getGame_state() == STATE_NOMOREMATCH);
    showsAtCentre("no more match", 0xFF780078, 300, 80);
    game.waitFor("new board", () -> game.view.getGame_state() == STATE_PLAY);
    game.frames(2);
    for (int column = 0; column < 6; column++) {
      assertTrue(game.animal(column) != 0);
    }
  }

  @Test
  public void aboutShowsTheAboutSceneAndATapReturnsToTheMenu() {
    game.menu(MENU_ABOUT);
    assertEquals(SCENE_ABOUT, game.view.getScene());
    showsAtCentre("about", 0xFF006E6E, 400, 600);
    game.tap(240, 300);
    assertEquals(SCENE_MENU, game.view.getScene());
  }

  private AlertDialog exitDialog() {
    AlertDialog dialog = GameHost.dialog();
    assertTrue(dialog.isShowing());
    assertEquals("Leave the game?", shadowOf(dialog).getMessage().toString());
    return dialog;
  }

  @Test
  public void theExitItemBackKeyAndMenuExitAskBeforeFinishing() {
    // All three exit paths show the same question; the Exit item leaves the view unpaused while
    // back and the options item pause it, and only the positive button finishes.
    game.menu(MENU_EXIT);
    exitDialog();
    game.click(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(game.view.isPaused());

    // Back is sent between frames like the taps, so the dispatch does not race the render thread.
    game.act(() -> game.activity.dispatchKeyEvent(
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    exitDialog();
    assertTrue(game.view.isPaused());
    game.click(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(game.view.isPaused());

    pick(HarvestCubeLite.MENU_EXIT);
    exitDialog();
    assertTrue(game.view.isPaused());
    game.click(AlertDialog.BUTTON_POSITIVE);
    assertTrue(game.activity.isFinishing());
  }

  private Menu openOptions() {
    // Opening goes through act, so the pause it causes happens between frames.
    game.act(game.activity::openOptionsMenu);
    return shadowOf(game.activity).getOptionsMenu();
  }

  private void closeOptions() {
    game.act(game.activity::closeOptionsMenu);
  }

  private void pick(int item) {
    // The menu is opened in the same action, so the item runs while the menu is up, as when a user
    // picks it.
    game.act(() -> openOptions().performIdentifierAction(item, 0));
    closeOptions();
  }

  @Test
  public void theOptionsMenuPausesAndItsItemsWork() {
    game.play(MENU_START);
    openOptions();
    assertTrue(game.view.isPaused());
    showsAtCentre("pause", 0xFF323232, 200, 60);
    closeOptions();
    assertFalse(game.view.isPaused());

    Menu menu = openOptions();
    // The sound item's title names the action it will take, and it flips with the mute state.
    assertEquals("Sound off", menu.findItem(HarvestCubeLite.MENU_SOUND).getTitle().toString());
    game.act(() -> menu.performIdentifierAction(HarvestCubeLite.MENU_SOUND, 0));
    assertTrue(game.view.isMute());
    assertEquals("Sound on", menu.findItem(HarvestCubeLite.MENU_SOUND).getTitle().toString());
    game.act(() -> menu.performIdentifierAction(HarvestCubeLite.MENU_SOUND, 0));
    assertFalse(game.view.isMute());
    closeOptions();

    pick(HarvestCubeLite.MENU_ABOUT);
    AlertDialog about = GameHost.dialog();
    assertEquals(game.activity.getString(R.string.menu_about_description),
        shadowOf(about).getMessage().toString());
    assertTrue(game.view.isPaused());
    game.click(AlertDialog.BUTTON_POSITIVE);
    assertFalse(game.view.isPaused());

    openOptions();
    // A tap on the game resumes play even with the options menu still open.
    game.tap(240, 300);
    assertFalse(game.view.isPaused());
    closeOptions();

    pick(HarvestCubeLite.MENU_RETURN);
    game.waitFor("menu", () -> game.view.getScene() == SCENE_MENU);
  }

  @Test
  public void pausingStopsTheRenderThreadAndDestroyingTheSurfaceJoinsIt() throws Exception {
    Thread thread = game.view.getThread();
    game.controller.pause();
    // Pausing clears the run flag, and the render thread then ends on its own within ten seconds.
    assertFalse(game.view.isTRun());
    thread.join(10_000);
    assertFalse(thread.isAlive());
    game.close();

    game = new GameHost().start(true);
    thread = game.view.getThread();
    assertTrue(thread.isAlive());
    game.controller.destroy();
    // Destroying detaches the view; its surface callback joins the thread and clears the
    // reference, so the thread is already dead when destroy returns.
    assertNull(game.view.getThread());
    assertFalse(thread.isAlive());
  }
}
