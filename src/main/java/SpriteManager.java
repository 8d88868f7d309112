import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;

public class SpriteManager implements Runnable {

	private static int[] queueCount;
	private static boolean updating;
	private static int[] eventBuffer;
	private static int[] volumeFade;
	private static int[] panEvents;
	private static int[] rateEvents;
	private static boolean[] mediaTimeDue;
	private static boolean[] fadeActive;
	private static boolean[] rateActive;
	private static long[] fadeStart;
	private static long[] rateStart;
	private static long currentTime;
	private static int[] pendingSound;
	private static boolean[] stopping;
	private static int[] targetVolume;
	private static int elapsedTime;
	private static int[] configValues;
	private static int[][] layerData;
	private static byte[][][] layerMaps;
	private static ImageHolder[][] layerImages;
	private static Graphics[][] layerGraphics;
	private static int[][][] dirtyRects;
	private static int dirtyCount;
	private static SpriteSheet[] layerSheets;
	private static int volumeScale;
	private static int soundCount;
	private static boolean soundInitialized;
	private static boolean soundEnabled;
	private static byte[][] soundData;
	private static int[] soundTypes;
	private static Player[] players;
	private static long[] playStartTime;
	private static int[] currentSound;
	private static int[] channelParam;
	private static int[] playerState;
	private static int[] channelVolume;
	private static int[] loopCount;
	private static Thread soundThread;
	private static SpriteManager soundRunner;
	private static int[] eventQueue;
	private static int[] queueHead;
	private static int frameDelay = 40;

	private static final int channelCount = 1;

	private static boolean layersInitialized = false;

	private static int maxSprites = 8;

	/**
	 * Number of int fields per layer.
	 */
	private static final int layerFieldCount = 20;

	private static final int maxRects = 6;

	private static int masterVolume = 100;

	private int sequence;
	protected int flags;
	
	protected SpriteSheet animation;
	
	protected int frameTick;
	
	protected int frameDelayTicks;
	
	private int frameIndex;
	
	private int repeatsLeft;
	
	private boolean finished;
	
	private int pitchOverride;
	
	private int volumeOverride;
	
	private int transform;

	
	protected int originX;
	
	protected int originY;

	public SpriteManager() {
		resetFields();
	}

	public SpriteManager(SpriteSheet spriteSheet, int xa, int ya) {
		resetFields();
		originX = xa;
		originY = ya;
		setAnimation(spriteSheet);
	}

	static void init(int ignored) {
		// Runs once; -1 in pendingSound and currentSound means nothing on the channel, and the
		// sound thread is started only once.
		if (!soundInitialized) {

			players = new Player[channelCount];
			targetVolume = new int[channelCount];
			currentSound = new int[channelCount];
			channelParam = new int[channelCount];
			playerState = new int[channelCount];
			channelVolume = new int[channelCount];
			loopCount = new int[channelCount];
			GfxUtil.fill(loopCount, 1);
			// Each channel has a ring of 10 event slots of 7 ints.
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
	 * A pending sound matches even before it plays; -1 when no channel has it.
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
	 * Ring index into 0..9: -1 gives 9, 12 gives 2.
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
	 * Index is row*columns+column: with 20 columns, cell (3,2) is entry 43.
	 */
	private static int readLayerCell(int i, int j, int k, int l, boolean flag) {
		return readMapValue(i, j, l * layerData[i][2] + k, flag);
	}

	/**
	 * Three storage formats: with flag, a 16-bit unsigned value at byte offset k*2; for map 1,
	 * 2-bit values packed four per byte, entry k in byte k>>2 at bits (k&3)*2 (k=6 is byte 1, bits
	 * 4-5); otherwise one unsigned byte per entry.
	 */
	private static int readMapValue(int i, int j, int k, boolean flag) {
		return flag ? GfxUtil.readShort(layerMaps[i][j], k << 1) & 0xffff : j == 1 ? (layerMaps[i][j][k >> 2] >> ((k & 3) << 1)) & 3 : layerMaps[i][j][k] & 0xff;
	}

	private void resetFields() {
		originX = 0;
		originY = 0;
		sequence = -1;
		animation = null;
		flags = 0;
		frameTick = 0;
		repeatsLeft = 1;
		transform = -1;
		frameIndex = 0;
		finished = true;
		volumeOverride = -1;
		pitchOverride = -1;
		
	}


	private static void startFade(int type, int channel, int target, int duration) {
		int index = channel << 2;

		volumeFade[index] = type;
		volumeFade[index + 1] = target;
		volumeFade[index + 2] = 0;
		volumeFade[index + 3] = getVolumePercent(channel);
		fadeStart[channel] = GfxUtil.now();
		fadeActive[channel] = true;
	}

	public final void setTransform(int transform) {
		this.transform  = transform;
		
	}

	public static final void drawSprite(int sprite, SpriteSheet animation,
			int frame, int x, int y, int clip) {
		drawSpriteClipped(sprite, animation, frame, x, y, clip, false);
	}

	public final void setVolumeOverride(int volumeOverride) {
		this.volumeOverride = volumeOverride;
		
	}

	public final void setPitchOverride(int pitchOverride) {
		this.pitchOverride = pitchOverride;
	}

	public final int getVolumeOverride() {
		return volumeOverride;
	}

	public final int getPitchOverride() {
		return pitchOverride;
	}

	public static final void drawSpriteClipped(int sprite, SpriteSheet animation,
			int frame, int x, int y, int clip, boolean dirty) {
		// Effect 18 wraps the whole draw only when masterVolume is not 100.
		if (masterVolume != 100) {
			GfxUtil.beginEffect(18);
			GfxUtil.setEffectParam(18, 1, masterVolume);
			GfxUtil.setEffectsEnabled(true);
		}
		// Buffered layers draw into the layer's ring buffer, only inside dirty rectangles unless
		// forced; other layers draw straight to the screen at the scroll offset.
		if (hasFlag(sprite, 4)) {
			// Only draw if there are dirty rects or a forced repaint is requested.
			if (hasFlag(sprite, 4) && (dirtyCount != 0 || dirty)) {
				int[] t = layerData[sprite];
				int e = animation.getFrameX(frame);
				int f = animation.getFrameY(frame);
				int g = animation.getFrameWidth(frame);
				int o = animation.getFrameHeight(frame);
				if (GfxUtil.isEffectActive(18)) {
					int zoomFactor = GfxUtil.getEffectParam(
						18, 1);
					// Bounds scale by the effect parameter as a percentage: 32 at 150 gives 48.
					e = (e * zoomFactor) / 100;
					f = (f * zoomFactor) / 100;
					g = (g * zoomFactor) / 100;
					o = (o * zoomFactor) / 100;

				}

				// Bit 1 mirrors the bounds horizontally about the origin: x 2, width 10 give x -12.
				// Bit 2 does the same vertically; bit 4 swaps the axes.
				if ((clip & 1) != 0) {
					e = -e - g;
				}
				if ((clip & 2) != 0) {
					f = -f - o;
				}
				if ((clip & 4) != 0) {
					int tmp = e;
					e = -f - o;
					f = tmp;
					tmp = g;
					g = o;
					o = tmp;
				}
				y = mirrorX(sprite, y);

				int xaa = t[13];
				int yaa = t[14];

				int widthb = configValues[2];
				int heightb = configValues[5];


				int xRem = xaa % widthb;
				int yRem = yaa % heightb;

				// Rounds the scroll down to a tile multiple, negatives included: a scroll of -10
				// with 32-pixel tiles gives remainder 22 and interX=-32.
				int interX = xaa - (xRem < 0 ? widthb + xRem : xRem);
				int interY = yaa - (yRem < 0 ? heightb + yRem : yRem);

				int xx = x - interX;
				int yy = y - interY;

				// offset for taking into account wrapping when coordinates are
				// negative
				int xOffW = hasFlag(sprite, 273) && interX < 0 ? (interX
						% t[7])
						+ t[7] : interX;
				int yOffW = hasFlag(sprite, 290) && interY < 0 ? (interY
						% t[8])
						+ t[8] : interY;

				// xMod/yMod locate the ring buffer's origin; delta/epsilon are the distances to
				// its right and bottom edges, where the sprite is split into up to four pieces.
				int xMod = xOffW % t[7];
				int yMod = yOffW % t[8];
				int delta = t[7] - xMod;
				int epsilon = t[8] - yMod;

				{
					Graphics g2 = layerGraphics[sprite][0];
					SpriteSheet.setScreenSize(layerData[sprite][7], layerData[sprite][8]);
					int clipX = GfxUtil.getClipX(g2);
					int clipY = GfxUtil.getClipY(g2);
					int clipW = GfxUtil.getClipWidth(g2);
					int clipH = GfxUtil.getClipHeight(g2);
					// A forced draw makes one pass with no rectangle; otherwise one pass per
					// recorded dirty rectangle, skipping those the sprite misses.
					int limit = dirty ? 1 : dirtyCount;
					int viewW = t[7];
					int viewH = t[8];
					int oldViewW = GfxUtil.getViewWidth();
					int oldViewH = GfxUtil.getViewHeight();
					SpriteSheet.setScreenSize(viewW, viewH);
					int left = xx + e;
					int top = yy + f;
					int right = left + g;
					int bottom = top + o;

					for (int centreY = 0; centreY < 1; centreY++) {
						for (int centreX = 0; centreX < 1; centreX++) {
							int cellLeft = left;
							int cellTop = top;
							int cellRight = right;
							int cellBottom = bottom;

							if (cellLeft <= viewW && cellBottom >= 0
									&& cellRight >= 0 && cellTop <= viewH) {

								for (int ii = limit; ii-- != 0;) {

									int[] l = null;
									if (!dirty) {
										l = dirtyRects[sprite][ii];
										// Dirty rectangles are in buffer coordinates; shifting by
										// the ring origin and wrapping by the buffer size puts
										// them in the sprite's coordinates.
										int im = l[0] - xMod;
										if (l[0] < xMod) {
											im += t[7];
										}
										if (cellLeft >= im + l[2]
												|| cellRight < im)
											continue;
										im = l[1] - yMod;
										if (l[1] < yMod) {
											im += t[8];
										}
										if (cellTop >= im + l[3]
												|| cellBottom < im)
											continue;
									}

									if (cellLeft < delta) {
										if (cellTop < epsilon) {

											paintRegion(g2, animation, frame,
												clip, xMod, yMod, delta, epsilon,
												xMod + cellLeft - e,
												yMod + cellTop - f, 0, 0, 0,
												clipX, clipY, clipW, clipH, l, dirty);
										}

										if (cellBottom >= epsilon && yMod != 0) {

											paintRegion(g2, animation, frame,
												clip, xMod, 0, delta, yMod,
												xMod + cellLeft - e,
												cellTop - f - epsilon, 0, 0, 0,
												clipX, clipY, clipW, clipH, l, dirty);
										}
									}

									if (cellRight >= delta && xMod != 0) {

										if (cellTop < epsilon) {

											paintRegion(g2, animation, frame,
												clip, 0, yMod, xMod, epsilon,
												cellLeft - e - delta,
												yMod + cellTop - f, 0, 0, 0,
												clipX, clipY, clipW, clipH, l, dirty);
										}

										if (cellBottom >= epsilon && yMod != 0) {

											paintRegion(g2, animation, frame,
												clip, 0, 0, xMod, yMod,
												cellLeft - e - delta,
												cellTop - f - epsilon, 0, 0, 0,
												clipX, clipY, clipW, clipH, l, dirty);
										}
									}
								}
							}
						}
					}

					GfxUtil.setClip(g2, clipX, clipY, clipW, clipH);
					SpriteSheet.setScreenSize(oldViewW, oldViewH);
					// Then reset the screen dimensions
					SpriteSheet.setScreenSize(GfxUtil.getScreenWidth(), GfxUtil.getScreenHeight());
				}

			}
		} else {
			animation.drawSprite(GfxUtil.graphics, frame, x - getOffsetX(sprite),
					y - getOffsetY(sprite), clip);
		}
		if (masterVolume != 100) {
			GfxUtil.setEffectsEnabled(false);
			GfxUtil.endEffect(18);
		}
	}

	public static void loadSprite(int sprite, byte[] tileHeader,
			byte[] tileMap, byte[] flagData, SpriteSheet tiles, int sizeMode) {
		defineSprite(sprite, tileHeader, tileMap, flagData, tiles, sizeMode,
				16, 1, 2, false);
	}


	public static void loadSpriteAt(int sprite, byte[] tileHeader,
			byte[] tileMap, byte[] flagData, SpriteSheet tileBitmap, int bitmapWidth, int arg6) {

		defineSprite(sprite, tileHeader, tileMap, flagData, tileBitmap,-1,16,bitmapWidth, arg6, false);

	}

	private static void defineSprite(int sprite, byte[] tileHeader,
			byte[] tileMap, byte[] flagData, SpriteSheet tileBitmap, int sizeMode, int modeC, int modeD, int modeE, boolean useAlt) {
		byte[] packed = flagData;
		// Does nothing until initBuffers has run.
		if (layersInitialized) {

			allocSprite(sprite, false);
			int[] t = layerData[sprite];
			t[18] = t[19] = 0;
			t[18] = configValues[0];
			t[19] = configValues[1];
			if (flagData != null) {
				// Pack four 2-bit flags into each byte
				int m = flagData.length >> 2;
				int w = flagData.length - (m << 2);
				packed = new byte[m + (w == 0 ? 0 : 1)];
				for (int qqq = m, ww = flagData.length - w - 1; qqq != 0;) {

					// Java evaluates the operands left to right, so the first read takes the
					// group's highest index and lands in bits 6-7; reordering the terms changes
					// the layout.
					packed[--qqq] = (byte) ((flagData[ww--] & 3) << 6
							| (flagData[ww--] & 3) << 4 | (flagData[ww--] & 3) << 2 | (flagData[ww--] & 3) << 0);

				}

				// Leftover entries fill the low bits of the last byte, highest index first: with
				// two left over, index 5 goes to bits 2-3 and index 4 to bits 0-1.
				for (int a = flagData.length - 1; w != 0; a--) {
					packed[m] |= (flagData[a] & 3) << ((w - 1) << 1);
					w--;
				}
			}
			layerMaps[sprite][0] = tileMap;
			layerMaps[sprite][1] = packed;

			t[2] = GfxUtil.readShort(tileHeader, 0);
			t[3] = GfxUtil.readShort(tileHeader, 2);
			t[5] = t[2] * configValues[2];
			t[6] = t[3] * configValues[5];

			layerSheets[sprite] = tileBitmap;
			if (sizeMode > -1) {


				int widthb = configValues[0];
				int heightb = configValues[1];

				if (sprite >= 0) {

					widthb = t[18];
					heightb = t[19];
				}

				// Buffer size is the view rounded down to a tile multiple plus one tile, plus
				// another if that leaves less than a tile of margin. A 240 view with 32-pixel
				// tiles gives 224+32=256, margin 16, so 288.
				t[7] = (widthb & ~configValues[4])
					+ configValues[2];
				t[8] = (heightb & ~configValues[7])
					+ configValues[5];

				if (t[7] - configValues[0] < configValues[2]) {
					t[7] += configValues[2];

				}
				if (t[8] - configValues[1] < configValues[5]) {
					t[8] += configValues[5];
				}

				// sizeMode equal to the layer allocates its own buffer (flag 64); any other
				// non-negative value shares the buffer of that layer, which must be defined
				// first; -1 means no buffer.
				if (sizeMode == sprite) {
					if (layerImages[sprite][0] == null
							|| layerImages[sprite][0].image.getWidth() != t[8]
							|| layerImages[sprite][0].image.getHeight() != t[7]) {
						try {
							layerImages[sprite][0] = ImageHolder.create(t[8], t[7]);

							layerGraphics[sprite][0] = layerImages[sprite][0].image.getGraphics();
						} catch (Exception ignored) {
						}
					}
					setFlag(sprite, 64, true);
				} else {
					layerImages[sprite][0] = layerImages[sizeMode][0];
					layerGraphics[sprite][0] = layerGraphics[sizeMode][0];
				}
				// Flag 4 marks a buffered layer; dirty-rect recording (flag 128) is set only on
				// the layer owning the buffer.
				setFlag(sprite, 4, true);
				if (hasFlag(sprite, 64)) {
					setFlag(sprite, 128, true);
				}
			}

			{
				// -1 means no tile range is cached, so the first paint fills the whole visible
				// range.
				t[9] = -1;
				t[10] = -1;
				t[11] = -1;
				t[12] = -1;
			}

			t[0] = 1;
			t[1] = 1;
			t[13] = 0;
			t[14] = 0;
			t[16] = 0;
			t[17] = 0;

			{
				// Mode 1 wraps the axis (flags 1/2), mode 0 clamps scrolling to the map (flags
				// 16/32).
				setFlag(sprite, 1, modeD == 1);
				setFlag(sprite, 16, modeD == 0);
				setFlag(sprite, 2, modeE == 1);
				setFlag(sprite, 32, modeE == 0);
			}
			{
				setFlag(sprite, 8, false);

			}
		}
	}

	public static final void paintSprite(Graphics g2, int layer) {
		paintLayer(g2, 0, 0, layer);
	}

	private static void paintLayer(Graphics g2, int offsetX, int offsetY,
			int layer) {
		if (!layersInitialized) {
			return;
		}
		if (layer == -1) {
			for (int i = 0; i < maxSprites; i++) {
				paintLayer(g2, offsetX, offsetY, i);
			}
		} else {

			// The view size is scaled by 100/masterVolume, e.g. 240 at 200 gives 120; masterVolume
			// is a divisor here and must be non-zero. A stored size of 0 falls back to the screen
			// size.
			int screenWidth = layerData[layer][18] * 100
					/ masterVolume;
			int screenHeight = layerData[layer][19] * 100
					/ masterVolume;

			if ((screenWidth) == 0) {
				layerData[layer][18] = configValues[0];
				screenWidth = layerData[layer][18];
			}
			if ((screenHeight) == 0) {
				layerData[layer][19] = configValues[1];
				screenHeight = layerData[layer][19];
			}
			int[] t = layerData[layer];
			// Painting requires fields 0 and 1 both equal to 1, which defineSprite sets.
			if (!(t[0] != 1 || t[1] != 1)) {
				int xx = t[13] + t[16];
				int yy = t[14] + t[17];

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
					int minXrep = xx >> (configValues[3]);
					int minYrep = yy >> configValues[6];
					int maxXrep = (xx + configValues[0]) >> configValues[3];
					int maxYrep = (yy + configValues[1]) >> configValues[6];

					int startY = 0, endY = 0, startX = 0, endX = 0;

					// Fields 9-12 cache the tile range already in the buffer (min column, min row,
					// max column, max row). Only rows newly exposed by the scroll are chosen; a
					// jump past the old range repaints all of it.
					if ((t[10]) != minYrep || (t[12]) != maxYrep) {
						if ((t[10]) >= minYrep && (t[12]) >= maxYrep) {
							if ((t[10]) > maxYrep) {
								startY = minYrep;
								endY = maxYrep;
							} else {
								startY = minYrep;
								endY = (t[10]) - 1;
							}
						} else if (t[12] < minYrep) {
							startY = minYrep;
							endY = maxYrep;
						} else {
							startY = t[12] + 1;
							endY = maxYrep;
						}

					}
					// New columns are painted only for rows the row update below will not cover,
					// so no tile is drawn twice.
					if ((t[9]) != minXrep || (t[11]) != maxXrep) {
						int rowCount = 0;

						if ((t[9]) >= minXrep && (t[11]) >= maxXrep) {
							if ((t[9]) > maxXrep) {
								startX = minXrep;
								endX = maxXrep;
							} else {
								startX = minXrep;
								endX = (t[9]) - 1;
							}

						} else if (t[11] < minXrep) {

							startX = minXrep;
							endX = maxXrep;
						} else {

							startX = t[11] + 1;
							endX = maxXrep;
						}

						rowCount = (maxYrep - minYrep);
						int rowStart = minYrep;
						if ((t[10]) != minYrep || (t[12]) != maxYrep) {
							if ((t[10]) >= minYrep && (t[12]) >= maxYrep) {

								rowCount -= endY - startY + 1;
								rowStart += (endY - startY) + 1;
							} else {
								rowCount -= (endY - startY) + 1;

							}

						}
						if (rowCount >= 0) {
							paintTiles(layerGraphics[layer][0], layer, startX, rowStart,
									endX - startX, rowCount, 0, 0);
						}
						// With the new range cached, the next frame paints only what scrolling
						// reveals; clearDirty sets it to -1 to force a full repaint.
						t[9] = minXrep;
						t[11] = maxXrep;
					}

					if ((t[10]) != minYrep || (t[12]) != maxYrep) {
						paintTiles(layerGraphics[layer][0], layer, minXrep, startY, maxXrep
								- minXrep, endY - startY, 0, 0);
						t[10] = minYrep;
						t[12] = maxYrep;
					}

					if (g2 != null) {

						// Without wrapping, the view is clamped to the map and the excess moves
						// the drawing offset instead. 273 is 1|16|256, and hasFlag is true if any
						// of those bits is set.
						if (!hasFlag(layer, 273)) {
							if (xx < 0) {
								offsetX -= xx;
								xx = 0;
							} else if (xx > t[5] - screenWidth) {

								offsetX -= xx - (t[5] - screenWidth);
								xx = t[5] - screenWidth;
							}
						} else {
							while (xx < 0) {
								xx += t[7];
							}
						}
						if (!hasFlag(layer, 290)) {
							if (yy < 0) {
								offsetY -= yy;
								yy = 0;
							} else if (yy > t[6] - screenHeight) {

								offsetY -= yy - (t[6] - screenHeight);
								yy = t[6] - screenHeight;
							}
						} else {
							while (yy < 0) {
								yy += t[8];
							}
						}

						// The buffer is a ring, so the view may straddle its right or bottom edge.
						// With a 288-wide buffer, scroll x 200 and a 240 view, startx=200 and
						// endx=152, giving pieces 88 and 152 wide; when both axes wrap the view is
						// drawn in four pieces.
						int startx = xx % t[7];
						int starty = yy % t[8];
						int endx = (xx + screenWidth) % t[7];
						int endy = (yy + screenHeight) % t[8];

						// Each piece narrows the clip, so the caller's clip is restored before
						// every piece and at the end.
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
						int qx = xx >> configValues[3];
						int qy = yy >> configValues[6];

						// 240 pixels over 32-pixel tiles is 7 whole tiles plus a remainder, so 8;
						// the offset below is the scroll's position inside the first tile, e.g.
						// scroll x 100 gives 96-100=-4.
						int cols = screenWidth >> configValues[3];
						cols = (cols << configValues[3]) < screenWidth ? cols + 1
								: cols;// smallest tile count covering the width
						int rows = screenHeight >> configValues[6];
						rows = (rows << configValues[6]) < screenHeight ? rows + 1
								: rows;

						paintTiles(g2, layer, qx, qy, cols, rows,
								(qx << configValues[3]) - xx + offsetX,
								(qy << configValues[6]) - yy + offsetY);
					}
				}
			}

		}
	}

	public static void paintCell(Graphics g2, int sprite, int celx, int cely,
			int x, int y) {
		int a = readCell(sprite, 0, celx, cely);
		// CELL_END marks an empty cell.
		if (a == CELL_END) {
			return;
		}
		SpriteSheet b = layerSheets[sprite];
		int d = mirrorX(sprite, cely);
		int c = layerMaps[sprite][1] == null ? 0
				: (readCell(sprite, 1, celx, d));

		if (b.getFrameCount() == 0) {
			b.drawCellDirect(g2, a, x, y, c);
		} else {
			int ee = x;
			int ff = y;
			if ((c & 1) != 0) {
				ee += configValues[2];
			}
			if ((c & 2) != 0) {
				ff += configValues[5];
			}
			if ((c & 4) != 0) {
				if ((c & 1) != 0) {
					ee -= configValues[5];
				} else {
					ee += configValues[5];
				}
			}

			b.drawSprite(g2, a, ee, ff, c);
		}
	}

	public static final int getBaseWidth() {
		return layerData[1][2];
	}

	private static final int readCell(int sprite, int a, int b, int c) {
		return a == 1 ? readLayerCell(sprite, a, b, c, false) : readLayerCell(sprite, a, b, c, true);
	}

	public static final int getPixelWidth(int sprite) {
		return layerData[sprite][5];
	}

	public static final int getPixelHeight(int sprite) {
		return layerData[sprite][6];
	}

	public static void clearDirty(int sprite) {
		if (!layersInitialized) {
			return;
		}
		if (layersInitialized) {

			layerData[sprite][9] = -1;
			layerData[sprite][10] = -1;
			layerData[sprite][11] = -1;
			layerData[sprite][12] = -1;
		}
	}

	private static void paintTileClipped(Graphics g2, int sprite, int cx,
			int dx, int xx, int yy, int refx, int refy, int clipX, int clipY,
			int clipW, int clipH) {

		// Skip drawing if it is not within the bounds of the current clip
		if (!(refx > clipX + clipW || refy > clipY + clipH
				|| refx + xx < clipX || refy + yy < clipY)) {
			GfxUtil.clipRect(g2, refx, refy, xx, yy);
			// Draw the stored layer image to the destination
			GfxUtil.drawImage(g2, layerImages[sprite][0], (dx - refy
					+ GfxUtil.getViewHeight() - layerData[sprite][8]), (refx - cx),
					20, false);
		}
	}

	private static void paintRegion(Graphics g2, Object sheet, int frame,
			int clip, int regionX, int regionY, int regionW, int regionH,
			int x, int y, int unused1, int unused2, int unused3, int clipX,
			int clipY, int clipW, int clipH, int[] rect, boolean dirty) {
		// Starts from the saved clip each call so narrowing from a previous piece does not carry
		// over.
		GfxUtil.setClip(g2, clipX, clipY, clipW, clipH);
		GfxUtil.clipRect(g2, regionX, regionY, regionW, regionH);
		if (!dirty) {
			GfxUtil.clipRect(g2, rect[0], rect[1], rect[2], rect[3]);
		}
		((SpriteSheet) sheet).drawFrame(g2, frame, x, y, clip);
	}

	private static void paintTiles(Graphics g2, int sprite, int x, int dx,
			int x2, int yy, int destX, int destY) {
		boolean loopXY = hasFlag(sprite, 4);
		boolean loopX = hasFlag(sprite, 1);
		boolean loopY = hasFlag(sprite, 2);
		int totalColumns = layerData[sprite][2];
		int totalRows = layerData[sprite][3];
		int increaseX = configValues[2];
		int increaseY = configValues[5];
		int maxAllowed = totalColumns * totalRows;
		if (loopXY) {
			SpriteSheet.setScreenSize(layerData[sprite][7],
					layerData[sprite][8]);
		}
		if (loopXY) {
			// Buffered layers draw into a ring: the destination is the tile's pixel position
			// modulo the buffer size, kept non-negative.
			destX += (x << configValues[3])
					% layerData[sprite][7];
			destY += (dx << configValues[6])
					% layerData[sprite][8];
			if (destX < 0) {
				destX += layerData[sprite][7];
			}
			if (destY < 0) {
				destY += layerData[sprite][8];
			}
		}
		if (loopX) {
			while (x < 0) {
				x += totalColumns;
			}
			while (x >= totalColumns) {
				x -= totalColumns;
			}
		} else if (!hasFlag(sprite, 16)) {
			// Columns left of 0 are skipped by moving the destination right one tile width per
			// missing column and shortening the span.
			if (x < 0) {
				destX -= x
						* increaseX;
				x2 += x;
				x = 0;
				if (loopXY && destX >= layerData[sprite][7]) {
					destX = 0;
				}
			}
			// Clips the span so it ends at the last column at most. A span lying wholly before
			// or past the map is left negative and nothing is painted.
			if (x + x2 >= totalColumns) {
				x2 = totalColumns - x
						- 1;
			}

			if (x2 < 0) {
				// The early return must restore the screen size that was changed for buffered
				// layers above.
				SpriteSheet.setScreenSize(GfxUtil.getScreenWidth(), GfxUtil.getScreenHeight());
				return;
			}
		}
		if (loopY) {
			while (dx < 0) {
				dx += totalRows;
			}

			while (dx >= totalRows) {
				dx -= totalRows;
			}
		} else if (!hasFlag(sprite, 32)) {
			if (dx < 0) {
				destY -= dx
						* increaseY;

				yy += dx;
				dx = 0;
				if (loopXY && destY >= layerData[sprite][8]) {
					destY = 0;
				}
			}
			if (dx + yy >= totalRows) {
				yy = totalRows - dx
						- 1;
			}

			if (yy < 0) {
				SpriteSheet.setScreenSize(GfxUtil.getScreenWidth(), GfxUtil.getScreenHeight());
				return;
			}
		}

		int screenx2 = destX;
		int screeny2 = destY;
		int oX = destX;
		int oY;
		for (oY = destY; (yy--) >= 0;) {
			oX = destX;
			int li = x2;
			// Both loops run span+1 times because the test is (n--) >= 0, so the column and row
			// spans are the last column and row offsets, not counts; a span of 0 paints one column.
			for (int si = x; (li--) >= 0;) {
				int g = si + dx * totalColumns;
				int v;
				if (g < maxAllowed
						&& (v = readMapValue(sprite, 0, g, true)) != CELL_END
						) {

					int z = layerMaps[sprite][1] == null ? 0
							: (readMapValue(sprite, 1, g, false));

					if (masterVolume != 100) {
						GfxUtil.beginEffect(18);
						GfxUtil.setEffectParam(18, 1, masterVolume);
						GfxUtil.setEffectsEnabled(true);
					}

					if (layerSheets[sprite].getFrameCount() == 0) {
						layerSheets[sprite].drawCellSized(g2, v, oX, oY, z,
							configValues[2], configValues[5]);
					} else {
						int eee = oX;
						int fff = oY;
						// Bit 4 swaps the axes, bit 1 mirrors horizontally and bit 2 vertically;
						// the draw position moves by a tile size to match, so the tile stays in
						// its cell.
						if ((z & 4) != 0) {
							if ((z & 1) != 0 && (z & 2) != 0) {
								fff += increaseX;
							} else if (((z & 1) != 0)) {
								eee += increaseY;
								fff += increaseX;
							} else if (!((z & 2) != 0)) {
								eee += increaseY;
							}
						} else {
							if ((z & 1) != 0) {
								eee += increaseX;
							}
							if ((z & 2) != 0) {
								fff += increaseY;
							}
						}
						layerSheets[sprite].drawSprite(g2, v, eee,
								fff, z);
					}
					if (masterVolume != 100) {
						GfxUtil.setEffectsEnabled(false);
						GfxUtil.endEffect(18);
					}

				}

				oX += increaseX;
				if ((++si) >= totalColumns) {
					if (loopX) {
						si = 0;
					} else {
						break;
					}

				}
				// Onscreen X
				if (loopXY && oX >= layerData[sprite][7]) {
					oX = 0;
				}

			}
			oY += increaseY;
			if ((++dx) >= totalRows) {
				if (loopY) {
					dx = 0;
				} else {
					break;
				}
			}
			// Onscreen Y

			if (loopXY && oY >= layerData[sprite][8]) {
				oY = 0;
			}
		}

		// Records what was just painted as up to four rectangles, split where the painted area
		// wrapped past the buffer's right or bottom edge; drawSpriteClipped repaints only where
		// these overlap. Each layer holds maxRects entries and paintLayer resets dirtyCount.
		if (hasFlag(sprite, 128)) {
			int boundX = oX > screenx2 ? oX
				: layerData[sprite][7];

			oX = oX > screenx2 ? 0 : oX;
			int boundY = oY > screeny2 ? oY
				: layerData[sprite][8];

			oY = oY > screeny2 ? 0 : oY;
			for (int i = 0; i < 4; i++) {
				if ((i == 1 || i == 3) && oX == 0) {
					continue;
				}
				if ((i == 2 || i == 3) && oY == 0) {
					continue;
				}
				int[] rect = dirtyRects[sprite][dirtyCount];
				rect[0] = i == 0 || i == 2 ? screenx2 : 0;
				rect[1] = i == 0 || i == 1 ? screeny2 : 0;
				rect[2] = i == 0 || i == 2 ? boundX - screenx2 : oX;
				rect[3] = i == 0 || i == 1 ? boundY - screeny2 : oY;
				dirtyCount++;
			}
		}
		SpriteSheet.setScreenSize(GfxUtil.getScreenWidth(), GfxUtil.getScreenHeight());
	}

	/**
	 * A channel counts as playing while its player is STARTED or a sound is pending on it.
	 */
	private static boolean isPlaying(int a, boolean b) {
		boolean playing;
		if (!soundEnabled) {
			playing = false;
		} else if (a < channelCount && (players[a] != null || pendingSound[a] != -1)) {
			playing = true;
			if (players[a] != null && players[a].getState() != Player.STARTED
					&& pendingSound[a] == -1) {
				playing = false;
			} else if (stopping[a]) {
			}
		} else {
			playing = false;
		}
		return playing;
	}



	public static void releaseChannel(int a) {
		allocSprite(a, true);
	}



	/**
	 * Undoes the mirroring applied in setScrollPosition.
	 */
	public static final int getOffsetY(int layer) {
		return hasFlag(layer, 8) ? layerData[layer][6]
				- configValues[1] - layerData[layer][14] : layerData[layer][14];
	}

	public static final int getOffsetX(int layer) {
		return layerData[layer][13];
	}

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


	public static final void setMasterVolume(int a) {
		masterVolume = a;
	}

	/**
	 * Level scaled by volumeScale: level 50 with scale 100 gives 50. Returns 0 when sound is off,
	 * there is no player, or the control fails.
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
	 * Channel 0 slot 3 starts at 21; channel 1 slot 0 at 70.
	 */
	private static final int slotOffset(int channel, int slot) {
		return (channel * 10 + slot) * 7;
	}

	private static void updatePlayers() {
		// Both run() and tickEvents call this; a pass is skipped while another has updating set.
		if (!soundEnabled || updating) {
			return;
		}
		updating = true;


		for (int a = 0; a < channelCount; a++) {
			try {
				if (players[a] != null && !isPlaying(a, true)) {
					stopAndRelease(a);
				}
			} catch (Exception ignored) {
			}
			// Events are taken only when no fade or stop is running, so queued events wait for the
			// current fade.
			if (!fadeActive[a]
					&& !stopping[a]
					&& GfxUtil.now()
					- playStartTime[a] > 0L
					) {
				int[] buf = eventBuffer;
				// Slot 7 holds the count before dequeueing, so the switch runs only when an event
				// was read. Slot 0 is the type, 1 the sound, 2 the param, 3 the volume, 4 the
				// loops, 6 the fade duration.
				buf[7] = queueCount[a];
				if (queueCount[a] > 0) {
					// Read events data if events are available
					System.arraycopy(eventQueue,
						slotOffset(a, queueHead[a]),
						buf, 0, 7);
					queueHead[a] = wrap(queueHead[a] + 1);
					queueCount[a]--;
				}
				if (eventBuffer[7] > 0) {
					try {
						switch (eventBuffer[0]) {
							case 0:
								startPlayer(a, eventBuffer[1]);
								break;
							case 1:
								stopAndRelease(a);

								break;
							case 2:
								stopAndRelease(a);
								// With a fade duration the sound starts at 0 and fades up to the
								// requested volume; otherwise the volume is stored as given.
								int volume = eventBuffer[6] == 0 ? eventBuffer[3] : 0;
								int sound = eventBuffer[1];
								int param = eventBuffer[2];
								int loops = eventBuffer[4];
								if (GfxUtil.muted) {
									pendingSound[a] = -1;
								} else {
									startPlayer(a, sound);

									if (!GfxUtil.muted) {
										// Only a player startPlayer left prefetched (state 1) is
										// started; otherwise the pending mark is just cleared.
										if (playerState[a] == 1
												&& players[a] != null) {
											// Player.setLoopCount(-1) loops forever, so a loop
											// count of 0 here means endless.
											if (loops == 0) {
												players[a].setLoopCount(-1);
											} else {
												players[a]
														.setLoopCount(loops);
											}
											players[a].start();
											pendingSound[a] = -1;
											playerState[a] = 2;
											channelVolume[a] = volume;
											loopCount[a] = loops;
											channelParam[a] = param;
											currentSound[a] = sound;
											playStartTime[a] = GfxUtil.now();
										} else {
											pendingSound[a] = -1;
										}
									}
								}

								if (volume == 0 && (eventBuffer[6] != 0)) {
									startFade(2,
											a, eventBuffer[3], eventBuffer[6]);
								}
								break;
							case 3:
								startFade(3, a, 0,
										eventBuffer[6]);
								stopping[a] = true;

								break;
							case 4:
								startFade(4, a, 0,
										eventBuffer[6]);
								stopping[a] = true;
								break;
							case 5:
								if (!stopping[a]) {
									startFade(5, a, 0,
											eventBuffer[6]);
								}
								break;
							case 6:
								if (!stopping[a]) {
									startFade(7, a,
											targetVolume[a], eventBuffer[6]);
								}
								break;

							default:
								break;
						}
					} catch (Exception ignored) {
					}
				}
			}
			elapsedTime += GfxUtil.frameTime;
			if (!(elapsedTime >= 0)) {
				continue;
			}
			int time = elapsedTime;
			elapsedTime = 0;

			long mediaTime = getMediaTime(currentSound[a]);
			// Media time is in microseconds, hence time*1000.
			if (mediaTime >= 0L && mediaTime <= time * 1000) {
				mediaTimeDue[a] = true;
			}

			int varEE = a << 2;
			int fadeType = volumeFade[varEE];
			try {
				isPlaying(a, true);
			} catch (Exception ignored) {
				continue;
			}

			// Volume fade
			if (fadeType != 0 && fadeType != 1) {
				boolean falling = volumeFade[varEE + 3] >= volumeFade[varEE + 1];
				int targV = volumeFade[varEE + 1];
				int startV = volumeFade[varEE + 3];
				int currV;
				try {
					currV = getVolumePercent(a);
					currentTime = GfxUtil.now();
					int duration = volumeFade[varEE + 2];
					if (duration == 0) {
						currV = targV;
					} else {
						// WAV fade-outs step down 2 per pass instead of interpolating.
						if (fadeType == 3
								&& GfxUtil.getMimeType(soundTypes[currentSound[a]])
										.compareTo("audio/x-wav") == 0) {
							currV -= 2;
						} else {
							// Linear fade: from 100 to 0 over 1000 ms, 250 ms in gives 75; the
							// clamp below keeps it from passing the target.
							currV = (int) (startV + (targV - startV)
									* (currentTime - fadeStart[a]) / duration);
						}
						if (falling && currV < targV || !falling && currV > targV) {
							currV = targV;
							channelVolume[a] = currV;
						}
					}
				} catch (Exception ignored) {
					currV = targV;
					channelVolume[a] = currV;
				}
				// Type 7 resumes a paused player and becomes an immediate type 2 fade to the same
				// target.
				if (fadeType == 7) {
					if (playerState[a] == 3) {
						try {
							if (playerState[a] == 3 && players[a] != null) {
								players[a].start();
								playerState[a] = 2;
							}
						} catch (Exception ignored) {
						}
					}
					int newTarget = volumeFade[varEE + 1];
					if (soundEnabled) {
						startFade(2, a, newTarget, 0);
						targetVolume[a] = newTarget;
					}
				}
				// At the target: type 2 marks the player started, 3 and 4 stop and release it, 5
				// pauses it; the fade is then cleared.
				if (falling && currV <= targV || !falling && currV >= targV) {
					switch (fadeType) {
						case 2:
							playerState[a] = 2;
							break;
						case 3:
						case 4:
							try {
								if (players[a] != null) {
									stopAndRelease(a);
									loopCount[a] = 1;
									playerState[a] = 1;
									playStartTime[a] = 0L;
								}
								stopping[a] = false;
							} catch (Exception ignored) {
							}
							break;
						case 5:
							try {
								if (players[a] != null) {
									players[a].stop();
									playerState[a] = 3;
								}
							} catch (Exception ignored) {
							}
							break;
						default:
							break;
					}
					startFade(0, a, 0, 0);
					fadeActive[a] = false;
				}
			}

			// Panning
			int panType = panEvents[varEE];
			if (panType != 0 && panType != 1) {
				int target = panEvents[varEE + 1];
				int pan = -1;
				try {
					pan = getPanPosition(a);
					int step = 1 > panEvents[varEE + 2] * time / 1000 ? 1
							: panEvents[varEE + 2] * time / 1000;
					pan = -1 < target ? (target < step - 1 ? target : step - 1)
							: (target > -1 - step ? target : -1 - step);
					applyPan(a);
				} catch (Exception ignored) {
					setPanEvent(0, a);
				}
				if (pan < 0 || (pan - target < 0 ? -(pan - target) : pan - target) < 500) {
					setPanEvent(1, a);
				}
			} else if (mediaTimeDue[a] && panType == 1) {
				try {
					int target = panEvents[varEE + 1];
					getPanPosition(a);
					if ((-1 - target < 0 ? -(-1 - target) : -1 - target) >= 500) {
						applyPan(a);
					}
				} catch (Exception ignored) {
				}
			}

			// Playback rate
			int rateType = rateEvents[varEE];
			if (rateType != 0 && rateType != 1) {
				boolean falling = rateEvents[varEE + 3] >= rateEvents[varEE + 1];
				int targR = rateEvents[varEE + 1];
				int startR = rateEvents[varEE + 3];
				int currR;
				try {
					currentTime = GfxUtil.now();
					int duration = rateEvents[varEE + 2];
					if (duration == 0) {
						currR = targR;
					} else {
						currR = (int) (startR + (targR - startR)
								* (currentTime - rateStart[a]) / duration);
					}
					if (falling && currR < targR || !falling && currR > targR) {
						currR = targR;
					}
				} catch (Exception ignored) {
					currR = targR;
				}
				if (players[a] != null) {
					RateControl control = (RateControl) players[a]
							.getControl("RateControl");
					if (control != null) {
						control.setRate(currR);
					}
				}
				if (falling && currR <= targR || !falling && currR >= targR) {
					rateActive[a] = false;
				}
			}
			mediaTimeDue[a] = false;
		}

		updating = false;
	}

	public static void initBuffers(int screenw, int hres, int ignored,
			int temp) {


		configValues = new int[8];


		layerData = new int[maxSprites][layerFieldCount];

		layerImages = new ImageHolder[maxSprites][1];

		layerGraphics = new Graphics[maxSprites][1];

		layerMaps = new byte[maxSprites][2][];
		layerSheets = new SpriteSheet[maxSprites];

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

		dirtyRects = new int[maxSprites][maxRects][4];

		configValues[0] = screenw;
		configValues[1] = hres;


		layersInitialized = true;

	}

	private static void setFlag(int sprite, int flag, boolean b) {
		if (b) {
			layerData[sprite][15] |= flag;
		} else {
			layerData[sprite][15] &= ~flag;
		}
	}

	/**
	 * Buffer image and graphics survive unless the flag asks to drop them, so a shared buffer
	 * stays valid when a layer is redefined.
	 */
	private static void allocSprite(int sprite, boolean b) {
		if (!layersInitialized) {
			return;
		}
		layerData[sprite] = new int[layerFieldCount];
		if (b) {
			layerImages[sprite] = new ImageHolder[1];
			layerGraphics[sprite] = new Graphics[1];
		}
		layerMaps[sprite] = new byte[2][];
		layerSheets[sprite] = null;
	}

	static void tickEvents() {
		if (soundEnabled) {

			try {
				if (soundEnabled) {

					for (int sound = 0; sound < soundCount; sound++) {

						if (soundEnabled) {
							channels: for (int ch = 0; ch < channelCount; ch++) {
								if (currentSound[ch] == sound) {
									fadeActive[ch] = false;
									if (soundEnabled) {

										int eventNumber = queueCount[ch];
										int d2 = wrap(queueHead[ch] + eventNumber);

										// Skip if a fade-out is already queued
										for (int c = 0; c < eventNumber; c++) {
											if (eventQueue[slotOffset(ch,
												wrap(d2 - c - 1))] == 3) {
												continue channels;
											}
										}

										// Appends a type 3 fade-out with zero duration at the
										// tail.
										int i2 = slotOffset(ch, d2);
										eventQueue[i2] = 3;
										eventQueue[i2 + 1] = -1;
										eventQueue[i2 + 2] = -1;
										eventQueue[i2 + 3] = -1;
										eventQueue[i2 + 4] = -1;
										eventQueue[i2 + 5] = -1;
										eventQueue[i2 + 6] = 0;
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

	private static boolean hasFlag(int sprite, int flag) {
		return (layerData[sprite][15] & flag) != 0;
	}

	/**
	 * Flag 8 flips vertically: map height 640, screen 320, y=100 becomes 220; applying it twice
	 * returns the input.
	 */
	private static final int mirrorX(int layer, int x) {
		if (hasFlag(layer, 8)) {
			x = layerData[layer][6]
					- configValues[1] - x;
		}
		return x;
	}

	public static final void setScrollPosition(int layer, int x, int y) {
		layerData[layer][13] = x;
		layerData[layer][14] = mirrorX(layer, y);
		// Clamping keeps the view inside the map: a 640-pixel map with a 240 screen allows x from
		// 0 to 399.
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

	public final int seekFrame(int seq) {
		if (sequence < 0) {
			return -1;
		}
		// The frame wraps by the frame count, which must be non-zero.
		frameIndex = seq % getFrameCount();
		frameTick = 0;
		return frameIndex;
	}

	public final int getFrameIndex() {
		return frameIndex;
	}

	public final int getFrameDuration() {
		return animation == null || sequence == -1 ? -1
				: animation.getAnimFrameTime(sequence, frameIndex);
	}

	public final int getTransform() {
		return transform;
	}

	/**
	 * Releasing first means a new Player is always created; no player is made when the sound has
	 * no data, leaving state 0.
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
			// playerState: 0 none, 1 prefetched, 2 started, 3 paused by a type 5 fade.
			playerState[channel] = 1;
			currentSound[channel] = snd;
		}
	}

	/**
	 * With sound disabled, neither the player nor the state changes.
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
	 * Restarts only when the last run finished or another sequence is asked for. times is total
	 * plays: 3 gives repeatsLeft 2; -1 gives a negative count, which loops forever.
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

	public final void restartSequence(int sequence, int times, boolean b) {
		if (b) {
			// Switching to -1 first makes the next call restart even if the same sequence is
			// playing.
			startSequence(-1, 1);
		}
		startSequence(sequence, times);
	}

	public final void setAnimation(SpriteSheet animation) {
		this.animation = animation;
		if (animation != null) {
			startSequence(-1, -1);
		} else {
			sequence = -1;
		}
	}

	public final boolean isFinished() {
		// No sequence counts as finished; an endless loop never does.
		return sequence < 0 ? true : (repeatsLeft < 0 ? false : finished);
	}

	public void advance(int time) {
		final int seq = this.sequence;
		if (finished || seq < 0) {
			return;
		}
		int dur = getCurrentDuration();
		// A zero duration holds the current frame.
		if (dur == 0) {
			return;
		}

		// At most one frame step per call, and frameTick is checked before this call's time is
		// added, so a step shows one call after the duration is reached.
		if (frameTick >= dur) {
			frameTick -= dur;
			if (frameIndex < animation.getAnimFrameCount(seq) - 1) {
				frameIndex++;
			} else if (repeatsLeft == 0) {
				finished = true;
			} else {
				// Negative counts are never decremented, so the loop never ends.
				if (repeatsLeft > 0) {
					repeatsLeft--;
				}
				frameIndex = 0;
			}
		}
		frameTick += time;
	}

	public final void render() {
		// Nothing to render without a sequence
		if (sequence >= 0) {
			boolean g2Modified = false;
			// Effect 18 takes precedence; the pitch-only effect 12 is used only without a volume
			// override. Effects end only if this call began one.
			if (volumeOverride != -1 && volumeOverride != 100
					&& !GfxUtil.isEffectActive(18)) {
				g2Modified = true;
				GfxUtil.beginEffect(18);
				GfxUtil.setScale(volumeOverride);
				if (pitchOverride != -1) {
					GfxUtil.setEffectParam(18,2,pitchOverride);
				}
			} else if (pitchOverride != -1 && !GfxUtil.isEffectActive(12)) {
				g2Modified = true;
				GfxUtil.beginEffect(12);
				GfxUtil.setEffectParam(12, 1, pitchOverride);
			}
			if (transform != -1) {
				// The palette is set on the shared sheet only for this draw and then restored,
				// so other users of the sheet see it unchanged.
				int oldTransform = animation.getCurrentPalette();
				animation.setCellType(transform);
				animation.drawCellAt(GfxUtil.graphics, sequence, frameIndex, originX, originY, flags);
				animation.setCellType(oldTransform);
			} else {
				animation.drawCellAt(GfxUtil.graphics, sequence, frameIndex, originX,  originY, flags);
			}
			if (g2Modified) {
				GfxUtil.endEffects();
			}
			}
	}

	@Override
	public void run() {


		// Polls every 40 ms until soundThread is set to null.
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

	private static final int CELL_END = 65535;
}
