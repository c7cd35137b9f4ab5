/*
 * Hosts the game view, turns its touches, keys and menus into dialogs, and pauses and resumes play
 * around them. onCreate builds the view but only asks about sound. The view is put on screen and
 * its first scene started only once a sound choice is made. pauseGame and resumeGame share the
 * pause_game flag, so a menu closing cannot restart play while an about or exit dialog is still
 * open.
 */
package tw.com.dravora.android.harvestCubeLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.util.Random;

public class HarvestCubeLite extends Activity {
	private HarvestCubeLiteView harvestCubeView;

	/**
	 * Item ids and their menu order. MENU_BACK has no case in onOptionsItemSelected, so choosing
	 * it only closes the menu, and onOptionsMenuClosed then resumes play.
	 */
	public static final int MENU_BACK = Menu.FIRST;
	public static final int MENU_RETURN = Menu.FIRST + 1;
	public static final int MENU_SOUND = Menu.FIRST + 2;
	public static final int MENU_ABOUT = Menu.FIRST + 3;
	public static final int MENU_EXIT = Menu.FIRST + 4;

	private boolean pause_game = false; // keeps the game paused while an about or exit dialog is open

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("TAG", "onCreate");

		harvestCubeView = new HarvestCubeLiteView(this);
		harvestCubeView.setKeepScreenOn(true);

		// Nothing is shown until the player answers this dialog, because setContentView happens in
		// startGame, which only its buttons call.
		openSoundDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int base = Menu.NONE;
		menu.add(base, MENU_BACK, base, R.string.menu_return);
		menu.add(base, MENU_RETURN, base, R.string.menu_menu);
		// The sound item's label shows the action it will take: "off" while sound plays, "on"
		// while muted.
		if (harvestCubeView != null) {
			if (!harvestCubeView.isMute()) {
				menu.add(base, MENU_SOUND, base, R.string.menu_sound_off);
			} else {
				menu.add(base, MENU_SOUND, base, R.string.menu_sound_on);
			}
		}
		menu.add(base, MENU_ABOUT, base, R.string.menu_about);
		menu.add(base, MENU_EXIT, base, R.string.menu_exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case MENU_RETURN:
			if (harvestCubeView != null)
				harvestCubeView.changeScene(HarvestCubeLiteView.SCENE_MENU, true);
			break;
		case MENU_SOUND:
			if (harvestCubeView != null) {
				// The title is flipped together with the state, so the label keeps offering the
				// opposite of the current sound setting.
				if (!harvestCubeView.isMute()) {
					item.setTitle(R.string.menu_sound_on);
					harvestCubeView.soundOff();
				} else {
					item.setTitle(R.string.menu_sound_off);
					harvestCubeView.soundOn();
				}
			}
			break;
		case MENU_ABOUT:
			if (harvestCubeView != null) {
				// Set before the dialog opens so that resumeGame, called when the options menu
				// closes, leaves the game paused behind the dialog.
				pause_game = true;
				openAboutDialog();
			}
			break;
		case MENU_EXIT:
			if (harvestCubeView != null) {
				pause_game = true;
				openExitDialog();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		pauseGame();
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// Has no effect while pause_game is set, so a menu that led to an about or exit dialog
		// does not unpause the game.
		resumeGame();
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean ret_val = true;

		switch (keyCode) {
		// super.onKeyDown is not called for back, so the Activity's default back handling does not
		// run here. Instead play pauses and the player must confirm the exit.
		case KeyEvent.KEYCODE_BACK:
			pauseGame();
			openExitDialog();
			ret_val = false;
			break;
		default:
			ret_val = super.onKeyDown(keyCode, msg);
		}
		
		return ret_val;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the first touch of a gesture can open a dialog, so a move or release cannot open a
		// second one.
		if (event.getAction() != MotionEvent.ACTION_DOWN)
			return super.onTouchEvent(event);

		if (harvestCubeView != null) {
			switch (harvestCubeView.getScene()) {
			case HarvestCubeLiteView.SCENE_MENU:
				switch (harvestCubeView.getOnFocusMenuItemIdx()) {
				case HarvestCubeLiteView.MENU_EXIT:
					try {
						// The 100 ms sleep runs on the calling thread before the dialog opens. An
						// interrupt is ignored because the finally block opens the dialog either
						// way.
						Thread.sleep(100);
					} catch (InterruptedException e) {
					} finally {
						openExitDialog();
					}
					break;
				}

				break;
			case HarvestCubeLiteView.SCENE_GAME:
				switch (harvestCubeView.getGame_state()) {
				case HarvestCubeLiteView.STATE_LOSS:
					// While the view reports it is waiting, touches on the loss screen are
					// ignored. A later touch opens the dialog.
					if (!harvestCubeView.isWaiting())
						gameLossDialog();
					break;
				}

				break;
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void onPause() {
		// Clears the drawing thread's running flag as well as pausing the game. Without a view or
		// thread, only super.onPause runs.
		if (harvestCubeView != null && harvestCubeView.getThread() != null) {
			Log.d("TAG", "onPause");
			pauseGame();
			harvestCubeView.getThread().setRunning(false);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d("TAG", "onResume");
		super.onResume();
	}

	private void openSoundDialog() {
		if (harvestCubeView != null) {
			new AlertDialog.Builder(HarvestCubeLite.this)
					.setTitle(R.string.sound_on_off).setIcon(getRandomIcon())
					.setMessage(R.string.sound_description)
					.setNegativeButton(R.string.sound_on,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Both buttons set mute and then call startGame, so the view
									// is shown and started whichever answer is given.
									harvestCubeView.setMute(false);
									startGame();

								}
							})
					.setPositiveButton(R.string.sound_off,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									harvestCubeView.setMute(true);
									startGame();

								}
							}).show();
		}
	}

	private void gameLossDialog() {
		if (harvestCubeView != null) {
			new AlertDialog.Builder(HarvestCubeLite.this)
					.setTitle(R.string.game_loss).setIcon(getRandomIcon())
					.setNegativeButton(R.string.game_loss_menu,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Both choices call changeScene with true, going to the menu
									// or starting a new game scene.
									harvestCubeView.changeScene(HarvestCubeLiteView.SCENE_MENU, true);

								}
							})
					.setPositiveButton(R.string.game_loss_retry,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									harvestCubeView.changeScene(HarvestCubeLiteView.SCENE_GAME, true);

								}
							}).show();
		}
	}

	private void openAboutDialog() {
		if (harvestCubeView != null) {
			new AlertDialog.Builder(HarvestCubeLite.this)
					.setTitle(" ")
					.setIcon(R.drawable.logo2)
					.setMessage(R.string.menu_about_description)
					.setPositiveButton(R.string.buttom_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Clears the flag first, because resumeGame refuses to resume
									// while it is set.
									pause_game = false;
									resumeGame();
								}
							}).show();
		}
	}

	private void openExitDialog() {
		if (harvestCubeView != null) {
			new AlertDialog.Builder(HarvestCubeLite.this)
					.setTitle(R.string.menu_exit).setIcon(getRandomIcon())
					.setMessage(R.string.menu_exit_description)
					.setNegativeButton(R.string.menu_exit_no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The flag is cleared here but not set by the back key path,
									// so declining resumes play in both cases.
									pause_game = false;
									resumeGame();
								}
							})
					.setPositiveButton(R.string.menu_exit_yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Play is paused and the current scene's music stopped before
									// finish() closes the Activity.
									pauseGame();
									harvestCubeView.stopMusic(harvestCubeView
											.getScene());
									finish();
								}
							}).show();
		}

	}

	private int getRandomIcon() {
		// nextInt(7) yields 0 to 6, and each value has a case, so each of the seven icons is
		// equally likely.
		int rand = (new Random()).nextInt(7);
		int img = R.drawable.girl_2;
		switch (rand) {
		case 0:
			img = R.drawable.girl_2;
			break;
		case 1:
			img = R.drawable.cow_2;
			break;
		case 2:
			img = R.drawable.rabbit_2;
			break;
		case 3:
			img = R.drawable.dog_2;
			break;
		case 4:
			img = R.drawable.bear_2;
			break;
		case 5:
			img = R.drawable.lion_2;
			break;
		case 6:
			img = R.drawable.cat_2;
			break;

		}
		return img;
	}

	private void pauseGame() {
		if (harvestCubeView != null) {
			// Pauses only a running game, so repeated calls from menu, back key and onPause are
			// harmless.
			if (harvestCubeView.isGRun()) {
				harvestCubeView.pause();
			}
		}
	}

	private void resumeGame() {
		if (harvestCubeView != null) {
			// Resumes only a paused game, and only when no about or exit dialog has set
			// pause_game.
			if (harvestCubeView.isPaused() && !pause_game) {
				harvestCubeView.resume();
			}
		}
	}

	private void startGame() {
		setContentView(harvestCubeView);
		// Passes false where the menu and loss paths pass true.
		harvestCubeView.changeScene(harvestCubeView.getFirst_scene(), false);
	}
}
