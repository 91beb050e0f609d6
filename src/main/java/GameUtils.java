/*
 * Static helpers shared by the game screen. They cover drawing that follows a global draw mode
 * (coordinates as given, or shifted by GameScreen.viewOffset), strings loaded from t.dat into
 * pooled char arrays, a paged word-wrapping dialog, a centred menu box, PNG images rebuilt from
 * p.dat, one RMS record holding the saved game, and animation tables from animation.dat. State
 * lives in static fields, and some calls must come in order. textState and pageLengths link
 * drawWrappedText to the page methods, and boxState links showMenuBox to drawMenuBox. loadImage,
 * loadImageRange or loadAllImages allocate the images array, which loadImagesByIndex and
 * drawTransformedImage then index.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameUtils {
 GameScreen game;
 
 /**
  * Only indices 4 to 7 are read here. Indices 4 and 5 act as the screen width and height for
  * clipping and centring, and 6 and 7 as the width and height of one text cell.
  */
 static int[] screenMetrics = new int[50];
 
 static boolean[] switches = new boolean[30];
 
 static char[] softKeyHint = new char[] {
     '请', '按', '左', '软', '键', '继', '续' }; 
 
 /**
  * Holds the menu-box text that showMenuBox copies in and hideMenuBox empties.
  */
 static StringBuffer modalText = new StringBuffer();
 /**
  * Holds the text of the paged dialog, filled by showTextDialog or showTextDialogFromString and
  * emptied by clearTextDialog.
  */
 static StringBuffer textBuffer = new StringBuffer();
 /**
  * Filled from the header of t.dat by loadTextTables, together with footerText.
  */
 static StringBuffer captionText = new StringBuffer();
 static StringBuffer footerText = new StringBuffer();
 static StringBuffer tempText = new StringBuffer();
 static StringBuffer wrapBuffer = new StringBuffer();
 
 /**
  * Draw modes read by the rectangle helpers, drawWrappedText and drawTransformedImage. Mode 1 uses
  * coordinates as given, and mode 2 adds GameScreen.viewOffset.
  */
 static final int MODE_ABSOLUTE = 1;
 
 static final int MODE_OFFSET = 2;
 /**
  * Set through setDrawMode. The helpers switch on the literal values 1 and 2, so any other value
  * makes the rectangle helpers set a colour but draw nothing.
  */
 static int drawMode;
 static Font font;
 static Font smallFont;
 /**
  * The same stream field is used by every loader and by saveOrLoadRecord; each opens it, reads it
  * and sets it to null, so two loads must not run at once.
  */
 static DataInputStream reader;
 static ByteArrayInputStream recordBytes;
 static DataOutputStream writer;
 static ByteArrayOutputStream writeBytes;
 
 static Random random;
 
 static char[] labelPool;
 
 static char[] textPool;
 
 /**
  * Both offset tables have count+1 entries, and string i spans pool positions offset[i] up to but
  * not including offset[i+1]. The entries are shorts, so a pool can only be addressed up to 32767
  * chars.
  */
 static short[] labelOffsets;
 
 static short[] textOffsets;
 static int textCount;
 static int labelCount;
 /**
  * Slots: [0] dialog shown, [1] buffer index where the current page starts, [2] chars consumed on
  * the page being drawn, [3] and [4] horizontal and vertical padding, [5] and [6] pen x and y, [7]
  * page number, [8] width of the current char.
  */
 static int[] textState = new int[15];
 /**
  * Chars consumed by each page, indexed by page number and written by drawWrappedText, so a dialog
  * can have at most 20 pages.
  */
 static int[] pageLengths = new int[20];
 static long timeStamp;
 /**
  * Slots: [0] shown, [1] column count, [2] kind, [3] reset to 0, [4] and [5] box centre, [6] and
  * [7] full width and height, [8] height drawn so far, [9] and [10] top-left of the text.
  */
 static int[] boxState = new int[11];
 /**
  * Indexed by an image's position in p.dat.
  */
 static Image[] images;
 static int imageCount;
 
 // p.dat stores PNG bodies without the signature and the IEND chunk
 static byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
 
 /**
  * Appended at blobLength+8 after each body, which is why every rebuilt buffer is blobLength+20
  * bytes long (8 signature bytes plus 12 trailer bytes).
  */
 static byte[] pngTrailer = { 0x0, 0x0, 0x0, 0x0, 73, 69, 78, 68, -82, 66, 96, -126 };
 
 static byte[][] groupIndices = {
  { 1, 2, 3 },
  { 1, 3, 4, 5 },
  { 1, 3, 4, 6 },
  { 2, 4 },
  { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 
   11, 12, 13, 14, 15, 16 },
  { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 
   11, 12, 13, 14, 15, 16 },
  { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 
   11, 12, 13, 14, 15, 16 },
  { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 
   11, 12, 13, 14, 15, 16 },
  { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 
   11, 12, 13, 14, 15, 16 },
  { 9 } };
 
 /**
  * Cached from the p.dat header on the first loadImagesByIndex call. Each entry is the byte
  * position of one image's length field, counted from the end of the offset table.
  */
 static int[] imageOffsets;
 static RecordStore recordStore;
 /**
  * Becomes true after a save or after loading an existing record, and false when a load finds no
  * record.
  */
 static boolean saved = false;
 
 static boolean savedFlag;
 static int savedValue;
 /**
  * loadAnimations fills these arrays in file order, which differs from their declaration order
  * here.
  */
 static Animation[] animsHead;
 static int headCount;
 static Animation[] animsBody;
 static int bodyCount;
 static Animation[] animsArm;
 static int armCount;
 static Animation[] animsLeg;
 static int legCount;
 static Animation[] animsTail;
 static int tailCount;
 static Animation[] animsWeapon;
 static int weaponCount;
 static Animation[] animsEffect;
 static int effectCount;
 static Animation[] animsItem;
 static int itemCount;
 static Animation[] animsNpc;
 static int npcCount;
 static Animation[] animsBoss;
 static int bossCount;
 static Animation[] animsUi;
 static int uiCount;
 static Animation[] animsMenu;
 static int menuCount;
 static Animation[] animsExtra;

  static int extraCount;

  
  static void setDrawMode(int mode)  {
    drawMode = mode;
  }
  
  /**
   * Resolves the path through the String class, so it is absolute from the jar root. A missing
   * resource yields a stream around null, and the first read then throws inside the loader's catch
   * block.
   */
  static DataInputStream openResource(String path)  {
    return new DataInputStream("a".getClass().getResourceAsStream(path));
  }
  
  /**
   * Shifting left then unsigned-right clears the sign bit, so the result lies in 0..bound-1. For
   * example, nextInt -5 becomes 2147483643, and modulo 10 that gives 3. A bound of 0 throws
   * ArithmeticException, and random must be set before the first call.
   */
  static int nextPositiveInt(int bound)  {
    return (random.nextInt() << 1 >>> 1) % bound;
  }
  
  /**
   * Keeps the sign of nextInt, so the result lies in -(bound-1)..bound-1; for example, -7 % 5
   * gives -2.
   */
  static int randomMod(int bound)  {
    return random.nextInt() % bound;
  }
  
  /**
   * (cx, cy) is the centre. Halving uses integer division, so for an odd w the rectangle starts
   * half a pixel further left.
   */
  static boolean isPointInCenteredRect(int px, int py, int cx, int cy, int w, int h)  {
    return isPointInRect(px, py, cx - w / 2, cy - h / 2, w, h);
  }
  
  /**
   * The edges are excluded. With rx 10 and w 5, only px 11 to 14 count as inside, and px 10 and 15
   * do not.
   */
  static boolean isPointInRect(int px, int py, int rx, int ry, int w, int h)  {
    if (w <= 0 || h <= 0)
      return false; 
    if (px <= rx || px >= rx + w || py <= ry || py >= ry + h)
      return false; 
    return true;
  }
  
  /**
   * Converts both centre-based rectangles to top-left form, with integer halving as in
   * isPointInCenteredRect.
   */
  static boolean isRectOverlapCentered(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)  {
    return isRectOverlap(ax - aw / 2, ay - ah / 2, aw, ah, bx - bw / 2, by - bh / 2, bw, bh);
  }
    
  /**
   * Rectangles that only touch still count as overlapping. With x1 0, w1 10 and x2 10, neither
   * test fails, so the result is true.
   */
  static boolean isRectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)  {
    if (x1 + w1 < x2 || x2 + w2 < x1)
      return false; 
    if (y1 + h1 < y2 || y2 + h2 < y1)
      return false; 
    return true;
  }
  
  /**
   * Components are not masked, so each must be in 0..255; for example, (255, 128, 0) gives
   * 0xFF8000.
   */
  static int packRgb(int r, int g, int b)  {
    return r << 16 | g << 8 | b;
  }
  
  /**
   * Corner arcs are fixed at 2 px. In mode 2 the rectangle moves by viewOffset, and in any other
   * mode nothing is drawn.
   */
  static void fillRoundRectMode(int x, int y, int w, int h, int color)  {
    GameScreen.graphics.setColor(color);
    switch (drawMode)  {
      case 1:
        GameScreen.graphics.fillRoundRect(x, y, w, h, 2, 2);
        break;
      case 2:
        GameScreen.graphics.fillRoundRect(GameScreen.viewOffset.x + x, GameScreen.viewOffset.y + y, w, h, 2, 2);
        break;
    } 
  }
  
  static void drawRoundRectMode(int x, int y, int w, int h, int color)  {
    GameScreen.graphics.setColor(color);
    switch (drawMode)
      { case 1:
        GameScreen.graphics.drawRoundRect(x, y, w, h, 2, 2);
        break;
      case 2:
        GameScreen.graphics.drawRoundRect(GameScreen.viewOffset.x + x, GameScreen.viewOffset.y + y, w, h, 2, 2);
        break;
       } 
  }
  
  static void fillRectMode(int x, int y, int w, int h, int color)  {
    GameScreen.graphics.setColor(color);
    switch (drawMode)  {
      case 1:
        GameScreen.graphics.fillRect(x, y, w, h);
        break;
      
      case 2:
        GameScreen.graphics.fillRect(GameScreen.viewOffset.x + x, GameScreen.viewOffset.y + y, w, h);
        break; }
      
  }
  
  static void drawRectMode(int x, int y, int w, int h, int color)  {
    GameScreen.graphics.setColor(color);
    switch (drawMode)  {
      case 1:
        GameScreen.graphics.drawRect(x, y, w, h);
        break;
      case 2:
        GameScreen.graphics.drawRect(GameScreen.viewOffset.x + x, GameScreen.viewOffset.y + y, w, h);
        break; }
  }
  
  /**
   * drawRect covers w+1 by h+1 pixels, so the box spans x..x+w, and the edge lines at x+w and y+h
   * sit on that outer border. The lowered branch swaps the outline and edge colours of the raised
   * branch and uses its own fill.
   */
  static void drawBevelBox(Graphics graphics, int x, int y, int w, int h, boolean raised)  {
    if (raised)  {
      graphics.setColor(11184810);
      graphics.fillRect(x, y, w, h);
      graphics.setColor(4210752);
      graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
      graphics.drawRect(x, y, w, h);
      graphics.setColor(14803425);
      graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
      graphics.drawLine(x + w, y, x + w, y + h);
      graphics.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
      graphics.drawLine(x, y + h, x + w, y + h);
    } else  {
      graphics.setColor(12500670);
      graphics.fillRect(x, y, w, h);
      graphics.setColor(14803425);
      graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
      graphics.drawRect(x, y, w, h);
      graphics.setColor(4210752);
      graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
      graphics.drawLine(x + w, y, x + w, y + h);
      graphics.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
      graphics.drawLine(x, y + h, x + w, y + h);
    } 
  }
  
  /**
   * The button is one cell wider than the label, and the text starts half a cell in. For example,
   * a 2-char label with 12 px cells gives a 36 px box with text at x 6. Side 1 is the bottom-left
   * corner, side 2 the bottom-right, and any other side draws nothing.
   */
  static void drawSoftKeyButton(Graphics graphics, int side, String label, boolean pressed)  {
    int textLength = label.length() + 1;
    switch (side)  {
      case 1:
        drawBevelBox(graphics, 0, screenMetrics[5] - screenMetrics[7] - 4, screenMetrics[6] * textLength, screenMetrics[7] + 4, pressed);
        graphics.setColor(0);
        drawOutlinedString(graphics, label, screenMetrics[6] / 2, screenMetrics[5] - screenMetrics[7] - 2, 0, Constants.COLOR_RED, Constants.COLOR_YELLOW, 1);
        break;
      case 2:
        drawBevelBox(graphics, screenMetrics[4] - screenMetrics[6] * textLength, screenMetrics[5] - screenMetrics[7] - 4, screenMetrics[6] * textLength, screenMetrics[7] + 4, pressed);
        graphics.setColor(0);
        drawOutlinedString(graphics, label, screenMetrics[4] - screenMetrics[6] * textLength + screenMetrics[6] / 2, screenMetrics[5] - screenMetrics[7] - 2, 0, Constants.COLOR_RED, Constants.COLOR_YELLOW, 1);
        break;
     } 
  }
  
  /**
   * Eight copies offset by one pixel in each direction form a 1 px outline, and the text is then
   * drawn over them. The static font must be set before the first call.
   */
  static void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor, int textColor, int outlineColor, int mode)  {
    if (mode == 2) {
      x += GameScreen.viewOffset.x;
      y += GameScreen.viewOffset.y;
    } 
    graphics.setColor(outlineColor);
    graphics.setFont(font);
    graphics.drawString(text, x - 1, y - 1, anchor);
    graphics.drawString(text, x, y - 1, anchor);
    graphics.drawString(text, x + 1, y - 1, anchor);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.drawString(text, x - 1, y + 1, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.drawString(text, x + 1, y + 1, anchor);
    graphics.setColor(textColor);
    graphics.drawString(text, x, y, anchor);
  }
 
  /**
   * Same technique as drawOutlinedString, with separate colour components, and the whole char
   * array is drawn.
   */
  static void drawOutlinedChars(Graphics graphics, char[] chars, int x, int y, int anchor, int textR, int textG, int textB, int outlineR, int outlineG, int outlineB, int mode)  {
    if (mode == 2)  {
      x += GameScreen.viewOffset.x;
      y += GameScreen.viewOffset.y;
    } 
    graphics.setColor(outlineR, outlineG, outlineB);
    graphics.setFont(font);
    graphics.drawChars(chars, 0, chars.length, x - 1, y - 1, anchor);
    graphics.drawChars(chars, 0, chars.length, x, y - 1, anchor);
    graphics.drawChars(chars, 0, chars.length, x + 1, y - 1, anchor);
    graphics.drawChars(chars, 0, chars.length, x - 1, y, anchor);
    graphics.drawChars(chars, 0, chars.length, x + 1, y, anchor);
    graphics.drawChars(chars, 0, chars.length, x - 1, y + 1, anchor);
    graphics.drawChars(chars, 0, chars.length, x, y + 1, anchor);
    graphics.drawChars(chars, 0, chars.length, x + 1, y + 1, anchor);
    graphics.setColor(textR, textG, textB);
    graphics.drawChars(chars, 0, chars.length, x, y, anchor);
  }
  
  /**
   * t.dat layout: a short length and chars for the caption, the same for the footer, then the text
   * table, then the label table. Each table is an int count and an int total char length, followed
   * by each string as an unsigned short length and its chars. Any exception is swallowed.
   */
  static void loadTextTables()  {
    try  {
      reader = openResource("/res/date/t.dat");
      short titleLength = reader.readShort();
      captionText.delete(0, captionText.length());
      for (int i = 0; i < titleLength; i++)
        captionText.append(reader.readChar()); 
      short footerLength = reader.readShort();
      footerText.delete(0, footerText.length());
      for (int i = 0; i < footerLength; i++)
        footerText.append(reader.readChar()); 
      textCount = reader.readInt();
      int textBlobLength = reader.readInt();
      textOffsets = new short[textCount + 1];
      textOffsets[0] = 0;
      textPool = new char[textBlobLength];
      for (int i = 0; i < textCount; i++) {
        // Masking with 0xFFFF reads the length as unsigned, so one string may hold up to 65535
        // chars.
        int length = reader.readShort() & 0xFFFF;
        char[] chars = new char[length];
        for (int k = 0; k < length; k++)
          chars[k] = reader.readChar(); 
        System.arraycopy(chars, 0, textPool, textOffsets[i], chars.length);
        textOffsets[i + 1] = (short)(textOffsets[i] + chars.length);
        chars = null;
      } 
      labelCount = reader.readInt();
      int labelBlobLength = reader.readInt();
      labelOffsets = new short[labelCount + 1];
      labelOffsets[0] = 0;
      labelPool = new char[labelBlobLength];
      for (int j = 0; j < labelCount; j++) {
        int length = reader.readShort() & 0xFFFF;
        char[] chars = new char[length];
        for (int k = 0; k < length; k++)
          chars[k] = reader.readChar(); 
        System.arraycopy(chars, 0, labelPool, labelOffsets[j], chars.length);
        labelOffsets[j + 1] = (short)(labelOffsets[j] + chars.length);
        chars = null;
      } 
      reader.close();
      reader = null;
    } catch (Exception e) {}
  }
  
  /**
   * index must be 0..textCount-1. The buffer is cleared first and returned, so calls can be
   * chained.
   */
  static StringBuffer readTextInto(StringBuffer buffer, int index)  {
    buffer.delete(0, buffer.length());
    for (int i = textOffsets[index]; i < textOffsets[index + 1]; i++)
      buffer.append(textPool[i]); 
    return buffer;
  }
  
  /**
   * A negative index returns the buffer empty instead of reading offsets.
   */
  static StringBuffer readLabelInto(StringBuffer buffer, int index)  {
    buffer.delete(0, buffer.length());
    if (index < 0)
      return buffer; 
    for (int i = labelOffsets[index]; i < labelOffsets[index + 1]; i++)
      buffer.append(labelPool[i]); 
    return buffer;
  }
  
  static void setBufferText(StringBuffer buffer, String text)  {
    buffer.delete(0, buffer.length());
    buffer.append(text);
  }
  
  /**
   * Copying a buffer onto itself empties it, because the source is cleared before toString runs.
   */
  static void copyBuffer(StringBuffer buffer, StringBuffer source)  {
    buffer.delete(0, buffer.length());
    buffer.append(source.toString());
  }
  
  /**
   * Resets paging and centres the text grid by using half of the space left after whole cells as
   * padding. For example, w 100 with 12 px cells gives 100%12/2 = 2 px. Unlike showTextDialog, it
   * leaves textState[0] unchanged.
   */
  static void setTextOrigin(int x, int y, int w, int h) {
    textState[1] = 0;
    textState[2] = 0;
    textState[3] = w % screenMetrics[6] / 2;
    textState[4] = h % screenMetrics[7] / 2;
    textState[5] = x + textState[3];
    textState[6] = y + textState[4];
    textState[7] = 0;
  }
  
  /**
   * Copies the text, marks the dialog shown and starts at page 0 with the same padding rule as
   * setTextOrigin.
   */
  static void showTextDialog(StringBuffer buffer, int x, int y, int w, int h)  {
    copyBuffer(textBuffer, buffer);
    textState[0] = 1;
    textState[1] = 0;
    textState[2] = 0;
    textState[3] = w % screenMetrics[6] / 2;
    textState[4] = h % screenMetrics[7] / 2;
    textState[5] = x + textState[3];
    textState[6] = y + textState[4];
    textState[7] = 0;
  }
  
  static void showTextDialogFromString(String text, int x, int y, int w, int h)  {
    setBufferText(textBuffer, text);
    textState[0] = 1;
    textState[1] = 0;
    textState[2] = 0;
    textState[3] = w % screenMetrics[6] / 2;
    textState[4] = h % screenMetrics[7] / 2;
    textState[5] = x + textState[3];
    textState[6] = y + textState[4];
    textState[7] = 0;
  }
  
  /**
   * Returns true when the page starting at textState[1] reaches the end of the buffer, meaning
   * there is no further page. It reads pageLengths filled by drawWrappedText, so the page must have
   * been drawn first.
   */
  static boolean hasMorePages(StringBuffer buffer)  {
    if (textState[1] + pageLengths[textState[7]] < buffer.length())
      return false; 
    return true;
  }
  
  /**
   * Moves only when hasMorePages returns false, that is, when text remains. For example, if page 0
   * consumed 40 of 100 chars, the start becomes 40 and the page becomes 1.
   */
  static void advancePage(StringBuffer buffer)  {
    if (!hasMorePages(buffer)) {
      textState[1] = textState[1] + pageLengths[textState[7]];
      textState[7] = textState[7] + 1;
    } 
  }
  
  /**
   * Steps the page back first, then subtracts that page's recorded length, with both values
   * clamped at 0. From page 1 starting at 40, where page 0 used 40, both return to 0.
   */
  static void retreatPage()  {
    textState[7] = Math.max(textState[7] - 1, 0);
    textState[1] = Math.max(textState[1] - pageLengths[textState[7]], 0);
  }
  
  /**
   * Only hides and empties the dialog; the page index and page start stay until the next show.
   */
  static void clearTextDialog() {
    textBuffer.delete(0, textBuffer.length());
    textState[0] = 0;
  }
  
  // '^' breaks the line, '_' leaves a blank cell
  static void drawWrappedText(Graphics graphics, StringBuffer buffer, int x, int y, int w, int h, int strokeColor, int fillColor)  {
    if (drawMode == 2)  {
      x += GameScreen.viewOffset.x;
      y += GameScreen.viewOffset.y;
    } 
    
    // Resets the clip to the full screen so the box is not cut by a clip left from earlier
    // drawing.
    graphics.setClip(0, 0, screenMetrics[4], screenMetrics[5]);
    graphics.setColor(fillColor);
    graphics.fillRoundRect(x, y, w, h, 10, 10);
    graphics.setColor(strokeColor);
    graphics.drawRoundRect(x, y, w, h, 10, 10);
    graphics.setFont(font);
    // Each draw recounts consumed chars from the page start in textState[1] and restarts the pen
    // at the padded origin.
    textState[2] = 0;
    textState[5] = x + textState[3];
    textState[6] = y + textState[4];
    for (int k = textState[1]; k < buffer.length(); k++) {
      char ch = buffer.charAt(k);
      textState[8] = font.charWidth(ch);
      // A line wraps when the next char would cross the right edge or when the char is '^'.
      if (textState[5] > x + w - textState[8] || ch == '^') {
        // These punctuation marks may hang past the right edge instead of starting the next line.
        if (ch == ',' || 
          ch == 65292 || 
          ch == '!' || 
          ch == 65281 || 
          ch == '.' || 
          ch == 12290 || 
          ch == ')') {
          textState[5] += textState[8];
          textState[2]++;
        } else if (ch == '^' && textState[5] == x + textState[3]) {
          textState[2]++;
        } else {
          // Stops the page when two more rows would not fit, leaving the rest of the text for the
          // next page. With y 0, h 60, 12 px rows and no padding, a row at 36 wraps to 48, and at
          // 48 the test 72 > 60 ends the page.
          if (textState[6] + screenMetrics[7] * 2 > y + h)
            break; 
          textState[5] = x + textState[3];
          textState[6] += screenMetrics[7];
          // The '^' or '_' that caused the wrap is consumed without being drawn.
          if (ch == '^' || ch == '_') {
            textState[2]++;
            continue;
          } 
          // Anchor 20 is Graphics.TOP|LEFT.
          graphics.drawChar(ch, textState[5], textState[6], 20);
          textState[5] += textState[8];
          textState[2]++;
        } 
        continue;
      } 
      // '_' advances by a full cell width rather than by a char width.
      if (ch == '_') {
        textState[5] += screenMetrics[6];
        textState[2]++;
        continue;
      } 
      // These marks are dropped when they fall at the start of a line; '.' and ')' are not in this
      // list.
      if (textState[5] == x + textState[3] && (
        ch == ',' || 
        ch == 65292 || 
        ch == '!' || 
        ch == 65281 || 
        ch == 12290)) {
        textState[2]++;
        continue; 
      }
      graphics.drawChar(ch, textState[5], textState[6], 20);
      textState[5] += textState[8];
      textState[2]++;
    } 
    // advancePage and hasMorePages read this page length, so the page must be drawn before paging.
    pageLengths[textState[7]] = textState[2];
  }
  
  /**
   * Columns are capped at maxColumns, and rows are (length-1)/columns+1. For example, 10 chars
   * with a cap of 4 give 4 columns, 3 rows and a box 4 cells plus 4 px wide. An empty buffer or a
   * cap of 0 makes columns 0, so the row division throws ArithmeticException.
   */
  static void showMenuBox(StringBuffer buffer, int kind, int maxColumns)  {
    copyBuffer(modalText, buffer);
    boxState[0] = 1;
    boxState[1] = Math.min(buffer.length(), maxColumns);
    boxState[2] = kind;
    boxState[3] = 0;
    boxState[4] = screenMetrics[4] / 2;
    boxState[5] = screenMetrics[5] / 2;
    boxState[6] = boxState[1] * screenMetrics[6] + 4;
    boxState[7] = (Math.max(buffer.length() - 1, 0) / boxState[1] + 1) * screenMetrics[7] + 4;
    // The drawn height restarts at 0 so that drawMenuBox opens the box again.
    boxState[8] = 0;
    boxState[9] = boxState[4] - boxState[6] / 2 + 2;
    boxState[10] = boxState[5] - boxState[7] / 2 + 2;
  }
  
  /**
   * Leaves the column count, size and text origin in place; the next showMenuBox recomputes them.
   */
  static void hideMenuBox()  {
    boxState[0] = 0;
    modalText.delete(0, modalText.length());
    boxState[3] = boxState[2] = boxState[4] = boxState[5] = 0;
  }
  
  /**
   * Each call grows the box by 2 px until it reaches full height, and the text appears only then.
   * For example, a 40 px box opens over 20 calls. The buffer passed in is laid out with
   * boxState[1], so it should be the text given to showMenuBox.
   */
  static void drawMenuBox(Graphics graphics, StringBuffer buffer)  {
    graphics.setColor(13619119);
    boxState[8] = Math.min(boxState[7], boxState[8] + 2);
    graphics.fillRect(boxState[4] - boxState[6] / 2, boxState[5] - boxState[7] / 2, boxState[6], boxState[8]);
    graphics.setFont(font);
    graphics.setColor(0);
    graphics.drawRect(boxState[4] - boxState[6] / 2, boxState[5] - boxState[7] / 2, boxState[6], boxState[8]);
    if (boxState[8] == boxState[7])
      for (int k = 0; k < buffer.length(); k++)
        graphics.drawChar(buffer.charAt(k), boxState[9] + k % boxState[1] * screenMetrics[6], boxState[10] + k / boxState[1] * screenMetrics[7], 0);  
  }
  
  /**
   * images must already be allocated. The stream only moves forward, and a negative skipBytes
   * skips nothing, so indices must be strictly increasing. The variable offset tracks the stream
   * position counted from the end of the offset table.
   */
  static void loadImagesByIndex(byte[] indices)  {
    int count = indices.length;
    int offset = 0;
    try {
      reader = openResource("/res/date/p.dat");
      imageCount = reader.readInt();
      if (imageOffsets == null) {
        imageOffsets = new int[imageCount];
        imageOffsets[0] = 0;
        for (int i = 0; i < imageCount; i++)
          imageOffsets[i] = reader.readInt(); 
      } else {
        // The offsets are already cached, so the table is skipped: 4 bytes per image.
        reader.skipBytes(imageCount * 4);
      } 
      for (int i = 0; i < count; i++) {
        if (i == 0) {
          offset = imageOffsets[indices[i]];
          reader.skipBytes(offset);
        }
        else if (offset != imageOffsets[indices[i]]) {
          reader.skipBytes(imageOffsets[indices[i]] - offset);
          offset = imageOffsets[indices[i]];
        } 
        int blobLength = reader.readInt();
        // Moves past the 4-byte length field and the body just read, so the next offset can be
        // compared with it.
        offset += blobLength + 4;
        byte[] pngBytes = new byte[blobLength + 20];
        
        System.arraycopy(pngSignature, 0, pngBytes, 0, 8);
        reader.read(pngBytes, 8, blobLength);
        
        System.arraycopy(pngTrailer, 0, pngBytes, blobLength + 8, 12);
        
        images[indices[i]] = Image.createImage(pngBytes, 0, pngBytes.length);
      } 
      reader.close();
      reader = null;
    } catch (Exception e) {}
  }
  
  /**
   * Reads only the index-th table entry, skips the rest of the table, then jumps to that image.
   * The Image is returned without being stored in images, and null is returned on any failure.
   */
  static Image loadImage(int index)  {
    try {
      reader = openResource("/res/date/p.dat");
      imageCount = reader.readInt();
      if (images == null)
        images = new Image[imageCount]; 
      reader.skipBytes(index * 4);
      int skipLength = reader.readInt();
      reader.skipBytes((imageCount - index - 1) * 4);
      reader.skipBytes(skipLength);
      int imageLength = reader.readInt();
      byte[] bytes = new byte[imageLength + 20];
      System.arraycopy(pngSignature, 0, bytes, 0, 8);
      reader.read(bytes, 8, imageLength);
      System.arraycopy(pngTrailer, 0, bytes, imageLength + 8, 12);
      reader.close();
      reader = null;
      return Image.createImage(bytes, 0, bytes.length);
    } catch (Exception e) {
      return null;
    } 
  }
  
  /**
   * Loads images start..start+count-1, which lie back to back in p.dat. A count of 0 throws at
   * 100/count, the catch block swallows it, and nothing is loaded.
   */
  static void loadImageRange(int start, int count)  {
    try {
      reader = openResource("/res/date/p.dat");
      imageCount = reader.readInt();
      if (images == null)
        images = new Image[imageCount]; 
      reader.skipBytes(start * 4);
      int skipLength = reader.readInt();
      reader.skipBytes((imageCount - start - 1) * 4);
      reader.skipBytes(skipLength);
      int k = 100 / count;
      for (int i = 0; i < count; i++) {
        int imageLength = reader.readInt();
        byte[] bytes = new byte[imageLength + 20];
        
        System.arraycopy(pngSignature, 0, bytes, 0, 8);
        reader.read(bytes, 8, imageLength);
        
        System.arraycopy(pngTrailer, 0, bytes, imageLength + 8, 12);
        
        images[i + start] = Image.createImage(bytes, 0, bytes.length);
      } 
      reader.close();
      reader = null;
    } catch (Exception e) {}
  }
  
  /**
   * Skips the offset table and reads every body in order, relying on images being stored
   * consecutively in index order.
   */
  static void loadAllImages()  {
    try {
      reader = openResource("/res/date/p.dat");
      imageCount = reader.readInt();
      if (images == null)
        images = new Image[imageCount]; 
      reader.skipBytes(imageCount * 4);
      for (int i = 0; i < imageCount; i++) {
        int imageLength = reader.readInt();
        byte[] bytes = new byte[imageLength + 20];
        
        System.arraycopy(pngSignature, 0, bytes, 0, 8);
        reader.read(bytes, 8, imageLength);
        
        System.arraycopy(pngTrailer, 0, bytes, imageLength + 8, 12);
        
        images[i] = Image.createImage(bytes, 0, bytes.length);
      } 
      reader.close();
      reader = null;
    } catch (Exception e) {}
  }
  
  /**
   * Keeps the game in one record. The first existing record is overwritten, and otherwise one is
   * added. Save and load must use exactly the same field order and widths. scriptState and mapId
   * are stored as one byte each, so they load back as 0..255, and the count and slot arrays as
   * shorts.
   */
  static void saveOrLoadRecord(boolean save)  {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Shenfasoft", true);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      if (save)  {
        SkillPanel hero = GameScreen.instance.hero;
        writeBytes = new ByteArrayOutputStream();
        writer = new DataOutputStream(writeBytes);
        writer.writeByte(GameScreen.instance.scriptState);
        writer.writeByte(GameScreen.instance.mapId);
        writer.writeInt(GameScreen.instance.mapIndex);
        
        writer.writeInt(GameScreen.cameraPos.x);
        writer.writeInt(GameScreen.cameraPos.y);
        writer.writeBoolean(GameScreen.instance.objectLayerShown);
        
        writer.writeInt(hero.hitBox.x);
        writer.writeInt(hero.hitBox.y);
        writer.writeInt(hero.direction);
        writer.writeInt(hero.animIndex);
        writer.writeInt(hero.level);
        writer.writeInt(hero.hitPoints);
        writer.writeInt(hero.magic);
        writer.writeInt(hero.experience);
        
        for (int i = 0; i < 8; i++)
          writer.writeShort(hero.itemCounts[i]); 
        for (int i = 0; i < 7; i++)
          writer.writeShort(hero.slotCountsC[i]); 
        for (int i = 0; i < 5; i++)
          writer.writeShort(hero.slotStatesA[i]); 
        for (int i = 0; i < 6; i++)
          writer.writeShort(hero.slotStatesB[i]);
        writer.writeShort(ScriptPlayer.currentPage);
        writer.writeShort(ScriptPlayer.currentPos);
        // Frames are written from the top of the script call stack down. The load loop walks the
        // same way, so each frame returns to its own slot.
        short depth = ScriptPlayer.stackDepth;
        writer.writeByte(depth);
        while (depth > 0) {
          depth = (short)(depth - 1);
          writer.writeShort(ScriptPlayer.callStack[depth][0]);
          writer.writeShort(ScriptPlayer.callStack[depth][1]);
        } 
        
        // Exactly flagCount bytes are written, so flagCount must be the same when loading.
        for (int i = 0; i < GameScreen.instance.flagCount; i++)
          writer.writeByte(GameScreen.instance.flagBuffer[i]); 
        byte[] bytes = writeBytes.toByteArray();
        if (enumeration.hasNextElement()) {
          store.setRecord(enumeration.nextRecordId(), bytes, 0, bytes.length);
        } else {
          store.addRecord(bytes, 0, bytes.length);
        } 
        saved = true;
        writeBytes.close();
        writer.close();
        writeBytes = null;
        writer = null;
        bytes = null;
      } else if (enumeration.hasNextElement()) {
        saved = true;
        byte[] readBytes = store.getRecord(enumeration.nextRecordId());
        recordBytes = new ByteArrayInputStream(readBytes);
        reader = new DataInputStream(recordBytes);
        GameScreen.instance.scriptState = reader.readByte() & 0xFF;
        GameScreen.instance.mapId = reader.readByte() & 0xFF;
        // The stored layer index (mapIndex) and object-layer flag (objectLayerShown) are read
        // into savedValue and savedFlag, not back into the instance.
        savedValue = reader.readInt();
        GameScreen.cameraPos.x = reader.readInt();
        GameScreen.cameraPos.y = reader.readInt();
        savedFlag = reader.readBoolean();
        
        // start() runs before the saved fields are assigned, so the loaded values replace anything
        // it set.
        if (GameScreen.instance.hero == null)
          GameScreen.instance.hero = new SkillPanel(GameScreen.instance); 
        GameScreen.instance.hero.start();
        
        GameScreen.instance.hero.hitBox.x = reader.readInt();
        GameScreen.instance.hero.hitBox.y = reader.readInt();
        GameScreen.instance.hero.direction = reader.readInt();
        GameScreen.instance.hero.animIndex = reader.readInt();
        GameScreen.instance.hero.level = reader.readInt();
        // setLevel runs before hit points, magic and experience are read, so the saved values
        // replace anything it derives.
        GameScreen.instance.hero.setLevel(GameScreen.instance.hero.level);
        GameScreen.instance.hero.hitPoints = reader.readInt();
        GameScreen.instance.hero.magic = reader.readInt();
        GameScreen.instance.hero.experience = reader.readInt();
        
        int i;
        for (i = 0; i < 8; i++)
          GameScreen.instance.hero.itemCounts[i] = reader.readShort(); 
        for (i = 0; i < 7; i++)
          GameScreen.instance.hero.slotCountsC[i] = reader.readShort(); 
        for (i = 0; i < 5; i++)
          GameScreen.instance.hero.slotStatesA[i] = reader.readShort(); 
        for (i = 0; i < 6; i++)
          GameScreen.instance.hero.slotStatesB[i] = reader.readShort();
        // The derived item and slot data are rebuilt only after all four saved arrays have been
        // read.
        GameScreen.instance.hero.rebuildList();
        GameScreen.instance.hero.refreshSlots();
        ScriptPlayer.currentPage = reader.readShort();
        ScriptPlayer.currentPos = reader.readShort();
        // The depth is read as a signed byte, matching writeByte on save.
        short depth = reader.readByte();
        ScriptPlayer.stackDepth = (byte)depth;
        while (depth > 0) {
          depth = (short)(depth - 1);
          ScriptPlayer.callStack[depth][0] = reader.readShort();
          ScriptPlayer.callStack[depth][1] = reader.readShort();
        } 
        for (i = 0; i < GameScreen.instance.flagCount; i++)
          GameScreen.instance.flagBuffer[i] = reader.readByte(); 
      } else {
        saved = false;
      } 
      enumeration.destroy();
    } catch (Exception e) {
      e.printStackTrace();
    } 
    // Closing is in its own try so the store is closed even when the first block failed.
    try {
      if (store != null)
        store.closeRecordStore(); 
    } catch (Exception e) {
      e.printStackTrace();
    } 
    System.gc();
  }
  
  /**
   * animation.dat holds thirteen groups in this order: head, body, arm, leg, effect, item, weapon,
   * npc, ui, menu, extra, boss, tail. Each group is an unsigned short count followed by its
   * records. All loads share one stream, so each Animation.load must consume exactly its own
   * record.
   */
  public static void loadAnimations() {
    try {
      reader = openResource("/res/date/animation.dat");
      headCount = reader.readUnsignedShort();
      animsHead = new Animation[headCount];
      for (int i = 0; i < headCount; i++) {
        animsHead[i] = new Animation();
        animsHead[i].load(reader);
      } 
      bodyCount = reader.readUnsignedShort();
      animsBody = new Animation[bodyCount];
      for (int i = 0; i < bodyCount; i++) {
        animsBody[i] = new Animation();
        animsBody[i].load(reader);
      } 
      armCount = reader.readUnsignedShort();
      animsArm = new Animation[armCount];
      for (int i = 0; i < armCount; i++) {
        animsArm[i] = new Animation();
        animsArm[i].load(reader);
      } 
      legCount = reader.readUnsignedShort();
      animsLeg = new Animation[legCount];
      for (int i = 0; i < legCount; i++) {
        animsLeg[i] = new Animation();
        animsLeg[i].load(reader);
      } 
      effectCount = reader.readUnsignedShort();
      animsEffect = new Animation[effectCount];
      for (int i = 0; i < effectCount; i++) {
        animsEffect[i] = new Animation();
        animsEffect[i].load(reader);
      } 
      itemCount = reader.readUnsignedShort();
      animsItem = new Animation[itemCount];
      for (int i = 0; i < itemCount; i++) {
        animsItem[i] = new Animation();
        animsItem[i].load(reader);
      } 
      weaponCount = reader.readUnsignedShort();
      animsWeapon = new Animation[weaponCount];
      for (int i = 0; i < weaponCount; i++) {
        animsWeapon[i] = new Animation();
        animsWeapon[i].load(reader);
      } 
      npcCount = reader.readUnsignedShort();
      animsNpc = new Animation[npcCount];
      for (int i = 0; i < npcCount; i++) {
        animsNpc[i] = new Animation();
        animsNpc[i].load(reader);
      } 
      uiCount = reader.readUnsignedShort();
      animsUi = new Animation[uiCount];
      for (int i = 0; i < uiCount; i++) {
        animsUi[i] = new Animation();
        animsUi[i].load(reader);
      } 
      menuCount = reader.readUnsignedShort();
      animsMenu = new Animation[menuCount];
      for (int i = 0; i < menuCount; i++) {
        animsMenu[i] = new Animation();
        animsMenu[i].load(reader);
      } 
      extraCount = reader.readUnsignedShort();
      animsExtra = new Animation[extraCount];
      for (int i = 0; i < extraCount; i++) {
        animsExtra[i] = new Animation();
        animsExtra[i].load(reader);
      } 
      bossCount = reader.readUnsignedShort();
      animsBoss = new Animation[bossCount];
      for (int i = 0; i < bossCount; i++) {
        animsBoss[i] = new Animation();
        animsBoss[i].load(reader);
      } 
      tailCount = reader.readUnsignedShort();
      animsTail = new Animation[tailCount];
      for (int i = 0; i < tailCount; i++) {
        animsTail[i] = new Animation();
        animsTail[i].load(reader);
      } 
      reader.close();
      reader = null;
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }
  
  /**
   * Bit 0 of flags marks a horizontal flip.
   */
  public static boolean isFlipped(int flags) {
    if ((flags & 0x1) != 0)
      return true; 
    return false;
  }

  /**
   * Bits are checked in the order 0x4, 0x8, 0x10, and the first set bit wins. With bit 0 set, 0x4
   * and 0x10 swap 90 and 270; for example, flags 0x5 give 90.
   */
  public static int getRotation(int flags)  {
    boolean flipped = isFlipped(flags);
    if ((flags & 0x4) != 0)
      return flipped ? 90 : 270; 
    if ((flags & 0x8) != 0)
      return 180; 
    if ((flags & 0x10) != 0)
      return flipped ? 270 : 90; 
    return 0;
  }
  
  /**
   * Draws the srcW by srcH region at (srcX, srcY) of images[imageIndex] at (destX+dx, destY+dy).
   * It clips to that region and draws the whole image shifted, using the device's DirectGraphics
   * transform when it rotates or flips. mirror toggles the flip and reflects dx about destX.
   */
  public static void drawTransformedImage(int destX, int destY, int dx, int dy, int srcX, int srcY, int srcW, int srcH, int flags, int imageIndex, boolean mirror)  {
    int transform = 0;
    int rotation = getRotation(flags);
    boolean flipped = isFlipped(flags);

    int nx = srcX; int ny = srcY; int nw = srcW; int nh = srcH;
    int imgW = images[imageIndex].getWidth();
    int imgH = images[imageIndex].getHeight();
    if (mirror)
      flipped = !flipped; 
    
    // Maps the source rectangle into the rotated image's coordinates. For example, for 90 on a
    // 100x50 image, region (10,5,20,10) becomes (5,70,10,20) and the image becomes 50x100.
    if (rotation != 0)  {
      switch (rotation) {
        case 90:
          ny = imgW - (srcX + srcW);
          nx = srcY;
          nw = srcH;
          nh = srcW;
          // XOR swap of the image width and height, because the rotated image is turned on its
          // side.
          imgW ^= imgH; imgH ^= imgW; imgW ^= imgH;
          transform |= DirectGraphics.ROTATE_90;
          break;
        case 180:
          nx = imgW - (srcX + srcW);
          ny = imgH - (srcY + srcH);
          transform |= DirectGraphics.ROTATE_180;
          break;
        case 270:
          nx = imgH - (srcY + srcH);
          ny = srcX;
          nw = srcH;
          nh = srcW;
          imgW ^= imgH; imgH ^= imgW; imgW ^= imgH;
          transform |= DirectGraphics.ROTATE_270;
          break;
      } 
      srcX = nx; srcY = ny; srcW = nw; srcH = nh;
    } 
    if (flipped) {
      transform |= DirectGraphics.FLIP_HORIZONTAL;
      // Reflects the region within the current image width. For example, width 50, srcX 5 and srcW
      // 10 give 35.
      srcX = imgW - (srcX + srcW);
    } 

    // When mirrored, the region's right edge lands at destX-dx. For example, destX 100, dx 8 and
    // srcW 10 place it at 82..92.
    int drawX = mirror ? (destX - (dx + srcW)) : (destX + dx);
    int drawY = destY + dy; 
    // Mode 1 clips to the screen and mode 2 to the view window; regions fully outside are skipped.
    // Other modes keep the current clip.
    switch (drawMode) {
      case 1:
        GameScreen.graphics.setClip(0, 0, screenMetrics[4], screenMetrics[5]);
        if (!isRectOverlap(0, 0, screenMetrics[4], screenMetrics[5], drawX, drawY, srcW, srcH))
          return; 
        break;
      
      case 2:
        drawX += GameScreen.viewOffset.x;
        drawY += GameScreen.viewOffset.y;
        GameScreen.graphics.setClip(GameScreen.viewOffset.x, GameScreen.viewOffset.y, GameScreen.viewSize.width, GameScreen.viewSize.height);
        if (!isRectOverlap(GameScreen.viewOffset.x, GameScreen.viewOffset.y, GameScreen.viewSize.width, GameScreen.viewSize.height, drawX, drawY, srcW, srcH))
          return; 
        break;
    } 
    
    // clipRect intersects the clip with the region, and drawing the image at drawX-srcX,
    // drawY-srcY puts source pixel (srcX, srcY) at (drawX, drawY).
    GameScreen.graphics.clipRect(drawX, drawY, srcW, srcH);
    if (transform == 0)  {
      GameScreen.graphics.drawImage(images[imageIndex], drawX - srcX, drawY - srcY, 20);
    } else  {
      DirectUtils.getDirectGraphics(GameScreen.graphics).drawImage(images[imageIndex], drawX - srcX, drawY - srcY, 20, transform);
    } 
    // Restores the full-screen clip for the next draw.
    GameScreen.graphics.setClip(0, 0, screenMetrics[4], screenMetrics[5]);
  }
}
