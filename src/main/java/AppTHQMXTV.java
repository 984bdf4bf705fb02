import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. startApp sets the canvas, the sprite pool, the stage and the text box going,
 * and run is the game loop. Times are milliseconds, world units are 1/1024 pixel with y growing
 * upward, and fixed-point factors use 4096 for one.
 */
public final class AppTHQMXTV extends MIDlet implements Runnable {
   // The stage, a point a row: x and y in pixels, then 1 where a bomb sits on the point.
   private static final int[] stagePoints = new int[]{0, 40, 0, 110, 40, 1, 200, 70, 0, 280, 60, 0, 380, 95, 1, 500, 95, 0, 580, 50, 0, 690, 60, 1, 800, 100, 0, 900, 80, 0, 1020, 60, 0, 1140, 60, 0};
   private static final String stageText = "Hold right to ride faster along the track and let go to slow down. Mind the _bombs_ on the way. Up and down step a line, fire turns the page and closes this box. At the last point, fire starts the stage again.";
   // Game actions to action bits: UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 give 1, 2, 8, 4 and 16.
   private static final int[] actionBits = new int[]{0, 1, 2, 0, 0, 8, 4, 0, 16};
   static final int scrollStepTime = 30;
   static int updateCycle;
   static int randomCounter;
   static int countA;
   static int scrollX;
   static int scrollY;
   static int screenWidth;
   static int frameTime;
   // Gravity on sparks: a 50 ms frame (frameTime 204) takes 400000 * 204 / 4096, 19921 units a
   // second, off their y speed.
   static int sparkGravity = 400000;
   static int gameMode;
   static int currentStage;
   static boolean streaksOff;
   static Slot[] entities;
   static int entityCount;
   // The riders' tables, entry 0 the player: x, y, x speed, y speed and the slope's angle.
   static int[] xPositions = new int[1];
   static int[] yPositions = new int[1];
   static int[] xSpeeds = new int[1];
   static int[] ySpeeds = new int[1];
   static int[] angle = new int[1];
   private static int screenHeight;
   private static Graphics graphics;
   private static GameCanvas canvas;
   private static TextScroller textBox;
   static boolean boxOpen;
   private static long boxFrame;
   private static int heldActions;
   private static boolean redraw;
   private static boolean fullRedraw;
   private static boolean paused;
   private static boolean running;
   private static long startTime;
   private static long pausedAt;

   protected final void startApp() {
      if (canvas == null) {
         startTime = System.currentTimeMillis();
         canvas = new GameCanvas();
         textBox = new TextScroller(0);
         Sprite.initPool();
         startStage();
         running = true;
         new Thread(this).start();
      }

      resumeGame();
      Display.getDisplay(this).setCurrent(canvas);
   }

   protected final void pauseApp() {
      pauseGame();
   }

   protected final void destroyApp(boolean unconditional) {
      running = false;
   }

   public final void run() {
      int last = currentTime();

      while(running) {
         if (!paused) {
            int now = currentTime();
            step(now, now - last);
            last = now;
            if (redraw) {
               canvas.repaint();
               canvas.serviceRepaints();
            }
         }

         try {
            Thread.sleep(40);
         } catch (InterruptedException e) {
         }
      }
   }

   // One frame, under the lock that paint and key presses take too. 4096 for one second: a 50 ms
   // frame gives 204.
   private static synchronized void step(int now, int length) {
      frameTime = (length << 12) / 1000;
      if (boxOpen) {
         textBox.tick();
      } else {
         ride();
      }

      Sprite.updatePool(now);
      markRedraw(true);
   }

   private static void startStage() {
      Sprite.resetPool();
      Sprite.setCounter(currentTime());
      entityCount = stagePoints.length / 3;
      entities = new Slot[entityCount];

      for(int point = 0; point < entityCount; ++point) {
         entities[point] = new Slot();
         entities[point].x = stagePoints[point * 3] << 10;
         entities[point].y = stagePoints[point * 3 + 1] << 10;
         if (stagePoints[point * 3 + 2] == 1) {
            Sprite.spawnBomb(entities[point].x, entities[point].y);
         }
      }

      xPositions[0] = entities[0].x;
      yPositions[0] = entities[0].y;
      xSpeeds[0] = 0;
      ySpeeds[0] = 0;
      angle[0] = 0;
      // The box holds three lines, 4 pixels in from the left and the bottom, with room for the
      // arrows on its right.
      int lineHeight = getFontHeight(pickFont(-1, stageText, 0, Font.SIZE_SMALL, Font.STYLE_PLAIN));
      boxFrame = 4L << 48 | (long)(canvas.getHeight() - 4 - 3 * lineHeight) << 32 | (long)(canvas.getWidth() - 20) << 16 | 3 * lineHeight;
      textBox.configure(boxFrame, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0);
      textBox.setText(stageText);
      boxOpen = true;
   }

   // Right held speeds the player up by 60000 a second to at most 100000, else it slows by 40000 a
   // second. At the last point the ride stops.
   private static void ride() {
      Slot last = entities[entityCount - 1];
      if (xPositions[0] >= last.x) {
         return;
      }

      if ((heldActions & 8) != 0) {
         xSpeeds[0] = min(xSpeeds[0] + multiplyFixed(60000, frameTime), 100000);
         // trail pieces of 2 pixels, 3 pixels above the track, falling behind at 60000 a second
         Sprite.spawnTrail(0, 60000, 2, 3072);
      } else {
         xSpeeds[0] = max(xSpeeds[0] - multiplyFixed(40000, frameTime), 0);
      }

      xPositions[0] = min(xPositions[0] + multiplyFixed(xSpeeds[0], frameTime), last.x);
      int point = 1;

      while(entities[point].x < xPositions[0]) {
         ++point;
      }

      Slot from = entities[point - 1];
      int dx = entities[point].x - from.x;
      int dy = entities[point].y - from.y;
      yPositions[0] = from.y + (int)((long)dy * (xPositions[0] - from.x) / dx);
      ySpeeds[0] = (int)((long)xSpeeds[0] * dy / dx);
      // The slope in whole degrees is the one where dx times its sine comes closest to dy times its
      // cosine. 4096 / 57 turns a degree back into the angles' radians.
      int degrees = 0;

      for(int d = -89; d < 90; ++d) {
         if (Math.abs(dx * sinFixed(d, 1024) - dy * cosFixed(d, 1024)) < Math.abs(dx * sinFixed(degrees, 1024) - dy * cosFixed(degrees, 1024))) {
            degrees = d;
         }
      }

      angle[0] = (degrees << 12) / 57;
      if (xPositions[0] == last.x) {
         xSpeeds[0] = 0;
         ySpeeds[0] = 0;
      }

      Sprite.aimAndSpawn(0, 0);
   }

   static final synchronized void paint(Graphics g, int width, int height) {
      graphics = g;
      screenWidth = width;
      screenHeight = height;
      // The camera keeps the player a quarter in from the left and halfway down.
      scrollX = xPositions[0] - (width / 4 << 10);
      scrollY = yPositions[0] - (height / 2 << 10);
      if (fullRedraw) {
         g.setColor(Palette.palette5[2]);
         g.fillRect(0, 0, width, height);
         g.setColor(Palette.palette5[1]);

         for(int point = 1; point < entityCount; ++point) {
            g.drawLine(projectX(entities[point - 1].x), projectY(entities[point - 1].y), projectX(entities[point].x), projectY(entities[point].y));
         }

         int x = projectX(xPositions[0]);
         int y = projectY(yPositions[0]);
         g.setColor(Palette.palette1[1]);
         g.fillRect(x - 6, y - 11, 12, 6);
         g.setColor(Palette.palette1[0]);
         g.fillArc(x - 8, y - 6, 6, 6, 0, 360);
         g.fillArc(x + 2, y - 6, 6, 6, 0, 360);
         Sprite.dispatchPool();
      }

      if (boxOpen) {
         textBox.paint(g);
         // Right of the box, an up arrow while it can go back and a down arrow while more text is below.
         int right = (int)(boxFrame >>> 48) + frameWidth(boxFrame) + 4;
         int top = (int)(boxFrame >>> 32) & 65535;
         int bottom = top + frameHeight(boxFrame);
         g.setColor(Palette.palette9[1]);
         if (TextScroller.canScrollBack()) {
            g.fillTriangle(right, top + 6, right + 8, top + 6, right + 4, top);
         }

         if (TextScroller.hasMoreText()) {
            g.fillTriangle(right, bottom - 6, right + 8, bottom - 6, right + 4, bottom);
         }
      }

      redraw = false;
      fullRedraw = false;
   }

   static final void pauseGame() {
      if (!paused) {
         paused = true;
         pausedAt = System.currentTimeMillis();
      }
   }

   // The paused time is taken out of the game's time, so it is no frame and ages no sprite.
   static final void resumeGame() {
      if (paused) {
         startTime += System.currentTimeMillis() - pausedAt;
         paused = false;
      }

      markRedraw(true);
   }

   static final synchronized void onKeyPressed(int keyCode) {
      int action = actionBit(keyCode);
      heldActions |= action;
      if (action == 16) {
         if (boxOpen) {
            if (textBox.getResult() != -128) {
               textBox.update();
            } else {
               TextScroller.clearText();
               boxOpen = false;
               markRedraw(true);
            }
         } else if (xPositions[0] >= entities[entityCount - 1].x) {
            startStage();
         }
      }
   }

   static final void onKeyReleased(int keyCode) {
      heldActions &= ~actionBit(keyCode);
   }

   private static int actionBit(int keyCode) {
      int action = canvas.getGameAction(keyCode);
      return action < actionBits.length ? actionBits[action] : 0;
   }

   static final int getPressedAction() {
      return heldActions;
   }

   // currentTime() once interval has passed since start or a key was pressed after it, else -1: a
   // new press acts at once and a held key once every interval.
   static final int dueTime(int start, int interval) {
      int now = currentTime();
      return now - start >= interval || GameClock.pressTime > start ? now : -1;
   }

   static final int currentTime() {
      return (int)(System.currentTimeMillis() - startTime);
   }

   static final void markRedraw(boolean full) {
      redraw = true;
      fullRedraw |= full;
   }

   static final boolean needsRedraw() {
      return fullRedraw;
   }

   static final void triggerEvents() {
      markRedraw(true);
   }

   // A hash of the counter, never negative: the same counter gives the same number.
   static final int randomHash(int counter) {
      int hash = counter * -1640531535;
      hash ^= hash >>> 15;
      hash *= -2048144777;
      hash ^= hash >>> 13;
      return hash & Integer.MAX_VALUE;
   }

   static final int randomBelow(int bound) {
      return Sprite.nextRandom(bound);
   }

   static final int projectX(int x) {
      return x - scrollX >> 10;
   }

   // y grows upward in the world and downward on the screen.
   private static int projectY(int y) {
      return screenHeight - (y - scrollY >> 10);
   }

   // An angle of 4096 for one radian is 57 degrees: 8192 gives 114.
   static final int toDegrees(int angle) {
      return angle * 57 >> 12;
   }

   static final int sinFixed(int degrees, int scale) {
      return (int)(Math.sin(Math.toRadians(degrees)) * scale);
   }

   static final int cosFixed(int degrees, int scale) {
      return (int)(Math.cos(Math.toRadians(degrees)) * scale);
   }

   // 4096 is one: 100000 times 2048 gives 50000.
   static final int multiplyFixed(int a, int b) {
      return (int)((long)a * b >> 12);
   }

   static final int min(int a, int b) {
      return a < b ? a : b;
   }

   static final int max(int a, int b) {
      return a > b ? a : b;
   }

   // The colour of a table's entry picked by age: at half its lifetime a sprite takes the middle one.
   private static void shade(int[] table, Sprite sprite) {
      graphics.setColor(table[min(sprite.getAge() * table.length / sprite.getLifetime(), table.length - 1)]);
   }

   // A spark grows from a dot to size pixels along its direction, dirX and dirY in 1024ths.
   static final void drawSparks(Sprite sprite) {
      shade(Palette.palette6, sprite);
      int length = sprite.size * sprite.getAge() / sprite.getLifetime();
      int x = projectX(sprite.x);
      int y = projectY(sprite.y);
      graphics.drawLine(x, y, x + (sprite.dirX * length >> 10), y - (sprite.dirY * length >> 10));
   }

   // A puff drifts from rider x at dirX units a second, at y degrees, and grows from half its size
   // to all of it: at 750 ms, 70000 has gone 52500 units, 51 pixels.
   static final void drawSmoke(Sprite sprite) {
      shade(Palette.palette8, sprite);
      int distance = sprite.dirX / 1000 * sprite.getAge();
      int radius = sprite.size * (sprite.getLifetime() + sprite.getAge()) / sprite.getLifetime() / 4;
      int x = projectX(xPositions[sprite.x] + cosFixed(sprite.y, distance));
      int y = projectY(yPositions[sprite.x] + sinFixed(sprite.y, distance));
      graphics.fillArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
   }

   static final void drawStreaks(Sprite sprite) {
      burst(sprite, sprite.size, 12, Palette.palette7);
   }

   // A trail piece of size pixels falls behind rider x at dirX units a second, at dirY degrees
   // (0 is up, -90 behind), velY units above the track.
   static final void drawTrail(Sprite sprite) {
      shade(Palette.palette2, sprite);
      int distance = sprite.dirX / 1000 * sprite.getAge();
      int x = projectX(xPositions[sprite.x] + sinFixed(sprite.dirY, distance));
      int y = projectY(yPositions[sprite.x] + sprite.velY - cosFixed(sprite.dirY, distance));
      graphics.fillRect(x, y, sprite.size, sprite.size);
   }

   // Debris flies at 40000 units a second.
   static final void drawDebris(Sprite sprite) {
      burst(sprite, 40000, 3, Palette.palette3);
   }

   // dirX pieces fly out of x, y at speed units a second, each at an angle made from the seed in
   // dirY. A piece is a line of length pixels: at 80000 and 500 ms it ends 40000 units, 39 pixels, out.
   private static void burst(Sprite sprite, int speed, int length, int[] table) {
      shade(table, sprite);
      int reach = speed / 1000 * sprite.getAge();

      for(int piece = 0; piece < sprite.dirX; ++piece) {
         int degrees = randomHash(sprite.dirY + piece) % 360;
         int x = projectX(sprite.x + cosFixed(degrees, reach));
         int y = projectY(sprite.y + sinFixed(degrees, reach));
         graphics.drawLine(x, y, x - cosFixed(degrees, length), y + sinFixed(degrees, length));
      }
   }

   // A frame packs x, y, width and height in 16 bits each, x highest. The box fills the frame with
   // a 2 pixel border round it, and the Graphics is translated and clipped to the frame.
   static final void drawBox(long frame, int x, int y) {
      x += (int)(frame >>> 48);
      y += (int)(frame >>> 32) & 65535;
      int width = frameWidth(frame);
      int height = frameHeight(frame);
      graphics.setColor(Palette.palette9[2]);
      graphics.fillRect(x - 2, y - 2, width + 4, height + 4);
      graphics.setColor(Palette.palette9[0]);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(Palette.palette9[1]);
      graphics.translate(x, y);
      graphics.clipRect(0, 0, width, height);
   }

   static final void restoreClip() {
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   static final int frameWidth(long frame) {
      return (int)(frame >>> 16) & 65535;
   }

   static final int frameHeight(long frame) {
      return (int)frame & 65535;
   }

   // A font is an int id, size | style as Font's constants are: SIZE_SMALL 8 and STYLE_BOLD 1 give 9.
   private static Font font(int font) {
      return Font.getFont(Font.FACE_SYSTEM, font & 7, font & 24);
   }

   // The line's own start decides its font: after an odd count of underscores it starts in bold.
   static final int pickFont(int font, String text, int offset, int fontSize, int fontStyle) {
      font = fontSize | fontStyle;

      for(int at = scanChar(text, '_', 0, offset); at >= 0; at = scanChar(text, '_', at + 1, offset)) {
         font ^= Font.STYLE_BOLD;
      }

      return font;
   }

   static final int getFontHeight(int font) {
      return font(font).getHeight();
   }

   // The next line breaks after its last space that fits, or ends with a newline. A word wider than
   // the line is cut, at one character at least. An underscore switches bold and has no width.
   static final int wrapLength(int font, int width, String text, int offset) {
      int lineWidth = 0;
      int breakAt = offset;

      for(int at = offset; at < text.length(); ++at) {
         char c = text.charAt(at);
         if (c == '\n') {
            return at + 1 - offset;
         }

         if (c == '_') {
            font ^= Font.STYLE_BOLD;
         } else {
            lineWidth += font(font).charWidth(c);
         }

         if (c == ' ') {
            breakAt = at + 1;
         }

         if (lineWidth > width) {
            return breakAt > offset ? breakAt - offset : max(at - offset, 1);
         }
      }

      return text.length() - offset;
   }

   static final boolean hasUnderscore(String text) {
      return text.indexOf('_') >= 0;
   }

   static final void drawWrappedLines(Graphics g, int x, int y, String text, int offset, short[] lineLengths, int charLimit, int firstLine, int lineCount, int fontSize, int fontStyle, int anchor, boolean hasMarkup) {
      for(int line = firstLine; line < firstLine + lineCount; ++line) {
         int font = pickFont(-1, text, offset, fontSize, fontStyle);
         int lineHeight = getFontHeight(font);
         int end = offset + (charLimit < 0 ? lineLengths[line] : min(charLimit, lineLengths[line]));
         int runX = x;
         int run = offset;

         // A run in one font ends at an underscore, which is not drawn, at a newline or at the end.
         for(int at = offset; at <= end; ++at) {
            char c = at < end ? text.charAt(at) : '\n';
            if (c == '\n' || hasMarkup && c == '_') {
               g.setFont(font(font));
               g.drawSubstring(text, run, at - run, runX, y, anchor);
               runX += font(font).substringWidth(text, run, at - run);
               if (c == '_') {
                  font ^= Font.STYLE_BOLD;
               }

               run = at + 1;
            }
         }

         y += lineHeight;
         offset += lineLengths[line];
      }
   }

   static final int scanChar(String text, char c, int start, int end) {
      int at = text.indexOf(c, start);
      return at < end ? at : -1;
   }
}
