/*
 * Runs a whole farm-themed matching game inside one SurfaceView: a RenderThread locks the canvas
 * about every 80 ms and, while holding the view's monitor, calls doProcess to step the current
 * scene and then doDraw to paint it, while touches arrive on the UI thread through onTouchEvent.
 * The volatile scene field picks what is loaded, stepped and drawn, and inside SCENE_GAME the
 * game_state field moves between a next-stage zoom intro, play, win, loss and a no-more-match
 * reshuffle. In play, six columns of animal cubes creep down from the top and six columns of food
 * cubes wait at the bottom; tapping a food column and then an animal column whose front cubes
 * share an id, or whose food is milk, removes both, credits points a step at a time and refills
 * rows. changeScene drives loadResources, releaseResources and stopMusic, so bitmaps and media
 * players exist only while their scene is active. The highest level reached is stored in
 * SharedPreferences for the continue menu item.
 */
package tw.com.dravora.android.harvestCubeLite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Random;

public class HarvestCubeLiteView extends SurfaceView implements
		SurfaceHolder.Callback {

	// menu item list
	public static final int 		MENU_START 						= 0;
	public static final int 		MENU_CONTINUE 					= 1;
	public static final int 		MENU_ABOUT 						= 2;
	public static final int 		MENU_EXIT 						= 3;

	// scene id
	public static final int 		SCENE_NONE						= 0;
	public static final int 		SCENE_STARTING_DISPLAY			= 1;
	public static final int 		SCENE_MENU 						= 2;
	public static final int 		SCENE_GAME 						= 3;
	public static final int 		SCENE_LOADING 					= 4;
	public static final int 		SCENE_ABOUT						= 5;
	public static final int 		SCENE_CONTINUE 					= 6;
	public static final int			SCENE_GAMEOVER					= 7;

	// state id
	public static final int			STATE_NONE						= 0;
	public static final int			STATE_PLAY						= 1;		// playing
	public static final int			STATE_WIN						= 2;		// win the game
	public static final int			STATE_LOSS						= 3;		// cubes collapse
	public static final int			STATE_NEXTSTAGE					= 4;		// start next stage
	public static final int			STATE_NOMOREMATCH				= 5;		// no more match

	// cube id
	public static final int 		GARBAGE 		= -1;
	public static final int 		PRETTY 			= 1;
	public static final int 		COW 			= 2;
	public static final int 		RABBIT 			= 3;
	public static final int			DOG				= 4;
	public static final int 		BEAR 			= 5;
	public static final int 		HONEY 			= BEAR;
	public static final int			LION			= 6;
	public static final int 		MEAT 			= LION;
	public static final int 		CAT				= 7;
	public static final int 		FISH 			= CAT;
	public static final int 		BAGIE			= 3;
	/**
	 * Milk is far from every animal id, and doCubeMatch accepts it against any animal.
	 */
	public static final int 		MILK			= 100;
	public static final int 		CAKE			= 1;
	public static final int 		GRASS			= 2;
	public static final int 		BONE			= DOG;

	// preference string
	public static final String		LEVEL_PREF = "LEVEL_PREF";
	public static final String 		PREF 			= "PREF";

	// resource id
	private Bitmap[]				displaylogoArr;
	private Bitmap[] 				menuItemArr;
	private Bitmap 					menu_background;
	private Bitmap 					menu_logo;
	private Bitmap 					menu_pretty;
	
	private Bitmap					about;
	
	private Bitmap[]				viewBackgroundArr;
	private Bitmap[]				viewPrettyArr_0;
	private Bitmap[]				viewPrettyArr_1;
	private Bitmap[]				viewPrettyArr_2;
	private Bitmap[]				showersArr;
	private Bitmap[]				touchScreen;

	private Bitmap[]				gameoverPrettyArr;
	private Bitmap					gameover_backgroud;
	
	private Bitmap[]				cubePrettyArr;
	private Bitmap[]				cubeCowArr;
	private Bitmap[]				cubeRabbitArr;
	private Bitmap[]				cubeDogArr;			// level 2
	private Bitmap[]				cubeBearArr;		// level 3
	private Bitmap[]				cubeCatArr;			// level 5
	private Bitmap[]				cubeLionArr;		// level 4
	private Bitmap[]				cubeFarmHouseArr;
	
	// loading
	private Bitmap 					loading_background;
	private Bitmap 					loading_text;
	
	private Bitmap 					cubePretty_match;
	private Bitmap 					cubeCow_match;
	private Bitmap 					cubeRabbit_match;
	private Bitmap 					cubeDog_match;			// level 2
	private Bitmap 					cubeBear_match;			// level 3
	private Bitmap 					cubeLion_match;			// level 4
	private Bitmap 					cubeCat_match;
	
	private Bitmap					cubeCake;
	private Bitmap					cubeGrass;
	private Bitmap					cubeBagie;
	private Bitmap					cubeBone;		// level 2
	private Bitmap					cubeHoney;		// level 3
	private Bitmap					cubeMeat;		// level 4
	private Bitmap					cubeFish;		// level 5
	private Bitmap					cubeMilk;		// level 3
	private Bitmap 					cubeGarbage;

	private Bitmap					animalRoad;
	private Bitmap					animalRoad2;
	private Bitmap					foodRoad;
	private Bitmap					foodRoadFence;
	private Bitmap					foodRoadFence2;

	private Bitmap					focusBorder;
	private Bitmap 					noMoreMatchText;
	
	private Bitmap					topBoard;
	
	private Bitmap					levelText;
	private Bitmap					nextScore;
	private Bitmap					score_0;
	private Bitmap					score_1;
	private Bitmap					score_2;
	private Bitmap					score_3;
	private Bitmap					score_4;
	private Bitmap					score_5;
	private Bitmap					score_6;
	private Bitmap					score_7;
	private Bitmap					score_8;
	private Bitmap					score_9;
	
	private Bitmap					milkBottle;
	
	// background color
	private int 					background_color_logo 	= Color.WHITE;
	private int 					background_color_menu 	= Color.BLACK;
	private int						background_color_nextStage	= Color.BLACK;
	private int 					background_color_game 	= Color.BLACK;
	
	// score
	private int						stage_score;
	/**
	 * Score that is shown and compared with stage_score; it trails score_account, which holds
	 * points earned but not yet shown.
	 */
	private int						score;
	/**
	 * Drained by increaseScore at 10 points per frame, so a bear match worth 30 shows up over
	 * three frames.
	 */
	private int						score_account;

	// nextStateDescription scaler
	private int 					scale_width;
	private int 					scale_height;
	private int 					scale_num;

	// menu items
	private int 					menu_items_leftX;
	private int 					menu_items_topY;
	private int 					menu_items_width;
	private int 					menu_item_height;
	private int 					menu_items_height;

	// menu pretty
	private int 					menu_pretty_x;
	private int 					menu_pretty_y;
	private int 					menu_pretty_leftX;
	private int 					menu_pretty_topY;

	// game border offset
	private int 					offset_x;
	private int 					offset_y;
	private int 					offset_top				= 2;
	/**
	 * Danger line near the farm houses: an animal whose bottom edge reaches it loses the level,
	 * and matched animals slide down to one cube above it.
	 */
	private int						tap_y;

	// game view background
	private AnimationDraw[] 		viewPrettyAnims;
	private AnimationDraw 			viewBackgroundAnim;

	// showers animation
	private AnimationDraw 			showersAnim;
	private int 					showers_x;
	private int 					showers_y;
	/**
	 * A shower starts when rd.nextInt(showersVar) returns 1, a 1 in 200 chance per frame, which is
	 * about one start every 16 seconds at the nominal 80 ms frame interval.
	 */
	private int 					showersVar				= 200;

	// game cube animations
	private AnimationDraw 			cubePrettyAnim;
	private AnimationDraw 			cubeCowAnim;
	private AnimationDraw 			cubeDogAnim;
	private AnimationDraw 			cubeBearAnim;
	private AnimationDraw 			cubeLionAnim;
	private AnimationDraw 			cubeCatAnim;
	private AnimationDraw 			cubeRabbitAnim;
	/**
	 * One farm house animation per column, stopped at rest and resumed when an animal of that
	 * column is delivered or the level ends.
	 */
	private AnimationDraw[]			cubeFarmHouseAnimArr;
	private AnimationDraw 			cubeFarmHouseAnim;
	private AnimationDraw 			displayLogoAnim;
	private AnimationDraw			touchScreenAnim;
	
	private AnimationDraw			gameoverPrettyAnim;
	
	private Bitmap 					win;
	private Bitmap 					loss;
	private Bitmap					pauseText;
	
	// audio objects
	private MediaPlayer 			menuPlayer;
	private MediaPlayer 			startingPlayer;
	private MediaPlayer				thunderrainPlayer;
	private MediaPlayer 			winPlayer;
	private MediaPlayer 			lossPlayer;
	private MediaPlayer 			clickPlayer;
	private MediaPlayer 			nextStagePlayer;
	
	// animal arrangement
	private int[] 					stageAnimals;
	private int[] 					stageFoods;

	// game cubes
	private ArrayList[] 			animalArray;
	/**
	 * Six columns of food cubes; index 0 sits on the visible food row and later entries wait below
	 * it behind the bottom border.
	 */
	private ArrayList[] 			foodArray;
	private int 					initAnimalRow 			= 3;
	/**
	 * Matched animals that leave their column and slide down to the farm house; each carries its
	 * column in Cube.index.
	 */
	private ArrayList<Cube> 		matched_animals_cube;
	/**
	 * Column numbers whose food stack must slide up to close the gap left by a removed cube.
	 */
	private ArrayList 				matched_foods_index;
	/**
	 * Tapped garbage cubes that rise and spin until touchGarbageMove drops them.
	 */
	private ArrayList<Cube>			touched_garbage_cube;
	
	// game cube size
	private int 					cube_width;

	/**
	 * Which of the three top-view character animations is playing; a new one is picked at random
	 * when it stops.
	 */
	private int 					viewPrettyNum 			= 0;
	private boolean 				isShowers 				= false;
	/**
	 * Shared wait flag whose meaning depends on scene and state: true for the first play frame
	 * before the intro music, while cubes retreat after a win or loss, during the stage zoom, and
	 * while a menu touch is being handled.
	 */
	private boolean 				isWaiting 				= false;
	/**
	 * Set and cleared within one doCubeMatch or touchGarbage call, and read by onTouchEvent before
	 * recording a play tap.
	 */
	private boolean 				isMatch;

	private Context 				context;
	private Resources 				res;
	private SurfaceHolder 			holder;
	private Random 					rd;

	/**
	 * Selected animal and food columns, -1 meaning nothing selected; a match needs both to be
	 * non-negative.
	 */
	private int onFocusAnimalCubeIdx;
	private int onFocusFoodCubeIdx;
	private int 					onFocusMenuItemIdx;

	private RenderThread 				thread;
	private Canvas 					canvas;
	private boolean					isTouchScreen;

	// display object
	private Paint 					mPaint;

	private int						game_count;
	/**
	 * Animals move one pixel every animalsMoveVar frames, so the default 2 gives one pixel per 160
	 * ms; screens at most 400 px high use 4.
	 */
	private int						animalsMoveVar 			= 2;

	/**
	 * Volatile because the UI thread writes it in changeScene while the render thread reads it in
	 * every frame.
	 */
	private volatile int			scene 					= SCENE_NONE;
	private int						game_state;

	private int 					first_scene 			= SCENE_STARTING_DISPLAY;

	private boolean 				isMute;
	/**
	 * tRun keeps the render loop alive; gRun false means paused, and the loop then keeps drawing
	 * but skips doProcess.
	 */
	private boolean 				tRun;
	private boolean 				gRun;
	/**
	 * Timing value passed to every animal AnimationDraw.
	 */
	private long 					cubeAnimDuring 			= 800;
	private String 					tag 					= "TAG";
	private int						game_level 				= 1;
	private int						game_max_level			= 5;
	private long					waiting_time;
	private long					noMoreMatch_time;
	/**
	 * Peak of used heap in kilobytes seen by drawMemoryMsg.
	 */
	private long					memory_max_used;
	
	/**
	 * Marks that a one-shot sound has been started: the next-stage sound in the intro and the
	 * thunder sound in a shower, which is why both code paths reset it.
	 */
	private boolean					musicPlayDone;

	public HarvestCubeLiteView(Context context) {
		super(context);
		this.context = context;
		res = context.getResources();
		holder = getHolder();
		// Registering the callback lets surfaceCreated start the render thread once the surface
		// exists; no scene is loaded yet, so frames draw nothing until changeScene runs.
		holder.addCallback(this);
		setFocusable(true);
		mPaint = new Paint();
		rd = new Random();
		init();
	}

	/**
	 * Resets per-scene and per-level state, including gRun, so every resource load also unpauses;
	 * game_state becomes STATE_NEXTSTAGE so each entry into SCENE_GAME starts with the stage
	 * intro.
	 */
	private void init() {
		gRun = true;
		game_state = STATE_NEXTSTAGE;
		onFocusAnimalCubeIdx = -1;
		onFocusFoodCubeIdx = -1;
		touch_x = 0;
		touch_y = 0;
		game_count = 0;
		stageAnimals = null;
		foodArray = null;
		stageFoods = null;
		matched_animals_cube = null;
		matched_foods_index = null;
		noMoreMatch_time = 0;
		viewPrettyNum = 0;
		isShowers = false;
		score = 0;
		stage_score = 0;
		waiting_time = 0;
		isWaiting = true;
		isMatch = false;
		menu_pretty_x = 0;
		menu_pretty_y = 0;
		scale_width = 0;
		scale_height = 0;
		scale_num = 0;
		menu_items_topY = 0;
		menu_pretty_leftX = 0;
		menu_pretty_topY = 0;
		menu_items_width = 0;
		menu_item_height = 0;
		menu_items_height = 0;
		onFocusMenuItemIdx = -1;
		musicPlayDone = false;
		isTouchScreen = false;
		score_account = 0;
		if (mPaint != null) {
			mPaint.reset();
		}
		touched_garbage_cube = null;
	}

	/**
	 * Advances the current scene by one frame; it runs on the render thread under the view's lock
	 * and only while not paused.
	 */
	private void doProcess() {
		switch (scene) {
		case SCENE_MENU:
			if (!isMute) {
				if (menuPlayer == null) {
					menuPlayer = MediaPlayer.create(context,
							R.drawable.menu_music);
				}
				if (menuPlayer != null) {
					menuPlayer.setLooping(true);
					menuPlayer.start();
				}
			}
			menuPrettyMove();
			break;
		case SCENE_GAME:
			// Play runs in three phases: the first frame after the intro starts the starting
			// music, then the farm houses dance until that music ends, and only then does the
			// per-frame game step run.
			switch (game_state) {
			case STATE_PLAY:
				if (!isWaiting) {
					if (thunderrainPlayer!=null && !thunderrainPlayer.isPlaying()) {
						thunderrainPlayer.pause();
						thunderrainPlayer.release();
						thunderrainPlayer = null;
					}
					// A null startingPlayer counts as finished, so play also proceeds when no
					// player could be created.
					if ((startingPlayer != null && !startingPlayer.isPlaying()) || startingPlayer==null) {
						if (startingPlayer!=null) {
							startingPlayer.pause();
							startingPlayer.release();
							startingPlayer = null;
						}
						if (!isPaused()) {
							// Order matters: the touch is turned into column focus, the focus is
							// matched, score is credited, win, loss and dead-end checks may switch
							// state, rows are refilled before everything moves, and the moving
							// pieces advance last.
							getCubeIndex();
							doCubeMatch();
							increaseScore();
							checkGameOver();
							checkNoMoreMatch();
							checkAnimalCubeRows();
							animalsMove();
							matchFoodMove();
							matchAnimalMove();
							touchGarbageMove();
							doShowers();
							game_count++;
						}
						
					} else {
						farmHouseDancing();
					}
				} else {
					// When muted the player is still created and started at zero volume, so the
					// intro still lasts the length of the track.
					startingPlayer = MediaPlayer.create(context, R.drawable.starting_music);
					if (isMute) {
						startingPlayer.setVolume(0, 0);
					}
					if (startingPlayer!=null) {
						startingPlayer.start();	
					}
					isWaiting = false;
				}				
				break;
			// For the first 800 ms after a win, cubes retreat half a cube per frame and the win
			// music plays; afterwards the houses dance, isWaiting clears and a touch moves on.
			case STATE_WIN:
				if (isWaiting) {
					if (!isMute) {
						if (winPlayer == null) {
							winPlayer = MediaPlayer.create(context, R.drawable.win_music);
						}
						if (winPlayer!=null && !winPlayer.isPlaying()) {
							winPlayer.start();
						}
					}
					if (matched_animals_cube != null && !matched_animals_cube.isEmpty()) {
						matched_animals_cube.clear();
					}
					backAllCube();
				}
				if (((System.currentTimeMillis() - waiting_time) >= 800)) {
					farmHouseDancing();
					isWaiting = false;
				}
				break;
			// Same as the win branch but with a 1000 ms retreat before the loss screen accepts
			// touches.
			case STATE_LOSS:
				if (isWaiting) {
					if (!isMute) {
						if (lossPlayer == null) {
							lossPlayer = MediaPlayer.create(context, R.drawable.loss_music);
						}
						if (lossPlayer!=null && !lossPlayer.isPlaying()) {
							lossPlayer.start();
						}
					}
					if (matched_animals_cube != null && !matched_animals_cube.isEmpty()) {
						matched_animals_cube.clear();
					}
					backAllCube();
				}
				if (((System.currentTimeMillis() - waiting_time) >= 1000)) {
					farmHouseDancing();
					isWaiting = false;
				}
				break;
			// Plays the next-stage sound once, then grows the stage description one step per
			// frame; when scale_num reaches 0, isWaiting clears so a touch can begin play.
			case STATE_NEXTSTAGE:
				if (!musicPlayDone) {
					playSound(-3);
					isWaiting = true;
					musicPlayDone = true;
				}
				if (stageDescription!=null) {
					if (scale_num > 0) {
						scale_width = stageDescription.getWidth() / scale_num;
						scale_height = stageDescription.getHeight() / scale_num;
						scale_num--;
					} else {
						isWaiting = false;
						if (nextStagePlayer!=null) {
							nextStagePlayer.pause();
							nextStagePlayer.release();
							nextStagePlayer = null;
						}
					}	
				}				
				break;
			// Cubes retreat for 2 seconds under the no-more-match banner, then a fresh board is
			// dealt and play resumes; isWaiting stays false, so the starting music does not play
			// again.
			case STATE_NOMOREMATCH:
				backAllCube();
				if (((System.currentTimeMillis() - noMoreMatch_time) >= 2000)) {
					initGameCube();
					game_state = STATE_PLAY;
				}
				break;
			default:
				break;
			}
			break;
		case SCENE_ABOUT:
			if (!isMute) {
				if (menuPlayer == null) {
					menuPlayer = MediaPlayer.create(context,
							R.drawable.menu_music);
				}
				if (menuPlayer != null) {
					menuPlayer.setLooping(true);
					menuPlayer.start();
				}
			}
			break;
		case SCENE_GAMEOVER:
			if (!isMute) {
				if (menuPlayer == null) {
					menuPlayer = MediaPlayer.create(context,
							R.drawable.menu_music);
				}
				if (menuPlayer != null) {
					menuPlayer.setLooping(true);
					menuPlayer.start();
				}
			}
			break;
		}
	}

	/**
	 * Position of the last play or menu tap; getCubeIndex resets it to -1 after reading so each
	 * tap acts once.
	 */
	private float touch_x;
	private float touch_y;

	/**
	 * Paints the current scene onto the locked canvas, then adds the pause overlay on top of any
	 * scene while paused.
	 */
	private void doDraw() {
		switch (scene) {
		case SCENE_STARTING_DISPLAY:
			canvas.drawColor(background_color_logo);
			if (displayLogoAnim != null) {
				if (displayLogoAnim.getBitmap()[0] != null) {
					displayLogoAnim.doDrawAnimation(
							canvas,
							(canvas.getWidth() - displayLogoAnim.getBitmap()[0]
									.getWidth()) / 2,
							(canvas.getHeight() - displayLogoAnim.getBitmap()[0]
									.getHeight()) / 2);
				}
			}
			// The logo scene ends itself by switching to the menu from inside the render frame,
			// and the return skips the pause overlay for that frame.
			if (displayLogoAnim.isStopped()) {
				changeScene(SCENE_MENU, true);
				return;
			}
			break;
		case SCENE_MENU:
			canvas.drawColor(background_color_menu);
			if (menu_background != null) {
				canvas.drawBitmap(menu_background, offset_x, offset_y, null);
			}
			if (menu_logo != null) {
				canvas.drawBitmap(menu_logo, (canvas.getWidth() - menu_logo.getWidth()) / 2 - offset_x, offset_y, null);
			}
			if (menu_pretty != null) {
				canvas.drawBitmap(menu_pretty, menu_pretty_x, menu_pretty_y,
						null);
			}
			drawMenuItems();
			drawMenuBorder();
			break;
		case SCENE_LOADING:
			canvas.drawColor(background_color_game);
			if (loading_background!=null) {
				canvas.drawBitmap(loading_background, (canvas.getWidth() - loading_background.getWidth()) / 2, 
									(canvas.getHeight() - loading_background.getHeight()) / 2, null);
			}
			if (loading_text!=null) {
				canvas.drawBitmap(loading_text, (canvas.getWidth() - loading_text.getWidth()) / 2, 
									(canvas.getHeight() - loading_text.getHeight()) / 2, null);
			}
			break;
		// Game layers go back to front: roads and fences, cubes, farm houses, flying garbage, the
		// top board, level, milk and score, the top view, showers, and finally the border that
		// hides anything outside the board.
		case SCENE_GAME:
			canvas.drawColor(background_color_game);
			switch (game_state) {
			case STATE_PLAY:
				drawGameRoads();
				drawFoodRoadFence();
				
				if (!isWaiting) {
					drawAnimalCubes();
					drawOnFocus();
					drawFoodCubes();
					drawMatchedAnimals();
				}
				drawFarmHouse();	
				
				if (!isWaiting) {
					drawTouchedGarbage();
				}
				
				drawTopBoard();
				drawLevelText();
				drawMilkBottle();
				drawScore();
				drawTopView();
				
				if ((!isWaiting) && (!isPaused())) {
					drawShowers();	
				}
				break;
			// During the loss retreat the cubes are still drawn; once the wait ends they disappear
			// and a dark fog, the loss banner and the touch prompt replace them.
			case STATE_LOSS:
				drawGameRoads();
				drawFoodRoadFence();
				
				if (isWaiting) {
					drawAnimalCubes();
					drawOnFocus();
					drawFoodCubes();
				}
				
				drawFarmHouse();
				
				drawTopBoard();
				drawLevelText();
				drawMilkBottle();
				drawScore();
				drawTopView();
				
				if (isWaiting) {
					drawShowers();	
				} else {
					drawCanvasFog();
					drawLossText();
					drawTouchScreenText();	
				}
				break;
			case STATE_WIN:
				drawGameRoads();
				drawFoodRoadFence();
				
				if (isWaiting) {
					drawAnimalCubes();
					drawOnFocus();
					drawFoodCubes();
					drawMatchedAnimals();					
				}
				
				drawFarmHouse();
				
				drawTopBoard();
				drawLevelText();
				drawMilkBottle();
				drawScore();
				drawTopView();
				
				if (isWaiting) {
					drawShowers();	
				} else {
					drawCanvasFog();
					drawWinText();
					drawTouchScreenText();	
				}	
				break;
			// The intro fills the whole canvas itself, which is why drawGameBorder skips this
			// state.
			case STATE_NEXTSTAGE:
				mPaint.reset();
				mPaint.setColor(background_color_nextStage);
				canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mPaint);
				drawNextStage();
				drawTouchScreenText();
				break;
			case STATE_NOMOREMATCH:
				drawGameRoads();
				drawFoodRoadFence();
				
				drawFarmHouse();
				
				drawTopBoard();
				drawLevelText();
				drawMilkBottle();
				drawScore();
				drawTopView();
				
				drawCanvasFog();
				drawNoMoreMatchText();
				break;
			}
			drawGameBorder();
			break;
		case SCENE_ABOUT:
			canvas.drawColor(background_color_menu);
			drawAbout();
			drawTouchScreenText();
			break;
		case SCENE_GAMEOVER:
			if (gameover_backgroud!=null && gameoverPrettyAnim!=null) {
				canvas.drawBitmap(gameover_backgroud, offset_x, offset_y, null);
				gameoverPrettyAnim.doDrawAnimation(canvas, canvas.getWidth() - gameoverPrettyAnim.getBitmap()[0].getWidth() - offset_x, 
														canvas.getHeight() - gameoverPrettyAnim.getBitmap()[0].getHeight() - offset_y);
			}
			
			// Spacing for the ending parade of the seven animals; ids are laid out around the
			// centered pretty, even ids to the left and odd ids to the right.
			int animal_offsetX = (canvas.getWidth() - cube_width - (offset_x*2)) / (game_max_level+1);
			// Walks ids 7 down to 1: id 2 goes one spacing left, 3 one right, 4 two left, 5 two
			// right, 6 three left and 7 three right.
			for (int i=game_max_level+2; i>0; i--) {
				AnimationDraw anim = getAnimalAnimation(i);
				if (anim!=null) {
					if (i==PRETTY) {
						anim.doDrawAnimation(canvas, (canvas.getWidth() - anim.getBitmap()[0].getWidth()) / 2, 
								canvas.getHeight() - anim.getBitmap()[0].getHeight() - offset_y);
					} else if (i%2==0) {
						anim.doDrawAnimation(canvas, (canvas.getWidth() - anim.getBitmap()[0].getWidth()) / 2 - (i/2)*animal_offsetX, 
														canvas.getHeight() - anim.getBitmap()[0].getHeight() - offset_y);
					} else {
						anim.doDrawAnimation(canvas, (canvas.getWidth() - anim.getBitmap()[0].getWidth()) / 2 + (i/2)*animal_offsetX, 
														canvas.getHeight() - anim.getBitmap()[0].getHeight() - offset_y);
					}
				}
			}			
			break;
		}
		// The pause overlay is drawn even though the scene is not stepped, so the last state stays
		// visible under the fog.
		if (isPaused()) {
			drawCanvasFog();
			if (pauseText!=null) {
				canvas.drawBitmap(pauseText, (canvas.getWidth() - pauseText.getWidth()) / 2, (canvas.getHeight() - pauseText.getHeight()) / 2, null);
			}			
		}
	}

	/**
	 * Switches scenes; a UI-thread caller first blocks until the current frame finishes, and the
	 * render thread itself may call it from doDraw because the monitor is reentrant.
	 */
	public void changeScene(int nextScene, boolean showLaoding) {
		int nowScene = scene;
		// Waits for a frame being drawn; later frames see SCENE_NONE, then SCENE_LOADING.
		synchronized (this) {
			scene = SCENE_NONE;
			game_state = STATE_NONE;
		}
		// Music of the old scene is stopped before anything is freed, so no player outlives its
		// scene.
		stopMusic(nowScene);
		// The loading scene is loaded and published first, so the render thread shows it while the
		// slower decoding of the next scene runs.
		if (showLaoding) {
			loadResources(SCENE_LOADING);
			scene = SCENE_LOADING;
		}
		// Reloading the same scene, as when a won level starts the next one, skips the release and
		// lets loadResources overwrite the fields.
		if (nowScene != nextScene) {
			releaseResources(nowScene);
		}
		// scene is set only after loading finishes, so the render thread never sees the new scene
		// with its bitmaps missing.
		loadResources(nextScene);
		scene = nextScene;
	}

	/**
	 * Decodes every bitmap and builds every animation the given scene needs; it calls init first,
	 * so game counters, focus and scores are reset on every load, including the loading screen.
	 */
	private void loadResources(int scene) {
		init();
		switch (scene) {
		case SCENE_STARTING_DISPLAY:
			displaylogoArr = new Bitmap[3];
			displaylogoArr[0] = BitmapFactory.decodeResource(res,R.drawable.logo1);
			displaylogoArr[1] = BitmapFactory.decodeResource(res,R.drawable.logo2);
			displaylogoArr[2] = BitmapFactory.decodeResource(res,R.drawable.logo2);
			// This animation's isStopped ends the starting scene, so it must finish on its own.
			displayLogoAnim = new AnimationDraw(displaylogoArr, 2000, 1, true,null);
			// The frame array is handed to the animation and read back through getBitmap, so only
			// this field's reference is dropped.
			displaylogoArr = null;
			break;
		case SCENE_MENU:
			menu_background = BitmapFactory.decodeResource(res,R.drawable.background);
			menu_logo = BitmapFactory.decodeResource(res,R.drawable.game_name);
			menu_pretty = BitmapFactory.decodeResource(res,R.drawable.pretty);
			menuItemArr = new Bitmap[4];
			menuItemArr[MENU_START] = BitmapFactory.decodeResource(res,R.drawable.menu_item_start);
			menuItemArr[MENU_CONTINUE] = BitmapFactory.decodeResource(res,R.drawable.menu_item_continue);
			menuItemArr[MENU_ABOUT] = BitmapFactory.decodeResource(res,R.drawable.menu_item_about);
			menuItemArr[MENU_EXIT] = BitmapFactory.decodeResource(res,R.drawable.menu_item_exit);

			// Centering margins come from the menu background, and the other menu positions are
			// measured inside them.
			if (menu_background!=null) {
				offset_x = (canvas.getWidth() - menu_background.getWidth()) / 2;
				offset_y = (canvas.getHeight() - menu_background.getHeight()) / 2;	
			}
			
			if (menu_pretty!=null) {
				// The character starts at the bottom margin, fully below the visible area, and
				// menuPrettyMove raises it to menu_pretty_topY.
				menu_pretty_x = (canvas.getWidth() - menu_pretty.getWidth()) - offset_x;
				menu_pretty_y = canvas.getHeight() - offset_y;
			}
			
			if (menu_pretty!=null) {
				menu_pretty_leftX = (canvas.getWidth() - menu_pretty.getWidth()) - offset_x;
				menu_pretty_topY = canvas.getHeight() - menu_pretty.getHeight() - offset_y;
			}
			if (menuItemArr!=null && menuItemArr[0]!=null) {
				int item_width = menuItemArr[0].getWidth();
				int item_height = menuItemArr[0].getHeight();
				menu_items_leftX = (canvas.getWidth() - item_width) / 2 - offset_x;
				// Items are stacked from the bottom with one item height of space under the last;
				// with 40 px items on a 480 px screen and no margin, the top is 480 - 5*40 = 280
				// and items sit at 280, 320, 360 and 400.
				menu_items_topY = canvas.getHeight() - (menuItemArr.length + 1) * item_height - offset_y;
			}
			if (menuItemArr != null) {
				if (menuItemArr[0] != null) {
					menu_items_width = menuItemArr[0].getWidth();
					menu_item_height = menuItemArr[0].getHeight();
				}
				for (int i = 0; i < menuItemArr.length; i++) {
					if (menuItemArr[i] != null) {
						// The hit box height is the sum of all item heights, 160 px in the example
						// above, so touches from 280 to 440 fall on an item.
						menu_items_height += menuItemArr[i].getHeight();
					}
				}
			}
			break;
		case SCENE_LOADING:
			loading_background = BitmapFactory.decodeResource(res, R.drawable.pretty_rabbit_1);
			loading_text = BitmapFactory.decodeResource(res, R.drawable.loading);	
			break;
		case SCENE_ABOUT:
			about = BitmapFactory.decodeResource(res, R.drawable.about); 
			touchScreen = new Bitmap[3];
			touchScreen[0] = BitmapFactory.decodeResource(res, R.drawable.touch_screen);
			touchScreen[1] = BitmapFactory.decodeResource(res, R.drawable.touch_screen);
			touchScreen[2] = null;
			// The third frame is null, which the AnimationDraw receives as is.
			touchScreenAnim = new AnimationDraw(touchScreen, 500, null);
			touchScreen = null;
			break;
		case SCENE_GAME:
			// Levels are cumulative: level n loads every animal, matched bitmap and food of levels
			// 1 to n, and higher-level fields stay null, so getAnimalAnimation returns null for
			// animals not yet in play.
			if (game_level >= 1) {
				cubePrettyArr = new Bitmap[4];
				cubeCowArr = new Bitmap[4];
				cubeRabbitArr = new Bitmap[4];
				
				cubePrettyArr[0] = BitmapFactory.decodeResource(res, R.drawable.girl_2);
				cubePrettyArr[1] = BitmapFactory.decodeResource(res, R.drawable.girl_1);
				cubePrettyArr[2] = BitmapFactory.decodeResource(res, R.drawable.girl_2);
				cubePrettyArr[3] = BitmapFactory.decodeResource(res, R.drawable.girl_3);

				cubeCowArr[0] = BitmapFactory.decodeResource(res,R.drawable.cow_2);
				cubeCowArr[1] = BitmapFactory.decodeResource(res,R.drawable.cow_1);
				cubeCowArr[2] = BitmapFactory.decodeResource(res,R.drawable.cow_2);
				cubeCowArr[3] = BitmapFactory.decodeResource(res,R.drawable.cow_3);

				cubeRabbitArr[0] = BitmapFactory.decodeResource(res,R.drawable.rabbit_2);
				cubeRabbitArr[1] = BitmapFactory.decodeResource(res,R.drawable.rabbit_1);
				cubeRabbitArr[2] = BitmapFactory.decodeResource(res,R.drawable.rabbit_2);
				cubeRabbitArr[3] = BitmapFactory.decodeResource(res,R.drawable.rabbit_3);

				cubePretty_match = BitmapFactory.decodeResource(res,R.drawable.girl_4);
				cubeCow_match = BitmapFactory.decodeResource(res,R.drawable.cow_4);
				cubeRabbit_match = BitmapFactory.decodeResource(res,R.drawable.rabbit_4);

				cubeCake = BitmapFactory.decodeResource(res, R.drawable.food_cake);
				cubeGrass = BitmapFactory.decodeResource(res, R.drawable.food_grass);
				cubeBagie = BitmapFactory.decodeResource(res, R.drawable.food_bagie);

				cubePrettyAnim = new AnimationDraw(cubePrettyArr, cubeAnimDuring, null);
				cubeCowAnim = new AnimationDraw(cubeCowArr, cubeAnimDuring, null);
				cubeRabbitAnim = new AnimationDraw(cubeRabbitArr, cubeAnimDuring, null);
				
				cubePrettyArr = null;
				cubeCowArr = null;
				cubeRabbitArr = null;

			}
			// Garbage appears from level 2 onward, matching the garbage chance in initGameCube and
			// insertCubeRows.
			if (game_level >= 2) {
				cubeDogArr = new Bitmap[4];
				cubeDogArr[0] = BitmapFactory.decodeResource(res,R.drawable.dog_2);
				cubeDogArr[1] = BitmapFactory.decodeResource(res,R.drawable.dog_1);
				cubeDogArr[2] = BitmapFactory.decodeResource(res,R.drawable.dog_2);
				cubeDogArr[3] = BitmapFactory.decodeResource(res,R.drawable.dog_3);

				cubeDog_match = BitmapFactory.decodeResource(res, R.drawable.dog_4);

				cubeBone = BitmapFactory.decodeResource(res, R.drawable.food_bone);

				cubeDogAnim = new AnimationDraw(cubeDogArr, cubeAnimDuring, null);		
				cubeDogArr = null;
			}
			if (game_level >= 3) {
				cubeBearArr = new Bitmap[4];
				cubeBearArr[0] = BitmapFactory.decodeResource(res,R.drawable.bear_2);
				cubeBearArr[1] = BitmapFactory.decodeResource(res,R.drawable.bear_1);
				cubeBearArr[2] = BitmapFactory.decodeResource(res,R.drawable.bear_2);
				cubeBearArr[3] = BitmapFactory.decodeResource(res,R.drawable.bear_3);

				cubeBear_match = BitmapFactory.decodeResource(res, R.drawable.bear_4);

				cubeHoney = BitmapFactory.decodeResource(res, R.drawable.food_honey);
				cubeMilk = BitmapFactory.decodeResource(res, R.drawable.food_milk);

				cubeBearAnim = new AnimationDraw(cubeBearArr, cubeAnimDuring, null);
				cubeBearArr = null;
			}
			if (game_level >= 4) {
				cubeLionArr = new Bitmap[4];
				cubeLionArr[0] = BitmapFactory.decodeResource(res,R.drawable.lion_2);
				cubeLionArr[1] = BitmapFactory.decodeResource(res,R.drawable.lion_1);
				cubeLionArr[2] = BitmapFactory.decodeResource(res,R.drawable.lion_2);
				cubeLionArr[3] = BitmapFactory.decodeResource(res,R.drawable.lion_3);

				cubeLion_match = BitmapFactory.decodeResource(res, R.drawable.lion_4);

				cubeMeat = BitmapFactory.decodeResource(res, R.drawable.food_meat);

				cubeLionAnim = new AnimationDraw(cubeLionArr, cubeAnimDuring, null);
				cubeLionArr = null;
			}
			if (game_level >= 5) {
				cubeCatArr = new Bitmap[4];
				cubeCatArr[0] = BitmapFactory.decodeResource(res,R.drawable.cat_2);
				cubeCatArr[1] = BitmapFactory.decodeResource(res,R.drawable.cat_1);
				cubeCatArr[2] = BitmapFactory.decodeResource(res,R.drawable.cat_2);
				cubeCatArr[3] = BitmapFactory.decodeResource(res,R.drawable.cat_3);

				cubeCat_match = BitmapFactory.decodeResource(res, R.drawable.cat_4);

				cubeFish = BitmapFactory.decodeResource(res, R.drawable.food_fish);

				cubeCatAnim = new AnimationDraw(cubeCatArr, cubeAnimDuring, null);
				cubeCatArr = null;
			}

			// Garbage, roads, farm houses and the HUD are loaded for every level.
			cubeGarbage = BitmapFactory.decodeResource(res, R.drawable.garbage);

			animalRoad = BitmapFactory.decodeResource(res, R.drawable.road_animal);
			animalRoad2 = BitmapFactory.decodeResource(res, R.drawable.road_animal_2);
			foodRoad = BitmapFactory.decodeResource(res, R.drawable.road_food);
			
			foodRoadFence = BitmapFactory.decodeResource(res, R.drawable.road_animal_fence);
			foodRoadFence2 = BitmapFactory.decodeResource(res, R.drawable.road_animal_fence_2);

			cubeFarmHouseArr = new Bitmap[6];
			cubeFarmHouseArr[0] = BitmapFactory.decodeResource(res,R.drawable.farm_house_0);
			cubeFarmHouseArr[1] = BitmapFactory.decodeResource(res,R.drawable.farm_house_1);
			cubeFarmHouseArr[2] = BitmapFactory.decodeResource(res,R.drawable.farm_house_2);
			cubeFarmHouseArr[3] = BitmapFactory.decodeResource(res,R.drawable.farm_house_3);
			cubeFarmHouseArr[4] = BitmapFactory.decodeResource(res,R.drawable.farm_house_4);
			cubeFarmHouseArr[5] = BitmapFactory.decodeResource(res,R.drawable.farm_house_5);

			cubeFarmHouseAnimArr = new AnimationDraw[6];

			// Six separate animations share one frame array so each column's house can dance on
			// its own; each starts stopped.
			for (int i = 0; i < 6; i++) {
				cubeFarmHouseAnim = new AnimationDraw(cubeFarmHouseArr, 100, 1, true, null);
				cubeFarmHouseAnim.stop();
				cubeFarmHouseAnimArr[i] = cubeFarmHouseAnim;
			}
			cubeFarmHouseArr = null;

			focusBorder = BitmapFactory.decodeResource(res, R.drawable.focus_border);

			noMoreMatchText = BitmapFactory.decodeResource(res, R.drawable.no_more_match);
			
			topBoard = BitmapFactory.decodeResource(res, R.drawable.top_board);
			
			viewBackgroundArr = new Bitmap[11];
			viewBackgroundArr[0] = BitmapFactory.decodeResource(res, R.drawable.anim_background_1);
			viewBackgroundArr[1] = BitmapFactory.decodeResource(res, R.drawable.anim_background_2);
			viewBackgroundArr[2] = BitmapFactory.decodeResource(res, R.drawable.anim_background_3);
			viewBackgroundArr[3] = BitmapFactory.decodeResource(res, R.drawable.anim_background_4);
			viewBackgroundArr[4] = BitmapFactory.decodeResource(res, R.drawable.anim_background_5);
			viewBackgroundArr[5] = BitmapFactory.decodeResource(res, R.drawable.anim_background_6);
			viewBackgroundArr[6] = BitmapFactory.decodeResource(res, R.drawable.anim_background_7);
			viewBackgroundArr[7] = BitmapFactory.decodeResource(res, R.drawable.anim_background_8);
			viewBackgroundArr[8] = BitmapFactory.decodeResource(res, R.drawable.anim_background_9);
			viewBackgroundArr[9] = BitmapFactory.decodeResource(res, R.drawable.anim_background_10);
			viewBackgroundArr[10] = BitmapFactory.decodeResource(res, R.drawable.anim_background_11);
			// The board's top view and the three character animations drawn over it by
			// drawTopView.
			viewBackgroundAnim = new AnimationDraw(viewBackgroundArr, 1200, null);
			viewBackgroundArr = null;

			viewPrettyAnims = new AnimationDraw[3];
			viewPrettyArr_0 = new Bitmap[11];
			viewPrettyArr_0[0] = BitmapFactory.decodeResource(res, R.drawable.pretty_anim_0_0);
			viewPrettyArr_0[1] = BitmapFactory.decodeResource(res, R.drawable.pretty_anim_0_1);
			viewPrettyArr_0[2] = BitmapFactory.decodeResource(res, R.drawable.pretty_anim_0_2);
			viewPrettyArr_0[3] = BitmapFactory.decodeResource(res, R.drawable.pretty_anim_0_3);
			viewPrettyArr_0[4] = BitmapFactory.decodeResource(res, R.drawable.pretty_anim_0_4);
			viewPrettyArr_0[5] = BitmapFactory.decodeResource(res, R.drawable.pretty_anim_0_5);
			viewPrettyArr_0[6] = BitmapFactory.decodeResource(res, R.drawable.pretty_anim_0_6);
			viewPrettyArr_0[7] = BitmapFactory.decodeResource(res, R.drawable.pretty_anim_0_7);
			viewPrettyArr_0[8] = BitmapFactory.decodeResource(res, R.drawable.pretty_anim_0_8);
			viewPrettyArr_0[9] = BitmapFactory.decodeResource(res, R.drawable.pretty_anim_0_9);
			viewPrettyArr_0[10] = BitmapFactory.decodeResource(res, R.drawable.pretty_anim_0_10);
			viewPrettyAnims[0] = new AnimationDraw(viewPrettyArr_0, 200, 1, true, null);			
			viewPrettyArr_0 = null;

			viewPrettyArr_1 = new Bitmap[6];
			viewPrettyArr_1[0] = BitmapFactory.decodeResource(res, R.drawable.anima_pretty_1_0);
			viewPrettyArr_1[1] = BitmapFactory.decodeResource(res, R.drawable.anima_pretty_1_1);
			viewPrettyArr_1[2] = BitmapFactory.decodeResource(res, R.drawable.anima_pretty_1_2);
			viewPrettyArr_1[3] = BitmapFactory.decodeResource(res, R.drawable.anima_pretty_1_3);
			viewPrettyArr_1[4] = BitmapFactory.decodeResource(res, R.drawable.anima_pretty_1_4);
			viewPrettyArr_1[5] = BitmapFactory.decodeResource(res, R.drawable.anima_pretty_1_5);
			viewPrettyAnims[1] = new AnimationDraw(	viewPrettyArr_1, 500, 1, true, null);
			viewPrettyArr_1 = null;

			viewPrettyArr_2 = new Bitmap[5];
			viewPrettyArr_2[0] = BitmapFactory.decodeResource(res, R.drawable.anima_pretty_2_0);
			viewPrettyArr_2[1] = BitmapFactory.decodeResource(res, R.drawable.anima_pretty_2_1);
			viewPrettyArr_2[2] = BitmapFactory.decodeResource(res, R.drawable.anima_pretty_2_2);
			viewPrettyArr_2[3] = BitmapFactory.decodeResource(res, R.drawable.anima_pretty_2_3);
			viewPrettyArr_2[4] = BitmapFactory.decodeResource(res, R.drawable.anima_pretty_2_4);
			viewPrettyAnims[2] = new AnimationDraw(	viewPrettyArr_2, 500, 1, true, null);
			viewPrettyArr_2 = null;
			
			milkBottle = BitmapFactory.decodeResource(res, R.drawable.milk_half);

			showersArr = new Bitmap[4];
			showersArr[0] = BitmapFactory.decodeResource(res, R.drawable.showers_0);
			showersArr[1] = BitmapFactory.decodeResource(res, R.drawable.showers_1);
			showersArr[2] = BitmapFactory.decodeResource(res, R.drawable.showers_2);
			showersArr[3] = BitmapFactory.decodeResource(res, R.drawable.showers_3);
			showersAnim = new AnimationDraw(showersArr, 30, null);
			showersAnim.stop();

			// Showers start fully off the left edge and drift right.
			showers_x = -showersArr[0].getWidth();
			
			stageDescription = BitmapFactory.decodeResource(res, getStageDescriptionId());
			levelText = BitmapFactory.decodeResource(res, getLevelTextId());
			nextScore = BitmapFactory.decodeResource(res, getNextScoreId());
			score_0 = BitmapFactory.decodeResource(res, R.drawable.score_0);
			score_1 = BitmapFactory.decodeResource(res, R.drawable.score_1);
			score_2 = BitmapFactory.decodeResource(res, R.drawable.score_2);
			score_3 = BitmapFactory.decodeResource(res, R.drawable.score_3);
			score_4 = BitmapFactory.decodeResource(res, R.drawable.score_4);
			score_5 = BitmapFactory.decodeResource(res, R.drawable.score_5);
			score_6 = BitmapFactory.decodeResource(res, R.drawable.score_6);
			score_7 = BitmapFactory.decodeResource(res, R.drawable.score_7);
			score_8 = BitmapFactory.decodeResource(res, R.drawable.score_8);
			score_9 = BitmapFactory.decodeResource(res, R.drawable.score_9);
			
			touchScreen = new Bitmap[3];
			touchScreen[0] = BitmapFactory.decodeResource(res, R.drawable.touch_screen);
			touchScreen[1] = BitmapFactory.decodeResource(res, R.drawable.touch_screen);
			touchScreen[2] = null;
			touchScreenAnim = new AnimationDraw(touchScreen, 500, null);
			touchScreen = null;
			
			win = BitmapFactory.decodeResource(res, R.drawable.win);
			loss = BitmapFactory.decodeResource(res, R.drawable.loss);

			// The cake width sets the cube size for the whole board, so all cube bitmaps are
			// assumed to share it.
			cube_width = cubeCake.getWidth();
			offset_x = (canvas.getWidth() - (cube_width * 6)) / 2;
			// Example: a 480x480 canvas with 64 px cubes and a 200 px animal road gives offset_x =
			// (480 - 384) / 2 = 48 and offset_y = (480 - 192 - 200) / 2 = 44.
			offset_y = (canvas.getHeight() - (cube_width * 3) - animalRoad.getHeight()) / 2;
			// With the numbers above, tap_y = 480 - 44 - 128 = 308, so an animal loses the level
			// once its top reaches 244.
			tap_y = canvas.getHeight() - offset_y - cube_width * 2;
			stage_score = getStageScore(game_level);
			// Starts the intro zoom countdown read by the STATE_NEXTSTAGE branch of doProcess.
			scale_num = 10;

			if (canvas.getHeight()<=400)
				animalsMoveVar = 4;

			// The board can only be dealt after cube_width and the offsets are known, since every
			// cube position is computed from them.
			initGameCube();
			break;
		case SCENE_GAMEOVER:
			gameover_backgroud = BitmapFactory.decodeResource(res, R.drawable.ending_lite);
			gameoverPrettyArr = new Bitmap[2];
			gameoverPrettyArr[0] = BitmapFactory.decodeResource(res, R.drawable.pretty_ending_1);
			gameoverPrettyArr[1] = BitmapFactory.decodeResource(res, R.drawable.pretty_ending_2);
			gameoverPrettyAnim = new AnimationDraw(gameoverPrettyArr, 600, null);
			gameoverPrettyArr = null;

			cubePrettyArr = new Bitmap[4];
			cubeCowArr = new Bitmap[4];
			cubeRabbitArr = new Bitmap[4];
			
			cubePrettyArr[0] = BitmapFactory.decodeResource(res, R.drawable.girl_2);
			cubePrettyArr[1] = BitmapFactory.decodeResource(res, R.drawable.girl_1);
			cubePrettyArr[2] = BitmapFactory.decodeResource(res, R.drawable.girl_2);
			cubePrettyArr[3] = BitmapFactory.decodeResource(res, R.drawable.girl_3);

			cubeCowArr[0] = BitmapFactory.decodeResource(res,R.drawable.cow_2);
			cubeCowArr[1] = BitmapFactory.decodeResource(res,R.drawable.cow_1);
			cubeCowArr[2] = BitmapFactory.decodeResource(res,R.drawable.cow_2);
			cubeCowArr[3] = BitmapFactory.decodeResource(res,R.drawable.cow_3);

			cubeRabbitArr[0] = BitmapFactory.decodeResource(res,R.drawable.rabbit_2);
			cubeRabbitArr[1] = BitmapFactory.decodeResource(res,R.drawable.rabbit_1);
			cubeRabbitArr[2] = BitmapFactory.decodeResource(res,R.drawable.rabbit_2);
			cubeRabbitArr[3] = BitmapFactory.decodeResource(res,R.drawable.rabbit_3);
			
			cubePrettyAnim = new AnimationDraw(cubePrettyArr, cubeAnimDuring, null);
			cubeCowAnim = new AnimationDraw(cubeCowArr, cubeAnimDuring, null);
			cubeRabbitAnim = new AnimationDraw(cubeRabbitArr, cubeAnimDuring, null);
			
			cubePrettyArr = null;
			cubeCowArr = null;
			cubeRabbitArr = null;
			
			cubeDogArr = new Bitmap[4];
			cubeDogArr[0] = BitmapFactory.decodeResource(res,R.drawable.dog_2);
			cubeDogArr[1] = BitmapFactory.decodeResource(res,R.drawable.dog_1);
			cubeDogArr[2] = BitmapFactory.decodeResource(res,R.drawable.dog_2);
			cubeDogArr[3] = BitmapFactory.decodeResource(res,R.drawable.dog_3);

			cubeDogAnim = new AnimationDraw(cubeDogArr, cubeAnimDuring, null);		
			cubeDogArr = null;

			cubeBearArr = new Bitmap[4];
			cubeBearArr[0] = BitmapFactory.decodeResource(res,R.drawable.bear_2);
			cubeBearArr[1] = BitmapFactory.decodeResource(res,R.drawable.bear_1);
			cubeBearArr[2] = BitmapFactory.decodeResource(res,R.drawable.bear_2);
			cubeBearArr[3] = BitmapFactory.decodeResource(res,R.drawable.bear_3);

			cubeBearAnim = new AnimationDraw(cubeBearArr, cubeAnimDuring, null);
			cubeBearArr = null;

			cubeLionArr = new Bitmap[4];
			cubeLionArr[0] = BitmapFactory.decodeResource(res,R.drawable.lion_2);
			cubeLionArr[1] = BitmapFactory.decodeResource(res,R.drawable.lion_1);
			cubeLionArr[2] = BitmapFactory.decodeResource(res,R.drawable.lion_2);
			cubeLionArr[3] = BitmapFactory.decodeResource(res,R.drawable.lion_3);

			cubeLionAnim = new AnimationDraw(cubeLionArr, cubeAnimDuring, null);
			cubeLionArr = null;

			cubeCatArr = new Bitmap[4];
			cubeCatArr[0] = BitmapFactory.decodeResource(res,R.drawable.cat_2);
			cubeCatArr[1] = BitmapFactory.decodeResource(res,R.drawable.cat_1);
			cubeCatArr[2] = BitmapFactory.decodeResource(res,R.drawable.cat_2);
			cubeCatArr[3] = BitmapFactory.decodeResource(res,R.drawable.cat_3);

			cubeCatAnim = new AnimationDraw(cubeCatArr, cubeAnimDuring, null);
			cubeCatArr = null;
			
			// The ending scene is centered on its own background rather than on the game board.
			offset_x = (canvas.getWidth() - gameover_backgroud.getWidth()) / 2;
			offset_y = (canvas.getHeight() - gameover_backgroud.getHeight()) / 2;			
			break;
		}
		// Loaded for every scene because the pause overlay can appear in any of them.
		pauseText = BitmapFactory.decodeResource(res, R.drawable.pause);
		System.gc();
	}

	/**
	 * Drops this view's references to a scene's bitmaps and animations so the garbage collector
	 * can reclaim them; it does not touch media players, which stopMusic handles.
	 */
	private void releaseResources(int scene) {
		switch (scene) {
		case SCENE_STARTING_DISPLAY:
			displayLogoAnim = null;
			break;
		case SCENE_MENU:
			menu_background = null;
			menu_logo = null;
			menu_pretty = null;
			menuItemArr = null;
			break;
		case SCENE_LOADING:
			loading_background = null;
			loading_text = null;	
			break;
		case SCENE_ABOUT:
			about = null;
			touchScreenAnim = null;
			break;
		case SCENE_GAME:
			cubePrettyArr = null;
			cubeCowArr = null;
			cubeRabbitArr = null;
			cubePretty_match = null;
			cubeCow_match = null;
			cubeRabbit_match = null;
			cubeCake = null;
			cubeGrass = null;
			cubeBagie = null;
			cubePrettyAnim = null;
			cubeCowAnim = null;
			cubeRabbitAnim = null;
			cubeDogArr = null;
			cubeDog_match = null;
			cubeBone = null;
			cubeDogAnim = null;
			cubeCatArr = null;
			cubeCat_match = null;
			cubeFish = null;
			cubeMilk = null;
			cubeCatAnim = null;
			cubeBearArr = null;
			cubeBear_match = null;
			cubeHoney = null;
			cubeBearAnim = null;
			cubeLionArr = null;
			cubeLion_match = null;
			cubeMeat = null;
			cubeLionAnim = null;
			animalRoad = null;
			animalRoad2 = null;
			foodRoad = null;
			cubeFarmHouseArr = null;
			cubeFarmHouseAnimArr = null;
			focusBorder = null;
			noMoreMatchText = null;
			topBoard = null;
			viewBackgroundArr = null;
			viewBackgroundAnim = null;
			viewPrettyAnims = null;
			viewPrettyArr_0 = null;
			viewPrettyArr_1 = null;
			viewPrettyArr_2 = null;
			showersArr = null;
			showersAnim = null;
			stageDescription = null;
			touchScreenAnim = null;
			touchScreen = null;
			win = null;
			loss = null;
			foodRoadFence = null;
			foodRoadFence2 = null;
			levelText = null;
			milkBottle = null;
			nextScore = null;
			score_0 = null;
			score_1 = null;
			score_2 = null;
			score_3 = null;
			score_4 = null;
			score_5 = null;
			score_6 = null;
			score_7 = null;
			score_8 = null;
			score_9 = null;
			cubeGarbage = null;
			break;
		case SCENE_GAMEOVER:
			gameover_backgroud = null;
			gameoverPrettyAnim = null;
			cubePrettyArr = null;
			cubeCowArr = null;
			cubeRabbitArr = null;
			cubePrettyAnim = null;
			cubeCowAnim = null;
			cubeRabbitAnim = null;
			cubeDogArr = null;
			cubeDogAnim = null;
			cubeCatArr = null;
			cubeCatAnim = null;
			cubeBearArr = null;
			cubeBearAnim = null;
			cubeLionArr = null;
			cubeLionAnim = null;
			break;
		}
		System.gc();
	}

	/**
	 * Synchronized on the view, so it waits for the current render frame and cannot release a
	 * player that doProcess is using; the menu, about and ending scenes share menuPlayer.
	 */
	public synchronized void stopMusic(int scene) {
		switch (scene) {
		case SCENE_MENU:
			if (menuPlayer != null) {
				menuPlayer.stop();
				menuPlayer.release();
				menuPlayer = null;
			}
			break;
		case SCENE_GAME:
			if (startingPlayer != null) {
				startingPlayer.stop();
				startingPlayer.release();
				startingPlayer = null;
			}
			if (winPlayer != null) {
				winPlayer.stop();
				winPlayer.release();
				winPlayer = null;
			}
			if (lossPlayer != null) {
				lossPlayer.stop();
				lossPlayer.release();
				lossPlayer = null;
			}
			if (clickPlayer!= null) {
				clickPlayer.stop();
				clickPlayer.release();
				clickPlayer = null;
			}
			if (nextStagePlayer!= null) {
				nextStagePlayer.stop();
				nextStagePlayer.release();
				nextStagePlayer = null;
			}
			if (thunderrainPlayer!= null) {
				thunderrainPlayer.stop();
				thunderrainPlayer.release();
				thunderrainPlayer = null;
			}
			break;
		case SCENE_ABOUT:
			if (menuPlayer != null) {
				menuPlayer.stop();
				menuPlayer.release();
				menuPlayer = null;
			}
			break;
		case SCENE_GAMEOVER:
			if (menuPlayer != null) {
				menuPlayer.stop();
				menuPlayer.release();
				menuPlayer = null;
			}
			break;
		}
		System.gc();
	}

	public void soundOn() {
		isMute = false;
	}

	public void soundOff() {
		isMute = true;
	}

	public RenderThread getThread() {
		return thread;
	}

	public void setThread(RenderThread thread) {
		this.thread = thread;
	}

	/**
	 * Pausing stops the scene's music; the render thread keeps drawing with the pause overlay, and
	 * the next touch calls resume.
	 */
	public void pause() {
		gRun = false;
		stopMusic(scene);
	}

	public void resume() {
		gRun = true;
	}

	public boolean isPaused() {
		return !gRun;
	}

	/**
	 * Levels 1 to 5 need 300, 600, 900, 1200 and 1500 points; any other id needs 50.
	 */
	private int getStageScore(int stage_id) {
		int stage_score = 0;
		switch (stage_id) {
		case 1:
			stage_score = 300;
			break;
		case 2:
			stage_score = 600;
			break;
		case 3:
			stage_score = 900;
			break;
		case 4:
			stage_score = 1200;
			break;
		case 5:
			stage_score = 1500;
			break;
		default:
			stage_score = 50;
			break;
		}
		return stage_score;
	}

	/**
	 * Unknown ids fall back to the pretty animation, while ids of animals above the loaded level
	 * return a null field that callers check.
	 */
	private AnimationDraw getAnimalAnimation(int animal_id) {
		AnimationDraw animal;
		switch (animal_id) {
		case PRETTY:
			animal = cubePrettyAnim;
			break;
		case COW:
			animal = cubeCowAnim;
			break;
		case RABBIT:
			animal = cubeRabbitAnim;
			break;
		case DOG:
			animal = cubeDogAnim;
			break;
		case BEAR:
			animal = cubeBearAnim;
			break;
		case LION:
			animal = cubeLionAnim;
			break;
		case CAT:
			animal = cubeCatAnim;
			break;
		default:
			animal = cubePrettyAnim;
			break;
		}
		return animal;
	}

	/**
	 * Static bitmap shown for an animal after it is matched and while it slides to its farm house.
	 */
	private Bitmap getAnimalmatchBitmap(int animal_id) {
		Bitmap animal;
		switch (animal_id) {
		case PRETTY:
			animal = cubePretty_match;
			break;
		case COW:
			animal = cubeCow_match;
			break;
		case RABBIT:
			animal = cubeRabbit_match;
			break;
		case DOG:
			animal = cubeDog_match;
			break;
		case BEAR:
			animal = cubeBear_match;
			break;
		case LION:
			animal = cubeLion_match;
			break;
		case CAT:
			animal = cubeCat_match;
			break;
		default:
			animal = cubePretty_match;
			break;
		}
		return animal;
	}

	/**
	 * The case labels are the distinct values behind the food aliases, so cake, grass, bagie and
	 * the rest each map to their own bitmap; unknown ids draw as cake.
	 */
	private Bitmap getFoodBitmap(int food_id) {
		Bitmap food;
		switch (food_id) {
		case CAKE:
			food = cubeCake;
			break;
		case GRASS:
			food = cubeGrass;
			break;
		case BAGIE:
			food = cubeBagie;
			break;
		case BONE:
			food = cubeBone;
			break;
		case HONEY:
			food = cubeHoney;
			break;
		case MEAT:
			food = cubeMeat;
			break;
		case FISH:
			food = cubeFish;
			break;
		case MILK:
			food = cubeMilk;
			break;
		case GARBAGE:
			food = cubeGarbage;
			break;
		default:
			food = cubeCake;
			break;
		}
		return food;
	}

	/**
	 * Builds food ids from animal ids: each row of the rows-by-columns input is shuffled within
	 * itself and the result is transposed to columns-by-rows, so every food row holds exactly the
	 * ids of the matching animal row in a new order.
	 */
	private int[][] randomCube(int[][] arrayRowCol) {
		int[][] mArray = new int[arrayRowCol.length][arrayRowCol[0].length];
		for (int i = 0; i < arrayRowCol.length; i++) {
			for (int j = 0; j < arrayRowCol[i].length; j++) {
				int idx = rd.nextInt(arrayRowCol[i].length);
				// A zero slot is free, so placement relies on every id being non-zero; a taken
				// slot probes forward with wraparound, for example slot 5 of 6 taken moves to slot
				// 0.
				while (mArray[i][idx] != 0) {
					idx = (idx + 1) % arrayRowCol[i].length;
				}
				mArray[i][idx] = arrayRowCol[i][j];
			}
		}

		// Transposing to [column][row] matches the layout of foodArray, where the first index is
		// the column.
		int[][] arrayColRow = new int[mArray[0].length][mArray.length];
		for (int i = 0; i < mArray.length; i++) {
			for (int j = 0; j < mArray[i].length; j++) {
				arrayColRow[j][i] = mArray[i][j];
			}
		}
		return arrayColRow;
	}

	/**
	 * Shuffles the array in place by drawing its values one at a time without replacement from a
	 * list, and returns the same array.
	 */
	private int[] radomCube(int[] arrayRow) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < arrayRow.length; i++) {
			list.add(arrayRow[i]);
		}
		for (int i = 0; i < arrayRow.length; i++) {
			int num = rd.nextInt(list.size());
			arrayRow[i] = Integer.parseInt(list.get(num).toString());
			list.remove(num);
		}
		return arrayRow;
	}

	/**
	 * Deals a fresh board of three rows in six columns: random animals at the top and a shuffled
	 * copy of the same ids as food at the bottom, so every dealt row can be cleared.
	 */
	private void initGameCube() {
		stageAnimals = getStageAnimals();
		stageFoods = getStageFoods();

		animalArray = new ArrayList[6];
		foodArray = new ArrayList[6];

		int[][] animalCubeIdArray = new int[initAnimalRow][6];
		for (int i = 0; i < 6; i++) {
			Cube cube;
			ArrayList<Cube> animals = new ArrayList<Cube>();
			for (int j = initAnimalRow; j > 0; j--) {
				cube = new Cube();
				// Ids run from 1 to level plus 2, so level 1 uses pretty, cow and rabbit and level
				// 5 uses all seven animals.
				int num = rd.nextInt(stageAnimals.length) + 1;
				animalCubeIdArray[initAnimalRow-j][i] = num;
				cube.setId(num);
				cube.setLeftX((cube_width * i) + offset_x);
				// j counts down, so the first cube added, the front of the column, is the lowest:
				// with 64 px cubes its top is 2*64 + 96 + offset_y.
				cube.setTopY(cube_width*(j-1) + cube_width * 3 / 2 + offset_y);
				animals.add(cube);
			}
			animalArray[i] = animals;
		}

		// Row 0 of the animal ids is the front row, so the first food of each column belongs to
		// the front animal row.
		int[][] foodCubeIdArray = randomCube(animalCubeIdArray);

		if (foodCubeIdArray!=null) {
			for (int i = 0; i < 6; i++) {
				Cube cube;
				ArrayList<Cube> foods = new ArrayList<Cube>();
				for (int j = 0; j < initAnimalRow; j++) {
					cube = new Cube();
					// From level 2 a planned food becomes garbage with chance 1 in 20; otherwise
					// from level 3 it becomes milk with chance 1 in 10, about 9.5 percent overall.
					if ((game_level>=2) && rd.nextInt(20)==0) {
						// set garbage
						cube.setId(GARBAGE);	
					} else if ((game_level>=3) && rd.nextInt(10)==0) {
						// set milk bottle
						cube.setId(MILK);
					} else {
						cube.setId(foodCubeIdArray[i][j]);
					}
					cube.setLeftX((cube_width * i) + offset_x);
					// Food 0 sits on the visible food row and each later one a cube lower, hidden
					// by the bottom border.
					cube.setTopY(canvas.getHeight() - (cube_width * 3 / 2) + (cube_width * j)- offset_y);
					foods.add(cube);					
				}
				foodArray[i] = foods;
			}
		}
	}

	private int[] getStageAnimals() {
		int[] stateAnimals = new int[game_level + 2];
		for (int i = 0; i < stateAnimals.length; i++) {
			stateAnimals[0] = i + 1;
		}
		return stateAnimals;
	}

	private int[] getStageFoods() {
		int[] stateFoods = new int[game_level + 2];
		for (int i = 0; i < stateFoods.length; i++) {
			stateFoods[0] = i + 1;
		}
		return stateFoods;
	}

	/**
	 * Adds one row to every column: a new random animal above each animal column and the same six
	 * ids shuffled as new food below each food column, so the new rows can match each other.
	 */
	private synchronized void insertCubeRows() {
		int[] rowId = new int[6];
		if (animalArray != null) {
			for (int j = 0; j < animalArray.length; j++) {
				Cube newCube = new Cube();
				int id = rd.nextInt(stageAnimals.length) + 1;
				rowId[j] = id;
				newCube.setId(id);
				// An empty animal column gets a fresh position above the top edge; otherwise the
				// new cube stacks one cube above the column's last cube.
				if (animalArray[j] == null || animalArray[j].size() == 0) {
					newCube.setLeftX((cube_width * j) + offset_x);
					newCube.setTopY((-cube_width * j) - (cube_width * 3 / 2));
				} else {
					Cube mCube = (Cube) animalArray[j]
							.get(animalArray[j].size() - 1);
					newCube.setLeftX(mCube.getLeftX());
					newCube.setTopY(mCube.getTopY() - cube_width);
				}
				animalArray[j].add(newCube);
			}
		}
		// Shuffling across columns means the food for an animal usually lands in a different
		// column.
		rowId = radomCube(rowId);

		if (foodArray != null) {
			for (int j = 0; j < foodArray.length; j++) {
				Cube newCube = new Cube();
				newCube.setId(rowId[j]);
				// An empty food column restarts at the visible food row; otherwise the new food
				// goes one cube below the last.
				if (foodArray[j] == null || foodArray[j].size() == 0) {
					newCube.setLeftX((cube_width * j) + offset_x);
					newCube.setTopY(canvas.getHeight() - (cube_width * 3 / 2)- offset_y);
				} else {
					Cube mCube = (Cube) foodArray[j].get(foodArray[j].size() - 1);
					newCube.setLeftX(mCube.getLeftX());
					newCube.setTopY(mCube.getTopY() + cube_width);
				}
				foodArray[j].add(newCube);
			}
		}

		// From level 3, three draws each turn a random column's newest food into milk with chance
		// 1 in 3.
		if (game_level >= 3) {
			int num;
			for (int n=0; n<3; n++) {
				if (rd.nextInt(3)==0) {
					// set milk bottle
					num = rd.nextInt(6);
					((Cube) foodArray[num].get(foodArray[num].size() - 1)).setId(MILK);
				}				
			}
		}

		// Garbage runs after milk, so from level 2 it can overwrite a milk cube placed just above.
		if (game_level >= 2) {
			int num;
			for (int n=0; n<2; n++) {
				if (rd.nextInt(10)==0) {
					// set garbage
					num = rd.nextInt(6);
					((Cube) foodArray[num].get(foodArray[num].size() - 1)).setId(GARBAGE);
				}				
			}
		}
	}

	/**
	 * Turns the pending tap into column focus: a tap on the food row selects a food column and
	 * clears the animal choice, so a food must be picked before its animal; a tap higher on the
	 * board selects an animal column.
	 */
	private void getCubeIndex() {
		if (touch_x > offset_x && touch_x < (canvas.getWidth() - offset_x)) {
			// The food row spans from one and a half cubes above the bottom margin down to the
			// margin.
			if ((touch_y > (canvas.getHeight() - (cube_width * 3 / 2)- offset_y)) && touch_y < (canvas.getHeight() - offset_y)) {
				// isTouchScreen is set per tap, so the click sound plays once for each food tap
				// even though touch_x is checked every frame.
				if (isTouchScreen && !isMute) {
					if (clickPlayer == null) {
						clickPlayer = MediaPlayer.create(context, R.drawable.click_music);
					}
					if (clickPlayer!=null) {
						clickPlayer.start();	
					}
					isTouchScreen = false;
				}
				// Example: a tap at x = 200 with offset_x = 48 and 64 px cubes selects food column
				// (200 - 48) / 64 = 2.
				onFocusFoodCubeIdx = (int) (((touch_x - offset_x)) / cube_width);
				onFocusAnimalCubeIdx = -1;
				// Garbage is handled at once, without waiting for an animal choice.
				touchGarbage();
			} else if (touch_y > cube_width*3/2+offset_y && touch_y < canvas.getHeight()-offset_y) {
				// Animal taps use the same column formula, covering the area between the top of
				// the animal road and the bottom margin that is not the food row.
				onFocusAnimalCubeIdx = (int) (touch_x-offset_x)/cube_width;
			}
		}
		// Clearing to -1 makes the next frames ignore this tap, since -1 lies outside every hit
		// range.
		touch_x = -1;
		touch_y = -1;
	}

	/**
	 * Tries to pair the selected food column with the selected animal column; either way both
	 * selections are cleared after an attempt.
	 */
	private void doCubeMatch() {
		isMatch = false;
		if (onFocusAnimalCubeIdx >= 0 && onFocusFoodCubeIdx >= 0) {
			if (foodArray!=null) {
				try {
					Cube food_cube = (Cube) foodArray[onFocusFoodCubeIdx].get(0);
					Cube animal_cube = (Cube) animalArray[onFocusAnimalCubeIdx].get(0);
					// A match needs the same id on both front cubes or milk on the food side.
					if (food_cube.getId() == animal_cube.getId() || food_cube.getId()==MILK) {
						// Only animals that have moved down past the top of the animal road count;
						// an equal pair still above it neither matches nor plays the miss sound.
						if (animal_cube.getTopY() > cube_width*3/2+offset_y) {
							isMatch = true;	
							score_account = score_account + getAnimalScore(animal_cube.getId());
							playSound(((Cube) animalArray[onFocusAnimalCubeIdx].get(0)).getId());
						}
					} else {
						// A wrong pair plays the miss sound and still clears both selections
						// below.
						playSound(-1);
					}
				}
				catch(Exception e) {
				}
				// Any exception above, such as reading an empty column, is swallowed and leaves
				// isMatch false, so no cube is removed.
				if (isMatch) {
					if (matched_foods_index == null) {
						matched_foods_index = new ArrayList();
					}
					// Queuing the column makes matchFoodMove slide its remaining food up to the
					// food row.
					matched_foods_index.add(onFocusFoodCubeIdx);
					foodArray[onFocusFoodCubeIdx].remove(0);

					if (matched_animals_cube == null) {
						matched_animals_cube = new ArrayList<Cube>();
					}
					// The front animal leaves its column as a static bitmap and remembers its
					// column so the right farm house dances on arrival.
					Cube c = (Cube) animalArray[onFocusAnimalCubeIdx].get(0);
					c.setIndex(onFocusAnimalCubeIdx);
					c.setBitmap(getAnimalmatchBitmap(c.getId()));
					c.setAnim(null);
					matched_animals_cube.add(c);

					animalArray[onFocusAnimalCubeIdx].remove(0);
					// When fewer than two foods remain in the matched column, a new row is added
					// to every column.
					if (foodArray[onFocusFoodCubeIdx].size() < 2) {
						insertCubeRows();
					}
				}				
				onFocusFoodCubeIdx = -1;
				onFocusAnimalCubeIdx = -1;
				isMatch = false;
			}
		}
	}

	/**
	 * Plays a one-shot sound: -3 next stage, -2 no more match, -1 wrong pair, and 1 to 7 the
	 * matched animal; other ids create no player.
	 */
	private void playSound(int id) {
		MediaPlayer mediaPlayer = null;
		switch (id) {
		case -3:
			mediaPlayer = MediaPlayer.create(context, R.drawable.next_stage_music);
			break;
		case -2:
			mediaPlayer = MediaPlayer.create(context, R.drawable.no_more_match_music);
			break;
		case -1:
			mediaPlayer = MediaPlayer.create(context, R.drawable.not_match_music);
			break;
		case PRETTY:
			mediaPlayer = MediaPlayer.create(context, R.drawable.pretty_music);
			break;
		case COW:
			mediaPlayer = MediaPlayer.create(context, R.drawable.cow_music);
			break;
		case RABBIT:
			mediaPlayer = MediaPlayer.create(context, R.drawable.rabbit_music);
			break;
		case DOG:
			mediaPlayer = MediaPlayer.create(context, R.drawable.dog_music);
			break;
		case BEAR:
			mediaPlayer = MediaPlayer.create(context, R.drawable.bear_music);
			break;
		case LION:
			mediaPlayer = MediaPlayer.create(context, R.drawable.lion_music);
			break;
		case CAT:
			mediaPlayer = MediaPlayer.create(context, R.drawable.cat_music);
			break;
		}
		if (mediaPlayer!=null && !isMute) {
			// Each sound has its own player, released once the sound ends.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.start();
			System.gc();
		} else if (mediaPlayer!=null) {
			// When muted the player is created and released without playing.
			mediaPlayer.release();
		}
	}

	/**
	 * Draws matched animals at their current positions, which matchAnimalMove updates.
	 */
	private void drawMatchedAnimals() {
		if (matched_animals_cube != null) {
			for (int i = 0; i < matched_animals_cube.size(); i++) {
				Cube cube = matched_animals_cube.get(i);
				canvas.drawBitmap(cube.getBitmap(), cube.getLeftX(), cube.getTopY(), null);
			}
		}
	}

	/**
	 * Draws every food cube, including those below the food row; the game border hides the ones
	 * past the bottom margin.
	 */
	private void drawFoodCubes() {
		if (foodArray!=null) {
			for (int i = 0; i < foodArray.length; i++) {
				for (int j = 0; j < foodArray[i].size(); j++) {
					Cube cube = (Cube) foodArray[i].get(j);
					canvas.drawBitmap(getFoodBitmap(cube.getId()), cube.getLeftX(), cube.getTopY(), null);
				}
			}
		}	
	}

	/**
	 * Marks the selected food column's slot on the food row; no mark is drawn for the selected
	 * animal column.
	 */
	private void drawOnFocus() {
		if (onFocusFoodCubeIdx >= 0 && focusBorder != null) {
			canvas.drawBitmap(focusBorder,(cube_width * onFocusFoodCubeIdx) + offset_x,
							canvas.getHeight() - (cube_width * 3 / 2) - offset_y,null);
		}
	}

	/**
	 * Draws each column from its top cube down to the front cube, so lower cubes are painted over
	 * the ones above them.
	 */
	private void drawAnimalCubes() {
		if (animalArray!=null) {
			for (int i = 0; i < animalArray.length; i++) {
				for (int j = animalArray[i].size()-1; j >=0 ; j--) {
					Cube cube = (Cube) animalArray[i].get(j);
					if (getAnimalAnimation(cube.getId())!=null) {
						getAnimalAnimation(cube.getId()).
							doDrawAnimation(canvas, cube.getLeftX(), cube.getTopY());						
					}
				}
			}
		}
	}

	/**
	 * Animal roads alternate between two bitmaps by column parity; the food road runs along the
	 * food row.
	 */
	private void drawGameRoads() {
		for(int i=0; i<6; i++) {
			if (animalRoad!= null && animalRoad2!=null) {
				if (i%2==0) {
					canvas.drawBitmap(animalRoad, (cube_width * i)+offset_x, (cube_width*3/2)+offset_y, null);
				} else {
					canvas.drawBitmap(animalRoad2, (cube_width * i)+offset_x, (cube_width*3/2)+offset_y, null);
				}	
			}
			if (foodRoad!=null) {
				canvas.drawBitmap(foodRoad, (cube_width * i)+offset_x, 
										canvas.getHeight() - (cube_width * 3 / 2)- offset_y, null);
			}
		}
	}

	/**
	 * The shower's horizontal drift happens here while drawing: with 64 px cubes it moves 8 px per
	 * frame, and doShowers resets it at the right edge.
	 */
	private void drawShowers() {
		if (isShowers) {
			if (showersAnim != null) {
				showersAnim.doDrawAnimation(canvas, showers_x, showers_y);
				showers_x = showers_x + (cube_width/8);
			}
		}	
	}

	/**
	 * Draws the top view background and, over it, one of three character animations; when the
	 * current one stops, a random one, possibly the same, is resumed.
	 */
	private void drawTopView() {
		if (viewBackgroundAnim != null) {
			viewBackgroundAnim.doDrawAnimation(canvas, offset_x, offset_y + offset_top);	
			if (viewPrettyAnims != null) {
				int pretty_x = 0;
				int pretty_y = 0;
				if (viewPrettyAnims[viewPrettyNum].isStopped()) {
					viewPrettyNum = rd.nextInt(3);
					viewPrettyAnims[viewPrettyNum].resume();
				}
				// Character 0 is right-aligned, 1 left-aligned and 2 centered; both 0 and 2 are
				// placed using the first animation's width.
				switch (viewPrettyNum) {
				case 0:
					if (viewBackgroundAnim!=null) {
						pretty_x = (viewBackgroundAnim.getBitmap()[0].getWidth() - viewPrettyAnims[0].getBitmap()[0].getWidth()) + offset_x;
						pretty_y = offset_y + offset_top;
					}
					break;
				case 1:
					pretty_x = offset_x;
					pretty_y = offset_y + offset_top;
					break;
				case 2:
					pretty_x = (viewBackgroundAnim.getBitmap()[0].getWidth() - viewPrettyAnims[0].getBitmap()[0].getWidth()) / 2 + offset_x;
					pretty_y = offset_y + offset_top;
					break;
				default:
					pretty_x = offset_x;
					pretty_y = offset_y + offset_top;
					break;
				}
				viewPrettyAnims[viewPrettyNum].doDrawAnimation(canvas, pretty_x,pretty_y);
			}
		}	
	}

	private void drawTopBoard() {
		if (topBoard!=null) {
			canvas.drawBitmap(topBoard, offset_x, offset_y, null);
		}
	}

	/**
	 * Farm houses sit one column each, two and a quarter cubes above the bottom margin, drawn over
	 * the cubes.
	 */
	private void drawFarmHouse() {
		if (cubeFarmHouseAnimArr != null) {
			for (int i = 0; i < 6; i++) {
				cubeFarmHouseAnimArr[i].doDrawAnimation(
						canvas,
						cube_width * i + offset_x,
						canvas.getHeight() - (cube_width*9/4) - offset_y);
			}
		}
	}

	private void drawWinText() {
		if (win != null) {
			canvas.drawBitmap(win,
					(canvas.getWidth() - win.getWidth()) / 2,
					(canvas.getHeight() - win.getHeight()) / 2, null);
		}
	}

	private void drawLossText() {
		if (loss != null) {
			canvas.drawBitmap(loss,
					(canvas.getWidth() - loss.getWidth()) / 2,
					(canvas.getHeight() - loss.getHeight()) / 2, null);
		}
	}

	/**
	 * Centered horizontally and placed at three quarters of the free vertical space.
	 */
	private void drawTouchScreenText() {
		if (touchScreenAnim != null) {
			touchScreenAnim.doDrawAnimation(canvas, 
					(canvas.getWidth() - touchScreenAnim.getBitmap()[0].getWidth()) / 2,
					(canvas.getHeight() - touchScreenAnim.getBitmap()[0].getHeight()) * 3 / 4);
		}	
	}

	/**
	 * Moves every animal up and every food down by half a cube; called once per frame, it slides
	 * all cubes off the board after a win, a loss or a dead end.
	 */
	private void backAllCube() {
		Cube cube;
		if (animalArray!=null) {
			for (int i = 0; i < animalArray.length; i++) {
				for (int j = 0; j < animalArray[i].size(); j++) {
					cube = (Cube) animalArray[i].get(j);
					cube.setTopY(cube.getTopY() - cube_width / 2);
				}
			}
		}
		if (foodArray!=null) {
			for (int i = 0; i < foodArray.length; i++) {
				for (int j = 0; j < foodArray[i].size(); j++) {
					cube = (Cube) foodArray[i].get(j);
					cube.setTopY(cube.getTopY() + cube_width / 2);
				}
			}
		}
	}

	/**
	 * Darkens the whole canvas with black at alpha 120 of 255 so a banner stands out.
	 */
	private void drawCanvasFog() {
		mPaint.reset();
		mPaint.setColor(Color.BLACK);
		mPaint.setAlpha(120);
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mPaint);
	}

	/**
	 * Debug overlay of heap figures in kilobytes, keeping the highest used value seen in
	 * memory_max_used.
	 */
	private void drawMemoryMsg(Canvas canvas) {
		long total_memory = Runtime.getRuntime().totalMemory();
		long free_memory = Runtime.getRuntime().freeMemory();
		long using_memory = (total_memory-free_memory)/1024L;
		if (using_memory>memory_max_used) {
			memory_max_used = using_memory;
		}
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setTextSize(12f);
		paint.setAntiAlias(true);
		canvas.drawText("Max Memory = "+(Runtime.getRuntime().maxMemory()/1024L)+ " k", 2, 14, paint);
		canvas.drawText("Total Memory = "+(Runtime.getRuntime().totalMemory()/1024L)+ " k", 2, 14+12, paint);
		canvas.drawText("Using Memory = "+ using_memory + " k", 2, 14+24, paint);
		canvas.drawText("Used Max Memory = "+ memory_max_used + " k", 2, 14+36, paint);
	}

	/**
	 * Win is judged on the displayed score, so it can only trigger after increaseScore has shown
	 * enough points; loss is checked only when the win condition fails.
	 */
	private void checkGameOver() {
		if (score>=stage_score) {
			isWaiting = true;
			waiting_time = System.currentTimeMillis();
			game_state = STATE_WIN;
		} else {
			if (animalArray!=null) {
				for (int i=0; i<animalArray.length; i++) {
					// Loss comes from any column's front animal whose bottom edge reaches tap_y;
					// with 64 px cubes and tap_y 308 that is a top of 244 or more.
					if (animalArray[i].get(0)!=null && (((Cube)animalArray[i].get(0)).getTopY()+cube_width)>=tap_y) {
						isWaiting = true;
						waiting_time = System.currentTimeMillis();
						game_state = STATE_LOSS;
						break;						
					}
				}	
			}	
		}
	}

	/**
	 * Raises the menu character by a tenth of its height per frame until it reaches its resting
	 * top, so it takes at most ten frames.
	 */
	private void menuPrettyMove() {
		if (menu_pretty!=null && menu_pretty_y>menu_pretty_topY) {
			int movePos = menu_pretty.getHeight()/10;
			if ((menu_pretty_y-movePos)>menu_pretty_topY) {
				menu_pretty_y = menu_pretty_y - movePos;	
			} else {
				menu_pretty_y = menu_pretty_topY;
			}
		}
	}
	
	/**
	 * While a shower is active its height jitters by up to an eighth of a cube each frame and the
	 * thunder sound starts once; at the right edge it resets and may restart at random.
	 */
	private void doShowers() {
		if (showersAnim!=null) {
			if (isShowers) {
				showers_y = canvas.getHeight() - (cube_width*4) - offset_y  - rd.nextInt(cube_width/8);
				if (!musicPlayDone) {
					if (!isMute) {
						if (thunderrainPlayer==null) {
							thunderrainPlayer = MediaPlayer.create(context, R.drawable.thunderrain_music);
						}					
						if (thunderrainPlayer!=null && !thunderrainPlayer.isPlaying()) {
							thunderrainPlayer.start();	
						}						
					}
					musicPlayDone = true;
				}
			}
			// Reaching the right margin ends the shower and clears musicPlayDone so the next
			// shower plays thunder again.
			if (showers_x >= canvas.getWidth()-offset_x) {
				showers_x = -showersAnim.getBitmap()[0].getWidth();
				isShowers = false;
				showersAnim.stop();
				musicPlayDone = false;
			}
			if (rd.nextInt(showersVar)==1 && !isShowers) {
				isShowers = true;
				showersAnim.resume();
			}	
		}	
	}
	
	/**
	 * Slides each matched animal down half a cube per frame, clamped to one cube above tap_y, and
	 * removes it there while starting its column's farm house.
	 */
	private void matchAnimalMove() {
		if (matched_animals_cube != null) {
			Cube cube;
			for (int i = 0; i < matched_animals_cube.size(); i++) {
				cube = matched_animals_cube.get(i);
				if (cube.getTopY()>=(tap_y-cube_width)) {
					matched_animals_cube.remove(i); 
					cubeFarmHouseAnimArr[cube.getIndex()].resume();
					// Stepping i back keeps the loop on the element that moved into the removed
					// slot.
					i--;
				} else {
					if ((matched_animals_cube.get(i).getTopY() + cube_width/2) < (tap_y - cube_width)) {
						matched_animals_cube.get(i).setTopY(cube.getTopY() + cube_width/2);	
					} else {
						matched_animals_cube.get(i).setTopY(tap_y - cube_width);
					}
				}
			}
		}
	}

	/**
	 * Slides each queued food column up half a cube per frame until its front cube reaches the
	 * food row, then dequeues it; with 64 px cubes a column shifted one cube down takes two moving
	 * frames and is dequeued on the third.
	 */
	private void matchFoodMove() {
		if (matched_foods_index != null) {
			Cube cube;
			int food_index;
			int food_top =  canvas.getHeight() - (cube_width*3/2) - offset_y;
			for (int i = 0; i < matched_foods_index.size(); i++) {
				food_index = Integer.parseInt(matched_foods_index.get(i).toString());
				for (int j = 0; j < foodArray[food_index].size(); j++) {
					cube = (Cube) foodArray[food_index].get(j);
					// Only the front cube can already be at the food row, so the check effectively
					// ends the column's slide.
					if (cube.getTopY()<=food_top) {
						matched_foods_index.remove(i);
						i--;
						break;
					}
					cube.setTopY(cube.getTopY()-cube_width/2);
					if (cube.getTopY()<food_top) {
						cube.setTopY(food_top);
					}
				}
			}
		}
	}

	/**
	 * Every animal moves one pixel down together, so columns keep their relative spacing.
	 */
	private void animalsMove() {
		if (animalArray != null) {
			if (game_count%animalsMoveVar==0) {
				Cube cube;
				for (int i = 0; i < animalArray.length; i++) {
					for (int j = 0; j < animalArray[i].size(); j++) {
						cube = (Cube) animalArray[i].get(j);
						cube.setTopY(cube.getTopY()+1);
					}
				}
			}
		}
	}

	/**
	 * Adds a row to all columns when any animal column is empty, and also whenever column 0's top
	 * cube has moved down onto the animal road, so new animals keep arriving from above.
	 */
	private void checkAnimalCubeRows() {
		if (animalArray!=null) {
			for (int i=0; i<animalArray.length; i++) {
				if (animalArray[i]==null || animalArray[i].size()==0) {
					insertCubeRows();
					break;
				}			
			}
			// Column 0 stands for all columns because rows are always added to every column at
			// once and all animals move by the same step.
			if (animalArray[0]!=null && animalArray[0].size()!=0 && 
				((Cube)animalArray[0].get(animalArray[0].size()-1)).getTopY()>=(cube_width*3/2+offset_y)) {
					insertCubeRows();
			} 
		}
	}

	/**
	 * Looks for any playable move among animals already on the road; with none, the game enters
	 * STATE_NOMOREMATCH, clears moving animals and showers and plays the dead-end sound.
	 */
	private void checkNoMoreMatch() {
		boolean isMatch = false;
		if (animalArray!=null) {
			for (int i=0; i<animalArray.length; i++) {
				Cube animal_cube = (Cube)animalArray[i].get(0);
				// Animals still above the road cannot be matched yet, so they do not count as
				// moves.
				if (animal_cube.getTopY() > (cube_width*3/2)+offset_y) {
					for (int j=0; j<foodArray.length; j++) {
						Cube food_cube = (Cube)foodArray[j].get(0);
						// Milk and garbage on a front food always count as a move, since both can
						// be tapped away.
						if (food_cube.getId()==MILK || food_cube.getId()==GARBAGE || 
							(food_cube.getId()==animal_cube.getId())) {
							isMatch = true;
							break;
						}
					}				
				}
				if (isMatch)
					break;
			}			
		}
		// The local flag, not the isMatch field, decides the outcome here.
		if (!isMatch) {
			noMoreMatch_time = System.currentTimeMillis();
			game_state = STATE_NOMOREMATCH;
			if (matched_animals_cube!=null)  
				matched_animals_cube.clear();
			isShowers = false;
			if (showersAnim!=null) {
				showersAnim.stop();
				showers_x = -showersAnim.getBitmap()[0].getWidth();
			}
			playSound(-2);
		}
	}

	private void drawAbout() {
		if (about != null) {
			canvas.drawBitmap(about, (canvas.getWidth() - about.getWidth()) / 2,
										(canvas.getHeight() - about.getHeight()) / 2, null);
		}
	}

	/**
	 * Paints the four margins around the six-column board in the game background color so cubes
	 * sliding past the board edges are hidden.
	 */
	private void drawGameBorder() {
		if (game_state!=STATE_NEXTSTAGE) {
			mPaint.reset();
			mPaint.setColor(background_color_game);
			canvas.drawRect(0, 0, offset_x, canvas.getHeight(), mPaint);
			canvas.drawRect(cube_width*6+offset_x, 0, canvas.getWidth(), canvas.getHeight(), mPaint);
			canvas.drawRect(0, 0, canvas.getWidth(), offset_y, mPaint);
			canvas.drawRect(0, canvas.getHeight() - offset_y, canvas.getWidth(), canvas.getHeight(), mPaint);			
		}	
	}

	private Bitmap			stageDescription;
	/**
	 * Draws the stage description at the size set by the zoom countdown, with the level text
	 * centered across its top edge; nothing is drawn until the first zoom step sets a size.
	 */
	private void drawNextStage() {
		if (stageDescription != null && levelText!=null && scale_width>0 && scale_height>0) {
			// A new scaled bitmap is made on every frame from the full-size image.
			Bitmap newBitmap = Bitmap.createScaledBitmap(stageDescription, scale_width,
					scale_height, true);
			canvas.drawBitmap(newBitmap, (canvas.getWidth() - newBitmap.getWidth()) / 2,
										(canvas.getHeight() - newBitmap.getHeight()) / 2, null);
			canvas.drawBitmap(levelText, (canvas.getWidth() - newBitmap.getWidth()) / 2 + ((newBitmap.getWidth()-levelText.getWidth()) / 2),
										(canvas.getHeight() - newBitmap.getHeight()) / 2, null);
		}
	}

	private void drawNoMoreMatchText() {
		if (noMoreMatchText!=null) {
			canvas.drawBitmap(noMoreMatchText, (canvas.getWidth() - noMoreMatchText.getWidth()) / 2,
										(canvas.getHeight() - noMoreMatchText.getHeight()) / 2, null);
		}
	}

	
	/**
	 * Masks the menu margins so only the centered menu background area shows.
	 */
	private void drawMenuBorder() {
		mPaint.reset();
		mPaint.setColor(background_color_menu);
		canvas.drawRect(0, 0, offset_x, canvas.getHeight(), mPaint);
		canvas.drawRect(canvas.getWidth() - offset_x, 0, canvas.getWidth(), canvas.getHeight(), mPaint);
		canvas.drawRect(0, 0, canvas.getWidth(), offset_y, mPaint);
		canvas.drawRect(0, canvas.getHeight() - offset_y, canvas.getWidth(), canvas.getHeight(), mPaint);
	}

	/**
	 * Draws item i at the screen bottom minus (item count - i + 1) item heights, the same layout
	 * onTouchEvent uses for hit testing.
	 */
	private void drawMenuItems() {
		if (menuItemArr!=null) {
			for(int i=0; i<menuItemArr.length;i++) {
				Bitmap item = menuItemArr[i];
				if (item!=null) {
					canvas.drawBitmap(item, menu_items_leftX, canvas.getHeight() - (item.getHeight()*(menuItemArr.length-i+1))- offset_y, null);
				}
			}	
			// The highlight appears only on frames drawn while a menu touch is being handled,
			// since onTouchEvent sets isWaiting and clears it again before returning.
			if (menuItemArr[0]!=null && onFocusMenuItemIdx>=0 && isWaiting) {
				mPaint.reset();
				mPaint.setColor(Color.YELLOW);
				mPaint.setAlpha(30);
				canvas.drawRect(menu_items_leftX,
						 (canvas.getHeight() - (menuItemArr[0].getHeight()*(menuItemArr.length-onFocusMenuItemIdx+1))) - offset_y, 
						  menu_items_leftX+menuItemArr[0].getWidth(),
						 ((canvas.getHeight() - (menuItemArr[0].getHeight()*(menuItemArr.length-onFocusMenuItemIdx+1)))+menuItemArr[0].getHeight()) - offset_y, mPaint);
			}
		}	
	}

	/**
	 * Seven fence posts mark the six column boundaries plus both outer edges, each centered on its
	 * boundary by subtracting half its width.
	 */
	private void drawFoodRoadFence() {
		if (foodRoadFence!=null && foodRoadFence2!=null) {
			int half_width  = foodRoadFence.getWidth()/2;
			for (int i=0; i<7; i++) {
				if (i%2==0) {
					canvas.drawBitmap(foodRoadFence, (cube_width * i)+offset_x-half_width, (cube_width*3/2)+offset_y, null);
				} else {
					canvas.drawBitmap(foodRoadFence2, (cube_width * i)+offset_x-half_width, (cube_width*3/2)+offset_y, null);
				}	
			}
		}
	}

	/**
	 * The milk bottle sits under the level text at the top right; its width also spaces the score
	 * digits.
	 */
	private void drawMilkBottle() {
		if (milkBottle!=null && levelText!=null) {
			canvas.drawBitmap(milkBottle, canvas.getWidth() - levelText.getWidth() - offset_x, 
										levelText.getHeight() + offset_top + offset_y, null);
		}
	}

	private void drawLevelText() {
		if (levelText!=null) {
			canvas.drawBitmap(levelText, canvas.getWidth() - levelText.getWidth() - offset_x, offset_top + offset_y, null);
		}	
	}

	/**
	 * Points per matched animal; a milk match earns the animal's points, and unknown ids earn 0.
	 */
	private int getAnimalScore(int animal_id) {
		int animal_score = 0;
		switch (animal_id) {
		case PRETTY:
			animal_score = 20;
			break;
		case COW:
			animal_score = 10;
			break;
		case RABBIT:
			animal_score = 10;
			break;
		case DOG:
			animal_score = 20;
			break;
		case BEAR:
			animal_score = 30;
			break;
		case LION:
			animal_score = 30;
			break;
		case CAT:
			animal_score = 40;
			break;
		}
		return animal_score;
	}

	/**
	 * Levels outside 1 to 5 return 0.
	 */
	private int getLevelTextId() {
		int textId	= 0;
		switch (game_level) {
		case 1:
			textId = R.drawable.level_1;
			break;
		case 2:
			textId = R.drawable.level_2;
			break;
		case 3:
			textId = R.drawable.level_3;
			break;
		case 4:
			textId = R.drawable.level_4;
			break;
		case 5:
			textId = R.drawable.level_5;
			break;
		}
		return textId;
	}
	
	private int getStageDescriptionId() {
		int textId	= 0;
		switch (game_level) {
		case 1:
			textId = R.drawable.next_pretty_rabbit_cow;
			break;
		case 2:
			textId = R.drawable.next_dog;
			break;
		case 3:
			textId = R.drawable.next_bear_milk;
			break;
		case 4:
			textId = R.drawable.next_lion;
			break;
		case 5:
			textId = R.drawable.next_cat;
			break;
		}
		return textId;
	}

	/**
	 * Starts all six farm house animations, used when a level ends or while the starting music
	 * plays.
	 */
	private void farmHouseDancing() {
		for (int i = 0; i < cubeFarmHouseAnimArr.length; i++) {
			cubeFarmHouseAnimArr[i].resume();
		}	
	}

	/**
	 * Returns the digit bitmap at position pos of the score padded to four characters: 250 becomes
	 * 0250, so pos 1 gives 2; scores below 10 show as 0000, which covers the only such score, 0,
	 * since points arrive in steps of 10.
	 */
	private Bitmap getScoreImage(int pos) {
		Bitmap bitmap;
		String scoreStr = score+"";
		if (score<10) {
			scoreStr = "0000";
		} else if (score<100) {
			scoreStr = "00"+scoreStr;
		} else if (score<1000) {
			scoreStr = "0"+scoreStr;
		}
		int mScore = Integer.parseInt(scoreStr.substring(pos, pos+1));
		switch (mScore) {
		case 0:
			bitmap = score_0;
			break;
		case 1:
			bitmap = score_1;
			break;
		case 2:
			bitmap = score_2;
			break;
		case 3:
			bitmap = score_3;
			break;
		case 4:
			bitmap = score_4;
			break;
		case 5:
			bitmap = score_5;
			break;
		case 6:
			bitmap = score_6;
			break;
		case 7:
			bitmap = score_7;
			break;
		case 8:
			bitmap = score_8;
			break;
		case 9:
			bitmap = score_9;
			break;
		default:
			bitmap = null;
			break;	
		}
		return bitmap;
	}

	/**
	 * Draws the next-score image and four score digits spaced one milk bottle width apart to the
	 * right of the bottle.
	 */
	private void drawScore() {
		if (nextScore!=null && levelText!=null && milkBottle!=null) {
			canvas.drawBitmap(nextScore, canvas.getWidth() - levelText.getWidth() - offset_x + milkBottle.getWidth(), 
										levelText.getHeight() + milkBottle.getWidth() + offset_top + offset_y, null);
			for (int i=0; i<4; i++) {
				Bitmap score_num = getScoreImage(i);
				if (score_num!=null) {
					canvas.drawBitmap(score_num, canvas.getWidth() - levelText.getWidth() - offset_x + (milkBottle.getWidth()*i) + milkBottle.getWidth(), 
										levelText.getHeight() + offset_top + offset_y, null);
				}			
			}	
		}
	}

	/**
	 * Moves 10 points per frame from the pending account to the shown score; all animal scores are
	 * multiples of 10, so the account reaches exactly 0.
	 */
	private void increaseScore() {
		if (score_account>0) {
			score = score + 10;
			score_account = score_account - 10;
		}		
	}

	private int getNextScoreId() {
		int textId	= 0;
		switch (game_level) {
		case 1:
			textId =R.drawable.next_score_0300;
			break;
		case 2:
			textId =R.drawable.next_score_0600;
			break;
		case 3:
			textId =R.drawable.next_score_0900;
			break;
		case 4:
			textId =R.drawable.next_score_1200;
			break;
		case 5:
			textId =R.drawable.next_score_1500;
			break;
		}
		return textId;
	}

	/**
	 * Writes the current level as the saved progress only when it is higher than the stored value,
	 * so replaying early levels never lowers it.
	 */
	private void restorePrefs() {
		SharedPreferences settings = context.getSharedPreferences(PREF, 0);
		int pref_level = settings.getInt(LEVEL_PREF, 1);
		if (game_level>pref_level)
			settings.edit().putInt(LEVEL_PREF, game_level).commit();
	}

	/**
	 * A board piece: position, kind, and for matched animals the column and static bitmap; garbage
	 * uses the rotation angle in degrees.
	 */
	class Cube {
		private int 			leftX;
		private int 			topY;
		/**
		 * The initial id matches no animal, food, milk or garbage id.
		 */
		private int 			id 			= -99999;
		private int 			index;
		private AnimationDraw 	anim;
		private Bitmap 			bitmap;
		private float 			rotate;
		public int getLeftX() {
			return leftX;
		}
		public void setLeftX(int leftX) {
			this.leftX = leftX;
		}
		public int getTopY() {
			return topY;
		}
		public void setTopY(int topY) {
			this.topY = topY;
		}
		public AnimationDraw getAnim() {
			return anim;
		}
		public void setAnim(AnimationDraw anim) {
			this.anim = anim;
		}
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public Bitmap getBitmap() {
			return bitmap;
		}
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		public float getRotate() {
			return rotate;
		}
		public void setRotate(float rotate) {
			this.rotate = rotate;
		}
	}
	
	// garbage 
	
	private void touchGarbage() {
		// A garbage cube on the tapped food column is cleared by itself: it starts flying off, the
		// column slides up, and rows are refilled when fewer than two foods remain; the column
		// must hold at least one cube.
		Cube food_cube = (Cube) foodArray[onFocusFoodCubeIdx].get(0);
		if (food_cube.getId()==GARBAGE) {
			isMatch = true;	
			if (touched_garbage_cube==null) {
				touched_garbage_cube = new ArrayList<Cube>();
			}
			touched_garbage_cube.add(food_cube);
			
			if (matched_foods_index == null) {
				matched_foods_index = new ArrayList();
			}
			matched_foods_index.add(onFocusFoodCubeIdx);
			foodArray[onFocusFoodCubeIdx].remove(0);
			isMatch = false;
			if (foodArray[onFocusFoodCubeIdx].size() < 2) {
				insertCubeRows();
			}
			onFocusFoodCubeIdx = -1;
		}
	}
	
	/**
	 * Draws each flying garbage cube as a rotated copy made fresh every frame.
	 */
	private void drawTouchedGarbage() {
		if (touched_garbage_cube!=null) {
			for (int i=0; i<touched_garbage_cube.size(); i++) {
				Cube garbage_cube = touched_garbage_cube.get(i);	
				Bitmap garbage = getFoodBitmap(garbage_cube.getId());
				Matrix m = new Matrix();
				m.setRotate(garbage_cube.getRotate());
				Bitmap newGarbage = Bitmap.createBitmap(garbage, 0, 0, garbage.getWidth(), garbage.getHeight(), m, true);
				canvas.drawBitmap(newGarbage, garbage_cube.getLeftX(), garbage_cube.getTopY(), null);
			}
		}
	}
	
	private void touchGarbageMove() {
		if (touched_garbage_cube!=null) {
			for (int i=0; i<touched_garbage_cube.size(); i++) {
				Cube garbage_cube = touched_garbage_cube.get(i);
				// Each frame garbage rises an eighth of a cube and turns 30 degrees; with 64 px
				// cubes that is 8 px per frame and one full turn every 12 frames, until it is
				// above two cubes over tap_y.
				if (garbage_cube.getTopY() > (tap_y-(cube_width*2))) {
					garbage_cube.setTopY(garbage_cube.getTopY() - cube_width/8);
					garbage_cube.setRotate(garbage_cube.getRotate() + 30);
				} else {
					touched_garbage_cube.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Handles finger-down events on the UI thread; any touch while paused only resumes, and scene
	 * changes started here block on the render frame through changeScene.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isPaused()) {
			resume();
		} else {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				switch (scene) {
				case SCENE_MENU:
					touch_x = event.getX();
					touch_y = event.getY();
					// The hit test uses the item column box computed in loadResources.
					if (touch_x>=menu_items_leftX && touch_x<=(menu_items_leftX+menu_items_width)&&
							touch_y<=(menu_items_topY + menu_items_height)&& touch_y>=menu_items_topY) {
						// Example with items 40 px high starting at 280: a touch at y = 330 gives
						// (330 - 280) / 40 = 1, the continue item.
						onFocusMenuItemIdx = ((int) touch_y - menu_items_topY) / menu_item_height;
						isWaiting = true;
					} else {
						onFocusMenuItemIdx = -1;
						isWaiting = false;
					}
					switch (onFocusMenuItemIdx) {
					case MENU_START:
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						} finally {
							onFocusMenuItemIdx = -1;
						}
						game_level = 1;
						changeScene(SCENE_GAME, true);
						break;
					case MENU_CONTINUE:
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						} finally {
							onFocusMenuItemIdx = -1;
						}
						// Continue starts at the saved level, or level 1 when nothing was saved.
						game_level = context.getSharedPreferences(PREF, 0).getInt(LEVEL_PREF, 1);
						changeScene(SCENE_GAME, true);
						break;
					case MENU_ABOUT:
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						} finally {
							onFocusMenuItemIdx = -1;
						}
						changeScene(SCENE_ABOUT, true);
						break;
					// Exit does nothing in this view.
					case MENU_EXIT:
						break;
					}
					isWaiting = false;
					break;
				case SCENE_GAME:
					switch (game_state) {
					case STATE_PLAY:
						// The tap is only recorded here and is turned into a column choice on the
						// next play frame.
						if (!isMatch) {
							touch_x = event.getX();
							touch_y = event.getY();
							isTouchScreen = true;
						}
						break;
					case STATE_WIN:
						// After the win wait, a touch starts the next level, saving it as
						// progress, or shows the ending after the last level.
						if (!isWaiting) {
							if (game_level<game_max_level) {
								game_level++;
								restorePrefs();
								changeScene(SCENE_GAME, true);
							} else {
								changeScene(SCENE_GAMEOVER, true);
							}
						}
						break;
					case STATE_NEXTSTAGE:
						// After the zoom finishes, a touch starts play with isWaiting set so the
						// first play frame starts the intro music, and clears musicPlayDone for
						// the shower thunder.
						if (!isWaiting && game_level<=game_max_level) {
							isWaiting = true;
							musicPlayDone = false;
							game_state = STATE_PLAY;
						}						
						break;
					}
					break;
				case SCENE_ABOUT:
					changeScene(SCENE_MENU, true);
					break;
				case SCENE_GAMEOVER:
					changeScene(SCENE_MENU, true);
					break;
				}
			}	
		}
		// The base SurfaceView result is returned for every event.
		return super.onTouchEvent(event);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * The thread is created only when none exists, since surfaceDestroyed clears it and a Thread
	 * object can be started only once.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(tag, "surfaceCreated");
		if (thread == null) {
			thread = new RenderThread();
		}
		thread.setRunning(true);
		thread.start();
	}

	/**
	 * Stops the render loop and waits until the thread ends so no frame touches the surface after
	 * it is gone, retrying the join if interrupted.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(tag, "surfaceDestroyed");
		boolean retry = true;
		thread.setRunning(false);
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}
		thread = null;
	}

	/**
	 * Frame loop: locks the canvas, steps and draws under the view's monitor, sleeps to fill the
	 * frame interval, and posts the canvas even when an exception escapes.
	 */
	class RenderThread extends Thread {
		private long 		starting_time;
		private long		during;
		/**
		 * Target frame length in milliseconds, about 12 frames per second; a frame that took 30 ms
		 * sleeps 50 ms.
		 */
		private long 		intervalInMillis = 80;

		public RenderThread() {
		}

		@Override
		public void run() {
			while (tRun) {
				try {
					starting_time = System.currentTimeMillis();
					canvas = holder.lockCanvas();
					// Scene changes and music stops on the UI thread wait until this frame is drawn.
					synchronized (HarvestCubeLiteView.this) {
						// Holding the view's monitor for the whole frame keeps changeScene and
						// stopMusic from swapping resources halfway through a step or a draw.
						if (gRun) {
							doProcess();
						}
						doDraw();
					}
					during = System.currentTimeMillis() - starting_time;
					try {
						if (intervalInMillis > during) {
							Thread.sleep(intervalInMillis - during);
						}
					} catch (InterruptedException e) {
						
					} 
				} finally {
					// Posting in finally releases the canvas lock after every frame.
					if (holder != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
		public void setRunning(boolean run) {
			tRun = run;
		}
	}

	public int getScene() {
		return scene;
	}

	/**
	 * Sets the scene without loading its resources; changeScene is the path that loads them.
	 */
	public void setScene(int scene) {
		this.scene = scene;
	}

	public boolean isTRun() {
		return tRun;
	}

	public boolean isGRun() {
		return gRun;
	}
	
	/**
	 * Lets the hosting code set or clear the highlighted menu row, -1 meaning none.
	 */
	public void setOnFocusMenuItemIdx(int onFocusMenuItemIdx) {
		this.onFocusMenuItemIdx = onFocusMenuItemIdx;
	}

	public int getOnFocusMenuItemIdx() {
		return onFocusMenuItemIdx;
	}

	public boolean isMute() {
		return isMute;
	}

	public void setMute(boolean isMute) {
		this.isMute = isMute;
	}

	public int getGame_state() {
		return game_state;
	}

	public void setGame_state(int game_state) {
		this.game_state = game_state;
	}

	public boolean isWaiting() {
		return isWaiting;
	}

	public void setWaiting(boolean isWaiting) {
		this.isWaiting = isWaiting;
	}

	public int getGame_max_level() {
		return game_max_level;
	}

	public int getFirst_scene() {
		return first_scene;
	}

	public void setFirst_scene(int first_scene) {
		this.first_scene = first_scene;
	}
}
