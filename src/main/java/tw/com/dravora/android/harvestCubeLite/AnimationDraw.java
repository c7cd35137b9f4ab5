package tw.com.dravora.android.harvestCubeLite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Frame-by-frame animation drawn by the caller on every tick. Frames advance by elapsed wall-clock
 * time, not by how many times it is called.
 */
public class AnimationDraw {
	private int frames_index; // which frame is display
	private int loop_count; // if a frame list show last picture again will be auto increase.

	private boolean run = true; // pause is running = false
	private int loop = -1; // loop setting, <0 = always, >=0 loop n times
	private boolean loopEndStop = false; // stop false = pause, true = stop, stop will reset frames_index
	private boolean isStop = false; // stop setting.

	private long frame_during; // frame during time
	private long frame_starting_time; // frame starting time
	private long pause_starting_time; // pasue starting time
	private long paused_during; // pause during time

	private Bitmap[] bitmap; // Animation draw picture frame list
	private Paint paint; // paint setting
	private int x; // animation display parameter
	private int y; // animation display parameter
	
	private boolean isDrawnFrame = false;
	
	private int frame_size;

	public AnimationDraw(Bitmap[] bitmap, long frame_during, int loop,
			boolean loopEndStop, Paint paint) {
		this.paint = paint;

		this.bitmap = bitmap;
		if (bitmap != null)
			frame_size = bitmap.length;
		this.frame_during = frame_during;

		this.loop = loop;
		this.loopEndStop = loopEndStop;
	}

	/**
	 * Loop stays -1, so this animation repeats forever.
	 */
	public AnimationDraw(Bitmap[] bitmap, long frame_during, Paint paint) {
		this.paint = paint;

		this.bitmap = bitmap;
		if (bitmap != null)
			frame_size = bitmap.length;
		this.frame_during = frame_during;
	}

	public void doDrawAnimation(Canvas canvas, int x, int y) {
		// Counts once a pass: only the first call that shows the last frame.
		if (isLastFrame() && !isDrawnFrame)
			loop_count++;

		if (bitmap[frames_index] != null)
			canvas.drawBitmap(bitmap[frames_index], x, y, paint);

		if (!isStop) {
			isDrawnFrame = true;
			nextFrame();
		}

		// With loop 0, the first pass ends the animation as it shows the last frame.
		if (loop >= 0 && loop < loop_count) {
			if (loopEndStop) {
				stop();
			} else {
				pause();
			}
		}
	}

	/**
	 * Draws the current frame without advancing it.
	 */
	public void doDrawFrame(Canvas canvas, int x, int y) {
		if (isLastFrame() && !isDrawnFrame)
			loop_count++;
		
		if (!isStop) {
			if (bitmap[frames_index] != null)
				canvas.drawBitmap(bitmap[frames_index], x, y, paint);
		
			isDrawnFrame = true;
		}

		if (loop >= 0 && loop < loop_count) {
			if (loopEndStop) {
				stop();
			} else {
				pause();
			}
		}
	}

	public void pause() {
		// Keeps the earliest pause that nextFrame() has not yet counted.
		if (pause_starting_time == 0)
			pause_starting_time = System.currentTimeMillis();
		run = false;
	}

	public void resume() {
		run = true;
		isStop = false;
	}

	/**
	 * Clears the timing fields too, so the next nextFrame() starts timing afresh.
	 */
	public void stop() {
		run = false;
		isStop = true;
		frames_index = 0;
		loop_count = 0;

		frame_starting_time = 0;
		pause_starting_time = 0;
		paused_during = 0;
	}

	public boolean isRunning() {
		return run;
	}

	/**
	 * Also true after stop(), because stop() clears run as well.
	 */
	public boolean isPaused() {
		return !run;
	}
	
	public boolean isStopped() {
		return isStop;
	}

	/**
	 * With no frames, frame_size - 1 is -1, which frames_index never equals.
	 */
	public boolean isLastFrame() {
		return frames_index == frame_size - 1;
	}

	/**
	 * The first call only records the start time, so frame 0 is held for at least one
	 * frame_during. Paused time is subtracted once, on the first running call after resume. With
	 * frame_during 100, a start at 1000 and a pause from 1050 to 1200, a call at 1200 gives
	 * 1200-150-1000 = 50, so the frame is kept.
	 */
	public void nextFrame() {
		if (frame_starting_time != 0) {
			if (run) {
				// check pause time
				if (pause_starting_time != 0) {
					paused_during = (System.currentTimeMillis() - pause_starting_time);
					pause_starting_time = 0;
				}

				if ((System.currentTimeMillis() - paused_during - frame_starting_time) >= frame_during) {
					paused_during = 0;
					isDrawnFrame = false;
					if (frames_index < frame_size - 1) {
						frames_index++;
					} else {
						frames_index = 0;
					}
					frame_starting_time = System.currentTimeMillis();
				}
			}
		} else {
			// A stopped animation keeps a zero start time, so it stays on frame 0 until resume().
			if (!isStop)
				frame_starting_time = System.currentTimeMillis();
		}
	}

	public int getFrame_size() {
		return frame_size;
	}

	public int getFrames_index() {
		return frames_index;
	}

	public void setFrames_index(int frames_index) {
		this.frames_index = frames_index;
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public int getLoop_count() {
		return loop_count;
	}

	public void setLoop_count(int loop_count) {
		this.loop_count = loop_count;
	}

	public int getLoop() {
		return loop;
	}

	public void setLoop(int loop) {
		this.loop = loop;
	}

	public boolean isLoopEndStop() {
		return loopEndStop;
	}

	public void setLoopEndStop(boolean loopEndStop) {
		this.loopEndStop = loopEndStop;
	}

	public long getFrame_during() {
		return frame_during;
	}

	public void setFrame_during(long frame_during) {
		this.frame_during = frame_during;
	}

	public Bitmap[] getBitmap() {
		return bitmap;
	}

	public boolean isDrawnFrame() {
		return isDrawnFrame;
	}

	public void setBitmap(Bitmap[] bitmap) {
		this.bitmap = bitmap;
	}

	public void setFrame_size(int frame_size) {
		this.frame_size = frame_size;
	}

}
