/*
 * Drives a fixed 240x320 full-screen canvas and the static resource system behind it. Key events
 * are mapped to actions and posted to the engine, and drawing is gated by one shared dirty
 * rectangle that addDirty, addDirtyRect and resetDirty grow and paint consumes. Resources live in
 * numbered block files read through one shared buffer and stream, so loadResource must run before
 * loadGroup, selectResource or any getter. readObject rebuilds typed records, including images
 * assembled in memory, into a per-group object pool. Sprites are small Object arrays whose control
 * ints drive frame size, drawing and text layout, and the intro animation is drawn from rectangle
 * tables read out of a separate blob.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResourceCanvas extends Canvas
{
  /**
   * Shared engine reference read for switching, pause, current screen and intro state; it must be
   * set before any key event, paint or setKey call, since all of them dereference it.
   */
  public static GameMidlet engine;

  /**
   * Labels and flags for the two soft keys, indexes 0 and 1; setKey compares against these so an
   * unchanged key queues no repaint.
   */
  public String[] keyLabels = new String[2];
  public int[] keyFlags = new int[2];

  /**
   * Requests full-screen mode and fixes the two soft-key codes that getGameAction translates to -6
   * and -7.
   */
  public ResourceCanvas()
  {
    setFullScreenMode(true);
    defaultKeyCodes[0] = -6;
    defaultKeyCodes[1] = -7;
  }

  public final void hideNotify()
  {
  }

  public final void showNotify()
  {
  }

  /**
   * Reports a fixed 240x320 size whatever the real display is, matching the constants used by the
   * dirty-rectangle and intro code.
   */
  public final int getWidth()
  {
    return 240;
  }

  public final int getHeight()
  {
    return 320;
  }

  /**
   * Digits, '#' and '*' pass through as their character codes, the two soft keys map to -9996 and
   * -9997, and other codes go to the platform mapping. If that lookup throws, Integer.MAX_VALUE is
   * returned. A FIRE result is folded into the same value as the first soft key, so both lead to
   * the same handling.
   */
  public final int getGameAction(int code)
  {
    if ((code >= '0' && code <= '9') || code == '#' || code == '*')
      return code;
    if (code == defaultKeyCodes[0])
      return -9996;
    if (code == defaultKeyCodes[1])
      return -9997;

    int action = Integer.MAX_VALUE;
    try { action = super.getGameAction(code); } catch (Exception e) {}

    if (action == Canvas.FIRE)
      action = -9996;

    return action;
  }

  /**
   * Although declared after the constructor, this instance initializer runs before the constructor
   * body writes into the array.
   */
  private int[] defaultKeyCodes = new int[2];

  /**
   * Stores a soft key's label and flags, returning early when both already match so no repaint is
   * queued. A stored null label never matches, so the first call always stores. Otherwise the
   * label rectangle is marked dirty unless the engine is switching screens. which must be 0 or 1.
   */
  public final void setKey(int which, String label, int[] labelRect, int flags)
  {
    if (keyLabels[which] != null && keyLabels[which].equals(label) && keyFlags[which] == flags)
      return;

    keyLabels[which] = label;
    keyFlags[which] = flags;
    if (!engine.switching)
      addDirty(labelRect);
  }

  public void onActiveChanged(boolean active) {}

  public void onAction(int action) {}

  /**
   * Once inputReady is set, a press before engine initialization sets looped at once, and a press
   * after it pushes frame to 99, so the following stepFrame calls reach 100 and then wrap it to
   * 45, setting looped. Either way the mapped action is posted with 0, and keyReleased posts it
   * with 1.
   */
  public final void keyPressed(int keyCode)
  {
    if (inputReady)
    {
      if (engine.initialized)
        frame = 99;
      else
        looped = true;
    }
    engine.postEvent(getGameAction(keyCode), 0);
  }

  public final void keyReleased(int keyCode)
  {
    engine.postEvent(getGameAction(keyCode), 1);
  }

  /**
   * Draws nothing when paused, when nothing is dirty, while switching, or when another screen is
   * current. Otherwise the dirty region becomes the clip, the scene is drawn under the shared lock
   * and the overlay after it.
   */
  public final void paint(Graphics g)
  {
    if (engine.paused || !dirty || engine.switching ||
        (engine.currentScreen != null && engine.currentScreen != this))
      return;

    clipRect[0] = dirtyRect[0];
    clipRect[1] = dirtyRect[1];
    clipRect[2] = dirtyRect[2];
    clipRect[3] = dirtyRect[3];
    // The region is cleared before drawing, so any addDirty made during drawScene or drawOverlay
    // starts a fresh rectangle for the next paint instead of being lost.
    dirtyRect[0] = dirtyRect[1] = dirtyRect[2] = dirtyRect[3] = 0;
    dirty = false;

    g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    // Scene drawing is serialized with other holders of GameMidlet.lock; the overlay is drawn
    // after the lock is released.
    synchronized (GameMidlet.lock)
    {
      drawScene(g);
    }
    drawOverlay(g);
  }

  /**
   * The default scene is the intro animation; subclasses can replace it.
   */
  public void drawScene(Graphics g)
  {
    drawIntro(g);
  }

  public void drawOverlay(Graphics g)
  {
  }

  /**
   * Rectangles throughout are int[4] arrays holding x, y, width and height.
   */
  public static final int[] newRect(int x, int y, int w, int h)
  {
    return new int[] {x, y, w, h};
  }

  /**
   * Grows r1 in place to the bounding box of both rectangles and returns it. A zero width or
   * height counts as empty: an empty r1 takes r2's values, and an empty r2 leaves r1 as it is.
   * Example: (10,10,20,20) with (25,5,10,10) gives left 10, top 5, width max(30,35)-10=25 and
   * height max(30,15)-5=25.
   */
  public static final int[] unionRect(int[] r1, int[] r2)
  {
    if (r1[2] == 0 || r1[3] == 0)
    {
      r1[0] = r2[0];
      r1[1] = r2[1];
      r1[2] = r2[2];
      r1[3] = r2[3];
    }
    else if (r2[2] != 0 && r2[3] != 0)
    {
      int left = Math.min(r1[0], r2[0]);
      int top = Math.min(r1[1], r2[1]);
      // Width and height are computed before left and top overwrite r1's origin, because both need
      // the old r1[0] and r1[1].
      r1[2] = Math.max(r1[0] + r1[2], r2[0] + r2[2]) - left;
      r1[3] = Math.max(r1[1] + r1[3], r2[1] + r2[3]) - top;
      r1[0] = left;
      r1[1] = top;
    }
    return r1;
  }

  /**
   * Unions dst with the given rectangle, using the shared tmpRect as scratch instead of allocating
   * a new array.
   */
  public static final int[] setRect(int[] dst, int x, int y, int w, int h)
  {
    tmpRect[0] = x;
    tmpRect[1] = y;
    tmpRect[2] = w;
    tmpRect[3] = h;
    return unionRect(dst, tmpRect);
  }

  /**
   * Marks the whole 240x320 screen for the next paint.
   */
  public static final void resetDirty()
  {
    dirtyRect[0] = 0;
    dirtyRect[1] = 0;
    dirtyRect[2] = 240;
    dirtyRect[3] = 320;
    dirty = true;
  }

  /**
   * Unions r into the pending region only if it is non-null and overlaps the screen at least
   * partly; the kept rectangle is not clipped to the screen. Example: (-30,0,20,10) ends at x -10
   * and is skipped, while (-5,0,20,10) is kept whole.
   */
  public static final void addDirty(int[] r)
  {
    if (r != null &&
        r[0] + r[2] > 0 && r[1] + r[3] > 0 &&
        r[0] < 240 && r[1] < 320)
    {
      unionRect(dirtyRect, r);
      dirty = true;
    }
  }

  /**
   * Same overlap test as addDirty, taking the coordinates directly.
   */
  public static final void addDirtyRect(int x, int y, int w, int h)
  {
    if (x + w > 0 && y + h > 0 &&
        x < 240 && y < 320)
    {
      setRect(dirtyRect, x, y, w, h);
      dirty = true;
    }
  }

  /**
   * Pending region for the next paint, with dirty telling whether it holds anything; both are
   * static, so every ResourceCanvas shares them.
   */
  public static int[] dirtyRect = new int[4];
  private static int[] clipRect = new int[4];
  public static boolean dirty = false;

  /**
   * Scratch rectangles, each used by a single method: tmpRect by setRect, tmpRect2 by setState and
   * tmpRect3 by drawSprite.
   */
  private static int[] tmpRect = new int[4];
  private static int[] tmpRect2 = new int[4];
  private static int[] tmpRect3 = new int[4];

  public void onUpdate(long delta)
  {
  }

  /**
   * Writes each char as two bytes, high byte first, into dst from pos and returns the index after
   * the last byte; dst needs room for twice the text length. Example: one char 0x1234 writes 0x12
   * then 0x34 and returns pos + 2.
   */
  public static final int writeChars(String text, byte[] dst, int pos)
  {
    int length = text.length();
    for (int i = 0; i < length; ++i)
    {
      char c = text.charAt(i);
      dst[pos++] = (byte)(c >>> 8);
      dst[pos++] = (byte)(c & 0xFF);
    }
    return pos;
  }

  /**
   * Archive state: resourceName is the block-file prefix, count the number of groups, offsets each
   * group's absolute byte position, resources the loaded group arrays, and currentResource the
   * group the getters read from.
   */
  private static String resourceName;
  private static int count;
  private static int blockSize;
  private static int totalSize;
  private static int[] offsets;
  private static Object[] resources;
  private static Object[] currentResource;

  /**
   * Read cursor: blockIndex is the block held in buffer, position the byte offset inside it, and
   * stream a view over buffer that seekBlock resets and skips to position.
   */
  private static int blockIndex;
  private static byte[] buffer;
  private static DataInputStream stream;

  private static int position;

  /**
   * Group loading state, live only inside loadGroup: loadedObjects collects the group's top-level
   * records in order, and objectPool holds dependency objects followed by every stored record, so
   * later back-references can reuse them.
   */
  private static Object[] loadedObjects;
  private static int loadedCount;

  private static Object[] objectPool;
  private static int poolIndex;

  /**
   * Shared Boolean instances handed out by boxBoolean.
   */
  private static final Boolean trueValue = new Boolean(true);
  private static final Boolean falseValue = new Boolean(false);

  /**
   * A bootstrap 10-byte buffer with position already at its end makes the first openStream(10)
   * cross into block 0, which loads the 10-byte header: block size, total size and group count.
   * The buffer is then replaced by a block-sized one, and the cursor is put back at the same
   * offset of block 0. Finally one int offset per group is read.
   */
  public static final void loadResource()
  {
    totalSize = blockSize = 10;
    blockIndex = -1;
    buffer = new byte[10];
    resourceName = "res";
    stream = new DataInputStream(new ByteArrayInputStream(buffer));
    position = 10;
    try
    {
      DataInputStream dis = openStream(10);
      blockSize = dis.readInt();
      totalSize = dis.readInt();
      count = dis.readShort();

      // A block size of 0 means the archive is a single block of totalSize bytes.
      if (blockSize == 0)
        blockSize = totalSize;

      buffer = new byte[blockSize];
      stream = new DataInputStream(new ByteArrayInputStream(buffer));
      int pos = position;
      position = blockSize;
      blockIndex = -1;
      // With position at blockSize and blockIndex at -1, seekBlock(pos) lands at offset pos of
      // block 0 and, because the block index changes, reloads block 0 into the new buffer.
      seekBlock(pos);

      offsets = new int[count];
      resources = new Object[count];

      // Each offset is an absolute byte position that loadGroup splits into block number and
      // in-block offset.
      dis = openStream(count * 4);
      for (int i = 0; i < count; ++i)
      {
        offsets[i] = dis.readInt();
      }
    }
    catch (IOException e) {
      throw new RuntimeException("IOException Caught : " + e.toString());
    }
  }

  /**
   * Drops the loader's arrays and stream; loadResource must run again before any group is loaded
   * or read.
   */
  public static final void releaseResources()
  {
    offsets = null;
    resources = null;
    currentResource = null;
    buffer = null;
    stream = null;
    loadedObjects = null;
    objectPool = null;
  }

  // Moves the read position; when it crosses into another block, that block file is loaded into the buffer.
  private static final void seekBlock(int offset)
  {
    int prevBlock = blockIndex;
    position += offset;
    // Offsets of any size or sign are normalized by whole blocks. Example: blockSize 100, position
    // 90 and offset 25 give position 15 in the next block.
    while (position >= blockSize)
    {
      ++blockIndex;
      position -= blockSize;
    }
    while (position < 0)
    {
      --blockIndex;
      position += blockSize;
    }

    // A file is read only when the block changes; the file named prefix.index is read into buffer
    // until the buffer is full or the stream ends.
    if (blockIndex != prevBlock)
    {
      try
      {
        String blockPath = "/" + resourceName + "." + String.valueOf(blockIndex);
        InputStream is = System.out.getClass().getResourceAsStream(blockPath);

        int bytesNow = 0;
        int totalRead = 0;
        do
        {
          // Reading repeats because a single read call may return fewer bytes than requested.
          bytesNow = is.read(buffer, totalRead, buffer.length - totalRead);
          totalRead += bytesNow;
        } while (bytesNow != -1 && totalRead < buffer.length);

        is.close();
      }
      catch (IOException e) {
        throw new RuntimeException("IOException Caught : " + e.toString());
      }
    }

    // stream is a view over buffer, so it is reset and skipped to position after every seek, even
    // when the block did not change.
    try { stream.reset(); stream.skipBytes(position); } catch (IOException e) {
      throw new RuntimeException("IOException Caught : " + e.toString());
    }
  }

  /**
   * Copies byteCount bytes into dst from offset, taking what is left of the current block each
   * pass. The seekBlock(0) at the top of the loop moves into the next block once position reaches
   * blockSize. Returns offset plus byteCount, so calls can be chained to fill an array in
   * sequence. Example: blockSize 100, position 95 and 12 bytes copy 5 from this block and 7 from
   * the next, ending at position 7.
   */
  private static final int readBytes(int byteCount, byte[] dst, int offset)
  {
    int bytesRead = 0;
    while (bytesRead < byteCount)
    {
      seekBlock(0);
      int remaining = blockSize - position;
      int bytesMax = Math.min(remaining, byteCount - bytesRead);
      System.arraycopy(buffer, position, dst, offset + bytesRead, bytesMax);
      bytesRead += bytesMax;
      position += bytesMax;
    }
    return offset + bytesRead;
  }

  /**
   * Returns a DataInputStream over the next byteCount bytes and moves the cursor past them. If
   * they fit in the current block, the shared stream is returned, already at the old position;
   * otherwise the bytes are copied across blocks into a fresh array. Callers must finish reading
   * before the next openStream or seek, since both reset the shared stream. Exactly filling the
   * block still counts as fitting.
   */
  private static final DataInputStream openStream(int byteCount)
  {
    DataInputStream dis;
    if (position + byteCount <= blockSize)
    {
      seekBlock(0);
      position += byteCount;
      dis = stream;
    }
    else
    {
      byte[] bytes = new byte[byteCount];
      dis = new DataInputStream(new ByteArrayInputStream(bytes));
      readBytes(byteCount, bytes, 0);
    }
    return dis;
  }

  /**
   * Decodes a rows by cols table of small integers. A control word gives each column's byte width
   * and, when hasVariableSize, whether the column holds one value shared by every row. Shared
   * values are read first, then the per-row values row by row; every value is sign-extended.
   */
  private static final int[][] readTable(int rows, int cols, boolean hasVariableSize, boolean doubleSize)
  {
    int[][] data = new int[rows][cols];

    int[] sizes = new int[cols];
    int[] vsizes = new int[cols];
    int colDataSize;
    int varsSize = colDataSize = 0;

    try
    {
      int sizeBytes = 1;
      int controlCount = (hasVariableSize ? 2 : 1) * cols;
      // The control word is as wide as the bits it needs. Example: 8 columns with hasVariableSize
      // need 16 bits, so 2 bytes are read; 3 columns need 6 bits and take 1 byte.
      sizeBytes = controlCount <= 8 ? 1 : controlCount <= 16 ? 2 : 4;
      DataInputStream dis = openStream(sizeBytes);

      int controlBits = 0;
      switch (sizeBytes)
      {
      case 1:
        sizeBytes = dis.readByte();
        // Masking and restoring the top bit yields the byte's unsigned value without sign
        // extension, so only the low 8 bits can be set.
        controlBits = (sizeBytes & 0x7F) | (sizeBytes < 0 ? 0x80 : 0x00);
        break;
      case 2:
        sizeBytes = dis.readShort();
        controlBits = (sizeBytes & 0x7FFF) | (sizeBytes < 0 ? 0x8000 : 0x0000);
        break;
      case 4:
        controlBits = dis.readInt();
        break;
      }

      // Low bits select 1- or 2-byte columns, the next bits mark columns stored once for all rows.
      for (int i = 0; i < cols; ++i)
      {
        // A set bit means 1 byte and a clear bit 2 bytes, doubled when doubleSize. Example: bit 0
        // set with doubleSize false gives column 0 a width of 1, and bit 0 clear with doubleSize
        // true gives 4.
        sizeBytes = (2 - ((controlBits >>> i) & 1)) * (doubleSize ? 2 : 1);
        boolean columnVaries = hasVariableSize && ((controlBits >>> (i + cols)) & 1) == 1;
        // A shared column moves its width to vsizes and adds 0 to the per-row size, so a sizes
        // entry of 0 later selects the shared value.
        sizes[i] = columnVaries ? 0 : sizeBytes;
        vsizes[i] = columnVaries ? sizeBytes : 0;
        colDataSize += sizes[i];
        varsSize += vsizes[i];
      }

      // Example: column widths 1 and 2 plus a shared 1-byte column over 10 rows need 3*10+1=31
      // bytes.
      int totalBytes = colDataSize * rows + varsSize;
      dis = openStream(totalBytes);

      for (int i = 0; i < cols; ++i)
      {
        // vsizes is overwritten with the shared value itself, replacing the width it held.
        switch (vsizes[i])
        {
        case 1: vsizes[i] = dis.readByte(); break;
        case 2: vsizes[i] = dis.readShort(); break;
        case 4: vsizes[i] = dis.readInt(); break;
        }
      }

      for (int r = 0; r < rows; ++r)
      {
        for (int c = 0; c < cols; ++c)
        {
          switch (sizes[c])
          {
          case 0: data[r][c] = vsizes[c]; break;
          case 1: data[r][c] = dis.readByte(); break;
          case 2: data[r][c] = dis.readShort(); break;
          case 4: data[r][c] = dis.readInt(); break;
          }
        }
      }
    }
    catch (IOException e) {
      throw new RuntimeException("IOException Caught : " + e.toString());
    }
    return data;
  }

  // Reads one typed record; a leading id of 0 means a new record, 1 means none, anything else refers to the pool.
  private static final Object readObject(short typeId, boolean pooled, boolean storeFirst)
  {
    Object result = null;
    try
    {
      DataInputStream dis = null;
      int id = 0;
      // With storeFirst a 2-byte id comes first; without it id stays 0, so the record is read
      // inline and not put in the pool.
      if (storeFirst)
      {
        dis = openStream(2);
        id = dis.readShort();
      }

      switch (id)
      {
      case 1:
        break;
      case 0:
        // The pool slot is reserved before the body is read, so nested stored records read during
        // it take later slots and this record keeps its own index.
        int index = poolIndex;
        if (storeFirst)
          ++poolIndex;

        int readType = typeId;
        // A typeId of 0 means the type is read from the stream; callers pass a fixed type when
        // they know it.
        if (typeId == 0)
        {
          dis = openStream(2);
          readType = dis.readShort();
        }
        // Each type's fixed header size is looked up in the string by character index; a size of 0
        // reads nothing up front, and variable data is read by the case itself.
        int byteSize = "\0\1\1\2\4\4\1\2\4\4\0\0\0\10\10\0\0\0\0\0\0\11\0\0\0\0\0\0\0\0\0\0\0\2\4\2\0\0\0\4\0\0\0\0\0\0\0\0\0\0\0\6\2\0\0\0\0\4\4\4\4\4\4\4\4\0\0\0\0\0\0\0\0\0\0\0\0\0\4".charAt(readType);
        if (byteSize > 0)
          dis = openStream(byteSize);
        switch (readType)
        {
        case 1: result = boxBoolean(dis.readBoolean()); break;
        case 3: result = new Short(dis.readShort()); break;
        // Types 6 and 7 widen an unsigned byte into a Short and an unsigned short into an Integer.
        case 6: result = new Short((short)dis.readUnsignedByte()); break;
        case 7: result = new Integer(dis.readUnsignedShort()); break;
        case 8:
        case 9:
          // Types 8 and 9 read 4 bytes and add 2^32 to negative values, giving the unsigned value
          // in a Long. Example: -1 becomes 4294967295.
          long value = dis.readInt(); if (value < 0) value = ((long)1 << 32) + value;
          result = new Long(value);
          break;
        case 2: result = new Byte(dis.readByte()); break;
        case 13:
        case 14: result = new Long(dis.readLong()); break;
        case 4:
        case 5: result = new Integer(dis.readInt()); break;
        // Builds an image's bytes in memory from a compact record whose header gives data length,
        // palette color count, extra chunk length and whether the image is deferred.
        case 21:
          int dataSize = dis.readInt();
          int paletteCount = dis.readShort();
          int extraSize = dis.readShort();
          boolean deferImage = dis.readBoolean();

          // imageSize adds 30 framing bytes, 3 bytes per palette color plus 12 when a palette
          // exists, and the extra chunk plus 12 when there is one. Example: dataSize 100 with 16
          // colors and no extra chunk gives 130 + 48 + 12 = 190 bytes.
          int imageSize = dataSize + 30;
          int paletteSize = paletteCount * 3;
          if (paletteCount > 0)
          {
            paletteSize += 12;
            imageSize += paletteSize;
          }
          int extraChunkSize = extraSize;
          if (extraSize > 0)
          {
            extraChunkSize += 12;
            imageSize += extraChunkSize;
            // The extra chunk's bytes are copied on their own, so they are taken out of the main
            // data length.
            dataSize -= extraSize + 4;
          }

          byte[] imageBytes = new byte[imageSize];
          Object[] imageRecord = new Object[3];
          result = imageRecord;
          // A deferred image keeps its byte array in slot 2, leaves the Image in slot 1 null, and
          // reads no palette record here; slot 0 is always null.
          if (deferImage)
            imageRecord[2] = imageBytes;

          // Eight fixed chars make 16 bytes and the 17 archive bytes after them end at 33, the
          // offset the palette is copied to below.
          int headerEnd = readBytes(17, imageBytes, writeChars("\u8950\u4e47\u0d0a\u1a0a\0\r\u4948\u4452", imageBytes, 0));
          // room is left here for the palette, copied in below
          int imagePos = headerEnd + paletteSize;
          // The extra chunk gets a 4-byte big-endian length, a fixed 4-byte tag and then extraSize
          // + 4 archive bytes.
          if (extraSize > 0)
          {
            imageBytes[imagePos++] = 0;
            imageBytes[imagePos++] = 0;
            imageBytes[imagePos++] = (byte)(extraSize >>> 8);
            imageBytes[imagePos++] = (byte)(extraSize & 0xFF);
            imagePos = readBytes(extraSize + 4, imageBytes, writeChars("\u7452\u4e53", imageBytes, imagePos));
          }
          // Read from the inside out: 4 archive bytes, a 4-byte tag, dataSize - 21 archive bytes,
          // then 12 fixed trailing bytes; imageLength marks the end of what was written.
          int imageLength = writeChars("\0\0\u4945\u4e44\uae42\u6082", imageBytes,
              readBytes(dataSize - 21, imageBytes, writeChars("\u4944\u4154", imageBytes, readBytes(4, imageBytes, imagePos))));

          if (!deferImage)
          {
            // The palette record follows in the stream and is pooled like any other; its bytes,
            // which carry their own length and tag, fill the gap at offset 33 only when
            // paletteCount is positive.
            byte[] palette = (byte[])readObject((short)33, false, true);
            if (paletteCount > 0)
              System.arraycopy(palette, 0, imageBytes, 33, palette.length);
            imageRecord[1] = Image.createImage(imageBytes, 0, imageLength);
          }
        break;
        // Builds a length-prefixed chunk: a 4-byte big-endian length of colorCount*3, a 4-byte
        // tag, then colorCount*3 + 4 archive bytes. Example: 2 colors give a length field of 6 and
        // an 18-byte array.
        case 33:
          int colorCount = dis.readShort();
          int byteCount = colorCount * 3;
          byte[] vectorBytes = new byte[byteCount + 12];
          result = vectorBytes;
          int pos = 0;
          vectorBytes[pos++] = (byte)(byteCount >>> 24);
          vectorBytes[pos++] = (byte)((byteCount >>> 16) & 0xFF);
          vectorBytes[pos++] = (byte)((byteCount >>> 8) & 0xFF);
          vectorBytes[pos++] = (byte)(byteCount & 0xFF);

          byteCount += 4;
          pos = writeChars("\u504c\u5445", vectorBytes, pos);
          pos = readBytes(byteCount, vectorBytes, pos);
        break;
        case 35:
          int length = dis.readShort();
          // The cursor steps back over the 2-byte length so readUTF sees the length prefix it
          // expects; seekBlock handles the step even across a block boundary.
          seekBlock(-2);
          dis = openStream(length + 2);
          result = dis.readUTF();
        break;
        // Arrays carry an element type and count, and each element is read inline with that type,
        // without an id or pooling, so elements cannot be back-references. Element types other
        // than 1, 5, 34 and 35 leave the result null.
        case 34:
          short elementType = dis.readShort();
          int elementCount = dis.readShort();
          int i;
          switch (elementType)
          {
          case 1:
            boolean[] booleanVector = new boolean[elementCount];
            result = booleanVector;
            for (i = 0; i < elementCount; ++i)
              booleanVector[i] = ((Boolean)readObject(elementType, false, false)).booleanValue();
          break;
          case 5:
            int[] integerVector = new int[elementCount];
            result = integerVector;
            for (i = 0; i < elementCount; ++i)
              integerVector[i] = ((Integer)readObject(elementType, false, false)).intValue();
          break;
          case 34:
            Object[] objVector = new Object[elementCount];
            result = objVector;
            for (i = 0; i < elementCount; ++i)
              objVector[i] = readObject(elementType, false, false);
          break;
          case 35:
            String[] strVector = new String[elementCount];
            result = strVector;
            for (i = 0; i < elementCount; ++i)
              strVector[i] = (String)readObject(elementType, false, false);
          break;
          }
        break;
        case 52:
          int totalRows = dis.readShort();
          int[][][] animData = new int[totalRows][3][2];
          // Each row's first six columns are kept as three (x, y) pairs; the sprite methods use
          // pair 0 as the image offset, pair 1 as the frame size and pair 2 as the draw offset.
          int[][] animTable = readTable(totalRows, 8, true, false);

          for (int n = 0; n < totalRows; ++n)
          {
            for (int f = 0; f < 3; ++f)
            {
              animData[n][f][0] = animTable[n][f * 2 + 0];
              animData[n][f][1] = animTable[n][f * 2 + 1];
            }
          }

          // Slot 1 is left null, giving the two-slot shape that initSprite reads, with the frames
          // in slot 0.
          result = new Object[] {animData, null};
        break;
        // Combines a glyph record with the image record read next under its own id. Slot 0 gets a
        // copy of the six control ints, so each font record owns its own controls array, and slot
        // 2 gets the Image.
        case 36:
          Object[] fontData = (Object[])readObject((short)51, false, true);
          Object[] fontResult = new Object[6];
          int[] fontDataInts = new int[6];

          System.arraycopy(fontData, 0, fontResult, 0, 6);
          System.arraycopy(((int[])fontData[0]), 0, fontDataInts, 0, 6);

          fontResult[0] = fontDataInts;
          fontResult[2] = ((Object[])readObject((short)0, false, true))[1];
          result = fontResult;
        break;
        case 37:
          // Pairs the frames from a type 52 record with the Image of the record that follows.
          Object[] bgData = (Object[])readObject((short)52, false, true);
          result = new Object[2];
          ((Object[])result)[0] = bgData[0];
          ((Object[])result)[1] = ((Object[])readObject((short)0, false, true))[1];
        break;
        case 38:
          // Pairs an inline pair of shorts with the following Image; initSprite treats the int[]
          // as column and row counts of a grid.
          Object lookupData = readObject((short)39, false, false);
          result = new Object[2];
          ((Object[])result)[0] = lookupData;
          ((Object[])result)[1] = ((Object[])readObject((short)0, false, true))[1];
        break;
        case 39:
          result = new int[2];
          ((int[])result)[0] = dis.readShort();
          ((int[])result)[1] = dis.readShort();
        break;
        // Reads two heights and a glyph count, then a 3-column glyph table and an inline frame
        // record. Column 0 holds a character code, and column 1 minus column 2 is the glyph's
        // advance. Slot 2 stays empty here and is filled by the type 36 case.
        case 51:
          int lineHeight = dis.readShort();
          int animFrameHeight = dis.readShort();

          int glyphCount = dis.readShort();
          Object[] spriteResult = new Object[6];
          int[] spriteData = new int[6];
          spriteResult[0] = spriteData;
          result = spriteResult;

          int[][] animFrameTable = readTable(glyphCount, 3, true, false);
          Object[] animGroup = (Object[])readObject((short)52, false, false);

          spriteResult[3] = new int[] {lineHeight, animFrameHeight};
          spriteResult[4] = animFrameTable;
          spriteResult[1] = animGroup[0];

          spriteData[5] = 1;
          byte[] charLookup = null;
          // A direct lookup is built only for at most 128 glyphs whose codes are all below 256;
          // otherwise slot 5 stays null and the text methods binary-search the glyph table, which
          // must then be sorted by code. Example: glyphs for 'A' and 'B' give a 67-byte array, -1
          // everywhere except entries 65 and 66, which hold 0 and 1.
          if (animFrameTable.length <= 128)
          {
            int maxChar = 0;
            for (i = 0; i < animFrameTable.length; ++i)
            {
              if (animFrameTable[i][0] > maxChar)
                maxChar = animFrameTable[i][0];
            }

            if (maxChar < 256)
            {
              charLookup = new byte[maxChar + 1];
              for (i = 0; i < maxChar; ++i)
                charLookup[i] = -1;
              for (i = 0; i < animFrameTable.length; ++i)
                charLookup[animFrameTable[i][0]] = (byte)i;
            }
          }
          spriteResult[5] = charLookup;
        break;
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 78:
          // Every sound type shares one layout, a 4-byte length and that many bytes, with the type
          // kept in slot 0 for getMimeType.
          int soundSize = dis.readInt();
          result = new Object[2];
          int[] soundType = new int[1];
          byte[] soundData = new byte[soundSize];
          soundType[0] = readType;
          readBytes(soundSize, soundData, 0);
          ((Object[])result)[0] = soundType;
          ((Object[])result)[1] = soundData;
        break;
        // Unknown types yield null, which is still stored in the pool and the loaded list.
        default:
        break;
        }

        if (storeFirst)
        {
          objectPool[index] = result;
        }
      break;
      default:
        // Ids from 2 up refer back to pool slot id - 2, reusing an object already built in this
        // group or copied from a dependency; id 1 yields null. Example: id 5 returns
        // objectPool[3].
        result = objectPool[id - 2];
      break;
      }

      // Only top-level group records are collected, in read order, which fixes the indexes
      // getObject and the other getters use.
      if (pooled)
      {
        loadedObjects[loadedCount] = result;
        ++loadedCount;
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException("IOException Caught : " + e.toString());
    }
    return result;
  }

  /**
   * Loads group index once and returns true only when it was not already loaded. dependencies must
   * name groups that are already loaded and hold at least as many entries as the stored dependency
   * count; their arrays are copied to the front of the pool so ids in this group can refer into
   * them.
   */
  public static final boolean loadGroup(short index, short[] dependencies)
  {
    boolean needsLoading = resources[index] == null;

    try
    {
      if (needsLoading)
      {
        int targetBlock = offsets[index] / blockSize;
        int targetOffset = offsets[index] % blockSize;

        // The seek is the distance from the current block and position to the target, so it works
        // forward or backward. Example: offset 2500 with blockSize 1000 is block 2, offset 500;
        // from block 0, position 300 the seek is 2*1000 + 200 = 2200.
        int bytesTotal = (targetBlock - blockIndex) * blockSize;
        bytesTotal += (targetOffset - position);

        seekBlock(bytesTotal);
        DataInputStream dis = openStream(4);

        int dependencyCount = dis.readInt();
        int totalSize = 0;
        if (dependencyCount > 0)
        {
          // The stored dependency list is stepped over, and the caller's dependencies array
          // supplies the groups instead, in the same order.
          dis = openStream(dependencyCount * 2);
          for (int i = 0; i < dependencyCount; ++i)
          {
            short depIndex = dependencies[i];
            totalSize += ((Object[])resources[depIndex]).length;
          }
        }
        dis = openStream(8);

        int resourceCount = dis.readInt();
        // The pool is sized for every dependency object plus the group's stored-record count from
        // the header.
        totalSize += dis.readInt();

        loadedObjects = new Object[resourceCount];
        objectPool = new Object[totalSize];

        int offset = 0;
        for (int i = 0; i < dependencyCount; ++i)
        {
          short depIndex = dependencies[i];
          Object[] dependency = (Object[])resources[depIndex];
          System.arraycopy(dependency, 0, objectPool, offset, dependency.length);
          offset += dependency.length;
        }

        loadedCount = 0;
        // New records take pool slots after the copied dependency objects, so id 2 refers to the
        // first object of the first dependency.
        poolIndex = offset;
        for (int i = 0; i < resourceCount; ++i)
        {
          readObject((short)0, true, true);
        }

        resources[index] = loadedObjects;
        loadedObjects = null;
        // The pool is dropped after loading, so back-references resolve only while a group is
        // being read.
        objectPool = null;
      }

      // Garbage collection is requested on every call, including when the group was already
      // loaded.
      System.gc();
    }
    catch (IOException e) {
      throw new RuntimeException("IOException Caught : " + e.getMessage());
    }

    return needsLoading;
  }

  public static final void selectResource(short index)
  {
    // The getters index into this group; selecting a group that is not loaded sets currentResource
    // to null.
    currentResource = (Object[])resources[index];
  }

  public static final void unloadResource(short index)
  {
    // Clearing currentResource when it is the unloaded group stops the getters from reading
    // released records.
    if (resources[index] == currentResource)
      currentResource = null;
    resources[index] = null;
    System.gc();
  }

  private static final Boolean boxBoolean(boolean b)
  {
    return b ? trueValue : falseValue;
  }

  /**
   * Each getter indexes the selected group without range checks, and a record of another type
   * fails the cast with ClassCastException.
   */
  public static final Object getObject(short index)
  {
    return currentResource[index];
  }

  public static final String getString(short index)
  {
    return ((String)currentResource[index]);
  }

  public static final Object[] getArray(short index)
  {
    return ((Object[])currentResource[index]);
  }

  public static final Image getImage(short index)
  {
    // Image records keep the Image in slot 1, so a deferred image returns null.
    Object[] imageField = ((Object[])currentResource[index]);
    return (Image)imageField[1];
  }

  public static final Object[] getRecord(short index)
  {
    return (Object[])currentResource[index];
  }

  public static final byte[] getBytes(Object[] record)
  {
    // Sound records keep their bytes in slot 1.
    return ((byte[])record[1]);
  }

  /**
   * Maps the sound type stored in slot 0 to a MIME type; types 59 and 60 give an empty string and
   * any other type null.
   */
  public static final String getMimeType(Object[] record)
  {
    int[] mediaType = (int[])record[0];

    switch (mediaType[0])
    {
      case 58: return "audio/midi";
      case 62: return "application/x-smaf";
      case 61: return "audio/x-tone-seq";
      case 57: return "audio/x-wav";
      case 64: return "audio/mpeg";
      case 78: return "audio/amr";
      case 60: return "";
      case 59: return "";
      case 63: return "text/x-imelody";
    }
    return null;
  }

  /**
   * A sprite is a 3-slot array: control ints, frame data and image. The controls are [0] x, [1] y,
   * [2] nonzero skips drawing, [3] frame, [4] state written by setState and cleared by drawing,
   * [5] kind.
   */
  private static final Object[] newSprite()
  {
    Object[] sprite = new Object[3];
    sprite[0] = new int[6];
    return sprite;
  }

  public static final Object[] instantiateSprite(short index)
  {
    Object[] sprite = newSprite();
    Object record = currentResource[index];
    return initSprite(sprite, record);
  }

  /**
   * Kind is 0 for a plain image when slot 0 is null, 1 for per-frame data and 2 for a column and
   * row grid; any other slot 0 type keeps the earlier kind, which is 0 for a new sprite.
   */
  private static final Object[] initSprite(Object[] sprite, Object record)
  {
    int[] controls = (int[])sprite[0];

    Object[] data = (Object[])record;

    if (data[0] == null)
      controls[5] = 0;
    else
    {
      boolean isFrames = data[0] instanceof int[][][];
      boolean isTable = data[0] instanceof int[];

      if (isFrames)
        controls[5] = 1;
      else if (isTable)
        controls[5] = 2;
    }

    sprite[1] = data[0];
    sprite[2] = data[1];
    return sprite;
  }

  /**
   * setState with 2 before the move dirties the old area unless controls[4] is 1, and setState
   * with 1 afterwards always dirties the new area.
   */
  public static final void setPosition(Object[] sprite, int x, int y)
  {
    int[] controls = (int[])sprite[0];
    setState(sprite, 2);
    controls[0] = x;
    controls[1] = y;
    setState(sprite, 1);
  }

  /**
   * Width comes from the whole image for kind 0, from the frame's size pair for kind 1, and from
   * the image width divided by the column count for kind 2; frame is ignored by kinds 0 and 2, and
   * other kinds give 0. Example: a 96-pixel-wide grid with 4 columns gives 24.
   */
  public static final int getFrameWidth(Object[] sprite, int frame)
  {
    int[] controls = (int[])sprite[0];
    int width = 0;

    switch (controls[5])
    {
      case 0: width = ((Image)sprite[2]).getWidth(); break;
      case 1:
        int[][][] frameData = (int[][][])sprite[1];
        width = frameData[frame][1][0];
      break;
      case 2:
        int[] frameInfo = (int[])sprite[1];
        Image atlas = (Image)sprite[2];
        width = atlas.getWidth() / frameInfo[0];
      break;
    }

    return width;
  }

  public static final int getCurrentWidth(Object[] sprite)
  {
    int[] controls = (int[])sprite[0];
    return getFrameWidth(sprite, controls[3]);
  }

  /**
   * Same as getFrameWidth, dividing by the row count for grids.
   */
  public static final int getFrameHeight(Object[] sprite, int frame)
  {
    int[] controls = (int[])sprite[0];
    int height = 0;

    switch (controls[5])
    {
    case 0: height = ((Image)sprite[2]).getHeight(); break;
    case 1:
      int[][][] frameData = (int[][][])sprite[1];
      height = frameData[frame][1][1];
    break;
    case 2:
      int[] frameInfo = (int[])sprite[1];
      Image atlas = (Image)sprite[2];
      height = atlas.getHeight() / frameInfo[1];
    break;
    }

    return height;
  }

  public static final int getCurrentHeight(Object[] sprite)
  {
    int[] controls = (int[])sprite[0];
    return getFrameHeight(sprite, controls[3]);
  }

  /**
   * Fills dst with the position and the current frame's size, without the draw offset.
   */
  public static final int[] getBounds(Object[] sprite, int[] dst)
  {
    int[] controls = (int[])sprite[0];
    dst[0] = controls[0];
    dst[1] = controls[1];
    dst[2] = getFrameWidth(sprite, controls[3]);
    dst[3] = getFrameHeight(sprite, controls[3]);
    return dst;
  }

  public static final void setFrame(Object[] sprite, int frame)
  {
    int[] controls = (int[])sprite[0];
    setState(sprite, 2);
    controls[3] = frame;
    setState(sprite, 1);
  }

  /**
   * Flag 1 dirties the current bounds, flag 2 does the same unless controls[4] is 1, and any other
   * flag is stored in controls[4] without dirtying anything.
   */
  public static final void setState(Object[] sprite, int dirtyFlag)
  {
    int[] controls = (int[])sprite[0];

    if (controls[4] == 1 || dirtyFlag != 2)
    {
      if (dirtyFlag != 1)
      {
        if (dirtyFlag != 2)
          controls[4] = dirtyFlag;
        return;
      }
    }

    int state = controls[3];
    tmpRect2[0] = controls[0];
    tmpRect2[1] = controls[1];
    tmpRect2[2] = getFrameWidth(sprite, state);
    tmpRect2[3] = getFrameHeight(sprite, state);

    // Frame sprites are shifted by the draw offset so the dirty area matches the clip drawSprite
    // uses.
    if (controls[5] == 1)
    {
      int[][][] frameData = (int[][][])sprite[1];
      int[] bounds = frameData[state][2];
      tmpRect2[0] += bounds[0];
      tmpRect2[1] += bounds[1];
    }
    addDirty(tmpRect2);
  }

  /**
   * Returns the first of the two heights stored by a glyph record.
   */
  public static final int getLineHeight(Object[] record)
  {
    int[] field = (int[])record[3];
    return field[0];
  }

  /**
   * Sums each character's advance, except the last one, which adds its full frame width so its
   * right edge is covered. Characters found neither in the lookup nor by search add nothing.
   * Example: advances 6 and 7 followed by a last glyph 8 wide give 6+7+8=21 for three characters.
   */
  public static final int measureText(Object[] sprite, String text)
  {
    int[][] spriteData = (int[][])sprite[4];
    int[][][] frameData = (int[][][])sprite[1];
    byte[] charLookup = (byte[])sprite[5];

    int length = text.length();
    int width = 0;
    for (int i = 0; i < length; ++i)
    {
      char c = text.charAt(i);
      int frameIndex = -1;

      // Characters past the lookup, or every character when there is none, are found by binary
      // search on the code in column 0.
      if (charLookup == null || c >= charLookup.length)
      {
        int min = 0;
        int max = frameData.length - 1;
        int mid, tmpChar;

        while (min <= max)
        {
          mid = (min + max) / 2;
          tmpChar = spriteData[mid][0];
          if (c == tmpChar)
          {
            frameIndex = mid;
            break;
          }
          if (c < tmpChar)
            max = mid - 1;
          else
            min = mid + 1;
        }
      }
      else
      {
        frameIndex = charLookup[c];
      }

      if (frameIndex >= 0)
      {
        int[] charData = spriteData[frameIndex];
        if (i < length - 1)
          width += charData[1] - charData[2];
        else
          width += getFrameWidth(sprite, frameIndex);
      }
    }

    return width;
  }

  /**
   * Does nothing when controls[2] is nonzero, and kind 0 draws the whole image at the position.
   * Other kinds clip to the frame area, shift the image so the wanted frame lands in it, draw,
   * restore the caller's clip and reset controls[4] to 0; a zero-sized frame draws nothing.
   */
  public static final void drawSprite(Graphics g, Object[] sprite)
  {
    int[] controls = (int[])sprite[0];

    if (controls[2] != 0)
      return;

    if (controls[5] == 0)
      g.drawImage((Image)sprite[2], controls[0], controls[1], Graphics.TOP|Graphics.LEFT);
    else
    {
      int[] bounds = getBounds(sprite, tmpRect3);
      if (bounds[2] == 0 || bounds[3] == 0)
        return;

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();

      int[] frameRect;
      if (controls[5] == 1)
      {
        frameRect = ((int[][][])sprite[1])[controls[3]][2];
        bounds[0] += frameRect[0];
        bounds[1] += frameRect[1];
      }

      // clipRect intersects with the current clip, so drawing stays inside both the frame area and
      // the clip that paint set.
      g.clipRect(bounds[0], bounds[1], bounds[2], bounds[3]);

      if (controls[5] == 1)
      {
        frameRect = ((int[][][])sprite[1])[controls[3]][0];
        bounds[0] -= frameRect[0];
        bounds[1] -= frameRect[1];
      }
      else if (controls[5] == 2)
      {
        frameRect = (int[])sprite[1];
        // Example: 4 columns of 24x24 cells put frame 6 at column 2, row 1, so the image is
        // shifted 48 left and 24 up.
        bounds[0] -= bounds[2] * (controls[3] % frameRect[0]);
        bounds[1] -= bounds[3] * (controls[3] / frameRect[0]);
      }

      g.drawImage((Image)sprite[2], bounds[0], bounds[1], Graphics.TOP|Graphics.LEFT);
      g.setClip(clipX, clipY, clipW, clipH);

      controls[4] = 0;
    }
  }

  /**
   * Overwrites position and frame directly, with no dirty marking, then draws.
   */
  public static final void drawSpriteAt(Graphics g, Object[] sprite, int x, int y, int frame)
  {
    int[] controls = (int[])sprite[0];
    controls[0] = x;
    controls[1] = y;
    controls[3] = frame;
    drawSprite(g, sprite);
  }

  /**
   * Anchors move the start point, vertically by the height of frame controls[3] and horizontally
   * by measureText. Each glyph is drawn through its box intersected with the caller's clip, then
   * the pen moves by the glyph's advance, and the caller's clip is restored at the end. The frame
   * data is cast to int[][][], so the sprite must be a font of frame kind.
   */
  public static final void drawText(Graphics g, Object[] sprite, String text, int x, int y, int anchor)
  {
    int[] controls = (int[])sprite[0];
    if (controls[2] != 0)
      return;

    int[][] spriteData = (int[][])sprite[4];
    byte[] charLookup = (byte[])sprite[5];

    if ((anchor & Graphics.BOTTOM) != 0)
      y -= getCurrentHeight(sprite);
    else if ((anchor & Graphics.VCENTER) != 0)
      y -= getCurrentHeight(sprite) / 2;

    if ((anchor & Graphics.RIGHT) != 0)
      x -= measureText(sprite, text);
    else if ((anchor & Graphics.HCENTER) != 0)
      x -= measureText(sprite, text) / 2;

    int length = text.length();

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipRight = clipX + g.getClipWidth();
    int clipBottom = clipY + g.getClipHeight();

    int[][][] frameData = (int[][][])sprite[1];
    for (int i = 0; i < length; ++i)
    {
      char c = text.charAt(i);
      int frameIndex = -1;

      if (charLookup == null || c >= charLookup.length)
      {
        int min = 0;
        int max = spriteData.length - 1;
        int mid, tmpChar;
        while (min <= max)
        {
          mid = (min + max) / 2;
          tmpChar = spriteData[mid][0];
          if (c == tmpChar)
          {
            frameIndex = mid;
            break;
          }
          if (c < tmpChar)
            max = mid - 1;
          else
            min = mid + 1;
        }
      }
      else
        frameIndex = charLookup[c];

      if (frameIndex >= 0)
      {
        int[] charData = spriteData[frameIndex];
        int w = getFrameWidth(sprite, frameIndex);
        int h = getFrameHeight(sprite, frameIndex);

        if (w != 0 && h != 0)
        {
          int[] charBounds = frameData[frameIndex][2];
          int left = x + charBounds[0];
          int top = y + charBounds[1];
          int right = left + w;
          int bottom = top + h;

          // setClip replaces the clip rather than intersecting it, so the glyph box is intersected
          // with the saved clip by hand first.
          left = left > clipX ? left : clipX;
          top = top > clipY ? top : clipY;
          right = right < clipRight ? right : clipRight;
          bottom = bottom < clipBottom ? bottom : clipBottom;

          if (left < right && top < bottom)
          {
            g.setClip(left, top, right - left, bottom - top);

            int[] imgOffset = frameData[frameIndex][0];
            // The image is placed at the pen minus the frame's image offset, so only the glyph's
            // part of it shows through the clip.
            int imgX = x - imgOffset[0];
            int imgY = y - imgOffset[1];

            g.drawImage((Image)sprite[2], imgX, imgY, Graphics.TOP|Graphics.LEFT);
          }
        }

        // Glyphs of zero size still advance the pen.
        x += charData[1] - charData[2];
      }
    }

    g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
    controls[4] = 0;
  }

  public static final void drawTextIn(Graphics g, Object[] sprite, String text, int[] bounds, int anchor)
  {
    // Uses only the origin of bounds as the anchor point.
    drawText(g, sprite, text, bounds[0], bounds[1], anchor);
  }

  /**
   * Splits the text into paragraphs with GameMidlet.split and fills lines greedily, then groups
   * them into pages of bounds[3]/lineHeight lines. Returns a Vector of pages, each a Vector of
   * line strings. A line height of 0 throws ArithmeticException.
   */
  public static final Vector wrapText(String text, int[] bounds, Object[] sprite, boolean splitWords)
  {
    Vector lines = new Vector();
    Vector paragraphs = GameMidlet.split(text, "\n|");

    int lineHeight = getLineHeight(sprite);
    int maxLines = bounds[3] / lineHeight;

    // Measuring two spaces gives one space's advance plus its full width, which serves as the gap
    // between words.
    int spaceWidth = measureText(sprite, "  ");

    int prgCount = paragraphs.size();
    Vector curLines = new Vector();

    for (int i = 0; i < prgCount; ++i)
    {
      String prgText = (String)paragraphs.elementAt(i);
      Vector words;
      if (splitWords)
        words = GameMidlet.split(prgText, " ");
      else
      {
        words = new Vector(1);
        words.addElement(prgText);
      }

      String[] wordsArray = new String[words.size()];
      words.copyInto(wordsArray);

      String curLine = "";
      int curWidth = 0;

      for (int p = 0; p < wordsArray.length; ++p)
      {
        String curWord = wordsArray[p];
        int nextWidth;
        String nextLine;
        int wordWidth = measureText(sprite, curWord);
        // Words measuring zero width are skipped.
        if (wordWidth > 0)
        {
          if (curWidth == 0)
          {
            nextWidth = wordWidth;
            nextLine = curWord;
          }
          else
          {
            nextWidth = curWidth + spaceWidth + wordWidth;
            nextLine = curLine + " " + curWord;
          }

          // A word fits only while the line stays strictly narrower than bounds[2]; a word wider
          // than the box still starts a line of its own.
          if (nextWidth < bounds[2])
          {
            curLine = nextLine;
            curWidth = nextWidth;
          }
          else
          {
            if (curWidth > 0 || curLines.size() > 0)
              curLines.addElement(curLine);

            curWidth = wordWidth;
            curLine = curWord;

            // Once a page holds maxLines lines it is emitted and a new page starts, carrying the
            // pending word.
            if (curLines.size() >= maxLines)
            {
              lines.addElement(curLines);
              curLines = new Vector();
            }
          }
        }
      }

      // Each paragraph closes its last line; an empty paragraph adds an empty line only when the
      // page already has lines.
      if (curWidth > 0 || curLines.size() > 0)
        curLines.addElement(curLine);

      if (curLines.size() >= maxLines)
      {
        lines.addElement(curLines);
        curLines = new Vector();
      }
    }

    // A partly filled last page is kept.
    if (curLines.size() > 0)
      lines.addElement(curLines);

    return lines;
  }

  /**
   * Reads four rectangle tables of fixed row counts, each rectangle four signed bytes of x, y,
   * width and height, and starts the intro at frame 15. instance must be set. An IOException is
   * ignored, leaving the remaining rows zero, and blobLoaded is set either way.
   */
  public static final void loadBlob()
  {
    outerRects = new byte[71][4];
    midRects = new byte[7][4];
    innerRects = new byte[10][4];
    coreRects = new byte[15][4];
    frame = 15;

    DataInputStream is = new DataInputStream(instance.getClass().getResourceAsStream("/jd.blob"));
    try
    {
      readRows(outerRects, is);
      readRows(midRects, is);
      readRows(innerRects, is);
      readRows(coreRects, is);
      is.close();
    }
    catch (IOException e) {}

    blobLoaded = true;
  }

  private static final void readRows(byte[][] target, DataInputStream is)
    throws IOException
  {
    for (int i = 0; i < target.length; ++i)
    {
      for (int j = 0; j < target[i].length; ++j)
        target[i][j] = is.readByte();
    }
  }

  // Fades a channel from white (alpha 0) to its full value (alpha 10).
  private static final int blendChannel(int channel, int alpha)
  {
    // Example: channel 128 at alpha 5 gives 128 + 5*127/10 = 128 + 63 = 191.
    return channel + (10 - alpha) * (255 - channel) / 10;
  }

  /**
   * Fills every rectangle with one blended color relative to (62, 160 + engine.introOffsetY); a
   * yOffset of 1 shifts the whole group 40 right and 35 up.
   */
  private static final void drawRects(Graphics g, byte[][] data, int red, int green, int blue, int alpha, int yOffset)
  {
    g.setColor(blendChannel(red, alpha), blendChannel(green, alpha), blendChannel(blue, alpha));
    for (int i = 0; i < data.length; ++i)
    {
      g.fillRect(62 + data[i][0] + 40 * yOffset, 160 + engine.introOffsetY + data[i][1] - 35 * yOffset, data[i][2], data[i][3]);
    }
  }

  /**
   * Clears to the engine's background color, then fades in four layers over frames 15-25, 45-55,
   * 60-70 and 75-85, each alpha held between 0 and 10. An inner layer is drawn only once the layer
   * before it has started. Example: frame 50 gives alphas 10, 5, 0 and 0, so only the outer and
   * mid layers show.
   */
  private static final void drawIntro(Graphics g)
  {
    g.setColor(engine.backgroundColor);
    g.fillRect(0, 0, 240, 320);

    if (!blobLoaded)
      return;

    int[] frames = new int[4];

    if (frame < 15)
      frames[0] = 0;
    else if (frame <= 25)
      frames[0] = frame - 15;
    else
      frames[0] = 10;

    if (frame < 45)
      frames[1] = 0;
    else if (frame <= 55)
      frames[1] = frame - 45;
    else
      frames[1] = 10;

    if (frame < 60)
      frames[2] = 0;
    else if (frame <= 70)
      frames[2] = frame - 60;
    else
      frames[2] = 10;

    if (frame < 75)
      frames[3] = 0;
    else if (frame <= 85)
      frames[3] = frame - 75;
    else
      frames[3] = 10;

    drawRects(g, outerRects, 128, 128, 128, frames[0], 0);

    if (frames[1] > 0)
    {
      drawRects(g, midRects, 46, 2, 118, frames[1], 1);
      if (frames[2] > 0)
      {
        drawRects(g, innerRects, 117, 88, 165, frames[2], 1);
        if (frames[3] > 0)
        {
          drawRects(g, coreRects, 192, 176, 224, frames[3], 1);
        }
      }
    }
  }

  private static byte[][] outerRects;

  private static byte[][] midRects;

  private static byte[][] innerRects;

  private static byte[][] coreRects;

  /**
   * Intro frame counter advanced by stepFrame; past 17 key presses affect the intro, and at 100 it
   * wraps to 45 so the mid, inner and core fades replay.
   */
  private static int frame;

  public static ResourceCanvas instance;

  private static boolean blobLoaded;

  /**
   * Ends the intro by setting finished and dropping the tables and instance, after which stepFrame
   * only sleeps.
   */
  private static final void dispose()
  {
    finished = true;
    outerRects = midRects = innerRects = coreRects = null;
    instance = null;
  }

  /**
   * One intro tick. With no shown instance, or once finished, it only sleeps 50 ms. Otherwise
   * frame wraps at 100 and sets looped, and the wrap is checked before the exit test, so an exit
   * request is honored in the same tick. Exit disposes without sleeping; any other tick dirties
   * the whole screen, advances frame and sleeps 50 ms.
   */
  public static final void stepFrame(long dt)
  {
    if (instance == null ||
        !instance.isShown() ||
        finished)
    {
      try { Thread.sleep(50); } catch (InterruptedException ex) {}
      return;
    }

    if (frame >= 100)
    {
      looped = true;
      frame = 45;
    }

    if (exitRequested && looped)
    {
      dispose();
      return;
    }

    addDirtyRect(0, 0, 240, 320);

    ++frame;
    if (frame > 17)
      inputReady = true;

    try { Thread.sleep(50); } catch (InterruptedException ex) {}
  }

  /**
   * Set by the wrap at frame 100 or by a key press before the engine is initialized; an exit
   * request waits for it.
   */
  private static boolean looped;

  private static boolean inputReady;

  /**
   * Volatile, so a write made on one thread is seen by the thread running stepFrame.
   */
  public static volatile boolean finished;

  public static volatile boolean exitRequested;
}
