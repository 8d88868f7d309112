/*
 * Runs three cooperating parts on shared static state, plus per-instance animation state. For
 * sound, init allocates the channel arrays and starts a background thread whose run loop calls
 * updatePlayers with a 40 ms sleep between passes; each pass takes events from a 10-slot ring per
 * channel, creates and starts Players, and steps volume, pan and rate fades. For tile layers,
 * initBuffers must run before loadLayer or loadUnbufferedLayer define a layer; paintLayer then
 * repaints only newly exposed tiles into a ring-buffer image, records dirty rectangles and copies
 * the visible window, while drawSpriteClipped redraws sprites inside those rectangles. Each
 * instance steps and draws one animation sequence through startSequence, advance and render.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;

public class SpriteManager implements Runnable {

	/**
	 * Events waiting in each channel's ring; stopAllSounds increments it when it enqueues an event
	 * and updatePlayers decrements it on each dequeue.
	 */
	private static int[] queueCount;
	/**
	 * Set while an updatePlayers pass runs; a call that finds it set returns at once.
	 */
	private static boolean updating;
	/**
	 * Holds one dequeued event in its first seven ints; index 7 holds the queue count read before
	 * dequeuing, so 0 there means no event was taken this pass.
	 */
	private static int[] eventBuffer;
	private static int[] volumeFade;
	/**
	 * Same four-int layout per channel as volumeFade, used for panning; setPanEvent writes the
	 * type and updatePlayers reads it.
	 */
	private static int[] panEvents;
	/**
	 * Same four-int layout for playback rate, interpolated from rateStart by updatePlayers.
	 */
	private static int[] rateEvents;
	/**
	 * Set when the current sound's media time falls within the last elapsed interval; cleared at
	 * the end of each channel pass.
	 */
	private static boolean[] mediaTimeDue;
	/**
	 * While true, updatePlayers takes no new event for the channel, so queued events wait until
	 * the fade completes.
	 */
	private static boolean[] fadeActive;
	private static boolean[] rateActive;
	private static long[] fadeStart;
	private static long[] rateStart;
	private static long currentTime;
	/**
	 * Sound a channel is about to play, or -1; findChannel and isPlaying treat a channel with a
	 * pending sound as busy.
	 */
	private static int[] pendingSound;
	/**
	 * Set by fade-out events 3 and 4; it blocks new events and makes events 5 and 6 do nothing
	 * until the fade completes and clears it.
	 */
	private static boolean[] stopping;
	/**
	 * Volume that a resume (event 6) fades back to; updated when a type-7 fade hands over to a
	 * type-2 fade.
	 */
	private static int[] targetVolume;
	private static int elapsedTime;
	/**
	 * Indexes 0 to 7 hold view width, view height, tile width, tile-width shift, tile-width mask,
	 * tile height, tile-height shift and tile-height mask, all filled by initBuffers.
	 */
	private static int[] configValues;
	/**
	 * Twenty ints per layer: 0 and 1 mark it paintable, 2 and 3 map columns and rows, 5 and 6 map
	 * size in pixels, 7 and 8 buffer size, 9 to 12 the cached painted min column, min row, max
	 * column and max row, 13 and 14 scroll, 15 flag bits, 16 and 17 an extra scroll offset, 18 and
	 * 19 view size.
	 */
	private static int[][] layerData;
	/**
	 * Per layer, map 0 holds 16-bit tile numbers and map 1 the per-cell flags packed four 2-bit
	 * entries to a byte, or null.
	 */
	private static byte[][][] layerMaps;
	/**
	 * Buffer image per layer; layers can share one, and then they also share its Graphics in
	 * layerGraphics.
	 */
	private static ImageHolder[][] layerImages;
	private static Graphics[][] layerGraphics;
	/**
	 * Up to maxRects rectangles per layer as x, y, width, height in buffer pixels, written by
	 * paintTiles where tiles were repainted.
	 */
	private static int[][][] dirtyRects;
	/**
	 * Number of valid rectangles, one count for all layers; paintLayer resets it for layers with
	 * flag 128 before painting.
	 */
	private static int dirtyCount;
	private static SpriteSheet[] layerSheets;
	/**
	 * Divisor in getVolumePercent; at 100 the percent equals the VolumeControl level.
	 */
	private static int volumeScale;
	private static int soundCount;
	private static boolean soundInitialized;
	private static boolean soundEnabled;
	private static byte[][] soundData;
	private static int[] soundTypes;
	/**
	 * One Player per channel, null when nothing is loaded; startPlayer creates it and
	 * stopAndRelease closes it.
	 */
	private static Player[] players;
	private static long[] playStartTime;
	private static int[] currentSound;
	private static int[] channelParam;
	/**
	 * 0 no player, 1 realized and prefetched, 2 started, 3 stopped by a pause fade and resumable
	 * by a type-7 fade.
	 */
	private static int[] playerState;
	private static int[] channelVolume;
	private static int[] loopCount;
	private static Thread soundThread;
	private static SpriteManager soundRunner;
	/**
	 * Ring of 10 events per channel, 7 ints each at slotOffset; queueHead is the oldest slot.
	 * Fields read by updatePlayers are 0 type, 1 sound, 2 param, 3 volume, 4 loop count and 6 fade
	 * duration.
	 */
	private static int[] eventQueue;
	private static int[] queueHead;
	/**
	 * Copied into frameDelayTicks by each startSequence that restarts, so a frame time of 3 lasts
	 * 120.
	 */
	private static int frameDelay = 40;

	private static final int channelCount = 1;

	private static boolean layersInitialized = false;

	private static int maxLayers = 8;

	/**
	 * Number of int fields per layer.
	 */
	private static final int layerFieldCount = 20;

	/**
	 * Capacity of each layer's dirty rectangle list.
	 */
	private static final int maxRects = 6;

	/**
	 * Percent scale; when it is not 100, tile and sprite draws are wrapped in effect 18 with this
	 * value, and paintLayer shrinks the view by it.
	 */
	private static int layerScale = 100;

	private int sequence;
	/**
	 * Draw flags passed unchanged to drawAnimFrame by render.
	 */
	protected int flags;
	
	protected SpriteSheet animation;
	
	/**
	 * Time accumulated in the current frame, compared with getCurrentDuration by advance.
	 */
	protected int frameTick;
	
	/**
	 * Multiplier from the animation's frame-time units to the time units advance receives.
	 */
	protected int frameDelayTicks;
	
	private int frameIndex;
	
	/**
	 * Plays left after the current one: 0 finishes after this pass, a positive value counts down,
	 * and a negative value repeats forever.
	 */
	private int repeatsLeft;
	
	private boolean finished;
	
	/**
	 * -1 disables it; otherwise render applies it through effect 12, or as param 2 of effect 18
	 * when scaling.
	 */
	private int alphaOverride;
	
	/**
	 * -1 or 100 disables it; otherwise render begins effect 18 with this scale.
	 */
	private int scaleOverride;
	
	/**
	 * -1 keeps the sheet's own palette.
	 */
	private int palette;

	
	protected int originX;
	
	protected int originY;

	/**
	 * init also uses this constructor to create the Runnable that drives the sound thread.
	 */
	public SpriteManager() {
		resetFields();
	}

	/**
	 * The sheet goes through setAnimation, so the sequence stays -1 and render draws nothing until
	 * a sequence is started.
	 */
	public SpriteManager(SpriteSheet spriteSheet, int x, int y) {
		resetFields();
		originX = x;
		originY = y;
		setAnimation(spriteSheet);
	}

	/**
	 * Allocates the per-channel sound state once and starts the sound thread; later calls do
	 * nothing because soundInitialized stays set. The soundData slots start null, so startPlayer
	 * creates no player until they are filled.
	 */
	static void init(int ignored) {
		if (!soundInitialized) {

			players = new Player[channelCount];
			targetVolume = new int[channelCount];
			currentSound = new int[channelCount];
			channelParam = new int[channelCount];
			playerState = new int[channelCount];
			channelVolume = new int[channelCount];
			loopCount = new int[channelCount];
			// A loop count of 1 is the idle value, the same one that fade completion restores.
			GfxUtil.fill(loopCount, 1);
			eventQueue = new int[channelCount * 10 * 7];
			queueHead = new int[channelCount];
			queueCount = new int[channelCount];
			eventBuffer = new int[8];
			// Per channel: type, target, duration, start value
			volumeFade = new int[channelCount << 2];
			panEvents = new int[channelCount << 2];
			rateEvents = new int[channelCount << 2];
			mediaTimeDue = new boolean[channelCount];
			fadeActive = new boolean[channelCount];
			rateActive = new boolean[channelCount];
			fadeStart = new long[channelCount];
			rateStart = new long[channelCount];
			stopping = new boolean[channelCount];
			pendingSound = new int[channelCount];
			GfxUtil.fill(pendingSound, -1);
			for (int ii = 0; ii < channelCount; ii++) {
				volumeFade[ii << 2] = 0;
				panEvents[ii << 2] = 0;
				mediaTimeDue[ii] = false;
			}
			elapsedTime = 0;
			for (int ii = 0; ii < channelCount; ii++) {
				currentSound[ii] = -1;
				queueHead[ii] = 0;
				queueCount[ii] = 0;
			}
			// 90 sound slots; soundTypes holds each slot's media type code for
			// GfxUtil.getMimeType.
			soundCount = 90;
			soundData = new byte[90][];
			soundTypes = new int[soundCount];
			playStartTime = new long[channelCount];
			volumeScale = 100;

			soundEnabled = true;
			if (soundThread == null) {
				soundRunner = new SpriteManager();
				soundThread = new Thread(soundRunner, "SoundThread");
				soundThread.start();
			}

			soundInitialized = true;
		}
	}

	static void resetVolumeScale(int ignored) {

		if (!soundEnabled) {
			return;
		}
		if (soundEnabled) {
			volumeScale = 100;
		}
	}

	/**
	 * Scans the channels in order and returns the first whose pending sound matches, or whose
	 * current sound matches while still playing; -1 if none. An exception while checking a channel
	 * is swallowed and the scan goes on.
	 */
	static final int findChannel(int sound) {

		int result = -1;

		for (int ch = 0; ch < channelCount; ch++) {
			try {
				if ((pendingSound[ch] == sound)
					|| ((currentSound[ch] == sound) && (isPlaying(ch, true)))) {
					result = ch;
					break;
				}

			} catch (Exception ignored) {
			}
		}
		return result;
	}

	/**
	 * Folds a slot index into 0..9 for the 10-slot event ring, one ring length at a time: 11 gives
	 * 1 and -1 gives 9.
	 */
	private static final int wrap(int val) {

		while (val >= 10) {
			val -= 10;
		}
		while (val < 0) {
			val += 10;
		}
		return val;
	}

	/**
	 * Cell (k, l) of map j in layer i, stored row by row: with 40 columns, column 3 of row 2 is
	 * index 83.
	 */
	private static int readLayerCell(int i, int j, int k, int l, boolean flag) {
		return readMapValue(i, j, l * layerData[i][2] + k, flag);
	}

	/**
	 * Reads entry k of map j. With flag set it is a 16-bit value at byte 2k, masked to unsigned;
	 * map 1 gives a 2-bit entry, where k 6 is bits 4-5 of byte 1; otherwise it is an unsigned
	 * byte.
	 */
	private static int readMapValue(int i, int j, int k, boolean flag) {
		return flag ? GfxUtil.readShort(layerMaps[i][j], k << 1) & 0xffff : j == 1 ? (layerMaps[i][j][k >> 2] >> ((k & 3) << 1)) & 3 : layerMaps[i][j][k] & 0xff;
	}

	/**
	 * Leaves the instance with no sheet, sequence -1, finished and overrides off, so isFinished is
	 * true and render draws nothing.
	 */
	private void resetFields() {
		originX = 0;
		originY = 0;
		sequence = -1;
		animation = null;
		flags = 0;
		frameTick = 0;
		repeatsLeft = 1;
		palette = -1;
		frameIndex = 0;
		finished = true;
		scaleOverride = -1;
		alphaOverride = -1;
		
	}


	/**
	 * Records the fade type, the target, a stored duration of 0 and the current volume as start
	 * value. It then stamps the start time and marks the fade active, which holds off further
	 * events until updatePlayers completes it.
	 */
	private static void startFade(int type, int channel, int target, int duration) {
		int index = channel << 2;

		volumeFade[index] = type;
		volumeFade[index + 1] = target;
		volumeFade[index + 2] = 0;
		volumeFade[index + 3] = getVolumePercent(channel);
		fadeStart[channel] = GfxUtil.now();
		fadeActive[channel] = true;
	}

	public final void setPalette(int palette) {
		this.palette  = palette;
		
	}

	/**
	 * A draw without force: on a buffered layer it paints only when dirty rectangles exist.
	 */
	public static final void drawSprite(int layer, SpriteSheet animation,
			int frame, int x, int y, int flags) {
		drawSpriteClipped(layer, animation, frame, x, y, flags, false);
	}

	public final void setScaleOverride(int scaleOverride) {
		this.scaleOverride = scaleOverride;
		
	}

	public final void setAlphaOverride(int alphaOverride) {
		this.alphaOverride = alphaOverride;
	}

	public final int getScaleOverride() {
		return scaleOverride;
	}

	public final int getAlphaOverride() {
		return alphaOverride;
	}

	/**
	 * On a buffered layer (flag 4) draws the frame into the layer's ring buffer, clipped to each
	 * dirty rectangle it overlaps, or in a single pass with no rectangle when force is set. On
	 * other layers it draws straight to the screen graphics, offset by the layer scroll. The frame
	 * bounds serve only to cull; paintRegion draws the frame.
	 */
	public static final void drawSpriteClipped(int layer, SpriteSheet animation,
			int frame, int x, int y, int flags, boolean force) {
		// Effect 18 wraps the whole draw only when layerScale is not 100.
		if (layerScale != 100) {
			GfxUtil.beginEffect(18);
			GfxUtil.setEffectParam(18, 1, layerScale);
			GfxUtil.setScalingPositions(true);
		}
		if (hasFlag(layer, 4)) {
			// Only draw if there are dirty rects or a forced repaint is requested.
			if (hasFlag(layer, 4) && (dirtyCount != 0 || force)) {
				int[] t = layerData[layer];
				int frameX = animation.getFrameX(frame);
				int frameY = animation.getFrameY(frame);
				int frameWidth = animation.getFrameWidth(frame);
				int frameHeight = animation.getFrameHeight(frame);
				// When effect 18 is on, the bounds are scaled by its percent: a width of 40 at 50
				// gives 20.
				if (GfxUtil.isEffectActive(18)) {
					int zoomFactor = GfxUtil.getEffectParam(
						18, 1);
					frameX = (frameX * zoomFactor) / 100;
					frameY = (frameY * zoomFactor) / 100;
					frameWidth = (frameWidth * zoomFactor) / 100;
					frameHeight = (frameHeight * zoomFactor) / 100;

				}

				// Bit 1 mirrors the bounds horizontally about the origin: x 2, width 10 give x -12.
				// Bit 2 does the same vertically; bit 4 swaps the axes.
				if ((flags & 1) != 0) {
					frameX = -frameX - frameWidth;
				}
				if ((flags & 2) != 0) {
					frameY = -frameY - frameHeight;
				}
				if ((flags & 4) != 0) {
					int tmp = frameX;
					frameX = -frameY - frameHeight;
					frameY = tmp;
					tmp = frameWidth;
					frameWidth = frameHeight;
					frameHeight = tmp;
				}
				// Mirrored layers store scroll as a flipped y, so the sprite's y is flipped the
				// same way before it is compared with the scroll.
				y = mirrorY(layer, y);

				int scrollX = t[13];
				int scrollY = t[14];

				int tileWidth = configValues[2];
				int tileHeight = configValues[5];


				int xRem = scrollX % tileWidth;
				int yRem = scrollY % tileHeight;

				// Rounds the scroll down to a tile multiple, negatives included: a scroll of -10
				// with 32-pixel tiles gives remainder 22 and interX=-32.
				int interX = scrollX - (xRem < 0 ? tileWidth + xRem : xRem);
				int interY = scrollY - (yRem < 0 ? tileHeight + yRem : yRem);

				// Sprite position measured from the tile-aligned scroll origin.
				int xx = x - interX;
				int yy = y - interY;

				// offset for taking into account wrapping when coordinates are
				// negative
				int xOffW = hasFlag(layer, 273) && interX < 0 ? (interX
						% t[7])
						+ t[7] : interX;
				int yOffW = hasFlag(layer, 290) && interY < 0 ? (interY
						% t[8])
						+ t[8] : interY;

				// xMod is where the aligned scroll origin lies in the ring buffer and delta is the
				// width left before the buffer's right edge; with a 288 buffer and interX 320,
				// xMod is 32 and delta 256. Sprite parts left of delta fall in the main section,
				// and the rest wraps to x 0.
				int xMod = xOffW % t[7];
				int yMod = yOffW % t[8];
				int delta = t[7] - xMod;
				int epsilon = t[8] - yMod;

				{
					// Sheet drawing is told the buffer size while it paints into the buffer; after
					// the loop the old view size and then the screen size are restored.
					Graphics g2 = layerGraphics[layer][0];
					SpriteSheet.setScreenSize(layerData[layer][7], layerData[layer][8]);
					int clipX = GfxUtil.getClipX(g2);
					int clipY = GfxUtil.getClipY(g2);
					int clipW = GfxUtil.getClipWidth(g2);
					int clipH = GfxUtil.getClipHeight(g2);
					// A forced draw makes one pass with no rectangle; otherwise one pass per
					// recorded dirty rectangle, skipping those the sprite misses.
					int limit = force ? 1 : dirtyCount;
					int viewW = t[7];
					int viewH = t[8];
					int oldViewW = GfxUtil.getViewWidth();
					int oldViewH = GfxUtil.getViewHeight();
					SpriteSheet.setScreenSize(viewW, viewH);
					int left = xx + frameX;
					int top = yy + frameY;
					int right = left + frameWidth;
					int bottom = top + frameHeight;

					// Each of these loops runs once, so every dirty rectangle is tested against
					// the single set of bounds computed above.
					for (int centreY = 0; centreY < 1; centreY++) {
						for (int centreX = 0; centreX < 1; centreX++) {
							int cellLeft = left;
							int cellTop = top;
							int cellRight = right;
							int cellBottom = bottom;

							// Skips sprites lying wholly outside the buffer-sized area measured
							// from the aligned origin.
							if (cellLeft <= viewW && cellBottom >= 0
									&& cellRight >= 0 && cellTop <= viewH) {

								// Visits the rectangles from last to first; with force, ii runs
								// once and rect stays null.
								for (int ii = limit; ii-- != 0;) {

									int[] rect = null;
									if (!force) {
										rect = dirtyRects[layer][ii];
										// Rectangles are in buffer coordinates. Subtracting xMod,
										// and adding a buffer width when the rectangle lies before
										// xMod, turns them into coordinates from the aligned
										// origin so they compare with the sprite bounds: rect x 10
										// with xMod 32 in a 288 buffer gives 266.
										int rectPos = rect[0] - xMod;
										if (rect[0] < xMod) {
											rectPos += t[7];
										}
										if (cellLeft >= rectPos + rect[2]
												|| cellRight < rectPos)
											continue;
										rectPos = rect[1] - yMod;
										if (rect[1] < yMod) {
											rectPos += t[8];
										}
										if (cellTop >= rectPos + rect[3]
												|| cellBottom < rectPos)
											continue;
									}

									// The sprite is drawn up to four times, once per section of
									// the wrapped buffer: the main section from (xMod, yMod) up to
									// the right and bottom edges, and the parts that wrap to x 0,
									// y 0 or both. A wrapped section is drawn only when xMod or
									// yMod is non-zero.
									if (cellLeft < delta) {
										if (cellTop < epsilon) {

											paintRegion(g2, animation, frame,
												flags, xMod, yMod, delta, epsilon,
												xMod + cellLeft - frameX,
												yMod + cellTop - frameY, 0, 0, 0,
												clipX, clipY, clipW, clipH, rect, force);
										}

										if (cellBottom >= epsilon && yMod != 0) {

											paintRegion(g2, animation, frame,
												flags, xMod, 0, delta, yMod,
												xMod + cellLeft - frameX,
												cellTop - frameY - epsilon, 0, 0, 0,
												clipX, clipY, clipW, clipH, rect, force);
										}
									}

									if (cellRight >= delta && xMod != 0) {

										if (cellTop < epsilon) {

											paintRegion(g2, animation, frame,
												flags, 0, yMod, xMod, epsilon,
												cellLeft - frameX - delta,
												yMod + cellTop - frameY, 0, 0, 0,
												clipX, clipY, clipW, clipH, rect, force);
										}

										if (cellBottom >= epsilon && yMod != 0) {

											paintRegion(g2, animation, frame,
												flags, 0, 0, xMod, yMod,
												cellLeft - frameX - delta,
												cellTop - frameY - epsilon, 0, 0, 0,
												clipX, clipY, clipW, clipH, rect, force);
										}
									}
								}
							}
						}
					}

					// Restores the clip saved before the loop, because paintRegion narrows it for
					// each section.
					GfxUtil.setClip(g2, clipX, clipY, clipW, clipH);
					SpriteSheet.setScreenSize(oldViewW, oldViewH);
					// Then reset the screen dimensions
					SpriteSheet.setScreenSize(GfxUtil.getScreenWidth(), GfxUtil.getScreenHeight());
				}

			}
		} else {
			// Unbuffered layers draw directly, offset by the scroll; getOffsetY returns the
			// flipped scroll for mirrored layers.
			animation.drawSprite(GfxUtil.graphics, frame, x - getOffsetX(layer),
					y - getOffsetY(layer), flags);
		}
		if (layerScale != 100) {
			GfxUtil.setScalingPositions(false);
			GfxUtil.endEffect(18);
		}
	}

	/**
	 * Defines a buffered layer using its own buffer or another layer's. Wrap mode 1 loops the
	 * layer horizontally; wrap mode 2 sets neither the loop flag nor the clamp flag for the
	 * vertical axis.
	 */
	public static void loadLayer(int layer, byte[] tileHeader,
			byte[] tileMap, byte[] flagData, SpriteSheet tiles, int bufferLayer) {
		defineLayer(layer, tileHeader, tileMap, flagData, tiles, bufferLayer,
				16, 1, 2, false);
	}


	/**
	 * Defines a layer with no buffer (bufferLayer -1), painted tile by tile on each paintLayer;
	 * wrap mode 1 loops an axis and 0 clamps it.
	 */
	public static void loadUnbufferedLayer(int layer, byte[] tileHeader,
			byte[] tileMap, byte[] flagData, SpriteSheet tileBitmap, int wrapModeX, int wrapModeY) {

		defineLayer(layer, tileHeader, tileMap, flagData, tileBitmap,-1,16,wrapModeX, wrapModeY, false);

	}

	/**
	 * Does nothing before initBuffers. It resets the layer's ints and packs the flag map, then
	 * reads the map size from the first two shorts of the header. It sizes and binds a buffer when
	 * bufferLayer is non-negative, and sets scroll to 0 and the cached tile range to -1.
	 */
	private static void defineLayer(int layer, byte[] tileHeader,
			byte[] tileMap, byte[] flagData, SpriteSheet tileBitmap, int bufferLayer, int unused, int wrapModeX, int wrapModeY, boolean useAlt) {
		byte[] packed = flagData;
		if (layersInitialized) {

			allocLayer(layer, false);
			int[] t = layerData[layer];
			t[18] = t[19] = 0;
			t[18] = configValues[0];
			t[19] = configValues[1];
			if (flagData != null) {
				// Pack four 2-bit flags into each byte
				int fullBytes = flagData.length >> 2;
				int leftover = flagData.length - (fullBytes << 2);
				packed = new byte[fullBytes + (leftover == 0 ? 0 : 1)];
				for (int dst = fullBytes, src = flagData.length - leftover - 1; dst != 0;) {

					// Java evaluates the operands left to right, so the first read takes the
					// group's highest index and lands in bits 6-7; reordering the terms changes
					// the layout.
					packed[--dst] = (byte) ((flagData[src--] & 3) << 6
							| (flagData[src--] & 3) << 4 | (flagData[src--] & 3) << 2 | (flagData[src--] & 3) << 0);

				}

				// Leftover entries fill the low bits of the last byte, highest index first: with
				// two left over, index 5 goes to bits 2-3 and index 4 to bits 0-1.
				for (int src = flagData.length - 1; leftover != 0; src--) {
					packed[fullBytes] |= (flagData[src] & 3) << ((leftover - 1) << 1);
					leftover--;
				}
			}
			layerMaps[layer][0] = tileMap;
			layerMaps[layer][1] = packed;

			// The header gives columns, then rows; the size in pixels multiplies by the tile size,
			// so 40 columns of 32 make 1280.
			t[2] = GfxUtil.readShort(tileHeader, 0);
			t[3] = GfxUtil.readShort(tileHeader, 2);
			t[5] = t[2] * configValues[2];
			t[6] = t[3] * configValues[5];

			layerSheets[layer] = tileBitmap;
			if (bufferLayer > -1) {


				int viewWidth = configValues[0];
				int viewHeight = configValues[1];

				if (layer >= 0) {

					viewWidth = t[18];
					viewHeight = t[19];
				}

				// Buffer width is the view width rounded down to a whole tile plus one tile, plus
				// one more tile if that leaves less than a tile to spare: 240 with 32-pixel tiles
				// gives 256, then 288; 320 gives 352 and stays there.
				t[7] = (viewWidth & ~configValues[4])
					+ configValues[2];
				t[8] = (viewHeight & ~configValues[7])
					+ configValues[5];

				if (t[7] - configValues[0] < configValues[2]) {
					t[7] += configValues[2];

				}
				if (t[8] - configValues[1] < configValues[5]) {
					t[8] += configValues[5];
				}

				// bufferLayer equal to the layer allocates its own buffer (flag 64); any other
				// non-negative value shares the buffer of that layer, which must be defined
				// first; -1 means no buffer.
				if (bufferLayer == layer) {
					// The buffer is replaced when it is missing or its size does not match the
					// values passed to create; if create throws, the previous entry is kept.
					if (layerImages[layer][0] == null
							|| layerImages[layer][0].image.getWidth() != t[8]
							|| layerImages[layer][0].image.getHeight() != t[7]) {
						try {
							layerImages[layer][0] = ImageHolder.create(t[8], t[7]);

							layerGraphics[layer][0] = layerImages[layer][0].image.getGraphics();
						} catch (Exception ignored) {
						}
					}
					setFlag(layer, 64, true);
				} else {
					layerImages[layer][0] = layerImages[bufferLayer][0];
					layerGraphics[layer][0] = layerGraphics[bufferLayer][0];
				}
				// Flag 4 marks the layer as buffered; owning a buffer (flag 64) also turns on
				// dirty-rectangle recording (flag 128).
				setFlag(layer, 4, true);
				if (hasFlag(layer, 64)) {
					setFlag(layer, 128, true);
				}
			}

			{
				// The same -1 values that invalidateLayer sets, so the next paintLayer treats the
				// whole view as newly exposed.
				t[9] = -1;
				t[10] = -1;
				t[11] = -1;
				t[12] = -1;
			}

			// paintLayer paints only when fields 0 and 1 are both 1.
			t[0] = 1;
			t[1] = 1;
			t[13] = 0;
			t[14] = 0;
			t[16] = 0;
			t[17] = 0;

			{
				// Mode 1 sets the loop flag and mode 0 the clamp flag for that axis. Any other
				// mode sets neither, so paintTiles clips to the map and setScrollPosition leaves
				// the scroll unclamped.
				setFlag(layer, 1, wrapModeX == 1);
				setFlag(layer, 16, wrapModeX == 0);
				setFlag(layer, 2, wrapModeY == 1);
				setFlag(layer, 32, wrapModeY == 0);
			}
			{
				setFlag(layer, 8, false);

			}
		}
	}

	/**
	 * Paints one layer, or every layer when layer is -1, at the graphics origin.
	 */
	public static final void paintLayer(Graphics g2, int layer) {
		paintLayer(g2, 0, 0, layer);
	}

	/**
	 * For a buffered layer, first brings the ring buffer up to date for the current scroll, then
	 * copies the visible window to g2 in one to four pieces; a null g2 only updates the buffer. An
	 * unbuffered layer has its covering tiles drawn straight to g2.
	 */
	private static void paintLayer(Graphics g2, int offsetX, int offsetY,
			int layer) {
		if (!layersInitialized) {
			return;
		}
		if (layer == -1) {
			for (int i = 0; i < maxLayers; i++) {
				paintLayer(g2, offsetX, offsetY, i);
			}
		} else {

			// The view size is scaled by 100/layerScale, e.g. 240 at 200 gives 120; layerScale
			// is a divisor here and must be non-zero. A stored size of 0 falls back to the screen
			// size.
			int screenWidth = layerData[layer][18] * 100
					/ layerScale;
			int screenHeight = layerData[layer][19] * 100
					/ layerScale;

			if ((screenWidth) == 0) {
				layerData[layer][18] = configValues[0];
				screenWidth = layerData[layer][18];
			}
			if ((screenHeight) == 0) {
				layerData[layer][19] = configValues[1];
				screenHeight = layerData[layer][19];
			}
			int[] t = layerData[layer];
			// Painting requires fields 0 and 1 both equal to 1, which defineLayer sets.
			if (!(t[0] != 1 || t[1] != 1)) {
				// Scroll is the stored position plus fields 16 and 17, which defineLayer zeroes.
				int scrollX = t[13] + t[16];
				int scrollY = t[14] + t[17];

				int clipX = 0;
				int clipY = 0;
				int clipW = 0;
				int clipH = 0;

				if (hasFlag(layer, 4)) {

					if (GfxUtil.hasClip(g2)) {
						clipX = GfxUtil.getClipX(g2);
						clipY = GfxUtil.getClipY(g2);
						clipW = GfxUtil.getClipWidth(g2);
						clipH = GfxUtil.getClipHeight(g2);
					}
					// Reset the dirty count if the layer owns its buffer
					if (hasFlag(layer, 128)) {

						dirtyCount = 0;
					}

					// global tile numbers for rows
					int minColumn = scrollX >> (configValues[3]);
					// Inclusive tile range the view covers: scroll x 100 with a 240 width and
					// 32-pixel tiles gives columns 3 to 10.
					int minRow = scrollY >> configValues[6];
					int maxColumn = (scrollX + configValues[0]) >> configValues[3];
					int maxRow = (scrollY + configValues[1]) >> configValues[6];

					int startRow = 0, endRow = 0, startColumn = 0, endColumn = 0;

					// Finds the rows newly exposed compared with the cached range. Cached rows 0
					// to 10 and new rows 2 to 12 give rows 11 to 12. With no overlap, or a cache
					// of -1 and new rows 0 to 10 (t[12] is below minRow), the whole new range is
					// taken.
					if ((t[10]) != minRow || (t[12]) != maxRow) {
						if ((t[10]) >= minRow && (t[12]) >= maxRow) {
							if ((t[10]) > maxRow) {
								startRow = minRow;
								endRow = maxRow;
							} else {
								startRow = minRow;
								endRow = (t[10]) - 1;
							}
						} else if (t[12] < minRow) {
							startRow = minRow;
							endRow = maxRow;
						} else {
							startRow = t[12] + 1;
							endRow = maxRow;
						}

					}
					// Newly exposed columns are painted only over rows the row pass below will not
					// repaint, so those tiles are not painted twice.
					if ((t[9]) != minColumn || (t[11]) != maxColumn) {
						int rowCount = 0;

						if ((t[9]) >= minColumn && (t[11]) >= maxColumn) {
							if ((t[9]) > maxColumn) {
								startColumn = minColumn;
								endColumn = maxColumn;
							} else {
								startColumn = minColumn;
								endColumn = (t[9]) - 1;
							}

						} else if (t[11] < minColumn) {

							startColumn = minColumn;
							endColumn = maxColumn;
						} else {

							startColumn = t[11] + 1;
							endColumn = maxColumn;
						}

						// rowCount is a span (last row offset), as paintTiles expects: with new
						// rows 2 to 12 and rows 11 to 12 left to the row pass, it becomes 10-2=8,
						// covering rows 2 to 10. After a full invalidation it drops to -1 and the
						// row pass covers everything.
						rowCount = (maxRow - minRow);
						int rowStart = minRow;
						if ((t[10]) != minRow || (t[12]) != maxRow) {
							if ((t[10]) >= minRow && (t[12]) >= maxRow) {

								rowCount -= endRow - startRow + 1;
								rowStart += (endRow - startRow) + 1;
							} else {
								rowCount -= (endRow - startRow) + 1;

							}

						}
						if (rowCount >= 0) {
							paintTiles(layerGraphics[layer][0], layer, startColumn, rowStart,
									endColumn - startColumn, rowCount, 0, 0);
						}
						// With the new range cached, the next frame paints only what scrolling
						// reveals; invalidateLayer sets it to -1 to force a full repaint.
						t[9] = minColumn;
						t[11] = maxColumn;
					}

					// Paints the new rows across the full column range and caches the row range.
					if ((t[10]) != minRow || (t[12]) != maxRow) {
						paintTiles(layerGraphics[layer][0], layer, minColumn, startRow, maxColumn
								- minColumn, endRow - startRow, 0, 0);
						t[10] = minRow;
						t[12] = maxRow;
					}

					// A null g2 stops here, after the buffer update.
					if (g2 != null) {

						// Unless bit 1, 16 or 256 is set (273 combines them), the scroll is
						// clamped to the map and the excess shifts the drawing offset instead, so
						// the map edge stays in place: scroll -20 becomes scroll 0 with offset
						// +20. Otherwise a negative scroll is raised by whole buffer widths.
						if (!hasFlag(layer, 273)) {
							if (scrollX < 0) {
								offsetX -= scrollX;
								scrollX = 0;
							} else if (scrollX > t[5] - screenWidth) {

								offsetX -= scrollX - (t[5] - screenWidth);
								scrollX = t[5] - screenWidth;
							}
						} else {
							while (scrollX < 0) {
								scrollX += t[7];
							}
						}
						if (!hasFlag(layer, 290)) {
							if (scrollY < 0) {
								offsetY -= scrollY;
								scrollY = 0;
							} else if (scrollY > t[6] - screenHeight) {

								offsetY -= scrollY - (t[6] - screenHeight);
								scrollY = t[6] - screenHeight;
							}
						} else {
							while (scrollY < 0) {
								scrollY += t[8];
							}
						}

						// The buffer is a ring, so the view may straddle its right or bottom edge.
						// With a 288-wide buffer, scroll x 200 and a 240 view, startx=200 and
						// endx=152, giving pieces 88 and 152 wide; when both axes wrap the view is
						// drawn in four pieces.
						int startx = scrollX % t[7];
						int starty = scrollY % t[8];
						int endx = (scrollX + screenWidth) % t[7];
						int endy = (scrollY + screenHeight) % t[8];

						GfxUtil.setClip(g2, clipX, clipY, clipW, clipH);
						if (endx > startx) {
                            if (endy  > starty) {

                                paintTileClipped(g2, layer, startx,
								starty, screenWidth, screenHeight, offsetX, offsetY,
								clipX, clipY, clipW, clipH);
                            } else {

								paintTileClipped(g2, layer, startx,
										starty, screenWidth, screenHeight - endy, offsetX, offsetY,
										clipX, clipY, clipW, clipH);

								GfxUtil.setClip(g2, clipX, clipY, clipW, clipH);

								paintTileClipped(g2, layer, startx,
										0, screenWidth, endy, offsetX,
										screenHeight - endy + offsetY, clipX, clipY,
										clipW, clipH);

							}
						} else if (endy > starty) {
							paintTileClipped(g2, layer, startx,
									starty, screenWidth - endx, screenHeight, offsetX, offsetY,
									clipX, clipY, clipW, clipH);

							GfxUtil.setClip(g2, clipX, clipY, clipW, clipH);

							paintTileClipped(g2, layer, 0,
									starty, endx, screenHeight, screenWidth - endx + offsetX, offsetY,
									clipX, clipY, clipW, clipH);

						} else {
							paintTileClipped(g2, layer, startx,
									starty, screenWidth - endx, screenHeight - endy, offsetX, offsetY,
									clipX, clipY, clipW, clipH);
							GfxUtil.setClip(g2, clipX, clipY, clipW, clipH);

							paintTileClipped(g2, layer, startx,
									0, screenWidth - endx, endy, offsetX, screenHeight - endy + offsetY,
									clipX, clipY, clipW, clipH);
							GfxUtil.setClip(g2, clipX, clipY, clipW, clipH);

							paintTileClipped(g2, layer, 0,
									starty, endx, screenHeight - endy, screenWidth - endx + offsetX, offsetY,
									clipX, clipY, clipW, clipH);
							GfxUtil.setClip(g2, clipX, clipY, clipW, clipH);
							paintTileClipped(g2, layer, 0,
									0, endx, endy, screenWidth - endx + offsetX,
									screenHeight - endy + offsetY, clipX, clipY, clipW,
									clipH);

						}

						GfxUtil.setClip(g2, clipX, clipY, clipW,
								clipH);

					}


				} else {
					if (g2 != null) {
						int qx = scrollX >> configValues[3];
						int qy = scrollY >> configValues[6];

						// 240 pixels over 32-pixel tiles is 7 whole tiles plus a remainder, so 8;
						// the offset below is the scroll's position inside the first tile, e.g.
						// scroll x 100 gives 96-100=-4.
						int cols = screenWidth >> configValues[3];
						cols = (cols << configValues[3]) < screenWidth ? cols + 1
								: cols;// smallest tile count covering the width
						int rows = screenHeight >> configValues[6];
						rows = (rows << configValues[6]) < screenHeight ? rows + 1
								: rows;

						// The offset places the first tile so that the scrolled position falls at
						// the destination origin.
						paintTiles(g2, layer, qx, qy, cols, rows,
								(qx << configValues[3]) - scrollX + offsetX,
								(qy << configValues[6]) - scrollY + offsetY);
					}
				}
			}

		}
	}

	/**
	 * Draws one map cell's tile at (x, y); cells holding CELL_END draw nothing.
	 */
	public static void paintCell(Graphics g2, int layer, int celx, int cely,
			int x, int y) {
		int tile = readCell(layer, 0, celx, cely);
		if (tile == CELL_END) {
			return;
		}
		SpriteSheet sheet = layerSheets[layer];
		// The flag row is looked up through mirrorY, the same flip applied to scroll positions on
		// mirrored layers.
		int flagRow = mirrorY(layer, cely);
		int tileFlags = layerMaps[layer][1] == null ? 0
				: (readCell(layer, 1, celx, flagRow));

		if (sheet.getFrameCount() == 0) {
			sheet.drawCellDirect(g2, tile, x, y, tileFlags);
		} else {
			// Flipping mirrors bounds about the anchor, as in drawSpriteClipped, so a tile
			// spanning 0 to 32 would span -32 to 0; moving the anchor one tile brings it back into
			// the cell. The axis swap moves x by the tile height, backwards when bit 1 is also
			// set.
			int drawX = x;
			int drawY = y;
			if ((tileFlags & 1) != 0) {
				drawX += configValues[2];
			}
			if ((tileFlags & 2) != 0) {
				drawY += configValues[5];
			}
			if ((tileFlags & 4) != 0) {
				if ((tileFlags & 1) != 0) {
					drawX -= configValues[5];
				} else {
					drawX += configValues[5];
				}
			}

			sheet.drawSprite(g2, tile, drawX, drawY, tileFlags);
		}
	}

	/**
	 * Column count of layer 1.
	 */
	public static final int getBaseWidth() {
		return layerData[1][2];
	}

	private static final int readCell(int layer, int map, int column, int row) {
		return map == 1 ? readLayerCell(layer, map, column, row, false) : readLayerCell(layer, map, column, row, true);
	}

	public static final int getPixelWidth(int layer) {
		return layerData[layer][5];
	}

	public static final int getPixelHeight(int layer) {
		return layerData[layer][6];
	}

	/**
	 * Clears the cached painted tile range so the next paintLayer repaints every visible tile.
	 * Without it the incremental repaint draws only tiles exposed by scrolling, so changes to
	 * tiles already in the buffer would not show.
	 */
	public static void invalidateLayer(int layer) {
		if (!layersInitialized) {
			return;
		}
		if (layersInitialized) {

			layerData[layer][9] = -1;
			layerData[layer][10] = -1;
			layerData[layer][11] = -1;
			layerData[layer][12] = -1;
		}
	}

	/**
	 * Copies one rectangle of a layer's buffer to g2: it narrows the clip to the destination and
	 * draws the buffer image offset so the source point lands at the destination. Rectangles
	 * wholly outside the saved clip are skipped. Callers reset the clip between pieces because
	 * clipRect only narrows it.
	 */
	private static void paintTileClipped(Graphics g2, int layer, int srcX,
			int srcY, int width, int height, int destX, int destY, int clipX, int clipY,
			int clipW, int clipH) {

		// Skip drawing if it is not within the bounds of the current clip
		if (!(destX > clipX + clipW || destY > clipY + clipH
				|| destX + width < clipX || destY + height < clipY)) {
			GfxUtil.clipRect(g2, destX, destY, width, height);
			// Draw the stored layer image to the destination
			GfxUtil.drawImage(g2, layerImages[layer][0], (srcY - destY
					+ GfxUtil.getViewHeight() - layerData[layer][8]), (destX - srcX),
					20, false);
		}
	}

	/**
	 * Resets to the saved clip, then narrows it to one buffer section and, without force, to the
	 * dirty rectangle before drawing the frame, so each call draws only where both allow.
	 */
	private static void paintRegion(Graphics g2, Object sheet, int frame,
			int flags, int regionX, int regionY, int regionW, int regionH,
			int x, int y, int unused1, int unused2, int unused3, int clipX,
			int clipY, int clipW, int clipH, int[] rect, boolean force) {
		GfxUtil.setClip(g2, clipX, clipY, clipW, clipH);
		GfxUtil.clipRect(g2, regionX, regionY, regionW, regionH);
		if (!force) {
			GfxUtil.clipRect(g2, rect[0], rect[1], rect[2], rect[3]);
		}
		((SpriteSheet) sheet).drawFrame(g2, frame, x, y, flags);
	}

	/**
	 * Draws the tiles of columns column..column+columnSpan and rows row..row+rowSpan, where spans
	 * are inclusive offsets, starting at destX, destY. On a buffered layer the tiles go into the
	 * ring buffer at their wrapped positions, and with flag 128 the painted area is recorded as
	 * dirty rectangles. Each exit restores the screen size set on SpriteSheet.
	 */
	private static void paintTiles(Graphics g2, int layer, int column, int row,
			int columnSpan, int rowSpan, int destX, int destY) {
		boolean buffered = hasFlag(layer, 4);
		boolean loopX = hasFlag(layer, 1);
		boolean loopY = hasFlag(layer, 2);
		int totalColumns = layerData[layer][2];
		int totalRows = layerData[layer][3];
		int increaseX = configValues[2];
		int increaseY = configValues[5];
		int maxAllowed = totalColumns * totalRows;
		if (buffered) {
			SpriteSheet.setScreenSize(layerData[layer][7],
					layerData[layer][8]);
		}
		// A tile's buffer position is its map pixel position modulo the buffer size: column 10
		// with 32-pixel tiles in a 288 buffer lands at 320%288=32.
		if (buffered) {
			destX += (column << configValues[3])
					% layerData[layer][7];
			destY += (row << configValues[6])
					% layerData[layer][8];
			if (destX < 0) {
				destX += layerData[layer][7];
			}
			if (destY < 0) {
				destY += layerData[layer][8];
			}
		}
		// Looping axes wrap the start column into the map; columns that run off the right edge
		// wrap to 0 in the loop below.
		if (loopX) {
			while (column < 0) {
				column += totalColumns;
			}
			while (column >= totalColumns) {
				column -= totalColumns;
			}
		} else if (!hasFlag(layer, 16)) {
			// A start left of the map moves to column 0, with the span shortened and the
			// destination moved right to match: column -2 with span 9 becomes column 0 with span
			// 7, and destX grows by 64.
			if (column < 0) {
				destX -= column
						* increaseX;
				columnSpan += column;
				column = 0;
				if (buffered && destX >= layerData[layer][7]) {
					destX = 0;
				}
			}
			// Clips the span so it ends at the last column at most. A span lying wholly before
			// or past the map is left negative and nothing is painted.
			if (column + columnSpan >= totalColumns) {
				columnSpan = totalColumns - column
						- 1;
			}

			if (columnSpan < 0) {
				SpriteSheet.setScreenSize(GfxUtil.getScreenWidth(), GfxUtil.getScreenHeight());
				return;
			}
		}
		if (loopY) {
			while (row < 0) {
				row += totalRows;
			}

			while (row >= totalRows) {
				row -= totalRows;
			}
		} else if (!hasFlag(layer, 32)) {
			if (row < 0) {
				destY -= row
						* increaseY;

				rowSpan += row;
				row = 0;
				if (buffered && destY >= layerData[layer][8]) {
					destY = 0;
				}
			}
			if (row + rowSpan >= totalRows) {
				rowSpan = totalRows - row
						- 1;
			}

			if (rowSpan < 0) {
				SpriteSheet.setScreenSize(GfxUtil.getScreenWidth(), GfxUtil.getScreenHeight());
				return;
			}
		}

		int startX = destX;
		int startY = destY;
		int oX = destX;
		int oY;
		for (oY = destY; (rowSpan--) >= 0;) {
			oX = destX;
			int li = columnSpan;
			// Both loops run span+1 times because the test is (n--) >= 0, so the column and row
			// spans are the last column and row offsets, not counts; a span of 0 paints one column.
			for (int si = column; (li--) >= 0;) {
				int cell = si + row * totalColumns;
				int tile;
				// Cells past the end of the map and empty cells (CELL_END) are skipped but still
				// advance the position.
				if (cell < maxAllowed
						&& (tile = readMapValue(layer, 0, cell, true)) != CELL_END
						) {

					int tileFlags = layerMaps[layer][1] == null ? 0
							: (readMapValue(layer, 1, cell, false));

					if (layerScale != 100) {
						GfxUtil.beginEffect(18);
						GfxUtil.setEffectParam(18, 1, layerScale);
						GfxUtil.setScalingPositions(true);
					}

					if (layerSheets[layer].getFrameCount() == 0) {
						layerSheets[layer].drawCellSized(g2, tile, oX, oY, tileFlags,
							configValues[2], configValues[5]);
					} else {
						int drawX = oX;
						int drawY = oY;
						// Flip and swap bits move the anchor by one tile, as in paintCell. Tiles
						// are 32 both ways after initBuffers, so increaseX and increaseY give the
						// same offset here.
						if ((tileFlags & 4) != 0) {
							if ((tileFlags & 1) != 0 && (tileFlags & 2) != 0) {
								drawY += increaseX;
							} else if (((tileFlags & 1) != 0)) {
								drawX += increaseY;
								drawY += increaseX;
							} else if (!((tileFlags & 2) != 0)) {
								drawX += increaseY;
							}
						} else {
							if ((tileFlags & 1) != 0) {
								drawX += increaseX;
							}
							if ((tileFlags & 2) != 0) {
								drawY += increaseY;
							}
						}
						layerSheets[layer].drawSprite(g2, tile, drawX,
								drawY, tileFlags);
					}
					if (layerScale != 100) {
						GfxUtil.setScalingPositions(false);
						GfxUtil.endEffect(18);
					}

				}

				oX += increaseX;
				// A non-looping row or column stops at the map edge; a looping one restarts at 0.
				if ((++si) >= totalColumns) {
					if (loopX) {
						si = 0;
					} else {
						break;
					}

				}
				// Onscreen X
				if (buffered && oX >= layerData[layer][7]) {
					oX = 0;
				}

			}
			oY += increaseY;
			if ((++row) >= totalRows) {
				if (loopY) {
					row = 0;
				} else {
					break;
				}
			}
			// Onscreen Y

			if (buffered && oY >= layerData[layer][8]) {
				oY = 0;
			}
		}

		// oX and oY end one step past the last column and row drawn. If they end beyond the start,
		// nothing wrapped: the bound is that end and the wrapped width is 0. Otherwise the area
		// runs to the buffer edge and the wrapped part is oX wide. Two columns from x 256 in a 288
		// buffer end at oX 32, giving rectangles at x 256 and x 0, each 32 wide.
		if (hasFlag(layer, 128)) {
			int boundX = oX > startX ? oX
				: layerData[layer][7];

			oX = oX > startX ? 0 : oX;
			int boundY = oY > startY ? oY
				: layerData[layer][8];

			oY = oY > startY ? 0 : oY;
			// Up to four rectangles: the main part, the x-wrapped part, the y-wrapped part and the
			// corner; parts with zero width or height are skipped.
			for (int i = 0; i < 4; i++) {
				if ((i == 1 || i == 3) && oX == 0) {
					continue;
				}
				if ((i == 2 || i == 3) && oY == 0) {
					continue;
				}
				int[] rect = dirtyRects[layer][dirtyCount];
				rect[0] = i == 0 || i == 2 ? startX : 0;
				rect[1] = i == 0 || i == 1 ? startY : 0;
				rect[2] = i == 0 || i == 2 ? boundX - startX : oX;
				rect[3] = i == 0 || i == 1 ? boundY - startY : oY;
				dirtyCount++;
			}
		}
		SpriteSheet.setScreenSize(GfxUtil.getScreenWidth(), GfxUtil.getScreenHeight());
	}

	/**
	 * A channel counts as playing when it has a pending sound, or has a player in the STARTED
	 * state; the result is false when sound is off or the channel is out of range.
	 */
	private static boolean isPlaying(int channel, boolean b) {
		boolean playing;
		if (!soundEnabled) {
			playing = false;
		} else if (channel < channelCount && (players[channel] != null || pendingSound[channel] != -1)) {
			playing = true;
			if (players[channel] != null && players[channel].getState() != Player.STARTED
					&& pendingSound[channel] == -1) {
				playing = false;
			} else if (stopping[channel]) {
			}
		} else {
			playing = false;
		}
		return playing;
	}



	public static void releaseLayer(int layer) {
		allocLayer(layer, true);
	}



	/**
	 * On a mirrored layer the stored scroll is flipped back: a map height of 640, a view of 320
	 * and a stored 300 give 20.
	 */
	public static final int getOffsetY(int layer) {
		return hasFlag(layer, 8) ? layerData[layer][6]
				- configValues[1] - layerData[layer][14] : layerData[layer][14];
	}

	public static final int getOffsetX(int layer) {
		return layerData[layer][13];
	}

	/**
	 * Media time in microseconds, as Player.getMediaTime reports it, of the channel holding the
	 * sound; -1 when sound is off, no channel holds it or the call fails.
	 */
	private static long getMediaTime(int sound) {
		long time;
		if (!soundEnabled) {
			time = -1L;
		} else {
			int ch = findChannel(sound);
			if (ch == -1) {
				time = -1L;
			} else {
				time = -1L;
				try {
					time = players[ch].getMediaTime();
				} catch (Exception ignored) {
				}
			}
		}
		return time;
	}


	public static final void setLayerScale(int percent) {
		layerScale = percent;
	}

	/**
	 * Player level rescaled by volumeScale as level*10000/(volumeScale*100), so level 60 at scale
	 * 50 reads as 120. Returns 0 when sound is off, when there is no player or when the call
	 * fails.
	 */
	private static int getVolumePercent(int channel) {
		if (!soundEnabled) {
			return 0;
		}
		try {
			return players[channel] == null ? 0
					: (((VolumeControl) players[channel].getControl("VolumeControl")).getLevel() * 100 * 100)
					/ (volumeScale * 100);
		} catch (Exception ignored) {
		}
		return 0;
	}

	/**
	 * Start of a 7-int slot in eventQueue: channel 0, slot 3 begins at 21.
	 */
	private static final int slotOffset(int channel, int slot) {
		return (channel * 10 + slot) * 7;
	}

	/**
	 * For each channel: releases a player that stopped on its own, takes at most one queued event
	 * and acts on it, then advances the running volume, pan and rate fades. An event is taken only
	 * when no fade is active, no fade-out is stopping the channel and the play start time has
	 * passed.
	 */
	private static void updatePlayers() {
		// Both run() and stopAllSounds call this; a pass is skipped while another has updating set.
		if (!soundEnabled || updating) {
			return;
		}
		updating = true;


		for (int channel = 0; channel < channelCount; channel++) {
			try {
				// A player that is no longer STARTED and has no pending sound is closed, so
				// isPlaying and findChannel stop reporting it.
				if (players[channel] != null && !isPlaying(channel, true)) {
					stopAndRelease(channel);
				}
			} catch (Exception ignored) {
			}
			if (!fadeActive[channel]
					&& !stopping[channel]
					&& GfxUtil.now()
					- playStartTime[channel] > 0L
					) {
				int[] buf = eventBuffer;
				buf[7] = queueCount[channel];
				if (queueCount[channel] > 0) {
					// Read events data if events are available
					System.arraycopy(eventQueue,
						slotOffset(channel, queueHead[channel]),
						buf, 0, 7);
					queueHead[channel] = wrap(queueHead[channel] + 1);
					queueCount[channel]--;
				}
				if (eventBuffer[7] > 0) {
					try {
						// Event types: 0 prepares a player, 1 stops, 2 plays, 3 and 4 fade out and
						// then stop, 5 fades and then pauses, 6 resumes with a fade back to
						// targetVolume.
						switch (eventBuffer[0]) {
							case 0:
								startPlayer(channel, eventBuffer[1]);
								break;
							case 1:
								stopAndRelease(channel);

								break;
							case 2:
								stopAndRelease(channel);
								// With no fade duration, the event's volume applies at once;
								// otherwise the channel starts at 0 and a type-2 fade toward the
								// event volume follows.
								int volume = eventBuffer[6] == 0 ? eventBuffer[3] : 0;
								int sound = eventBuffer[1];
								int param = eventBuffer[2];
								int loops = eventBuffer[4];
								// While muted the sound is dropped rather than started.
								if (GfxUtil.muted) {
									pendingSound[channel] = -1;
								} else {
									startPlayer(channel, sound);

									if (!GfxUtil.muted) {
										// Starts only if startPlayer left a prefetched player;
										// otherwise the pending mark is cleared and nothing plays.
										if (playerState[channel] == 1
												&& players[channel] != null) {
											// A loop count of 0 means loop forever, passed as -1
											// to setLoopCount.
											if (loops == 0) {
												players[channel].setLoopCount(-1);
											} else {
												players[channel]
														.setLoopCount(loops);
											}
											players[channel].start();
											pendingSound[channel] = -1;
											playerState[channel] = 2;
											channelVolume[channel] = volume;
											loopCount[channel] = loops;
											channelParam[channel] = param;
											currentSound[channel] = sound;
											playStartTime[channel] = GfxUtil.now();
										} else {
											pendingSound[channel] = -1;
										}
									}
								}

								if (volume == 0 && (eventBuffer[6] != 0)) {
									startFade(2,
											channel, eventBuffer[3], eventBuffer[6]);
								}
								break;
							case 3:
								startFade(3, channel, 0,
										eventBuffer[6]);
								stopping[channel] = true;

								break;
							case 4:
								startFade(4, channel, 0,
										eventBuffer[6]);
								stopping[channel] = true;
								break;
							case 5:
								if (!stopping[channel]) {
									startFade(5, channel, 0,
											eventBuffer[6]);
								}
								break;
							case 6:
								if (!stopping[channel]) {
									startFade(7, channel,
											targetVolume[channel], eventBuffer[6]);
								}
								break;

							default:
								break;
						}
					} catch (Exception ignored) {
					}
				}
			}
			// Frame time accumulates here and is used up by each channel pass.
			elapsedTime += GfxUtil.frameTime;
			if (!(elapsedTime >= 0)) {
				continue;
			}
			int time = elapsedTime;
			elapsedTime = 0;

			long mediaTime = getMediaTime(currentSound[channel]);
			// getMediaTime reports microseconds and the elapsed time is multiplied by 1000 before
			// the test: media time 30000 with 40 elapsed sets the flag.
			if (mediaTime >= 0L && mediaTime <= time * 1000) {
				mediaTimeDue[channel] = true;
			}

			int index = channel << 2;
			int fadeType = volumeFade[index];
			// If the status check throws, the fade, pan and rate steps are skipped for this pass.
			try {
				isPlaying(channel, true);
			} catch (Exception ignored) {
				continue;
			}

			// Volume fade
			if (fadeType != 0 && fadeType != 1) {
				// A fade whose start is at or above its target counts as falling; this picks which
				// overshoot is clamped and when the fade counts as done.
				boolean falling = volumeFade[index + 3] >= volumeFade[index + 1];
				int targV = volumeFade[index + 1];
				int startV = volumeFade[index + 3];
				int currV;
				try {
					currV = getVolumePercent(channel);
					currentTime = GfxUtil.now();
					int duration = volumeFade[index + 2];
					// A stored duration of 0 jumps straight to the target.
					if (duration == 0) {
						currV = targV;
					} else {
						// A type-3 fade on a WAV sound steps down 2 each pass instead of
						// interpolating; other fades interpolate linearly from the start value
						// toward the target over the time since fadeStart.
						if (fadeType == 3
								&& GfxUtil.getMimeType(soundTypes[currentSound[channel]])
										.compareTo("audio/x-wav") == 0) {
							currV -= 2;
						} else {
							currV = (int) (startV + (targV - startV)
									* (currentTime - fadeStart[channel]) / duration);
						}
						if (falling && currV < targV || !falling && currV > targV) {
							currV = targV;
							channelVolume[channel] = currV;
						}
					}
				} catch (Exception ignored) {
					currV = targV;
					channelVolume[channel] = currV;
				}
				// Type 7 restarts a paused player (state 3) and hands over to a type-2 fade toward
				// the same target, recording it in targetVolume.
				if (fadeType == 7) {
					if (playerState[channel] == 3) {
						try {
							if (playerState[channel] == 3 && players[channel] != null) {
								players[channel].start();
								playerState[channel] = 2;
							}
						} catch (Exception ignored) {
						}
					}
					int newTarget = volumeFade[index + 1];
					if (soundEnabled) {
						startFade(2, channel, newTarget, 0);
						targetVolume[channel] = newTarget;
					}
				}
				// When the target is reached, type 2 marks the player started, types 3 and 4
				// release the player and clear stopping, and type 5 stops the player as paused
				// (state 3). startFade(0) then clears the type; fadeActive must be cleared after
				// it, because startFade sets it.
				if (falling && currV <= targV || !falling && currV >= targV) {
					switch (fadeType) {
						case 2:
							playerState[channel] = 2;
							break;
						case 3:
						case 4:
							try {
								if (players[channel] != null) {
									stopAndRelease(channel);
									loopCount[channel] = 1;
									playerState[channel] = 1;
									playStartTime[channel] = 0L;
								}
								stopping[channel] = false;
							} catch (Exception ignored) {
							}
							break;
						case 5:
							try {
								if (players[channel] != null) {
									players[channel].stop();
									playerState[channel] = 3;
								}
							} catch (Exception ignored) {
							}
							break;
						default:
							break;
					}
					startFade(0, channel, 0, 0);
					fadeActive[channel] = false;
				}
			}

			// Panning
			int panType = panEvents[index];
			if (panType != 0 && panType != 1) {
				int target = panEvents[index + 1];
				int pan = -1;
				try {
					pan = getPanPosition(channel);
					// The pan step per pass is the rate in field 2 times the elapsed time over
					// 1000, and at least 1: rate 50 with 40 elapsed gives 2. pan takes the target,
					// limited to step-1 above or -1-step below.
					int step = 1 > panEvents[index + 2] * time / 1000 ? 1
							: panEvents[index + 2] * time / 1000;
					pan = -1 < target ? (target < step - 1 ? target : step - 1)
							: (target > -1 - step ? target : -1 - step);
					applyPan(channel);
				} catch (Exception ignored) {
					setPanEvent(0, channel);
				}
				// The pan event counts as done (type 1) when the result is negative or within 500
				// of the target.
				if (pan < 0 || (pan - target < 0 ? -(pan - target) : pan - target) < 500) {
					setPanEvent(1, channel);
				}
			} else if (mediaTimeDue[channel] && panType == 1) {
				try {
					int target = panEvents[index + 1];
					getPanPosition(channel);
					if ((-1 - target < 0 ? -(-1 - target) : -1 - target) >= 500) {
						applyPan(channel);
					}
				} catch (Exception ignored) {
				}
			}

			// Playback rate
			int rateType = rateEvents[index];
			if (rateType != 0 && rateType != 1) {
				boolean falling = rateEvents[index + 3] >= rateEvents[index + 1];
				int targR = rateEvents[index + 1];
				int startR = rateEvents[index + 3];
				int currR;
				try {
					currentTime = GfxUtil.now();
					int duration = rateEvents[index + 2];
					if (duration == 0) {
						currR = targR;
					} else {
						// The rate is interpolated like the volume fade, from rateStart over the
						// stored duration, and is applied through the player's RateControl when
						// one exists.
						currR = (int) (startR + (targR - startR)
								* (currentTime - rateStart[channel]) / duration);
					}
					if (falling && currR < targR || !falling && currR > targR) {
						currR = targR;
					}
				} catch (Exception ignored) {
					currR = targR;
				}
				if (players[channel] != null) {
					RateControl control = (RateControl) players[channel]
							.getControl("RateControl");
					if (control != null) {
						control.setRate(currR);
					}
				}
				if (falling && currR <= targR || !falling && currR >= targR) {
					rateActive[channel] = false;
				}
			}
			// Cleared every pass, so the flag reflects only this pass's media time check.
			mediaTimeDue[channel] = false;
		}

		updating = false;
	}

	/**
	 * Allocates per-layer storage for maxLayers layers and records the view size and tile geometry
	 * in configValues. It replaces every layer array, so calling it again discards all defined
	 * layers and buffers.
	 */
	public static void initBuffers(int viewWidth, int viewHeight, int tileWidth,
			int tileHeight) {


		configValues = new int[8];


		layerData = new int[maxLayers][layerFieldCount];

		layerImages = new ImageHolder[maxLayers][1];

		layerGraphics = new Graphics[maxLayers][1];

		layerMaps = new byte[maxLayers][2][];
		layerSheets = new SpriteSheet[maxLayers];

		// Tiles are 32 pixels each way whatever sizes are passed, stored as shift 5, size 32 and
		// mask 31; this must run before layers are defined.
		int multi1 = GfxUtil.log2(32);
		int multi2 = GfxUtil.log2(32);

		configValues[3] = multi1;
		configValues[2] = 1 << multi1;
		configValues[4] = configValues[2] - 1;

		configValues[6] = multi2;
		configValues[5] = 1 << multi2;
		configValues[7] = configValues[5] - 1;

		dirtyRects = new int[maxLayers][maxRects][4];

		configValues[0] = viewWidth;
		configValues[1] = viewHeight;


		layersInitialized = true;

	}

	/**
	 * Sets or clears bits in the layer's flag word, field 15.
	 */
	private static void setFlag(int layer, int flag, boolean b) {
		if (b) {
			layerData[layer][15] |= flag;
		} else {
			layerData[layer][15] &= ~flag;
		}
	}

	/**
	 * Buffer image and graphics survive unless the flag asks to drop them, so a shared buffer
	 * stays valid when a layer is redefined.
	 */
	private static void allocLayer(int layer, boolean releaseBuffer) {
		if (!layersInitialized) {
			return;
		}
		layerData[layer] = new int[layerFieldCount];
		if (releaseBuffer) {
			layerImages[layer] = new ImageHolder[1];
			layerGraphics[layer] = new Graphics[1];
		}
		layerMaps[layer] = new byte[2][];
		layerSheets[layer] = null;
	}

	/**
	 * For each channel whose current sound is one of the soundCount sounds, queues a single
	 * fade-out (type 3, duration 0), skipping channels that already have one queued. When muted it
	 * runs updatePlayers directly instead of waiting for the sound thread.
	 */
	static void stopAllSounds() {
		if (soundEnabled) {

			try {
				if (soundEnabled) {

					for (int sound = 0; sound < soundCount; sound++) {

						if (soundEnabled) {
							channels: for (int ch = 0; ch < channelCount; ch++) {
								if (currentSound[ch] == sound) {
									fadeActive[ch] = false;
									if (soundEnabled) {

										// The tail is the slot after the newest event; the scan
										// below walks back from the newest.
										int eventNumber = queueCount[ch];
										int tail = wrap(queueHead[ch] + eventNumber);

										// Skip if a fade-out is already queued
										for (int c = 0; c < eventNumber; c++) {
											if (eventQueue[slotOffset(ch,
												wrap(tail - c - 1))] == 3) {
												continue channels;
											}
										}

										// Fields other than type and duration are -1, since a
										// fade-out needs no sound or volume.
										int offset = slotOffset(ch, tail);
										eventQueue[offset] = 3;
										eventQueue[offset + 1] = -1;
										eventQueue[offset + 2] = -1;
										eventQueue[offset + 3] = -1;
										eventQueue[offset + 4] = -1;
										eventQueue[offset + 5] = -1;
										eventQueue[offset + 6] = 0;
										queueCount[ch]++;
									}
								}
							}
						}
					}

					if (GfxUtil.muted) {
						updatePlayers();
					}

				}
				if (GfxUtil.muted) {
					updatePlayers();
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Type 1 keeps the target and rate so a finished pan can still be rechecked when media time is
	 * due; other types clear them.
	 */
	private static void setPanEvent(int type, int channel) {
		int d = channel << 2;
		panEvents[d] = type;
		if (type != 1) {
			panEvents[d + 1] = 0;
			panEvents[d + 2] = 0;
		}
	}

	private static int getPanPosition(int channel) {
		if (!soundEnabled || findChannel(channel) == -1) {
		}
		return -1;
	}

	private static boolean applyPan(int channel) {
		if (!soundEnabled || findChannel(channel) == -1) {
		}
		return false;
	}

	/**
	 * True if any bit of flag is set, so a combined mask such as 273 tests for any of its bits.
	 */
	private static boolean hasFlag(int layer, int flag) {
		return (layerData[layer][15] & flag) != 0;
	}

	/**
	 * Flips y within the scrollable range when flag 8 is set: a map height of 640 and a view of
	 * 320 turn 0 into 320. Applying it twice gives y back.
	 */
	private static final int mirrorY(int layer, int y) {
		if (hasFlag(layer, 8)) {
			y = layerData[layer][6]
					- configValues[1] - y;
		}
		return y;
	}

	/**
	 * Stores the scroll, flipped for mirrored layers. Clamp flags keep the view inside the map, at
	 * most map size minus view minus 1: a map 640 wide with a 240 view allows at most 399.
	 */
	public static final void setScrollPosition(int layer, int x, int y) {
		layerData[layer][13] = x;
		layerData[layer][14] = mirrorY(layer, y);
		if (hasFlag(layer, 16)) {
			if (layerData[layer][13] < 0) {
				layerData[layer][13] = 0;
			} else if (layerData[layer][13] + configValues[0] >= layerData[layer][5]) {
				layerData[layer][13] = layerData[layer][5] - configValues[0] - 1;
			}
		}
		if (hasFlag(layer, 32)) {
			if (layerData[layer][14] < 0) {
				layerData[layer][14] = 0;
			} else if (layerData[layer][14] + configValues[1] >= layerData[layer][6]) {
				layerData[layer][14] = layerData[layer][6] - configValues[1] - 1;
			}
		}
	}

	public final void playSequence(int sequence) {
		startSequence(sequence, -1);
	}

	public final int seekFrame(int frame) {
		if (sequence < 0) {
			return -1;
		}
		// The frame wraps by the frame count, which must be non-zero.
		frameIndex = frame % getFrameCount();
		frameTick = 0;
		return frameIndex;
	}

	public final int getFrameIndex() {
		return frameIndex;
	}

	/**
	 * Frame time in the animation's own units, or -1 with no sheet or sequence; getCurrentDuration
	 * scales it.
	 */
	public final int getFrameDuration() {
		return animation == null || sequence == -1 ? -1
				: animation.getAnimFrameTime(sequence, frameIndex);
	}

	public final int getPalette() {
		return palette;
	}

	/**
	 * Releases the channel first, then creates a player from soundData[snd] with its media type
	 * and realizes and prefetches it (state 1). An empty slot leaves the channel without a player,
	 * in the state 0 that stopAndRelease set.
	 */
	private static void startPlayer(int channel, int snd) throws Exception {
		stopAndRelease(channel);

		if (players[channel] == null) {

			if (soundData[snd] == null) {
				return;
			}
			players[channel] = Manager.createPlayer(new ByteArrayInputStream(
					soundData[snd]), GfxUtil.getMimeType(soundTypes[snd]));

		}

		if (players[channel] != null) {

			players[channel].realize();
			players[channel].prefetch();
			playerState[channel] = 1;
			currentSound[channel] = snd;
		}
	}

	/**
	 * Stops, deallocates and closes the player and clears the channel's state and sound; does
	 * nothing while sound is off.
	 */
	private static void stopAndRelease(int channel) throws Exception {
		if (!soundEnabled) {
			return;
		}
		if (players[channel] != null) {
			players[channel].stop();
			players[channel].deallocate();
			players[channel].close();
			players[channel] = null;
		}

		playerState[channel] = 0;
		currentSound[channel] = -1;
	}


	public final int getRepeatsLeft() {
		return repeatsLeft;
	}

	public final int getFrameCount() {
		return sequence < 0 ? -1 : animation.getAnimFrameCount(sequence);
	}

	public final int getCurrentDuration() {
		// The animation frame's time times frameDelayTicks (40 after startSequence): 3 gives 120.
		return sequence < 0 ? 0 : animation.getAnimFrameTime(sequence,
				frameIndex) * frameDelayTicks;
	}

	public final SpriteSheet getAnimation() {
		return animation;
	}

	/**
	 * Sheet frame shown by the current animation frame; needs a sheet and a sequence.
	 */
	public final int frameId() {
		return animation.getAnimFrame(sequence, frameIndex);
	}

	/**
	 * Time of one frame-time unit in ms until the next startSequence (which sets frameDelay).
	 */
	public final void setFrameDelay(int delay) {
		frameDelayTicks = delay;
	}

	public final int getSequence() {
		return sequence;
	}

	/**
	 * Restarts only when the previous run finished or the sequence changes, so calling it every
	 * frame with the same sequence does not reset it. times becomes repeatsLeft = times-1: 1 plays
	 * once, 3 plays three times, and -1 gives -2, which loops forever.
	 */
	public void startSequence(int sequence, int times) {
		if (finished || sequence != this.sequence) {
			this.sequence = sequence;
			this.frameDelayTicks = frameDelay;
			seekFrame(0);
			repeatsLeft = times - 1;
			finished = false;
		}
	}

	/**
	 * With restart, first switches to sequence -1, so the next call sees a changed sequence and
	 * restarts even the same one.
	 */
	public final void restartSequence(int sequence, int times, boolean restart) {
		if (restart) {
			startSequence(-1, 1);
		}
		startSequence(sequence, times);
	}

	/**
	 * A new sheet leaves the sequence at -1 until one is started.
	 */
	public final void setAnimation(SpriteSheet animation) {
		this.animation = animation;
		if (animation != null) {
			startSequence(-1, -1);
		} else {
			sequence = -1;
		}
	}

	/**
	 * True with no sequence; a looping sequence (negative repeatsLeft) never reports finished.
	 */
	public final boolean isFinished() {
		return sequence < 0 ? true : (repeatsLeft < 0 ? false : finished);
	}

	/**
	 * Moves at most one frame per call and tests the timer before adding time, so the step happens
	 * on the call after the duration is reached: with duration 120 and 50 per call, it advances on
	 * the fourth call and leaves 30+50=80. At the last frame it finishes when no repeats are left;
	 * otherwise it counts a repeat and returns to frame 0.
	 */
	public void advance(int time) {
		final int seq = this.sequence;
		if (finished || seq < 0) {
			return;
		}
		int dur = getCurrentDuration();
		if (dur == 0) {
			return;
		}

		if (frameTick >= dur) {
			frameTick -= dur;
			if (frameIndex < animation.getAnimFrameCount(seq) - 1) {
				frameIndex++;
			} else if (repeatsLeft == 0) {
				finished = true;
			} else {
				if (repeatsLeft > 0) {
					repeatsLeft--;
				}
				frameIndex = 0;
			}
		}
		frameTick += time;
	}

	/**
	 * Begins effect 18 for a scale override, with alpha as its param 2, or effect 12 for alpha
	 * alone, each only if that effect is not already active. It calls endEffects only when it
	 * began one.
	 */
	public final void render() {
		// Nothing to render without a sequence
		if (sequence >= 0) {
			boolean effectBegun = false;
			if (scaleOverride != -1 && scaleOverride != 100
					&& !GfxUtil.isEffectActive(18)) {
				effectBegun = true;
				GfxUtil.beginEffect(18);
				GfxUtil.setScale(scaleOverride);
				if (alphaOverride != -1) {
					GfxUtil.setEffectParam(18,2,alphaOverride);
				}
			} else if (alphaOverride != -1 && !GfxUtil.isEffectActive(12)) {
				effectBegun = true;
				GfxUtil.beginEffect(12);
				GfxUtil.setEffectParam(12, 1, alphaOverride);
			}
			if (palette != -1) {
				// The palette is set on the shared sheet only for this draw and then restored,
				// so other users of the sheet see it unchanged.
				int oldPalette = animation.getCurrentPalette();
				animation.setCurrentPalette(palette);
				animation.drawAnimFrame(GfxUtil.graphics, sequence, frameIndex, originX, originY, flags);
				animation.setCurrentPalette(oldPalette);
			} else {
				animation.drawAnimFrame(GfxUtil.graphics, sequence, frameIndex, originX,  originY, flags);
			}
			if (effectBegun) {
				GfxUtil.endEffects();
			}
			}
	}

	/**
	 * Sound thread loop: one updatePlayers pass followed by a 40 ms sleep, for as long as
	 * soundThread is non-null; interruptions are ignored.
	 */
	@Override
	public void run() {


		while (soundThread != null) {
			updatePlayers();

			try {
				Thread.sleep(40);
			} catch (Exception ignored) {
			}
		}
	}

	public final void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	/**
	 * Tile value marking an empty cell; paintCell and paintTiles skip it, and the unsigned 16-bit
	 * read yields it as 0xFFFF.
	 */
	private static final int CELL_END = 65535;
}
