import javax.microedition.lcdui.Graphics;

public final class SpriteSheet
{
   private static int savedTextPalette;
   private static int textWidth, textHeight;
   private static short[] lineBuffer;
   private static boolean hasTransparency;
   private static int boundsMinX;
   private static int boundsMinY;
   private static int boundsMaxX;
   private static int boundsMaxY;

   private static int[] slotCursor;
   private static int[] slotCapacity;

   // Per cache slot: key = (palette << 24) | cell, and the sheet owning the cached image
   public static int[][] slotKeys;
   public static SpriteSheet[][] slotOwners;

   // Scratch (temporary) buffers reused to reduce GC
   private static char[] charBuffer;
   private static boolean charBufferEnabled;
   private static boolean textPaletteLocked;

   // Buffer de pixeles
   private static int[] pixelBuffer;
   private static int[] pixelBuffer2;

   public static int screenWidth = 800;
   public static int screenHeight = 480;

   private static final int[] rotateTable = {0, 2, 1, 3, 5, 7, 4, 6};
   private static final int[] mirrorXTable = {1, 0, 3, 2, 6, 7, 4, 5};
   private static final int[] mirrorYTable = {2, 3, 0, 1, 5, 4, 7, 6};
   private static final int[] transposeTable = {4, 5, 6, 7, 3, 2, 1, 0};

   private static int[] tmpCoords = new int[4];

   private static boolean forceGc = true;

   private static char escapeChar = '|';

   private static int substringStart = -1;
   private static int substringEnd = -1;
   private static int maxChars = -1;

   // 0 = draw, 1 = only measure bounds
   private static int layoutMode = 0;

   // Frame parts
   private byte[] partFlags;
   private short[] partOffsetX;
   private short[] partOffsetY;
   private byte[] partPalette;
   private byte[] partTileBytes;
   private short[] partTileShorts;

   // Animations
   private byte[] animFrameCounts;
   private short[] animStart;
   private byte[] animTileBytes;
   private short[] animTileShorts;
   private byte[] animDurations;
   private short[] animOffsetXShorts;
   private short[] animOffsetYShorts;
   private byte[] animOffsetXBytes;
   private byte[] animOffsetYBytes;
   private byte[] animFlags;

   private short[][] cellMaps;
   private int activeCellMap;

   private byte[] pixelData;

   // Compact format: shared pixel data buffer, referenced by offset to save memory
   private int[] pixelDataOffsets;

   private int flags;

   private int[][][] paletteColors;
   private int maxPaletteCount;
   private int[] paletteCounts;
   private int[] paletteLengths;
   private int[] currentPalettes;

   private boolean hasTranslucency;
   private boolean hasPartialAlpha;

   private int lineHeight;
   private int lineGap;
   private int charGap;
   private int spaceWidth;
   private int ascent;

   private short[][] charMap;
   private short charMapModulo;

   private int extraFlags;
   private short decodeType;

   private int[] bitMask;
   private int[] bitShift;

   private ImageHolder[][] imageCache;
   private ImageHolder[][][] frameImages;

   private byte[] cellTypes;
   private byte[] cellLayers;
   private int[] cellColors;

   // Cuantas celdas (tiles) hay
   private int cellCount;
   private short[] cellOriginX;
   private short[] cellOriginY;
   private short[] cellWidth;
   private short[] cellHeight;

   // Datos de primitivas (formas geometricas)
   private short[] primitiveData;
   private short[] primitiveLookup;

   // Frames
   private byte[] partCountBytes;
   private short[] partCountShorts;
   private short[] frameStart;
   private byte[] frameBoundsBytes;
   private short[] frameBoundsShorts;
   private byte[] boundsTableBytes;
   private short[] boundsTableShorts;
   private short[] boundsTableStart;

   private int drawDepth = 0;
   private byte paletteLayers = 1;
   private int cacheSlot = -1;
   private int blendSource = -1;
   private int blendTarget = -1;
   private int blendResult = -1;
   private int alphaLevel = -1;
   private boolean reserved = false;
   private boolean underlineOn = false;
   private boolean italicOn = false;

   // 0..255 multiplicador (255 = 100%)
   private int textScale = -1;

   /**
    * Decodes a cell's pixel data into ARGB using the palette currently
    * selected for the cell's layer.
    * @param cellIndex index of the cell to decode
    * @return the shared pixel buffer, or null when there is no data or palette
    */
   private int[] decodePixels(int cellIndex)
   {
      if (this.pixelDataOffsets != null && this.pixelData != null)
      {
         int layer = this.getCellLayer(cellIndex);
         byte[] data = this.pixelData;
         int offset = this.getPixelDataOffset(cellIndex);
         int pixel = 0;
         int total = this.getCellWidth(cellIndex) * this.getCellHeight(cellIndex);
         // The packed 1-, 2- and 4-bit encodings write up to 7 pixels past the cell
         if (pixelBuffer == null || pixelBuffer.length < total + 7) pixelBuffer = new int[total + 7 > 40000 ? total + 7 : 40000];
         int[] palette = (int[]) this.getPalette(layer, this.currentPalettes[layer]);
         if (palette == null)
         {
            return null;
         }
         if (decodeType == 25840)
         {
            // Run-length: low bits index the palette, high bits hold the run
            while (pixel < total)
            {
               int value = data[offset++] & 0xff;
               int color = palette[value & bitMask[layer]];
               int run = value >> bitShift[layer];
               while (run-- >= 0)
               {
                  pixelBuffer[pixel++] = color;
               }
            }
         }
         else if (decodeType == 10225)
         {
            while (pixel < total)
            {
               int value = data[offset++] & 0xff;
               if (value > 127)
               {
                  int color = palette[data[offset++] & 0xff];
                  int run = value - 128;
                  while (run-- > 0)
                  {
                     pixelBuffer[pixel++] = color;
                  }
                  continue;
               }
               pixelBuffer[pixel++] = palette[value];
            }
         }
         else if (decodeType == 22258)
         {
            offset--;
            int out = -1;
            total--;
            if (-1 < total)
            {
               do
               {
                  offset++;
                  int count = data[offset];
                  if (count < 0)
                  {
                     count += 128;
                     do
                     {
                        out++;
                        offset++;
                        pixelBuffer[out] = palette[data[offset] & 0xff];
                        count--;
                     }
                     while (count > 0);
                  }
                  else
                  {
                     offset++;
                     int color = palette[data[offset] & 0xff];
                     do
                     {
                        out++;
                        pixelBuffer[out] = color;
                        count--;
                     }
                     while (count > 0);
                  }
               }
               while (out < total);
            }
         }
         else if (decodeType == 5632)
         {
            int bytes = (total + ((total & 1) == 0 ? 0 : 2)) >> 1;
            while (--bytes >= 0)
            {
               byte value = data[offset++];
               pixelBuffer[pixel++] = palette[value >> 4 & 0xf];
               pixelBuffer[pixel++] = palette[value & 0xf];
            }
         }
         else if (decodeType == 1024)
         {
            int bytes = (total + ((total & 3) == 0 ? 0 : 4)) >> 2;
            while (--bytes >= 0)
            {
               byte value = data[offset++];
               pixelBuffer[pixel++] = palette[value >> 6 & 3];
               pixelBuffer[pixel++] = palette[value >> 4 & 3];
               pixelBuffer[pixel++] = palette[value >> 2 & 3];
               pixelBuffer[pixel++] = palette[value & 3];
            }
         }
         else if (decodeType == 512)
         {
            int bytes = (total + ((total & 7) == 0 ? 0 : 8)) >> 3;
            while (--bytes >= 0)
            {
               byte value = data[offset++];
               pixelBuffer[pixel++] = palette[value >> 7 & 1];
               pixelBuffer[pixel++] = palette[value >> 6 & 1];
               pixelBuffer[pixel++] = palette[value >> 5 & 1];
               pixelBuffer[pixel++] = palette[value >> 4 & 1];
               pixelBuffer[pixel++] = palette[value >> 3 & 1];
               pixelBuffer[pixel++] = palette[value >> 2 & 1];
               pixelBuffer[pixel++] = palette[value >> 1 & 1];
               pixelBuffer[pixel++] = palette[value & 1];
            }
         }
         else if (decodeType == 22018)
         {
            while (--total >= 0)
            {
               pixelBuffer[pixel++] = palette[data[offset++] & 0xff];
            }
         }
         else if (decodeType == -23198)
         {
            // Alpha byte followed by palette index
            while (--total >= 0)
            {
               pixelBuffer[pixel++] = (data[offset++] & 0xff) << 24 | palette[data[offset++] & 0xff] & 0xffffff;
            }
         }
         return pixelBuffer;
      }
      return null;
   }

   /**
    * Converts a character to its glyph index using the internal character map.
    * Returns index `1` if the char is not found.
    * @param ch the character to look up
    * @return the glyph index in the sprite sheet
    */
   private int charToGlyph(int ch)
   {
      short glyph;
      if (this.charMap == null)
      {
         GfxUtil.log("ERROR: _pMapCharInt and _pMapCharShort are null!!! Did you set the Char Map?");
         glyph = 0;
      }
      else
      {
         int bucket = ch % this.charMapModulo;
         if (this.charMap[bucket][0] == ch)
            glyph = this.charMap[bucket][1];
         else
         {
            int j = 2;
            int length = this.charMap[bucket].length;
            while (j < length && this.charMap[bucket][j] != ch)
            {
               j += 2;
            }
            glyph = j >= length ? 1 : this.charMap[bucket][j + 1];
         }
      }
      return glyph;
   }

   private final int glyphAdvance(int glyph)
   {
      return this.textScale >= 0 ? (this.getPartX(glyph, 0) * this.textScale) >> 8 : this.getPartX(glyph, 0);
   }

   private void ensureSlot(int slot)
   {
      if (this.imageCache == null)
      {
         this.imageCache = new ImageHolder[this.maxPaletteCount][];
      }
      if (this.imageCache[slot] == null)
      {
         this.imageCache[slot] = new ImageHolder[this.cellCount];
      }
   }

   private int findPrimitive(int id)
   {
      if (primitiveLookup != null)
      {
         for (int i = 0; i < primitiveLookup.length; i += 2)
         {
            if (primitiveLookup[i] == id)
            {
               return primitiveLookup[i + 1];
            }
         }
      }
      return -1;
   }

   /**
    * Returns the character offset where a line starts in the text.
    * @param aLines the lines array
    * @param aIdx which line
    * @return character offset into the text
    */
   public static final int getLineStart(short[] aLines, int aIdx)
   {
      return aLines[aIdx * 5 + 1];
   }

   // Puts an image into the shared cache slot, evicting the oldest entry
   private final void storeImage(int cellIndex, Object image)
   {
      if (this.cacheSlot >= 0 && this.imageCache[this.currentPalettes[0]][cellIndex] == null)
      {
         int cursor = slotCursor[this.cacheSlot];
         int key = slotKeys[this.cacheSlot][cursor];
         int palette = key >> 24;
         int cell = key & 0xffffff;
         if (key >= 0)
         {
            SpriteSheet owner = slotOwners[this.cacheSlot][cursor];
            if (owner != null)
            {
               owner.imageCache[palette][cell] = null;
            }
         }
         slotKeys[this.cacheSlot][cursor] = (cellIndex & 0xffffff) + (this.currentPalettes[0] << 24);
         slotOwners[this.cacheSlot][cursor] = this;
         slotCursor[this.cacheSlot] = (slotCursor[this.cacheSlot] + 1) % slotCapacity[this.cacheSlot];
         this.imageCache[this.currentPalettes[0]][cellIndex] = (ImageHolder) image;
      }
   }

   /**
    * Measures text dimensions (width and height) for a substring. Sets the
    * static `textWidth` and `textHeight` fields.
    * @param text the String to measure (null if chars used)
    * @param chars the char array to measure (null if text used)
    */
   private void measureText(String text, char[] chars)
   {
      if (text != null || chars != null)
      {
         textWidth = 0;
         textHeight = lineHeightScaled();
         int lineW = 0;
         boolean useString = text != null;
         int i = substringStart >= 0 ? substringStart : 0;
         int end = useString ? (substringEnd >= 0 ? substringEnd : text.length()) : (substringEnd >= 0 ? substringEnd : chars.length);
         boolean italic = this.italicOn;
         for (; i < end; i++)
         {
            char ch = useString ? text.charAt(i) : chars[i];
            if (ch == '\\')
            {
               i++;
               if ((useString ? text.charAt(i) : chars[i]) == '^')
               {
                  italic = !italic;
               }
            }
            else
            {
               int glyph;
               if (ch > ' ')
               {
                  glyph = this.charToGlyph(ch);
               }
               else
               {
                  if (ch == escapeChar) continue;
                  if (ch == ' ')
                  {
                     lineW += this.spaceWidthScaled();
                     continue;
                  }
                  if (ch == '\n')
                  {
                     if (lineW > textWidth) textWidth = lineW;
                     lineW = 0;
                     textHeight += this.lineGapScaled() + this.lineHeightScaled();
                     continue;
                  }
                  if (ch == '\u0001')
                  {
                     i++;
                     continue;
                  }
                  if (ch != '\u0002') continue;
                  i++;
                  glyph = useString ? text.charAt(i) : chars[i];
               }
               lineW += this.glyphAdvance(glyph) + this.charGapScaled();
               if (italic) lineW++;
            }
         }
         if (lineW > textWidth) textWidth = lineW;
         if (textWidth > 0) textWidth -= this.charGapScaled();
      }
   }

   /**
    * Draws a single cell at (x, y): primitives (rects, arcs, triangles, lines,
    * gradients), decoded or cached images, or only its bounds in layout mode.
    * @param graphics the Graphics context for drawing (null = measure only)
    * @param cellIndex index of the cell to draw
    * @param x screen X position for this cell
    * @param y screen Y position for this cell
    * @param flags transformation flags (mirror, transpose)
    * @param size cell width and height
    */
   private void drawCell(Graphics graphics, int cellIndex, int x, int y, int flags, int[] size)
   {
      int drawX = x;
      int drawY = y;
      int drawFlags = flags;
      int boundX = drawX;
      int boundY = drawY;

      if (this.activeCellMap >= 0)
      {
         cellIndex = this.cellMaps[this.activeCellMap][cellIndex] & 0xffff;
      }

      if (GfxUtil.isEffectActive(18) && GfxUtil.isScalingPositions())
      {
         int scaleX = GfxUtil.getScaleX();
         int scaleY = GfxUtil.getScaleY();
         drawX = x * scaleX / 100;
         drawY = y * scaleY / 100;
      }

      if (this.getCellType(cellIndex) == 0)
      {
         if ((flags & 1) == 0 || (flags & 2) == 0)
         {
            if ((flags & 1) != 0)
            {
               drawFlags = flags & ~1 | 2;
            }
            else if ((flags & 2) != 0)
            {
               drawFlags = flags & ~2 | 1;
            }
         }
         int oldX = drawX;
         if (GfxUtil.isEffectActive(18) && GfxUtil.getRotation() % GfxUtil.rotationStep != 0)
         {
            drawX = screenHeight - drawY - this.getCellExtent(cellIndex, 0);
         }
         else
         {
            drawX = screenHeight - drawY - this.getCellExtent(cellIndex, drawFlags);
         }
         drawY = oldX;
      }

      int srcW = size[0];
      int drawH;
      int srcH = drawH = size[1];
      int drawW = srcW;
      int rawH = drawH;
      int rawW = drawW;
      if ((drawFlags & 4) != 0)
      {
         int tmp = drawH;
         drawH = drawW;
         drawW = tmp;
      }
      if (this.getCellType(cellIndex) != 0 && graphics != null)
      {
         // Primitive drawing path: solid shapes, gradients, and lines
         if (GfxUtil.isEffectActive(18))
         {
            int scaleX = GfxUtil.getScaleX();
            int scaleY = GfxUtil.getScaleY();
            drawH = drawH * scaleX / 100;
            drawW = drawW * scaleY / 100;
         }
         int argb = this.getCellType(cellIndex) != 0 && this.cellColors != null ? this.cellColors[cellIndex] : 0;
         GfxUtil.setArgb(graphics, argb);
         switch (this.getCellType(cellIndex))
         {
            case 1:
            {
               drawW--;
               drawH--;
               if (GfxUtil.isEffectActive(12))
               {
                  GfxUtil.drawRectArgb(graphics, drawX, drawY, drawW, drawH, argb & 0xffffff | GfxUtil.getEffectParam(12, 1) << 24);
                  break;
               }
               GfxUtil.drawRect(graphics, drawX, drawY, drawW, drawH);
               break;
            }
            case 2:
            {
               if ((argb & 0xff000000) != 0xff000000 && (argb & 0xff000000) != 0)
               {
                  GfxUtil.setBlendColor(argb);
                  GfxUtil.fillRectBlended(graphics, drawX, drawY, drawW, drawH);
                  break;
               }
               if (GfxUtil.isEffectActive(12))
               {
                  GfxUtil.setBlendColor(argb | GfxUtil.getEffectParam(12, 1) << 24);
                  GfxUtil.fillRectBlended(graphics, drawX, drawY, drawW, drawH);
                  break;
               }
               GfxUtil.fillRect(graphics, drawX, drawY, drawW, drawH);
               break;
            }

            // Arc, outline or filled
            case 3:
            case 4:
            {
               int i = this.findPrimitive(cellIndex);
               if (i != -1)
               {
                  int startAngle = this.primitiveData[i];
                  int arcAngle = this.primitiveData[i + 1];
                  if ((flags & 1) != 0) startAngle = 90 - startAngle;
                  if ((flags & 2) != 0)
                  {
                     startAngle = -startAngle;
                     arcAngle = -arcAngle;
                  }
                  if ((flags & 4) != 0) startAngle -= 90;
                  if (this.getCellType(cellIndex) == 3)
                  {
                     GfxUtil.drawArc(graphics, drawX, drawY, drawW, drawH, startAngle, arcAngle);
                     break;
                  }
                  GfxUtil.fillArc(graphics, drawX, drawY, drawW, drawH, startAngle, arcAngle);
               }
               break;
            }

            // Triangle, outline or filled
            case 6:
            case 7:
            {
               int i = this.findPrimitive(cellIndex);
               if (i != -1)
               {
                  int x1 = this.primitiveData[i];
                  int y1 = this.primitiveData[i + 1];
                  int x2 = this.primitiveData[i + 2];
                  int y2 = this.primitiveData[i + 3];
                  if (GfxUtil.isEffectActive(18))
                  {
                     int scaleX = GfxUtil.getScaleX();
                     int scaleY = GfxUtil.getScaleY();
                     x1 = x1 * scaleX / 100;
                     y1 = y1 * scaleY / 100;
                     x2 = x2 * scaleX / 100;
                     y2 = y2 * scaleY / 100;
                  }
                  int originX = drawX;
                  int originY = drawY;
                  if ((flags & 1) != 0)
                  {
                     x1 = -x1;
                     x2 = -x2;
                     drawX += GfxUtil.abs(x1) > GfxUtil.abs(x2) ? GfxUtil.abs(x1) : GfxUtil.abs(x2);
                  }
                  if ((flags & 2) != 0)
                  {
                     y1 = -y1;
                     y2 = -y2;
                     drawY += GfxUtil.abs(y1) > GfxUtil.abs(y2) ? GfxUtil.abs(y1) : GfxUtil.abs(y2);
                  }
                  if ((flags & 4) != 0)
                  {
                     int maxDelta = GfxUtil.abs(y1) > GfxUtil.abs(y2) ? GfxUtil.abs(y1) : GfxUtil.abs(y2);
                     int ry = drawY - originY;
                     drawY = originY + (drawX - originX);
                     drawX = originX - ry + maxDelta;
                     int tx = x1;
                     x1 = -y1;
                     y1 = tx;
                     tx = x2;
                     x2 = -y2;
                     y2 = tx;
                  }
                  if (this.getCellType(cellIndex) == 6)
                  {
                     GfxUtil.drawLine(graphics, drawX, drawY, drawX + x1, drawY + y1);
                     GfxUtil.drawLine(graphics, drawX + x1, drawY + y1, drawX + x2, drawY + y2);
                     GfxUtil.drawLine(graphics, drawX, drawY, drawX + x2, drawY + y2);
                     break;
                  }
                  GfxUtil.fillTriangle(graphics, drawX, drawY, drawX + x1, drawY + y1, drawX + x2, drawY + y2);
               }
               break;
            }

            // Line across the cell
            case 8:
            {
               int x1 = drawX;
               int x2 = drawX + drawW;
               int y1 = drawY;
               int y2 = drawY + drawH;
               if ((flags & 1) != 0)
               {
                  x1 = x2;
                  x2 = drawX;
               }
               if ((flags & 2) != 0)
               {
                  y1 = y2;
                  y2 = drawY;
               }
               if ((flags & 4) != 0)
               {
                  int tmp = x1;
                  x1 = x2;
                  x2 = tmp;
               }
               GfxUtil.drawLine(graphics, x1, y1, x2, y2);
               break;
            }

            // Linear gradient between two colors
            case 9:
            {
               int i = this.findPrimitive(cellIndex);
               if (i != -1)
               {
                  int startColor = argb;
                  int endColor = this.primitiveData[i] & 0xffff | this.primitiveData[i + 1] << 16 & ~0xffff;
                  short direction = this.primitiveData[i + 2];
                  if ((flags & 1) != 0 && direction < 2)
                  {
                     startColor = endColor;
                     endColor = argb;
                  }
                  if ((flags & 2) != 0 && direction > 1)
                  {
                     int tmp = startColor;
                     startColor = endColor;
                     endColor = tmp;
                  }
                  int mode;
                  if (direction == 0) mode = 4;
                  else if (direction == 1) mode = 8;
                  else if (direction == 2) mode = 16;
                  else mode = 32;
                  if ((flags & 4) != 0)
                  {
                     if (mode == 4) mode = 16;
                     else if (mode == 8) mode = 32;
                     else if (mode == 16) mode = 8;
                     else if (mode == 32) mode = 4;
                  }
                  if (startColor >>> 24 == 255 && endColor >>> 24 == 255)
                  {
                     GfxUtil.fillGradient(graphics, drawX, drawY, drawW, drawH, startColor, endColor, mode);
                     break;
                  }
                  GfxUtil.fillGradientAlpha(graphics, drawX, drawY, drawW, drawH, startColor, endColor, mode);
               }
               break;
            }
            default:
               break;
         }
      }
      else
      {
         // Rotate drawing position for any angle
         if (GfxUtil.isEffectActive(18) && GfxUtil.getRotation() % GfxUtil.rotationStep != 0)
         {
            int angle = GfxUtil.getRotation();
            if ((drawFlags & 4) != 0)
            {
               drawFlags &= ~4;
               angle = GfxUtil.addAngle(angle, GfxUtil.toAngle(90));
            }
            GfxUtil.computeRotatedBounds(GfxUtil.cos(angle), GfxUtil.sin(angle), drawH, drawW, tmpCoords);
            int rotW = tmpCoords[0];
            int rotH = tmpCoords[1];
            int pivotOffsetX = drawH - GfxUtil.getPivotX();
            int pivotY = GfxUtil.getPivotY();
            int scaledPivotX = pivotOffsetX * GfxUtil.getScaleX() / 100;
            int scaledPivotY = pivotY * GfxUtil.getScaleY() / 100;
            drawH = drawH * GfxUtil.getScaleX() / 100;
            drawW = drawW * GfxUtil.getScaleY() / 100;
            int scaledRotW = rotW * GfxUtil.getScaleX() / 100;
            int scaledRotH = rotH * GfxUtil.getScaleX() / 100;
            GfxUtil.rotatePoint(angle, (drawH >> 1) - scaledPivotX, (drawW >> 1) - scaledPivotY, tmpCoords);
            drawX += tmpCoords[0] - scaledRotW / 2 + scaledPivotX;
            drawY += tmpCoords[1] - scaledRotH / 2 + scaledPivotY;
         }
         if (layoutMode == 1)
         {
            if ((drawFlags & 4) != 0)
            {
               int tmp = srcW;
               srcW = srcH;
               srcH = tmp;
            }
            if (GfxUtil.isEffectActive(18))
            {
               int scaleX = GfxUtil.getScaleX();
               int scaleY = GfxUtil.getScaleY();
               srcW = srcW * scaleX / 100;
               srcH = srcH * scaleY / 100;
            }
            // Markers are centred on their position
            if (this.getCellType(cellIndex) == 5)
            {
               boundX = x - (srcW >> 1);
               boundY = y - (srcH >> 1);
            }
            if (boundX < boundsMinX) boundsMinX = boundX;
            if (boundY < boundsMinY) boundsMinY = boundY;
            if (boundX + srcW > boundsMaxX) boundsMaxX = boundX + srcW;
            if (boundY + srcH > boundsMaxY) boundsMaxY = boundY + srcH;
         }
         else if (drawH > 0 && drawW > 0 && (!GfxUtil.isClipped(graphics) || isVisible(graphics, x, y, drawW, drawH)))
         {
            ImageHolder image = null;
            if ((this.flags & 0x1000008) != 0)
            {
               if (this.imageCache != null && this.imageCache[this.currentPalettes[0]] != null)
               {
                  image = this.imageCache[this.currentPalettes[0]][cellIndex];
               }
               boolean translucent = this.hasTranslucency;
               if (image == null)
               {
                  int[] pixels = this.decodePixels(cellIndex);
                  if (pixels == null)
                  {
                     return;
                  }
                  if (GfxUtil.transformEnabled && GfxUtil.getTransformMode() != 0)
                  {
                     boolean transformed = false;
                     if (GfxUtil.transformEnabled && GfxUtil.getTransformMode() != 0)
                     {
                        // Invoke the pixel transform and draw its output directly
                        pixels = GfxUtil.transformRegion(graphics, pixels, drawX, drawY, rawW, rawH, transposeTable[flags & 7] | flags & ~7, translucent, this.hasPartialAlpha, true);
                        if (pixels == null)
                        {
                           return;
                        }
                        translucent = GfxUtil.lastTranslucent;
                        drawFlags = 0;
                        drawX = GfxUtil.lastX;
                        drawY = GfxUtil.lastY;
                        drawH = GfxUtil.lastWidth;
                        drawW = GfxUtil.lastHeight;
                        rawH = drawH;
                        rawW = drawW;
                        GfxUtil.drawRgbEx(graphics, pixels, 0, rawH, drawX, drawY, rawH, rawW, translucent, translucent, 0, -1, false);
                        transformed = true;
                     }
                     // Create image from the pixels and cache it
                     if (this.cacheSlot >= 0)
                     {
                        if (this.imageCache == null)
                        {
                           this.imageCache = new ImageHolder[this.maxPaletteCount][];
                           for (int j = 0; j < this.maxPaletteCount; j++)
                           {
                              this.imageCache[j] = new ImageHolder[this.cellCount];
                           }
                        }
                        ImageHolder created;
                        if (!transformed)
                        {
                           int[] rotated = new int[drawH * drawW];
                           int cols = drawW;
                           int rows = drawH;
                           if ((drawFlags & 4) != 0)
                           {
                              cols = drawH;
                              rows = drawW;
                           }
                           for (int row = 0; row < cols; row++)
                           {
                              for (int col = 0; col < rows; col++)
                              {
                                 rotated[rows - col - 1 + row * rows] = pixels[row + cols * col];
                              }
                           }
                           if ((drawFlags & 4) != 0)
                              created = GfxUtil.fromPixels(rotated, drawW, drawH);
                           else
                              created = GfxUtil.fromPixels(rotated, drawH, drawW);
                        }
                        else if ((drawFlags & 4) != 0)
                        {
                           created = GfxUtil.fromPixels(pixels, drawW, drawH);
                        }
                        else
                        {
                           created = GfxUtil.fromPixels(pixels, drawH, drawW);
                        }
                        this.storeImage(cellIndex, created);
                        if (transformed || created == null)
                        {
                           return;
                        }
                        if (rotateTable[drawFlags & 7] == 0)
                        {
                           GfxUtil.drawImage(graphics, created, drawX, drawY, 20, false);
                           return;
                        }
                        if ((drawFlags & 4) != 0)
                        {
                           GfxUtil.drawRegion(graphics, created, 0, 0, drawW, drawH, rotateTable[drawFlags & 7], drawX, drawY, 20, false);
                           return;
                        }
                        GfxUtil.drawRegion(graphics, created, 0, 0, drawH, drawW, rotateTable[drawFlags & 7], drawX, drawY, 20, false);
                        return;
                     }
                     if (transformed)
                     {
                        return;
                     }
                     GfxUtil.drawRgb(graphics, pixels, 0, rawW, x, y, rawW, rawH, translucent, translucent, flags);
                     return;
                  }
                  // Rotate into a new buffer and make an image of it
                  int[] rotated = new int[drawH * drawW];
                  int cols = drawW;
                  int rows = drawH;
                  if ((drawFlags & 4) != 0)
                  {
                     cols = drawH;
                     rows = drawW;
                  }
                  for (int row = 0; row < cols; row++)
                  {
                     for (int col = 0; col < rows; col++)
                     {
                        rotated[rows - col - 1 + row * rows] = pixels[row + cols * col];
                     }
                  }
                  if ((drawFlags & 4) != 0)
                     image = GfxUtil.fromPixels(rotated, drawW, drawH);
                  else
                     image = GfxUtil.fromPixels(rotated, drawH, drawW);
               }

               if (GfxUtil.transformEnabled && GfxUtil.getTransformMode() != 0)
               {
                  // Apply the pixel transform to the image
                  int[] pixels = GfxUtil.transformImage(graphics, image, drawX, drawY, rawH, rawW, drawFlags, translucent, this.hasPartialAlpha, true);
                  if (pixels != null)
                  {
                     GfxUtil.drawRgbEx(graphics, pixels, 0, GfxUtil.lastWidth, GfxUtil.lastX, GfxUtil.lastY, GfxUtil.lastWidth, GfxUtil.lastHeight, GfxUtil.lastTranslucent, true, 0, -1, false);
                  }
               }
               else
               {
                  this.storeImage(cellIndex, image);
                  if (image != null)
                  {
                     if (rotateTable[drawFlags & 7] == 0)
                        GfxUtil.drawImage(graphics, image, drawX, drawY, 20, false);
                     else
                        GfxUtil.drawRegion(graphics, image, 0, 0, srcH, srcW, rotateTable[drawFlags & 7], drawX, drawY, 20, false);
                  }
               }
            }
         }
      }
   }

   private void drawTextLine(Graphics graphics, String text, int x, int y, int align, boolean restorePalette)
   {
      char[] chars = null;
      String rawText = text;
      boolean useRawString = text != null;
      if (text != null)
      {
         if (textScale >= 0)
            y += ascent * textScale >> 8;
         else
            y += ascent;
         this.measureText(text, null);
         if ((align & 0x2b) != 0)
         {
            if ((align & 8) != 0)
               x -= textWidth;
            else if ((align & 1) != 0)
               x -= textWidth >> 1;
            if ((align & 0x20) != 0)
               y -= textHeight;
            else if ((align & 2) != 0)
               y -= textHeight >> 1;
         }
         int penX = x;
         if (restorePalette) savedTextPalette = currentPalettes[0];
         int i = substringStart >= 0 ? substringStart : 0;
         int end = substringEnd >= 0 ? substringEnd : text.length();
         if (maxChars >= 0 && end > maxChars) end = maxChars;
         if (end > i)
         {
            if (charBufferEnabled)
            {
               int need = end - i + 4;
               if (charBuffer == null) charBuffer = new char[Math.max(1024, need)];
               if (charBuffer.length < need) charBuffer = new char[need];
               text.getChars(i, end, charBuffer, 2);
               useRawString = false;
               rawText = null;
               chars = charBuffer;
               charBuffer[0] = '\u0001';
               charBuffer[1] = (char) currentPalettes[0];
               charBuffer[need - 2] = '\u0001';
               charBuffer[need - 1] = (char) currentPalettes[0];
               i = 0;
               end = need;
               GfxUtil.processText(chars, need, true, true);
            }

            for (; i < end; i++)
            {
               char ch = useRawString ? rawText.charAt(i) : chars[i];
               if (ch == '\\')
               {
                  i++;
                  char esc = useRawString ? rawText.charAt(i) : chars[i];
                  if (esc == '_')
                  {
                     underlineOn = !underlineOn;
                  }
                  else if (esc == '^')
                  {
                     italicOn = !italicOn;
                  }
                  else
                  {
                     if (!textPaletteLocked)
                     {
                        this.setCurrentPalette((esc & 0xff) - 48);
                     }
                  }
               }
               else if (ch != escapeChar)
               {
                  int glyph;
                  if (ch > ' ')
                  {
                     glyph = this.charToGlyph(ch);
                  }
                  else
                  {
                     if (ch == ' ')
                     {
                        if (underlineOn)
                        {
                           int u = this.charToGlyph(95);
                           this.drawFrame(graphics, u, penX + ((this.spaceWidthScaled() - this.glyphAdvance(u)) >> 1), y, 0);
                        }
                        penX += this.spaceWidthScaled();
                        continue;
                     }
                     if (ch == '\n')
                     {
                        penX = x;
                        y += this.lineGapScaled() + this.lineHeightScaled();
                        continue;
                     }
                     if (ch == '\u0001')
                     {
                        i++;
                        char arg = useRawString ? rawText.charAt(i) : chars[i];
                        if (arg < maxPaletteCount && !textPaletteLocked)
                           this.setCurrentPalette(arg);
                        if (arg == '\u00ff' && !textPaletteLocked)
                           currentPalettes[0] = savedTextPalette;
                        continue;
                     }
                     if (ch != '\u0002') continue;
                     i++;
                     glyph = useRawString ? rawText.charAt(i) : chars[i];
                  }
                  this.drawFrame(graphics, glyph, penX, y, 0);
                  if (underlineOn)
                  {
                     int u = this.charToGlyph(95);
                     this.drawFrame(graphics, u, penX + ((this.glyphAdvance(glyph) - this.glyphAdvance(u)) >> 1), y, 0);
                  }
                  if (italicOn)
                  {
                     penX++;
                     this.drawFrame(graphics, glyph, penX, y, 0);
                  }
                  penX += this.glyphAdvance(glyph) + this.charGapScaled();
               }
            }
            if (restorePalette) currentPalettes[0] = savedTextPalette;
         }
      }
   }

   public static void setCharBuffered(boolean enabled)
   {
      charBufferEnabled = enabled;
   }

   // Fills boundsMin/Max and out[0..3] with the frame's bounds
   private void computeBounds(int[] out, int frame, int x, int y, int flags, boolean unused, boolean measure)
   {
      if (!measure && this.getPartCount(frame) > 0)
      {
         int fx = this.getFrameX(frame);
         int fy = this.getFrameY(frame);
         int fw = this.getFrameWidth(frame);
         int fh = this.getFrameHeight(frame);
         if ((flags & 1) != 0)
         {
            fx = -fx - fw;
         }
         if ((flags & 2) != 0)
         {
            fy = -fy - fh;
         }
         if ((flags & 4) != 0)
         {
            int tmp = fx;
            fx = -fy - fh;
            fy = tmp;
            tmp = fw;
            fw = fh;
            fh = tmp;
         }
         if (GfxUtil.isEffectActive(18))
         {
            if (GfxUtil.isScalingPositions())
            {
               x = x * GfxUtil.getScaleX() / 100;
               y = y * GfxUtil.getScaleY() / 100;
            }
            fx = fx * GfxUtil.getScaleX() / 100;
            fy = fy * GfxUtil.getScaleY() / 100;
            fw = fw * GfxUtil.getScaleX() / 100;
            fh = fh * GfxUtil.getScaleY() / 100;
         }
         boundsMinX = x + fx;
         boundsMinY = y + fy;
         boundsMaxX = boundsMinX + fw;
         boundsMaxY = boundsMinY + fh;
      }
      else
      {
         boundsMinX = Integer.MAX_VALUE;
         boundsMinY = Integer.MAX_VALUE;
         boundsMaxX = Integer.MIN_VALUE;
         boundsMaxY = Integer.MIN_VALUE;
         layoutMode = 1;
         this.drawFrame(null, frame, x, y, flags);
         layoutMode = 0;
      }
      out[0] = boundsMinX;
      out[1] = boundsMinY;
      out[2] = boundsMaxX;
      out[3] = boundsMaxY;
   }

   // Returns a shared scratch buffer other than the given one
   public static int[] getScratchBuffer(int[] current)
   {
      int[] result;
      if (current != null && current == pixelBuffer)
      {
         if (current != null && current == pixelBuffer2)
         {
            result = null;
         }
         else
         {
            if (pixelBuffer2 == null || pixelBuffer2.length < current.length)
            {
               pixelBuffer2 = new int[current.length];
            }
            result = pixelBuffer2;
         }
      }
      else
      {
         if (pixelBuffer == null)
         {
            pixelBuffer = new int[40000];
         }
         result = pixelBuffer;
      }
      return result;
   }

   public static final int[] transformPixels(int[] pixels, int width, int height, int transform)
   {
      int[] out = pixels;
      if ((transform & 7) != 0)
      {
         out = getScratchBuffer(pixels);
         int outIdx = 0;
         int inIdx = 0;
         switch (transform & 7)
         {
            case 1:
            {
               int dst = width * height;
               int src = width * (height - 1);
               while (--height >= 0)
               {
                  int k = width;
                  while (--k >= 0)
                  {
                     out[--dst] = pixels[src++];
                  }
                  src -= width << 1;
               }
               break;
            }
            case 2:
            {
               int dst = (height - 1) * width;
               while (--height >= 0)
               {
                  System.arraycopy(pixels, inIdx, out, dst, width);
                  dst -= width;
                  inIdx += width;
               }
               break;
            }
            case 3:
            {
               int src = width * height - 1;
               while (src >= 0)
               {
                  out[outIdx++] = pixels[src--];
               }
               break;
            }
            case 4:
            {
               int dst = width * height;
               int row = height;
               while (--row >= 0)
               {
                  int src = row;
                  int k = width;
                  while (--k >= 0)
                  {
                     out[--dst] = pixels[src];
                     src += height;
                  }
               }
               break;
            }
            case 5:
            {
               int dst = width * height;
               int row = height;
               while (--row >= 0)
               {
                  int src = height - 1 - row;
                  int k = width;
                  while (--k >= 0)
                  {
                     out[--dst] = pixels[src];
                     src += height;
                  }
               }
               break;
            }
            case 6:
            {
               int total = width * height;
               int dst = total;
               int next = total - 1;
               int row = height;
               while (--row >= 0)
               {
                  int src = next--;
                  int k = width;
                  while (--k >= 0)
                  {
                     out[--dst] = pixels[src];
                     src -= height;
                  }
               }
               break;
            }
            case 7:
            {
               int total = width * height;
               int dst = total;
               int next = total - height;
               int row = height;
               while (--row >= 0)
               {
                  int src = next++;
                  int k = width;
                  while (--k >= 0)
                  {
                     out[--dst] = pixels[src];
                     src -= height;
                  }
               }
               break;
            }
            default:
               break;
         }
      }
      return out;
   }

   public static final int getLineCount(short[] aLines)
   {
      return aLines[0];
   }

   /**
    * Returns the pixel width of a line.
    * @param aLines the lines array
    * @param aIdx which line
    * @return width in pixels
    */
   public static final int getLineWidth(short[] aLines, int aIdx)
   {
      return aLines[(aIdx * 5) + 3];
   }

   public static final int[] getScratchBufferCopy(int[] aBuffer)
   {
      return getScratchBuffer(aBuffer);
   }

   public static final int getLineHeight(short[] aLines, int aIdx)
   {
      return aLines[(aIdx * 5) + 4];
   }

   public static int[] getTmpCoords()
   {
      return tmpCoords;
   }

   private static boolean isVisible(Graphics graphics, int x, int y, int w, int h)
   {
      int clipX = GfxUtil.getClipX(graphics);
      int clipY = GfxUtil.getClipY(graphics);
      int clipW = GfxUtil.getClipWidth(graphics);
      int clipH = GfxUtil.getClipHeight(graphics);
      if (GfxUtil.isEffectActive(18))
      {
         int scaleX = GfxUtil.getScaleX();
         int scaleY = GfxUtil.getScaleY();
         w = w * scaleX / 100;
         h = h * scaleY / 100;
         if (GfxUtil.isScalingPositions())
         {
            x = x * scaleX / 100;
            y = y * scaleY / 100;
         }
         int angle = GfxUtil.getRotation();
         if (angle % GfxUtil.rotationStep != 0)
         {
            GfxUtil.computeRotatedBounds(GfxUtil.cos(angle), GfxUtil.sin(angle), w, h, tmpCoords);
            w = tmpCoords[0];
            h = tmpCoords[1];
         }
      }
      return x + w >= clipX && y + h >= clipY && x < clipX + clipW && y < clipY + clipH;
   }

   public static void initCacheSlots()
   {
      slotKeys = new int[5][];
      slotOwners = new SpriteSheet[5][];
      slotCursor = new int[5];
      slotCapacity = new int[5];
   }

   public static void initCacheSlot(int slot, int capacity)
   {
      slotCapacity[slot] = capacity;
      slotKeys[slot] = new int[capacity];
      slotOwners[slot] = new SpriteSheet[capacity];
      for (int i = 0; i < slotKeys[slot].length; i++)
      {
         slotKeys[slot][i] = -1;
      }
   }

   static void resetEscapeChar()
   {
      escapeChar = '|';
   }

   public static final int getTextWidth()
   {
      return textWidth;
   }

   public static final void setScreenSize(int width, int height)
   {
      screenWidth = width;
      screenHeight = height;
   }

   private int getPartFlags(int frame, int part)
   {
      return this.partFlagsAt(this.getPartIndex(frame, part));
   }

   private int getPartIndex(int frame, int part)
   {
      return (this.frameStart[frame] + part) & 0xFFFF;
   }

   private Object getPalette(int layer, int palette)
   {
      return palette >= 0 && palette < this.paletteCounts[layer] && this.paletteColors != null && palette < this.paletteColors[layer].length ? this.paletteColors[layer][palette] : null;
   }

   // Keeps the top bit and stores the type in the low 7 bits
   private void storeCellType(int type, int cell)
   {
      this.cellTypes[cell] = (byte) (this.cellTypes[cell] & 0x80);
      this.cellTypes[cell] = (byte) (this.cellTypes[cell] + (type & 0x7f));
   }

   private int getCellExtent(int cell, int flags)
   {
      int extent = this.cellHeight[cell];
      if ((flags & 4) != 0)
      {
         extent = this.cellWidth[cell];
      }
      if (extent < 0)
      {
         extent += 255;
      }
      return GfxUtil.isEffectActive(18) ? extent * GfxUtil.getScaleY() / 100 : extent;
   }

   private void allocCellTypes(int count)
   {
      if (this.cellTypes == null)
      {
         this.cellTypes = new byte[count];
         for (int i = 0; i < count; i++)
         {
            this.cellTypes[i] = 0;
         }
      }
      if (this.cellColors == null)
      {
         this.cellColors = new int[count];
      }
   }

   private int getCellType(int cell)
   {
      return this.cellTypes != null ? this.cellTypes[cell] & 0x7f : 0;
   }

   private int getCellWidth(int cell)
   {
      return this.cellWidth[cell] & 0xffff;
   }

   private int spaceWidthScaled()
   {
      return this.textScale >= 0 ? this.spaceWidth * this.textScale >> 8 : this.spaceWidth;
   }

   private int getCellHeight(int cell)
   {
      return this.cellHeight[cell] & 0xffff;
   }

   private int lineHeightScaled()
   {
      return this.textScale >= 0 ? this.lineHeight * this.textScale >> 8 : this.lineHeight;
   }

   private int getAnimPartX(int index)
   {
      return (this.flags & 0x40000) != 0 ? this.animOffsetXShorts[index] : this.animOffsetXBytes[index];
   }

   private int getAnimPartY(int index)
   {
      return (this.flags & 0x40000) != 0 ? this.animOffsetYShorts[index] : this.animOffsetYBytes[index];
   }

   // Tile of a part; in byte mode bits 6-7 of the flags extend the index
   private int partTileAt(int index)
   {
      int partFlags = this.partFlagsAt(index);
      int tile;
      if ((this.flags & 0x100000) != 0)
      {
         tile = this.partTileShorts[index] & 0xffff;
      }
      else
      {
         tile = this.partTileBytes[index] & 0xff;
      }
      return (this.flags & 0x100000) == 0 ? tile | (partFlags & 0xc0) << 2 : tile;
   }

   private int partFlagsAt(int index)
   {
      return this.partFlags[index] & 0xff;
   }

   private int getCellLayer(int cell)
   {
      return this.cellLayers == null ? 0 : this.cellLayers[cell];
   }

   private int getPixelDataOffset(int cell)
   {
      return this.pixelDataOffsets != null ? this.pixelDataOffsets[cell] : -1;
   }

   private int getPaletteCount(int layer)
   {
      return (flags & 0x40000000) != 0 ? this.paletteCounts[layer] : this.maxPaletteCount;
   }

   public final int getAnimFrameTime(int anim, int frame)
   {
      return this.animDurations[this.animStart[anim] + frame] & 0xff;
   }

   public final int getAnimFrameFlags(int anim, int frame, int f)
   {
      int flags = this.animFlags[this.animStart[anim] + frame] & 0xf;
      if ((f & 1) != 0)
      {
         flags = mirrorXTable[flags & 7] | flags & ~7;
      }
      if ((f & 2) != 0)
      {
         flags = mirrorYTable[flags & 7] | flags & ~7;
      }
      return (f & 4) != 0 ? transposeTable[flags & 7] | flags & ~7 : flags;
   }

   // Adds a palette slot blended between the source palette and palette 13
   final int allocSlot(int sourcePalette, int unused, int level, boolean unusedA, boolean unusedB)
   {
      this.reserved = false;
      this.blendSource = sourcePalette;
      this.blendTarget = 13;
      int slot = this.maxPaletteCount;
      int len = this.paletteLengths[0];
      this.paletteColors[0][slot] = new int[len];
      this.paletteCounts[0] = slot + 1;
      int id = slot;
      int cacheIndex = -1;
      if (this.imageCache != null)
      {
         cacheIndex = id;
         if (id >= this.imageCache.length)
         {
            id++;
            ImageHolder[][] oldCache = this.imageCache;
            this.imageCache = new ImageHolder[id][];
            int length = oldCache.length;
            while (--length >= 0)
            {
               this.imageCache[length] = oldCache[length];
            }
         }
      }
      if (cacheIndex > -1)
      {
         if (this.maxPaletteCount <= cacheIndex)
         {
            this.maxPaletteCount = cacheIndex + 1;
         }
         this.ensureSlot(cacheIndex);
      }
      if (cacheIndex < 0 && slot >= this.maxPaletteCount)
      {
         this.maxPaletteCount = slot + 1;
      }
      this.blendResult = slot;
      this.setAlphaLevel(level);
      return this.blendResult;
   }

   public final void releaseBuffers()
   {
      this.cellOriginY = null;
      this.cellOriginX = null;
      this.cellWidth = null;
      this.cellHeight = null;
      this.partTileShorts = null;
      this.partTileBytes = null;
      this.partCountShorts = null;
      this.partCountBytes = null;
      this.animTileShorts = null;
      this.animTileBytes = null;
      this.animFrameCounts = null;
      this.frameStart = null;
      this.frameBoundsBytes = null;
      this.frameBoundsShorts = null;
      this.boundsTableBytes = null;
      this.boundsTableShorts = null;
      this.boundsTableStart = null;
      this.animStart = null;
      if (this.cellMaps != null)
      {
         for (int i = 0; i < this.cellMaps.length; i++)
         {
            this.cellMaps[i] = null;
         }
         this.cellMaps = null;
      }
      if (this.paletteColors != null)
      {
         for (int i = 0; i < this.paletteColors.length; i++)
         {
            this.paletteColors[i] = null;
         }
         this.paletteColors = null;
      }
      if (this.imageCache != null)
      {
         for (int i = 0; i < this.imageCache.length; i++)
         {
            this.imageCache[i] = null;
         }
         this.imageCache = null;
      }
   }

   public final void selectCellMap(int index)
   {
      this.activeCellMap = index;
   }

   public final void prerenderCells(int palette, int unusedA, int unusedB, int unusedC)
   {
      this.ensureSlot(palette);

      if (this.cellCount != 0)
      {
         int lastCell = this.cellCount - 1;
         if ((this.flags & 0x1000008) != 0)
         {
            if (forceGc)
            {
               System.gc();
            }

            for (int ci = 0; ci <= lastCell; ci++)
            {
               int layer = this.getCellLayer(ci);
               if (palette < this.getPaletteCount(layer))
               {
                  int savedPalette = this.currentPalettes[layer];
                  this.currentPalettes[layer] = palette;

                  if (this.getCellType(ci) == 0)
                  {
                     int w = this.getCellWidth(ci);
                     int h = this.getCellHeight(ci);

                     if (w > 0 && h > 0)
                     {
                        int[] pixels = this.decodePixels(ci);
                        if (pixels != null)
                        {
                           if (GfxUtil.transformEnabled && GfxUtil.getTransformMode() != 0)
                           {
                              pixels = GfxUtil.transformRegion(null, pixels, 0, 0, w, h, 0, this.hasTranslucency, this.hasPartialAlpha, false);
                              w = GfxUtil.lastWidth;
                              h = GfxUtil.lastHeight;
                           }
                           this.imageCache[palette][ci] = GfxUtil.fromPixels(transformPixels(pixels, h, w, 4), h, w);
                        }
                     }
                  }
                  this.currentPalettes[layer] = savedPalette;
               }
            }

            if (forceGc)
            {
               System.gc();
            }
         }

         if (forceGc)
         {
            System.gc();
         }
      }
   }

   public final void getAnimFrameRect(int anim, int frame, int rectIndex, int[] out, int flags)
   {
      int idx = this.animStart[anim] + frame;
      int tile;
      if ((this.flags & 0x200000) != 0)
         tile = this.animTileShorts[idx];
      else
         tile = this.animTileBytes[idx] & 0xFF;
      this.getFrameRect((this.flags & 0x200000) == 0 ? tile | (this.animFlags[idx] & 0xc0) << 2 : tile, rectIndex, out, flags ^ this.animFlags[idx] & 0xf);
   }

   public final void getFrameRect(int frame, int rectIndex, int[] out, int flags)
   {
      if (this.boundsTableStart != null && out != null)
      {
         short start = this.boundsTableStart[frame];
         int count = this.boundsTableStart[frame + 1] - start;
         if (count > 0 && rectIndex < count)
         {
            int base = (start + rectIndex) << 2;
            if ((this.flags & 0x400) != 0)
            {
               if (this.boundsTableShorts != null)
               {
                  out[0] = this.boundsTableShorts[base];
                  out[1] = this.boundsTableShorts[base + 1];
                  out[2] = this.boundsTableShorts[base + 2] & 0xFFFF;
                  out[3] = this.boundsTableShorts[base + 3] & 0xFFFF;
               }
            }
            else if (this.boundsTableBytes != null)
            {
               out[0] = this.boundsTableBytes[base];
               out[1] = this.boundsTableBytes[base + 1];
               out[2] = this.boundsTableBytes[base + 2] & 0xFF;
               out[3] = this.boundsTableBytes[base + 3] & 0xFF;
            }
            if ((flags & 1) != 0)
            {
               out[0] = -out[0] - out[2];
            }
            if ((flags & 2) != 0)
            {
               out[1] = -out[1] - out[3];
            }
         }
         else
         {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            out[3] = 0;
         }
      }
   }

   // Data holds little-endian (cell, replacement) pairs
   public final void setCellMap(int map, byte[] data)
   {
      if (this.cellMaps[map] == null)
      {
         this.cellMaps[map] = new short[this.cellCount];
         for (int i = 0; i < this.cellCount; i++)
         {
            this.cellMaps[map][i & 0xffff] = (short) i;
         }
      }
      if (data != null)
      {
         int i = 0;
         while (i < data.length)
         {
            int from = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            int to = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
            this.cellMaps[map][from & 0xffff] = (short) to;
         }
      }
   }

   public final void measureString(String text)
   {
      this.measureText(text, null);
   }

   public final void drawFrame(Graphics graphics, int frame, int x, int y, int flags)
   {
      this.drawSprite(graphics, frame, x, y, flags);
   }

   public final void drawAnimFrame(Graphics graphics, int anim, int frame, int x, int y, int flags)
   {
      int idx = this.animStart[anim] + frame;
      int tile;
      if ((this.flags & 0x200000) != 0)
         tile = this.animTileShorts[idx];
      else
         tile = this.animTileBytes[idx] & 0xFF;
      if ((this.flags & 0x200000) == 0)
         tile |= (this.animFlags[idx] & 0xc0) << 2;
      int dx = this.getAnimPartX(idx);
      int dy = this.getAnimPartY(idx);
      int f = this.animFlags[idx] & 0xf;
      if ((flags & 1) != 0)
      {
         f = mirrorXTable[f & 7] | f & ~7;
         dx = -dx;
      }
      if ((flags & 2) != 0)
      {
         f = mirrorYTable[f & 7] | f & ~7;
         dy = -dy;
      }
      if ((flags & 4) != 0)
      {
         f = transposeTable[f & 7] | f & ~7;
         if (!GfxUtil.isEffectActive(18) || GfxUtil.getRotation() % GfxUtil.rotationStep == 0)
         {
            int tmp = dx;
            dx = -dy;
            dy = tmp;
         }
      }
      if (GfxUtil.isEffectActive(18) && !GfxUtil.isScalingPositions())
      {
         int scaleX = GfxUtil.getScaleX();
         int scaleY = GfxUtil.getScaleY();
         dx = scaleX * dx / 100;
         dy = scaleY * dy / 100;
      }
      this.drawFrame(graphics, tile, x + dx, y + dy, f);
   }

   public final void drawCellSized(Graphics graphics, int cell, int x, int y, int flags, int width, int height)
   {
      tmpCoords[0] = width;
      tmpCoords[1] = height;
      this.drawCell(graphics, cell, x, y, flags, tmpCoords);
   }

   public final void drawString(Graphics graphics, String text, int x, int y, int anchor)
   {
      this.drawTextLine(graphics, text, x, y, anchor, true);
   }

   public final void drawStringScaled(Graphics graphics, String text, int x, int y, int anchor, int scale)
   {
      GfxUtil.beginEffect(18);
      GfxUtil.setScale(scale);
      this.textScale = scale * 255 / 100;
      this.drawTextLine(graphics, text, x, y, anchor, true);
      GfxUtil.endEffect(18);
      this.textScale = -1;
   }

   // Draws lines produced by wrapText, skipping those outside the clip
   public final void drawWrappedString(Graphics graphics, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor)
   {
      short total = lines[0];
      if (lineCount == -1)
      {
         lineCount = total;
      }
      if (firstLine + lineCount > total)
      {
         lineCount = total - firstLine;
      }
      int blockHeight = getLineHeight(lines, 0);
      for (int i = 1; i < lineCount; i++)
      {
         blockHeight += getLineHeight(lines, i) + this.lineGapScaled();
      }
      if ((anchor & 0x20) != 0)
      {
         y -= blockHeight;
      }
      else if ((anchor & 2) != 0)
      {
         y -= blockHeight >> 1;
      }
      savedTextPalette = this.currentPalettes[0];
      boolean oldItalic = this.italicOn;
      boolean oldUnderline = this.underlineOn;
      int clipTop = GfxUtil.getClipY(graphics);
      int clipBottom = clipTop + GfxUtil.getClipHeight(graphics);
      for (int line = firstLine; line < firstLine + lineCount; line++)
      {
         substringStart = getLineStart(lines, line);
         substringEnd = substringStart + lines[line * 5 + 2];
         if (substringStart < text.length() && text.charAt(substringStart) == '\n')
         {
            substringStart++;
         }
         y += line == firstLine ? getLineHeight(lines, line) - this.lineHeight : this.lineGapScaled() + getLineHeight(lines, line);
         int lineX = x;
         int lineY = y;
         if (lineY >= clipTop)
         {
            if (lineY > clipBottom)
            {
               break;
            }
            if ((anchor & 0x2b) != 0)
            {
               if (this.textScale >= 0)
               {
                  if ((anchor & 8) != 0)
                  {
                     lineX = x - (getLineWidth(lines, line) * this.textScale >> 8);
                  }
                  else if ((anchor & 1) != 0)
                  {
                     lineX = x - (getLineWidth(lines, line) * this.textScale >> 9);
                  }
               }
               else if ((anchor & 8) != 0)
               {
                  lineX = x - getLineWidth(lines, line);
               }
               else if ((anchor & 1) != 0)
               {
                  lineX = x - (getLineWidth(lines, line) >> 1);
               }
            }
            short style = lines[line * 5 + 5];
            this.italicOn = (style & 0x1000) != 0;
            this.underlineOn = (style & 0x2000) != 0;
            this.setCurrentPalette(style & 0xfff);
            this.drawTextLine(graphics, text, lineX, lineY, 0, false);
         }
      }
      substringStart = -1;
      substringEnd = -1;
      maxChars = -1;
      this.currentPalettes[0] = savedTextPalette;
      this.italicOn = oldItalic;
      this.underlineOn = oldUnderline;
   }

   /**
    * Loads the sheet from its binary form: cells, frame parts, frame bounds,
    * animations, palettes and pixel data.
    * @param data the file contents
    * @param unused not used
    */
   public final void load(byte[] data, int unused)
   {
      if (data != null)
      {
         try
         {
            if (forceGc)
            {
               System.gc();
            }
            this.flags = (data[2] & 0xff) + ((data[3] & 0xff) << 8) + ((data[4] & 0xff) << 16) + ((data[5] & 0xff) << 24);
            int pos = 8;
            this.cellCount = (data[6] & 0xff) + ((data[7] & 0xff) << 8);
            if (this.cellCount > 0)
            {
               if ((this.flags & 0x20) != 0)
               {
                  this.cellOriginX = new short[this.cellCount];
                  this.cellOriginY = new short[this.cellCount];
               }
               this.cellWidth = new short[this.cellCount];
               this.cellHeight = new short[this.cellCount];
               int primitiveCount = 0;
               int primitiveSize = 0;
               short[][] primitives = null;
               if ((this.flags & 4) != 0)
               {
                  this.cellLayers = new byte[this.cellCount];
               }
               // These carry over to the next cell when its kind is unknown
               boolean hasColor = false;
               boolean hasOrigin = false;
               boolean hasSize = false;
               for (int cell = 0; cell < this.cellCount; cell++)
               {
                  boolean hasArc = false;
                  boolean hasPoints = false;
                  boolean hasGradient = false;
                  int kind = data[pos] & 0xff;
                  if (kind == 0)
                  {
                     pos++;
                     hasColor = false;
                     hasOrigin = true;
                     hasSize = true;
                     if ((this.flags & 4) != 0)
                     {
                        this.cellLayers[cell] = data[pos++];
                     }
                  }
                  else if (kind == 255)
                  {
                     pos++;
                     this.allocCellTypes(this.cellCount);
                     this.storeCellType(1, cell);
                     hasColor = true;
                     hasOrigin = false;
                     hasSize = true;
                  }
                  else if (kind == 254)
                  {
                     pos++;
                     this.allocCellTypes(this.cellCount);
                     this.storeCellType(2, cell);
                     hasColor = true;
                     hasOrigin = false;
                     hasSize = true;
                  }
                  else if (kind == 253)
                  {
                     pos++;
                     this.allocCellTypes(this.cellCount);
                     this.cellTypes[cell] = 5;
                     hasColor = false;
                     hasOrigin = false;
                     hasSize = true;
                  }
                  else if (kind == 252)
                  {
                     pos++;
                     this.allocCellTypes(this.cellCount);
                     this.storeCellType(3, cell);
                     hasColor = true;
                     hasOrigin = false;
                     hasSize = true;
                     hasArc = true;
                  }
                  else if (kind == 251)
                  {
                     pos++;
                     this.allocCellTypes(this.cellCount);
                     this.storeCellType(4, cell);
                     hasColor = true;
                     hasOrigin = false;
                     hasSize = true;
                     hasArc = true;
                  }
                  else if (kind == 250)
                  {
                     pos++;
                     this.allocCellTypes(this.cellCount);
                     this.storeCellType(6, cell);
                     hasColor = true;
                     hasOrigin = false;
                     hasSize = false;
                     hasPoints = true;
                  }
                  else if (kind == 249)
                  {
                     pos++;
                     this.allocCellTypes(this.cellCount);
                     this.storeCellType(7, cell);
                     hasColor = true;
                     hasOrigin = false;
                     hasSize = false;
                     hasPoints = true;
                  }
                  else if (kind == 248)
                  {
                     pos++;
                     this.allocCellTypes(this.cellCount);
                     this.storeCellType(8, cell);
                     hasColor = true;
                     hasOrigin = false;
                     hasSize = true;
                     hasPoints = false;
                  }
                  else if (kind == 247)
                  {
                     pos++;
                     this.allocCellTypes(this.cellCount);
                     this.cellTypes[cell] = 9;
                     hasColor = true;
                     hasGradient = true;
                     hasOrigin = false;
                     hasSize = true;
                     hasPoints = false;
                  }
                  if (this.cellTypes != null && (this.cellTypes[cell] & 0xfe) >> 7 == 1)
                  {
                     hasColor = false;
                  }
                  if (hasColor)
                  {
                     this.cellColors[cell] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                  }
                  if (hasGradient)
                  {
                     if (primitives == null)
                     {
                        primitives = new short[this.cellCount][];
                     }
                     short[] gradient = new short[3];
                     int endColor = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                     gradient[0] = (short) endColor;
                     gradient[1] = (short) (endColor >> 16);
                     gradient[2] = data[pos++];
                     primitives[cell] = gradient;
                     primitiveCount++;
                     primitiveSize += 3;
                  }
                  if (hasOrigin && (this.flags & 0x20) != 0)
                  {
                     this.cellOriginX[cell] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                     this.cellOriginY[cell] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                  }
                  if (hasSize)
                  {
                     if ((this.flags & 0x10) == 0)
                     {
                        this.cellWidth[cell] = (short) (data[pos++] & 0xff);
                        this.cellHeight[cell] = (short) (data[pos++] & 0xff);
                     }
                     else
                     {
                        this.cellWidth[cell] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        this.cellHeight[cell] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                     }
                  }
                  if (hasArc)
                  {
                     if (primitives == null)
                     {
                        primitives = new short[this.cellCount][];
                     }
                     short[] arc = new short[2];
                     arc[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                     arc[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                     primitives[cell] = arc;
                     primitiveCount++;
                     primitiveSize += 2;
                  }
                  if (hasPoints)
                  {
                     if (primitives == null)
                     {
                        primitives = new short[this.cellCount][];
                     }
                     short[] points = new short[4];
                     points[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                     points[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                     points[2] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                     points[3] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                     primitives[cell] = points;
                     primitiveCount++;
                     primitiveSize += 4;
                  }
               }
               if (primitiveCount > 0)
               {
                  // Pack primitive data into one array with a (cell, offset) lookup
                  this.primitiveData = new short[primitiveSize];
                  this.primitiveLookup = new short[primitiveCount << 1];
                  int n = 0;
                  short dataPos = 0;
                  for (short cell = 0; cell < this.cellCount; cell++)
                  {
                     int count;
                     if (this.getCellType(cell) != 3 && this.getCellType(cell) != 4)
                     {
                        if (this.getCellType(cell) != 6 && this.getCellType(cell) != 7)
                        {
                           if (this.cellTypes[cell] == 9)
                           {
                              count = 3;
                           }
                           else
                           {
                              count = -1;
                           }
                        }
                        else
                        {
                           count = 4;
                        }
                     }
                     else
                     {
                        count = 2;
                     }
                     if (count > 0)
                     {
                        this.primitiveLookup[n << 1] = cell;
                        this.primitiveLookup[(n << 1) + 1] = dataPos;
                        for (int k = 0; k < count; k++)
                        {
                           this.primitiveData[dataPos] = primitives[cell][k];
                           dataPos++;
                        }
                        primitives[cell] = null;
                        n++;
                     }
                  }
               }
            }

            // Frame parts
            int partCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (partCount > 0)
            {
               if ((this.flags & 0x100000) != 0)
               {
                  this.partTileShorts = new short[partCount];
               }
               else
               {
                  this.partTileBytes = new byte[partCount];
               }
               this.partOffsetX = new short[partCount];
               this.partOffsetY = new short[partCount];
               this.partFlags = new byte[partCount];
               if ((this.flags & 0x4000) != 0)
               {
                  this.partPalette = new byte[partCount];
               }
               for (int i = 0; i < partCount; i++)
               {
                  if ((this.flags & 0x100000) != 0)
                  {
                     this.partTileShorts[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                  }
                  else
                  {
                     this.partTileBytes[i] = data[pos++];
                  }
                  if ((this.flags & 0x400) != 0)
                  {
                     this.partOffsetX[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                     this.partOffsetY[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                  }
                  else
                  {
                     this.partOffsetX[i] = data[pos++];
                     this.partOffsetY[i] = data[pos++];
                  }
                  if ((this.flags & 0x4000) != 0)
                  {
                     this.partPalette[i] = data[pos++];
                  }
                  this.partFlags[i] = data[pos++];
               }
            }

            // Bounds rectangles
            if ((this.flags & 0x8000) != 0)
            {
               int rectCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
               if ((this.flags & 0x400) == 0)
               {
                  this.boundsTableBytes = new byte[rectCount << 2];
                  System.arraycopy(data, pos, this.boundsTableBytes, 0, rectCount << 2);
                  pos += rectCount << 2;
               }
               else
               {
                  this.boundsTableShorts = new short[rectCount << 2];
                  short[] rects = this.boundsTableShorts;
                  int n = rectCount << 2;
                  for (int k = 0; k < n; k++)
                  {
                     rects[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                  }
               }
            }

            // Frames
            int frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (frameCount > 0)
            {
               if ((this.flags & 0x800) != 0)
               {
                  this.partCountShorts = new short[frameCount];
               }
               else
               {
                  this.partCountBytes = new byte[frameCount];
               }
               this.frameStart = new short[frameCount];
               if ((this.flags & 0x8000) != 0)
               {
                  this.boundsTableStart = new short[frameCount + 1];
               }
               short rectPos = 0;
               for (int i = 0; i < frameCount; i++)
               {
                  if ((this.flags & 0x800) != 0)
                  {
                     this.partCountShorts[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                  }
                  else
                  {
                     this.partCountBytes[i] = data[pos++];
                  }
                  this.frameStart[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                  if ((this.flags & 0x8000) != 0 && (this.flags & 0x8000) != 0)
                  {
                     this.boundsTableStart[i] = rectPos;
                     rectPos += data[pos++];
                  }
               }
               if ((this.flags & 0x8000) != 0)
               {
                  this.boundsTableStart[this.boundsTableStart.length - 1] = rectPos;
               }
               if ((this.flags & 0x1000) == 0)
               {
                  int n = frameCount << 2;
                  if ((this.flags & 0x400) == 0)
                  {
                     this.frameBoundsBytes = new byte[n];
                     for (int k = 0; k < n; k++)
                     {
                        this.frameBoundsBytes[k] = data[pos++];
                     }
                  }
                  else
                  {
                     this.frameBoundsShorts = new short[n];
                     for (int k = 0; k < n; k++)
                     {
                        this.frameBoundsShorts[k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                     }
                  }
               }
            }

            // Animation frames
            int animFrameTotal = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (animFrameTotal > 0)
            {
               if ((this.flags & 0x200000) != 0)
               {
                  this.animTileShorts = new short[animFrameTotal];
               }
               else
               {
                  this.animTileBytes = new byte[animFrameTotal];
               }
               this.animDurations = new byte[animFrameTotal];
               if ((this.flags & 0x40000) != 0)
               {
                  this.animOffsetXShorts = new short[animFrameTotal];
                  this.animOffsetYShorts = new short[animFrameTotal];
               }
               else
               {
                  this.animOffsetXBytes = new byte[animFrameTotal];
                  this.animOffsetYBytes = new byte[animFrameTotal];
               }
               this.animFlags = new byte[animFrameTotal];
               for (int i = 0; i < animFrameTotal; i++)
               {
                  if ((this.flags & 0x200000) != 0)
                  {
                     this.animTileShorts[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                  }
                  else
                  {
                     this.animTileBytes[i] = data[pos++];
                  }
                  this.animDurations[i] = data[pos++];
                  if ((this.flags & 0x40000) != 0)
                  {
                     this.animOffsetXShorts[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                     this.animOffsetYShorts[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                  }
                  else
                  {
                     this.animOffsetXBytes[i] = data[pos++];
                     this.animOffsetYBytes[i] = data[pos++];
                  }
                  this.animFlags[i] = data[pos++];
               }
            }

            // Animations
            int animCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (animCount > 0)
            {
               this.animFrameCounts = new byte[animCount];
               this.animStart = new short[animCount];
               for (int i = 0; i < animCount; i++)
               {
                  this.animFrameCounts[i] = data[pos++];
                  this.animStart[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
               }
            }

            if (this.cellCount <= 0)
            {
               if (forceGc)
               {
                  System.gc();
               }
            }
            else
            {
               if ((this.flags & 0x1000000) != 0 && ((this.flags & 0x1000000) != 0 && pos < data.length))
               {
                  // Palettes
                  short paletteFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                  byte layerCount = 1;
                  if ((this.flags & 0x40000000) != 0)
                  {
                     layerCount = data[pos++];
                  }
                  this.paletteCounts = new int[layerCount];
                  if (this.paletteLengths == null)
                  {
                     this.paletteLengths = new int[layerCount];
                  }
                  for (int layer = 0; layer < layerCount; layer++)
                  {
                     int count = data[pos++] & 0xff;
                     this.paletteCounts[layer] = count;
                     if (this.maxPaletteCount < count)
                     {
                        this.maxPaletteCount = count;
                     }
                     int length = data[pos++] & 0xff;
                     if (length == 0)
                     {
                        length = 256;
                     }
                     this.paletteLengths[layer] = length;
                     if (this.paletteColors == null)
                     {
                        this.paletteColors = new int[layerCount][256][];
                     }
                     for (int palette = 0; palette < this.getPaletteCount(layer); palette++)
                     {
                        this.paletteColors[layer][palette] = new int[length];
                        int[] colors = this.paletteColors[layer][palette];
                        if (paletteFormat == -30584)
                        {
                           // ARGB 8888
                           for (int k = 0; k < length; k++)
                           {
                              int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                              if ((color & 0xff000000) != 0xff000000)
                              {
                                 this.hasTranslucency = true;
                                 if ((color & 0xff000000) != 0)
                                 {
                                    this.hasPartialAlpha = true;
                                 }
                              }
                              colors[k] = color;
                           }
                        }
                        else if (paletteFormat == 17476)
                        {
                           // ARGB 4444
                           for (int k = 0; k < length; k++)
                           {
                              short c = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                              if ((c & 0xf000) != 0xf000)
                              {
                                 this.hasTranslucency = true;
                                 if ((c & 0xf000) != 0)
                                 {
                                    this.hasPartialAlpha = true;
                                 }
                              }
                              colors[k] = (c & 0xf000) << 16 | (c & 0xf000) << 12 | (c & 0xf00) << 12
                                    | (c & 0xf00) << 8 | (c & 0xf0) << 8 | (c & 0xf0) << 4
                                    | (c & 0xf) << 4 | c & 0xf;
                           }
                        }
                        else if (paletteFormat == 21781)
                        {
                           // ARGB 1555
                           for (int k = 0; k < length; k++)
                           {
                              short c = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                              int alpha = 0xff000000;
                              if ((c & 0x8000) != 0x8000)
                              {
                                 alpha = 0;
                                 this.hasTranslucency = true;
                              }
                              int color = alpha | (c & 0x7c00) << 9 | (c & 0x3e0) << 6 | (c & 0x1f) << 3;
                              if (color == 0xf800f8)
                              {
                                 color = 0xff00ff;
                              }
                              colors[k] = color;
                           }
                        }
                        else if (paletteFormat == 25861)
                        {
                           // RGB 565, magenta is transparent
                           for (int k = 0; k < length; k++)
                           {
                              short c = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                              int alpha = 0xff000000;
                              if ((c & 0xffff) == 0xf81f)
                              {
                                 alpha = 0;
                                 this.hasTranslucency = true;
                              }
                              int color = alpha | (c & 0xf800) << 8 | (c & 0x7e0) << 5 | (c & 0x1f) << 3;
                              if (color == 0xf800f8)
                              {
                                 color = 0xff00ff;
                              }
                              colors[k] = color;
                           }
                        }
                     }
                  }
                  this.decodeType = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                  if (this.decodeType == -23198)
                  {
                     this.hasTranslucency = true;
                     this.hasPartialAlpha = true;
                  }
                  if (this.decodeType == 25840 || this.decodeType == -22976)
                  {
                     if (this.bitMask == null)
                     {
                        this.bitMask = new int[layerCount];
                        this.bitShift = new int[layerCount];
                     }
                     // Bits needed to index each palette
                     for (int layer = 0; layer < layerCount; layer++)
                     {
                        int value = this.paletteLengths[layer] - 1;
                        this.bitMask[layer] = 1;
                        this.bitShift[layer] = 0;
                        while (value != 0)
                        {
                           value >>= 1;
                           this.bitMask[layer] <<= 1;
                           this.bitShift[layer]++;
                        }
                        this.bitMask[layer]--;
                     }
                  }
                  if (this.cellCount > 0)
                  {
                     // First pass collects sizes, second pass copies the data
                     this.pixelDataOffsets = new int[this.cellCount];
                     int total = 0;
                     int copyPos = pos;
                     for (int cell = 0; cell < this.cellCount; cell++)
                     {
                        int size;
                        if ((this.flags & 0x80) != 0)
                        {
                           size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
                        }
                        else
                        {
                           size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                        }
                        this.pixelDataOffsets[cell] = total;
                        total += size;
                        pos += size;
                     }
                     this.pixelData = new byte[total];
                     for (int cell = 0; cell < this.cellCount; cell++)
                     {
                        int size;
                        if ((this.flags & 0x80) != 0)
                        {
                           size = (data[copyPos++] & 0xff) + ((data[copyPos++] & 0xff) << 8) + ((data[copyPos++] & 0xff) << 16) + ((data[copyPos++] & 0xff) << 24);
                        }
                        else
                        {
                           size = (data[copyPos++] & 0xff) + ((data[copyPos++] & 0xff) << 8);
                        }
                        System.arraycopy(data, copyPos, this.pixelData, this.getPixelDataOffset(cell), size);
                        copyPos += size;
                     }
                  }
               }
               if (this.currentPalettes == null)
               {
                  this.currentPalettes = new int[this.paletteCounts != null ? this.paletteCounts.length : 1];
               }
               this.activeCellMap = -1;
               this.cellMaps = new short[16][];
               if ((this.flags & 0x1000) != 0)
               {
                  // Frame bounds are computed instead of stored
                  int frames = this.getFrameCount();
                  if (frames > 0)
                  {
                     int k = 0;
                     if ((this.flags & 0x400) == 0 && (this.extraFlags & 4) == 0)
                     {
                        this.frameBoundsBytes = new byte[frames << 2];
                        for (int f = 0; f < frames; f++)
                        {
                           this.getFrameBoundsAt(tmpCoords, f, 0, 0, 0);
                           this.frameBoundsBytes[k++] = (byte) tmpCoords[0];
                           this.frameBoundsBytes[k++] = (byte) tmpCoords[1];
                           this.frameBoundsBytes[k++] = (byte) (tmpCoords[2] - tmpCoords[0]);
                           this.frameBoundsBytes[k++] = (byte) (tmpCoords[3] - tmpCoords[1]);
                        }
                     }
                     else
                     {
                        this.frameBoundsShorts = new short[frames << 2];
                        for (int f = 0; f < frames; f++)
                        {
                           this.getFrameBoundsAt(tmpCoords, f, 0, 0, 0);
                           this.frameBoundsShorts[k++] = (short) tmpCoords[0];
                           this.frameBoundsShorts[k++] = (short) tmpCoords[1];
                           this.frameBoundsShorts[k++] = (short) (tmpCoords[2] - tmpCoords[0]);
                           this.frameBoundsShorts[k++] = (short) (tmpCoords[3] - tmpCoords[1]);
                        }
                     }
                  }
               }
               else if ((this.extraFlags & 4) != 0)
               {
                  this.extraFlags &= ~4;
               }
               if (forceGc)
               {
                  System.gc();
               }
            }
         }
         catch (Exception e)
         {
         }
      }
   }

   public final void getFrameBounds(int[] out, int frame, int flags)
   {
      this.computeBounds(out, frame, 0, 0, flags, false, false);
   }

   public final void getFrameBoundsAt(int[] out, int frame, int x, int y, int unused)
   {
      this.computeBounds(out, frame, x, y, 0, false, true);
   }

   public final void getAnimFrameBounds(int[] out, int anim, int frame, int unusedX, int unusedY, int flags)
   {
      int f = this.getAnimFrameFlags(anim, frame, flags);
      int tile = this.getAnimFrame(anim, frame);
      int dx = this.getAnimFrameX(anim, frame);
      int dy = this.getAnimFrameY(anim, frame);
      if ((flags & 1) != 0)
      {
         dx = -dx;
      }
      if ((flags & 2) != 0)
      {
         dy = -dy;
      }
      if ((flags & 4) != 0)
      {
         int tmp = dx;
         dx = -dy;
         dy = tmp;
      }
      this.computeBounds(out, tile, dx, dy, f, false, false);
   }

   // Map layout: bucket count, one (char, glyph) pair per bucket, then extra chains
   public final void setCharMap(short[] map)
   {
      this.charMapModulo = map[0];
      this.charMap = new short[this.charMapModulo][];
      int i = 1;
      for (int bucket = 0; bucket < this.charMapModulo; bucket++)
      {
         this.charMap[bucket] = new short[2];
         this.charMap[bucket][0] = map[i++];
         this.charMap[bucket][1] = map[i++];
      }
      while (i < map.length)
      {
         short bucket = map[i++];
         short extra = map[i++];
         short[] entries = new short[(extra << 1) + 2];
         entries[0] = this.charMap[bucket][0];
         entries[1] = this.charMap[bucket][1];
         for (int k = 0; k < extra; k++)
         {
            entries[(k << 1) + 2] = map[i++];
            entries[(k << 1) + 3] = map[i++];
         }
         this.charMap[bucket] = entries;
      }
      this.computeFontMetrics();
   }

   // Positions of marker cells (type 5) in a frame as x, y pairs
   public final int[] getMarkers(int frame, int cellFilter, int[] out)
   {
      int[] result = out;
      int count = this.getMarkerCount(frame, cellFilter);
      if (count > 0)
      {
         int n = 0;
         int needed = count << 1;
         if (out == null || out.length < needed)
         {
            result = new int[needed];
         }
         int parts = this.getPartCount(frame);
         for (int i = 0; i < parts; i++)
         {
            int tile = this.getPartTile(frame, i);
            if ((this.getPartFlags(frame, i) & 0x10) == 0 && this.getCellType(tile) == 5 && (cellFilter == -1 || cellFilter == tile))
            {
               result[n] = this.getPartX(frame, i);
               result[n + 1] = this.getPartY(frame, i);
               n += 2;
            }
         }
      }
      else
      {
         result = null;
      }
      return result;
   }

   /**
    * Splits text into lines no wider than maxWidth. The result holds the
    * line count followed by five entries per line: start, length, width,
    * height and style (palette, italic and underline bits).
    */
   public final short[] wrapText(String text, int maxWidth, int unused)
   {
      if (lineBuffer == null)
      {
         lineBuffer = new short[6000];
      }
      int length = text.length();
      short lineWidth = 0;
      short lineStart = 0;
      short outPos = 1;
      int maxLineHeight = this.lineHeight;
      short breakPos = 0;
      boolean breakItalic = this.italicOn;
      boolean breakUnderline = this.underlineOn;
      int breakPalette = this.currentPalettes[0];
      boolean hasBreak = false;
      short sinceBreak = 0;
      boolean italic = this.italicOn;
      boolean underline = this.underlineOn;
      int palette = this.currentPalettes[0];
      int lineStyle = palette & 0xfff | (italic ? 4096 : 0) | (underline ? 8192 : 0);
      for (int i = 0; i < length; i++)
      {
         char ch = text.charAt(i);
         int advance = this.glyphAdvance(this.charToGlyph(ch));
         this.charToGlyph(ch);
         int height = this.lineHeightScaled();
         if (maxLineHeight < height)
         {
            maxLineHeight = height;
         }
         if (ch != ' ' && ch != escapeChar)
         {
            if (ch == '\\')
            {
               i++;
               char esc = text.charAt(i);
               if (esc == '^')
               {
                  italic = !italic;
               }
               else if (esc == '_')
               {
                  underline = !underline;
               }
               else
               {
                  int newPalette = (esc & 0xff) - 48;
                  if (newPalette < this.maxPaletteCount)
                  {
                     palette = newPalette;
                  }
               }
            }
            else if (ch == '\n')
            {
               lineBuffer[outPos++] = lineStart;
               lineBuffer[outPos++] = (short) (i - lineStart);
               lineBuffer[outPos++] = lineWidth;
               lineBuffer[outPos++] = (short) maxLineHeight;
               lineStart = (short) (i + 1);
               lineWidth = 0;
               maxLineHeight = this.lineHeight;
               hasBreak = false;
               lineBuffer[outPos++] = (short) lineStyle;
               lineStyle = palette & 0xfff | (italic ? 4096 : 0) | (underline ? 8192 : 0);
            }
            else
            {
               if (ch < ' ')
               {
                  if (ch == '\u0001' || ch != '\u0002')
                  {
                     i += ch == '\u0001' ? 1 : 0;
                     continue;
                  }
                  ch = text.charAt(++i);
                  advance = this.glyphAdvance(ch);
               }
               int w = ch == ' ' ? this.spaceWidthScaled() : advance + this.charGapScaled();
               if (italic)
               {
                  w++;
               }
               sinceBreak += (short) w;
               lineWidth = (short) (lineWidth + (short) w);
               if (lineWidth > maxWidth)
               {
                  // Break at the last space, or before this char if there is none
                  boolean noBreak = !hasBreak;
                  int extra = 0;
                  short width;
                  if (noBreak)
                  {
                     width = (short) (lineWidth - (short) w);
                     breakPos = 0;
                     i--;
                     sinceBreak = 0;
                     extra = 1;
                  }
                  else
                  {
                     i = breakPos;
                     width = (short) (lineWidth - (short) this.spaceWidthScaled());
                  }
                  hasBreak = false;
                  lineBuffer[outPos++] = lineStart;
                  lineBuffer[outPos++] = (short) (i - lineStart + extra);
                  lineBuffer[outPos++] = (short) (width - sinceBreak);
                  lineBuffer[outPos++] = (short) maxLineHeight;
                  if (noBreak)
                  {
                     breakItalic = italic;
                     breakUnderline = underline;
                     breakPalette = palette;
                     sinceBreak = 0;
                  }
                  lineBuffer[outPos++] = (short) lineStyle;
                  underline = breakUnderline;
                  palette = breakPalette;
                  lineStyle = breakPalette & 0xfff | (breakItalic ? 4096 : 0) | (breakUnderline ? 8192 : 0);
                  lineWidth = 0;
                  lineStart = (short) (i + 1);
                  maxLineHeight = this.lineHeight;
                  italic = breakItalic;
               }
            }
         }
         else
         {
            if (ch == ' ')
            {
               lineWidth += (short) this.spaceWidthScaled();
            }
            breakPos = (short) i;
            breakItalic = italic;
            hasBreak = true;
            sinceBreak = 0;
            breakUnderline = underline;
            breakPalette = palette;
            if (lineWidth > maxWidth)
            {
               hasBreak = false;
               if (text.charAt(breakPos) == ' ')
               {
                  lineWidth -= (short) this.spaceWidthScaled();
               }
               italic = breakItalic;
               lineBuffer[outPos++] = lineStart;
               lineBuffer[outPos++] = (short) (breakPos - lineStart);
               lineBuffer[outPos++] = lineWidth;
               lineBuffer[outPos++] = (short) maxLineHeight;
               lineBuffer[outPos++] = (short) lineStyle;
               underline = breakUnderline;
               palette = breakPalette;
               lineStyle = breakPalette & 0xfff | (breakItalic ? 4096 : 0) | (breakUnderline ? 8192 : 0);
               lineWidth = 0;
               lineStart += (short) (breakPos - lineStart + 1);
               maxLineHeight = this.lineHeight;
            }
         }
      }
      lineBuffer[outPos++] = lineStart;
      lineBuffer[outPos++] = (short) (text.length() - lineStart);
      lineBuffer[outPos++] = lineWidth;
      lineBuffer[outPos++] = (short) maxLineHeight;
      lineBuffer[outPos] = (short) lineStyle;
      lineBuffer[0] = (short) ((short) (outPos + 1) / 5);
      return lineBuffer;
   }

   public final int getAnimFrameCount(int anim)
   {
      return this.animFrameCounts[anim] & 0xff;
   }

   public final int getAnimFrameX(int anim, int frame)
   {
      return this.getAnimPartX(this.animStart[anim] + frame);
   }

   public final void releasePixelData()
   {
      this.paletteColors = null;
      this.bitMask = null;
      this.bitShift = null;
      this.pixelData = null;
      this.pixelDataOffsets = null;
      if (forceGc)
      {
         System.gc();
      }
   }

   // Renders whole frames into images, using magenta as the transparent key
   public final void prerenderFrames(int unused, int first, int last)
   {
      int frames = this.getFrameCount();
      if (last == -1 || last >= frames)
      {
         last = frames - 1;
      }
      if (this.frameImages == null)
      {
         this.frameImages = new ImageHolder[this.maxPaletteCount][][];
      }
      int mapIndex = this.activeCellMap + 1;
      if (this.frameImages[0] == null)
      {
         int maps = 0;
         if (this.cellMaps != null)
         {
            if (this.cellMaps.length != 16)
            {
               maps = this.cellMaps.length;
            }
            else
            {
               for (maps = 15; maps >= 0 && this.cellMaps[maps] == null; maps--)
               {
               }
               maps++;
            }
         }
         maps++;
         this.frameImages[0] = new ImageHolder[maps][];
      }
      if (this.frameImages[0][mapIndex] == null)
      {
         this.frameImages[0][mapIndex] = new ImageHolder[frames];
      }
      for (; first <= last; first++)
      {
         ImageHolder[] images = this.frameImages[0][mapIndex];
         int frame = first;
         int w = this.getFrameWidth(frame);
         int h = this.getFrameHeight(frame);
         if (GfxUtil.isEffectActive(18))
         {
            int scaleX = GfxUtil.getScaleX();
            int scaleY = GfxUtil.getScaleY();
            w = w * scaleX / 100;
            h = h * scaleY / 100;
         }
         ImageHolder image;
         if (w != 0 && h != 0)
         {
            boolean keyed = false;
            int imageW = this.getFrameWidth(frame);
            int imageH = this.getFrameHeight(frame);
            int fx = this.getFrameX(frame);
            int fy = this.getFrameY(frame);
            int drawX = -fx;
            int drawY = -fy;
            if (GfxUtil.isEffectActive(18))
            {
               int scaleX = GfxUtil.getScaleX();
               int scaleY = GfxUtil.getScaleY();
               imageW = imageW * scaleX / 100;
               imageH = imageH * scaleY / 100;
               drawX = drawX * scaleX / 100;
               drawY = drawY * scaleY / 100;
            }
            int n = imageW * imageH;
            int[] pixels;
            if (imageW != 0 && imageH != 0)
            {
               pixels = new int[n];
               int savedPalette = this.currentPalettes[0];
               this.currentPalettes[0] = 0;
               int transform = transposeTable[0];
               if ((transform & 4) != 0)
               {
                  int tmp = imageW;
                  imageW = imageH;
                  imageH = tmp;
               }
               ImageHolder canvas = GfxUtil.createImage(imageW, imageH);
               Graphics canvasGraphics = GfxUtil.getGraphics(canvas);
               canvasGraphics.setColor(0xffff00ff);
               canvasGraphics.fillRect(0, 0, imageW, imageH);
               if ((transform & 4) != 0)
               {
                  setScreenSize(imageH, imageW);
               }
               this.drawFrame(canvasGraphics, frame, drawX, drawY, 0);
               if ((transform & 4) != 0)
               {
                  setScreenSize(GfxUtil.getScreenWidth(), GfxUtil.getScreenHeight());
               }
               GfxUtil.getRgb(canvas, pixels, 0, imageW, 0, 0, imageW, imageH);
               int key = GfxUtil.mapColor(0xff00ff);
               while (n > 0)
               {
                  n--;
                  if ((pixels[n] & 0xffffff) == key)
                  {
                     pixels[n] = 0xff00ff;
                     keyed = true;
                  }
               }
               hasTransparency = keyed;
               this.currentPalettes[0] = savedPalette;
            }
            else
            {
               pixels = null;
            }
            int transform = transposeTable[0];
            image = pixels == null ? null : (transform & 4) != 0 ? GfxUtil.fromPixels(pixels, h, w) : GfxUtil.fromPixels(pixels, w, h);
         }
         else
         {
            image = null;
         }
         images[first] = image;
      }
   }

   /**
    * Renders a frame, from its prerendered image when there is one, else part
    * by part. In layout mode only the bounds are collected.
    * @param graphics the Graphics context for drawing
    * @param frame which frame to render
    * @param x screen X position of the frame origin
    * @param y screen Y position of the frame origin
    * @param flags transformation flags
    */
   public final void drawSprite(Graphics graphics, int frame, int x, int y, int flags)
   {
      this.drawDepth++;
      int parts = -1;
      if (layoutMode == 0)
      {
         int palette = this.currentPalettes[0];
         int mapIndex = this.activeCellMap + 1;
         if (this.frameImages != null && this.frameImages[palette] != null && mapIndex < this.frameImages[palette].length
               && this.frameImages[palette][mapIndex] != null && this.frameImages[palette][mapIndex][frame] != null)
         {
            int f = flags;
            boolean drawn = false;
            int w = this.getFrameWidth(frame);
            int h = this.getFrameHeight(frame);
            int fx = this.getFrameX(frame);
            int fy = this.getFrameY(frame);
            if ((flags & 4) != 0)
            {
               int tmp = fx;
               fx = fy;
               fy = tmp;
            }
            if ((flags & 1) != 0)
            {
               fx = -fx - w;
            }
            if ((flags & 2) != 0)
            {
               fy = -fy - h;
            }
            if ((flags & 4) != 0)
            {
               int tmp = fx;
               fx = -fy - h;
               fy = tmp;
            }
            int px = x + fx;
            int py = y + fy;
            if (GfxUtil.isEffectActive(15))
            {
               px -= fx;
               py -= fy;
            }
            if (GfxUtil.isClipped(graphics) && !isVisible(graphics, px, py, w, h))
            {
               drawn = true;
            }
            else
            {
               if ((flags & 1) == 0 || (flags & 2) == 0)
               {
                  if ((flags & 1) != 0)
                  {
                     f = flags & ~1 | 2;
                  }
                  else if ((flags & 2) != 0)
                  {
                     f = flags & ~2 | 1;
                  }
               }
               int scaledH = GfxUtil.isEffectActive(18) ? h * GfxUtil.getScaleY() / 100 : h;
               int screenX = GfxUtil.getViewHeight() - py - scaledH;
               if (GfxUtil.isEffectActive(18))
               {
                  int angle = GfxUtil.getRotation();
                  GfxUtil.setPivotX(-fx);
                  GfxUtil.setPivotY(-fy);
                  if ((f & 4) != 0)
                  {
                     f &= ~4;
                     angle = GfxUtil.addAngle(angle, GfxUtil.toAngle(90));
                  }
                  GfxUtil.computeRotatedBounds(GfxUtil.cos(angle), GfxUtil.sin(angle), h, w, tmpCoords);
                  int rotW = tmpCoords[0];
                  int rotH = tmpCoords[1];
                  int pivotOffsetX = h - GfxUtil.getPivotX();
                  int pivotY = GfxUtil.getPivotY();
                  int scaledRotW = rotW * GfxUtil.getScaleX() / 100;
                  int scaledRotH = rotH * GfxUtil.getScaleX() / 100;
                  GfxUtil.rotatePoint(angle, (h >> 1) - pivotOffsetX, (w >> 1) - pivotY, tmpCoords);
                  screenX += tmpCoords[0] - scaledRotW / 2 + pivotOffsetX;
                  px += tmpCoords[1] - scaledRotH / 2 + pivotY;
               }
               int currentPalette = this.currentPalettes[0];
               ImageHolder image;
               if (this.frameImages != null && this.frameImages[currentPalette] != null)
               {
                  image = this.frameImages[currentPalette][this.activeCellMap + 1][frame];
               }
               else
               {
                  image = null;
               }
               if (image != null)
               {
                  if (GfxUtil.transformEnabled && GfxUtil.getTransformMode() != 0)
                  {
                     int[] pixels = GfxUtil.transformImage(graphics, image, screenX, px, h, w, f, this.hasTranslucency, this.hasPartialAlpha, true);
                     if (pixels != null)
                     {
                        GfxUtil.drawRgbEx(graphics, pixels, 0, GfxUtil.lastWidth, screenX, px, GfxUtil.lastWidth, GfxUtil.lastHeight, GfxUtil.lastTranslucent, true, 0, -1, false);
                     }
                  }
                  else if (f == 0)
                  {
                     GfxUtil.drawImage(graphics, image, screenX, px, 20, false);
                  }
                  else
                  {
                     GfxUtil.drawRegion(graphics, image, 0, 0, h, w, rotateTable[f & 7], screenX, px, 20, false);
                  }
                  drawn = true;
               }
            }
            if (!drawn)
            {
               parts = this.getPartCount(frame);
            }
         }
         else
         {
            parts = this.getPartCount(frame);
         }
      }
      else
      {
         parts = this.getPartCount(frame);
      }
      if (parts > 0)
      {
         for (int part = 0; part < parts; part++)
         {
            int idx = this.getPartIndex(frame, part);
            int f = this.partFlagsAt(idx);
            int tile = this.partTileAt(idx);
            if ((this.flags & 0x4000) != 0 && (this.extraFlags & 0x10) == 0)
            {
               this.currentPalettes[0] = this.partPalette[idx] & 0xff;
            }
            int rawTile = tile;
            int w = 0;
            int h = 0;
            // Bit 0x10 marks a part that is itself a frame
            if ((f & 0x10) == 0 && this.activeCellMap >= 0)
            {
               tile = this.cellMaps[this.activeCellMap][tile] & 0xffff;
            }
            if ((f & 0x10) == 0)
            {
               w = this.getCellWidth(tile);
               h = this.getCellHeight(tile);
            }
            int cellW = w;
            int cellH = h;
            int dx = this.partOffsetX[idx];
            int dy = this.partOffsetY[idx];
            if ((f & 4) != 0)
            {
               int tmp = w;
               w = h;
               h = tmp;
            }
            if ((flags & 1) != 0)
            {
               f = mirrorXTable[f & 7] | f & ~7;
               dx = -dx - w;
            }
            if ((flags & 2) != 0)
            {
               f = mirrorYTable[f & 7] | f & ~7;
               dy = -dy - h;
            }
            if ((flags & 4) != 0)
            {
               f = transposeTable[f & 7] | f & ~7;
               if (!GfxUtil.isEffectActive(18) || GfxUtil.getRotation() % GfxUtil.rotationStep == 0)
               {
                  int tmp = dx;
                  dx = -dy - h;
                  dy = tmp;
               }
            }
            if (GfxUtil.isEffectActive(18) && layoutMode != 1)
            {
               if (GfxUtil.getRotation() % GfxUtil.rotationStep != 0)
               {
                  GfxUtil.setPivotX(-dx);
                  GfxUtil.setPivotY(-dy);
               }
               if (!GfxUtil.isScalingPositions())
               {
                  int scaleX = GfxUtil.getScaleX();
                  int scaleY = GfxUtil.getScaleY();
                  dx = scaleX * dx / 100;
                  dy = scaleY * dy / 100;
               }
            }
            int px = x + dx;
            int py = y + dy;
            if ((f & 0x10) != 0)
            {
               this.drawFrame(graphics, tile, px, py, f & 0xf);
            }
            else
            {
               this.drawCellSized(graphics, rawTile, px, py, f & 0xf, cellW, cellH);
            }
         }
      }
      this.drawDepth--;
   }

   public final void drawFrameScaled(Graphics graphics, int frame, int x, int y, int flags, int scale)
   {
      GfxUtil.beginEffect(18);
      GfxUtil.setScale(scale);
      this.drawFrame(graphics, frame, x, y, flags);
      GfxUtil.endEffect(18);
   }

   /**
    * Returns the number of parts in a frame.
    * @param frame the frame index
    * @return count of parts making up the frame
    */
   public final int getPartCount(int frame)
   {
      return (this.flags & 0x800) != 0 ? this.partCountShorts[frame] : this.partCountBytes[frame] & 0xff;
   }

   public final int getAnimFrameY(int anim, int frame)
   {
      return this.getAnimPartY(this.animStart[anim] + frame);
   }

   public final void drawCellDirect(Graphics graphics, int cell, int x, int y, int flags)
   {
      tmpCoords[0] = this.getCellWidth(cell);
      tmpCoords[1] = this.getCellHeight(cell);
      this.drawCell(graphics, cell, x, y, flags, tmpCoords);
   }

   public final int getAnimCount()
   {
      return this.animFrameCounts == null ? 0 : this.animFrameCounts.length;
   }

   public final int getFrameWidth(int frame)
   {
      return (this.flags & 0x400) == 0 && (this.extraFlags & 4) == 0 ? this.frameBoundsBytes[(frame << 2) + 2] & 0xff : this.frameBoundsShorts[(frame << 2) + 2] & 0xffff;
   }

   public final int getPartTile(int frame, int part)
   {
      return this.partTileAt(this.getPartIndex(frame, part));
   }

   /**
    * Cell type of the cell drawn by a part of a frame (0 image, 1 rect, 2 filled rect, 3/4 arc,
    * 6/7 triangle, 8 line, 9 gradient).
    */
   public final int getFrameModuleType(int frame, int part)
   {
      return this.getCellType(this.getPartTile(frame, part));
   }

   /**
    * Fills out[0..7] with the corners of a part's cell relative to the frame origin, clockwise
    * from the top left.
    */
   public final void getFrameModulePoints(int frame, int part, int[] out)
   {
      int cell = this.getPartTile(frame, part);
      int x = this.getPartX(frame, part);
      int y = this.getPartY(frame, part);
      int w = this.getCellWidth(cell);
      int h = this.getCellHeight(cell);
      out[0] = x;
      out[1] = y;
      out[2] = x + w;
      out[3] = y;
      out[4] = x + w;
      out[5] = y + h;
      out[6] = x;
      out[7] = y + h;
   }

   public final int getFrameCount()
   {
      return (this.flags & 0x800) != 0 ? this.partCountShorts == null ? 0 : this.partCountShorts.length : this.partCountBytes == null ? 0 : this.partCountBytes.length;
   }

   public final int getFrameHeight(int frame)
   {
      return (this.flags & 0x400) == 0 && (this.extraFlags & 4) == 0 ? this.frameBoundsBytes[(frame << 2) + 3] & 0xff : this.frameBoundsShorts[(frame << 2) + 3] & 0xffff;
   }

   public final int getPartX(int frame, int part)
   {
      return this.partOffsetX[this.frameStart[frame] + part];
   }

   public final int getPaletteCount()
   {
      return this.getPaletteCount(0);
   }

   public final int getFrameX(int frame)
   {
      return (this.flags & 0x400) == 0 && (this.extraFlags & 4) == 0 ? this.frameBoundsBytes[frame << 2] : this.frameBoundsShorts[frame << 2];
   }

   public final int getPartY(int frame, int part)
   {
      return this.partOffsetY[this.frameStart[frame] + part];
   }

   public final int getFrameY(int frame)
   {
      return (this.flags & 0x400) == 0 && (this.extraFlags & 4) == 0 ? this.frameBoundsBytes[(frame << 2) + 1] : this.frameBoundsShorts[(frame << 2) + 1];
   }

   public final int getAnimFrame(int anim, int frame)
   {
      int idx = this.animStart[anim] + frame;
      int tile;
      if ((this.flags & 0x200000) != 0)
      {
         tile = this.animTileShorts[idx];
      }
      else
      {
         tile = this.animTileBytes[idx] & 0xff;
      }
      return (this.flags & 0x200000) == 0 ? tile | (this.animFlags[idx] & 0xc0) << 2 : tile;
   }

   // Part count including the parts of nested frames
   public final int getTotalPartCount(int frame)
   {
      int total;
      int count = total = this.getPartCount(frame);
      for (int i = 0; i < count; i++)
      {
         int tile = this.getPartTile(frame, i);
         if ((this.getPartFlags(frame, i) & 0x10) != 0)
         {
            total = total - 1 + this.getTotalPartCount(tile);
         }
      }
      return total;
   }

   public final int getMarkerCount(int frame, int cellFilter)
   {
      int parts = this.getPartCount(frame);
      int count = 0;
      for (int i = 0; i < parts; i++)
      {
         int tile = this.getPartTile(frame, i);
         if ((this.getPartFlags(frame, i) & 0x10) == 0 && this.getCellType(tile) == 5 && (cellFilter == -1 || cellFilter == tile))
         {
            count++;
         }
      }
      return count;
   }

   public final void releaseCacheSlot()
   {
      if (this.cacheSlot >= 0)
      {
         for (int i = 0; i < slotCapacity[this.cacheSlot]; i++)
         {
            if (slotOwners[this.cacheSlot][i] == this)
            {
               int key = slotKeys[this.cacheSlot][i];
               slotOwners[this.cacheSlot][i] = null;
               this.imageCache[key >> 24][key & 0xffffff] = null;
            }
         }
      }
   }

   final int getAlphaLevel()
   {
      return this.alphaLevel;
   }

   public final int getFrameRectCount(int frame)
   {
      return this.boundsTableStart != null ? this.boundsTableStart[frame + 1] - this.boundsTableStart[frame] : 0;
   }

   public final void setCacheSlot(int slot)
   {
      this.cacheSlot = slot;
      if (this.imageCache == null)
      {
         this.imageCache = new ImageHolder[this.maxPaletteCount][];
         for (int i = 0; i < this.maxPaletteCount; i++)
         {
            this.imageCache[i] = new ImageHolder[this.cellCount];
         }
      }
   }

   // cell == -1 clears every cell of that palette
   public final void clearCachedImages(int palette, int cell)
   {
      if (this.imageCache != null && palette < this.imageCache.length)
      {
         if (cell == -1)
         {
            this.imageCache[palette] = null;
         }
         else if (this.imageCache[palette] != null)
         {
            this.imageCache[palette][cell] = null;
         }
      }
   }

   // Blends the source palette toward the target palette by level/256 into the result palette; magenta stays
   final void setAlphaLevel(int level)
   {
      int clamped = level < 0 ? 0 : level > 255 ? 255 : level;
      if (clamped != this.alphaLevel)
      {
         int source = this.blendSource;
         int target = this.blendTarget;
         int result = this.blendResult;
         int[] from = (int[]) this.getPalette(0, source);
         int[] out = (int[]) this.getPalette(0, result);
         int n = this.paletteLengths[0];
         int[] to = (int[]) this.getPalette(0, target);
         while (--n >= 0)
         {
            int color = from[n];
            if ((color & 0xffffff) == 0xff00ff)
            {
               out[n] = 0xff00ff;
               continue;
            }
            int toColor = to[n];
            int redBlue = color & 0xff00ff;
            out[n] = (redBlue + (((toColor & 0xff00ff) - redBlue) * clamped >> 8)) & 0xff00ff;
            int alphaGreen = color >> 8 & 0xff00ff;
            out[n] |= ((alphaGreen << 8) + ((toColor >> 8 & 0xff00ff) - alphaGreen) * clamped) & ~0xff00ff;
         }
         this.alphaLevel = clamped;
      }
   }

   public final void setLineGap(int gap)
   {
      this.lineGap = gap;
   }

   public final short[][] getCharMap()
   {
      return this.charMap;
   }

   // Metrics come from the parts of frame 0 and the space glyph
   public final void computeFontMetrics()
   {
      this.ascent = -this.getPartY(0, 0);
      this.lineHeight = this.ascent + this.getPartY(0, 1);
      this.lineGap = this.getPartY(0, 2) - this.getPartY(0, 1);
      this.spaceWidth = this.getPartX(this.charToGlyph(32), 0);
   }

   public final void setSpaceWidth(int width)
   {
      this.spaceWidth = width;
   }

   public final int lineGapScaled()
   {
      return this.textScale >= 0 ? this.lineGap * this.textScale >> 8 : this.lineGap;
   }

   public final void setCharGap(int gap)
   {
      this.charGap = gap;
   }

   public final int getScaledLineHeight()
   {
      return this.textScale >= 0 ? this.lineHeight * this.textScale >> 8 : this.lineHeight;
   }

   public final void setCurrentPalette(int palette)
   {
      byte layers = this.paletteLayers;
      for (int i = 0; i < layers; i++)
      {
         if (palette < this.paletteCounts[i] && palette >= 0)
         {
            this.currentPalettes[i] = palette;
         }
      }
   }

   public final int charGapScaled()
   {
      return this.textScale >= 0 ? this.charGap * this.textScale >> 8 : this.charGap;
   }

   public final int getCurrentPalette()
   {
      return this.currentPalettes[0];
   }

   public final void releaseFrameImages()
   {
      if (this.frameImages != null)
      {
         for (int i = 0; i < this.frameImages.length; i++)
         {
            if (this.frameImages[i] != null)
            {
               for (int j = 0; j < this.frameImages[i].length; j++)
               {
                  this.frameImages[i][j] = null;
               }
               this.frameImages[i] = null;
            }
         }
         this.frameImages = null;
      }
   }
}
