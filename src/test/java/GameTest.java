/*
 * Runs the game headless in MicroEmulator and checks it from outside. One MIDlet is started for
 * the whole class, and each test begins from a freshly started stage. Keys reach the game through
 * the canvas's keyPressed and keyReleased while the game loop runs on its own thread. Drawing is
 * checked by painting a full frame into an image and counting pixels whose colour is in a Palette
 * table, so a test only learns whether a colour appears in a region. Sprite state is read by
 * reflection on the pool's private fields, and several tests call Sprite and TextScroller directly
 * to step time themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator runs it: one MIDlet for all tests, driven through GameCanvas's own
 * handlers while the game loop runs, and painted into an image.
 */
public class GameTest {
   /**
    * Set once by startMidlet and shared by all tests.
    */
   static GameCanvas canvas;

   @BeforeClass
   public static void startMidlet() throws Exception {
      // Storage is kept in memory, and the MIDlet class is loaded from the test's own class path.
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "AppTHQMXTV"});
      // startApp makes the canvas current, so once Display returns it, startApp has run. If the
      // canvas never appears, this waits forever.
      while(canvas == null) {
         Thread.sleep(50);
         canvas = (GameCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
      }
   }

   // Starts the stage again as a player does: close the box, stand at the last point, press fire.
   @Before
   public void startStage() throws Exception {
      canvas.showNotify();
      // Fire at the last point restarts the stage only while the box is closed, so the box is
      // closed before the rider is moved.
      closeBox();
      // ride returns at once when x is at or past the last point, so the loop leaves this value
      // alone until fire restarts the stage with the rider on point 0 and the box open.
      AppTHQMXTV.xPositions[0] = last().x;
      press(Canvas.FIRE);
   }

   static Slot last() {
      return AppTHQMXTV.entities[AppTHQMXTV.entityCount - 1];
   }

   static int code(int action) {
      return canvas.getKeyCode(action);
   }

   static void press(int action) {
      // A tap, so the action bit is held only between the two calls.
      canvas.keyPressed(code(action));
      canvas.keyReleased(code(action));
   }

   // fire until the box closes, or 20 times
   static void closeBox() {
      // The cap stops the loop for a box that never closes. Each fire either steps the box through
      // update or, once getResult is -128, closes it.
      for(int presses = 0; AppTHQMXTV.boxOpen && presses < 20; ++presses) {
         press(Canvas.FIRE);
      }
   }

   // Pauses the game and paints a full frame into an image, as the canvas does.
   static Image shot() throws Exception {
      canvas.hideNotify();
      // The wait lets a frame already in progress finish. markRedraw(true) is needed because paint
      // draws track, rider and sprites only on a full redraw, and then clears that flag.
      Thread.sleep(100);
      Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
      AppTHQMXTV.markRedraw(true);
      canvas.paint(image.getGraphics());
      return image;
   }

   // pixels in the rectangle whose colour stands in the table
   static int count(Image image, int[] table, int left, int top, int right, int bottom) {
      // Right and bottom are exclusive.
      int[] pixels = new int[(right - left) * (bottom - top)];
      image.getRGB(pixels, 0, right - left, left, top, right - left, bottom - top);
      int found = 0;
      for(int pixel : pixels) {
         for(int colour : table) {
            // The alpha byte is masked off to compare with the tables' colours, and a pixel counts
            // once for each matching entry.
            found += (pixel & 0xFFFFFF) == colour ? 1 : 0;
         }
      }
      return found;
   }

   static int all(Image image, int[] table) {
      return count(image, table, 0, 0, image.getWidth(), image.getHeight());
   }

   static int field(Class<?> owner, String name, Object from) throws Exception {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      return field.getInt(from);
   }

   // the types of the live sprites, slot by slot
   static int[] types() throws Exception {
      Field pool = Sprite.class.getDeclaredField("pool");
      pool.setAccessible(true);
      int[] types = new int[field(Sprite.class, "count", null)];
      for(int slot = 0; slot < types.length; ++slot) {
         // The low 8 bits of packed are read as the sprite's type. The tests below expect 4 for
         // streaks, 5 for trail, 6 for bombs and 7 for debris.
         types[slot] = field(Sprite.class, "packed", ((Sprite[])pool.get(null))[slot]) & 255;
      }
      return types;
   }

   static int countType(int type) throws Exception {
      int found = 0;
      for(int each : types()) {
         found += each == type ? 1 : 0;
      }
      return found;
   }

   static int boxTop() {
      // Matches startStage's box frame: three lines of the small plain font, 4 pixels above the
      // bottom. STYLE_PLAIN is 0, so SIZE_SMALL alone is that font.
      return canvas.getHeight() - 4 - 3 * AppTHQMXTV.getFontHeight(Font.SIZE_SMALL);
   }

   @Test
   public void startShowsSkyTrackRiderAndTextBox() throws Exception {
      Image image = shot();
      int width = image.getWidth();
      int x = width / 4;
      int y = image.getHeight() / 2;
      assertEquals(x, AppTHQMXTV.projectX(AppTHQMXTV.xPositions[0]));
      // The full count, width * 5, means nothing but sky was drawn in the top five rows.
      assertEquals(width * 5, count(image, new int[]{Palette.palette5[2]}, 0, 0, width, 5));
      // The first segment, (0, 40) to (110, 40), is flat, so the rider's row right of the wheels
      // is track colour.
      assertTrue(count(image, new int[]{Palette.palette5[1]}, x + 10, y, x + 30, y + 1) > 15);
      // Body and both wheels lie in this 16 by 11 rectangle.
      assertTrue(count(image, Palette.palette1, x - 8, y - 11, x + 8, y) > 50);
      assertTrue(count(image, new int[]{Palette.palette9[0]}, 4, boxTop(), width - 16, image.getHeight() - 4) > 2000);
      assertTrue(count(image, new int[]{Palette.palette9[1]}, 4, boxTop(), width - 16, image.getHeight() - 4) > 50);
   }

   @Test
   public void textBoxStepsALineTurnsPagesAndCloses() throws Exception {
      assertFalse(TextScroller.canScrollBack());
      Thread.sleep(5);
      canvas.keyPressed(code(Canvas.DOWN));
      Thread.sleep(200);
      canvas.keyReleased(code(Canvas.DOWN));
      assertTrue(TextScroller.canScrollBack());
      Image image = shot();
      int[] arrow = new int[]{Palette.palette9[1]};
      int right = image.getWidth();
      // The box ends 20 pixels before the right edge, and its arrows start 4 past it, so both
      // arrows fall in the last 12 columns.
      assertTrue(count(image, arrow, right - 12, boxTop(), right, boxTop() + 7) > 10);
      assertTrue(count(image, arrow, right - 12, image.getHeight() - 10, right, image.getHeight() - 3) > 10);
      canvas.showNotify();
      // The text is longer than the box shows, so this fire only steps the text and the box stays
      // open.
      press(Canvas.FIRE);
      assertTrue(AppTHQMXTV.boxOpen);
      closeBox();
      assertFalse(AppTHQMXTV.boxOpen);
   }

   @Test
   public void rightSpeedsTheRiderUpAlongTheTrackWithSmokeSparksAndTrail() throws Exception {
      closeBox();
      canvas.hideNotify();
      // on the climb from the second point (110, 40) to the third (200, 70)
      AppTHQMXTV.xPositions[0] = 120 << 10;
      canvas.showNotify();
      canvas.keyPressed(code(Canvas.RIGHT));
      // A second of right from rest, at 60000 a second, covers about 30000 units, 29 pixels, which
      // is short of the third point at 200.
      Thread.sleep(1000);
      Image image = shot();
      canvas.keyReleased(code(Canvas.RIGHT));
      int x = AppTHQMXTV.xPositions[0];
      assertTrue(x > 120 << 10 && x < 200 << 10);
      assertEquals(AppTHQMXTV.entities[1].y + (x - AppTHQMXTV.entities[1].x) / 3, AppTHQMXTV.yPositions[0], 2);
      assertEquals(image.getWidth() / 4, AppTHQMXTV.projectX(x));
      assertTrue(all(image, Palette.palette8) > 0);
      assertTrue(all(image, Palette.palette6) > 0);
      assertTrue(all(image, Palette.palette2) > 0);
      int speed = AppTHQMXTV.xSpeeds[0];
      // The shot left the canvas hidden. Showing it again with right released lets the rider slow
      // by 40000 a second.
      canvas.showNotify();
      Thread.sleep(300);
      assertTrue(AppTHQMXTV.xSpeeds[0] < speed);
   }

   @Test
   public void bombsOnScreenSpitDebris() throws Exception {
      Thread.sleep(300);
      // The bomb at (40, 110) is near the starting rider, and 300 ms gives it several updates to
      // spit debris.
      assertTrue(all(shot(), Palette.palette3) > 0);
   }

   @Test
   public void finishStreaksBurstTheRiderStopsAndFireStartsAgain() throws Exception {
      closeBox();
      canvas.hideNotify();
      // At 100000 a second, the 30 pixels take about 0.3 s. ride clamps x to the last point and
      // zeroes both speeds there.
      AppTHQMXTV.xPositions[0] = last().x - (30 << 10);
      AppTHQMXTV.xSpeeds[0] = 100000;
      canvas.showNotify();
      Thread.sleep(600);
      Image image = shot();
      assertEquals(last().x, AppTHQMXTV.xPositions[0]);
      assertEquals(0, AppTHQMXTV.xSpeeds[0]);
      assertTrue(all(image, Palette.palette7) > 0);
      press(Canvas.FIRE);
      assertTrue(AppTHQMXTV.boxOpen);
      assertEquals(AppTHQMXTV.entities[0].x, AppTHQMXTV.xPositions[0]);
   }

   @Test
   public void hiddenGameStandsStillAndGoesOnWithoutThePause() throws Exception {
      closeBox();
      canvas.keyPressed(code(Canvas.RIGHT));
      Thread.sleep(300);
      canvas.hideNotify();
      Thread.sleep(100);
      int x = AppTHQMXTV.xPositions[0];
      int time = AppTHQMXTV.currentTime();
      Thread.sleep(500);
      assertEquals(x, AppTHQMXTV.xPositions[0]);
      canvas.showNotify();
      // resumeGame moves startTime on by the hidden span, so the 500 ms hidden does not count as
      // game time.
      assertTrue(AppTHQMXTV.currentTime() - time < 250);
      Thread.sleep(200);
      canvas.keyReleased(code(Canvas.RIGHT));
      assertTrue(AppTHQMXTV.xPositions[0] > x);
   }

   @Test
   public void keysAreHeldAsActionBitsAndResetTheClock() throws Exception {
      int before = AppTHQMXTV.currentTime();
      Thread.sleep(5);
      canvas.keyPressed(code(Canvas.RIGHT));
      canvas.keyPressed(code(Canvas.UP));
      // RIGHT gives bit 8 and UP bit 1, so 9 while both are held.
      assertEquals(9, AppTHQMXTV.getPressedAction());
      assertTrue(GameClock.pressTime > before);
      canvas.keyReleased(code(Canvas.RIGHT));
      assertEquals(1, AppTHQMXTV.getPressedAction());
      canvas.keyReleased(code(Canvas.UP));
   }

   @Test
   public void fullPoolDropsANewTrailAndOtherTypesOverwriteTheHighestTrail() throws Exception {
      // shot hides the canvas, so this test drives the pool itself.
      shot();
      Sprite.initPool();
      for(int trail = 0; trail < 41; ++trail) {
         Sprite.spawnTrail(0, 60000, 2, 3072);
      }
      // The pool holds 40, so the 41st trail is dropped.
      assertEquals(40, countType(5));
      Sprite.spawnBomb(0, 0);
      int[] types = types();
      assertEquals(40, types.length);
      // The bomb takes slot 39 from a trail.
      assertEquals(6, types[39]);
      assertEquals(39, countType(5));
   }

   @Test
   public void spritesExpireByLifetimeWhileBombsStayAndSpitEverySeventhUpdateOnScreen() throws Exception {
      shot();
      Sprite.initPool();
      Sprite.spawnBomb(AppTHQMXTV.xPositions[0], AppTHQMXTV.yPositions[0]);
      // Four screen widths to the right, this bomb is off screen.
      Sprite.spawnBomb(AppTHQMXTV.xPositions[0] + (4 * canvas.getWidth() << 10), AppTHQMXTV.yPositions[0]);
      Sprite.spawnTrail(0, 60000, 2, 3072);
      int now = AppTHQMXTV.currentTime();
      Sprite.updatePool(now);
      Sprite.updatePool(now + 700);
      assertEquals(0, countType(5));
      for(int update = 3; update <= 7; ++update) {
         Sprite.updatePool(now + 700 + update);
      }
      assertEquals(1, countType(7));
      Sprite.updatePool(now + 710);
      assertEquals(2, countType(7));
      Sprite.updatePool(now + 5000);
      assertEquals(0, countType(7));
      assertEquals(2, countType(6));
   }

   @Test
   public void finishStreaksSpawnOncePerStageUntilResetPool() throws Exception {
      shot();
      // 100 units short of the last point triggers one streak burst. A second update adds none,
      // and after resetPool an update leaves exactly one.
      AppTHQMXTV.xPositions[0] = last().x - 100;
      int now = AppTHQMXTV.currentTime();
      Sprite.updatePool(now);
      Sprite.updatePool(now + 1);
      assertEquals(1, countType(4));
      Sprite.resetPool();
      Sprite.updatePool(now + 2);
      assertEquals(1, countType(4));
   }

   @Test
   public void textBoxPagesStepsWithinBothEndsAndGivesMinus128OnceAllIsShown() throws Exception {
      shot();
      TextScroller box = new TextScroller(0);
      // A frame at the origin, 100 pixels wide and three lines tall. The result 7 is returned
      // until all the text has been shown.
      box.configure(100L << 16 | 3 * AppTHQMXTV.getFontHeight(Font.SIZE_SMALL), Font.STYLE_PLAIN, Font.SIZE_SMALL, 7);
      box.setText("one\ntwo\nthree\nfour\nfive");
      assertEquals(7, box.getResult());
      Thread.sleep(5);
      canvas.keyPressed(code(Canvas.UP));
      box.tick();
      // UP on the first line cannot go back.
      assertFalse(TextScroller.canScrollBack());
      canvas.keyReleased(code(Canvas.UP));
      Thread.sleep(5);
      canvas.keyPressed(code(Canvas.DOWN));
      box.tick();
      box.tick();
      assertEquals(1, field(TextScroller.class, "firstLine", null));
      assertTrue(TextScroller.hasMoreText());
      // update turns the page so the last line comes into view, and the result becomes -128.
      box.update();
      assertFalse(TextScroller.hasMoreText());
      assertEquals(-128, box.getResult());
      Thread.sleep(5);
      canvas.keyPressed(code(Canvas.DOWN));
      box.tick();
      canvas.keyReleased(code(Canvas.DOWN));
      assertEquals(4, field(TextScroller.class, "firstLine", null));
   }

   @Test
   public void linesWrapAfterASpaceAndAtANewline() {
      int width = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("aaa bb");
      // The width fits "aaa bb", so the second word overflows and the line breaks after the space,
      // 4 characters. With room to spare, a newline ends the line and counts in its length, 3.
      // From offset 3, "cd" is the rest, 2.
      assertEquals(4, AppTHQMXTV.wrapLength(Font.SIZE_SMALL, width, "aaa bbbbbb", 0));
      assertEquals(3, AppTHQMXTV.wrapLength(Font.SIZE_SMALL, 1000, "ab\ncd", 0));
      assertEquals(2, AppTHQMXTV.wrapLength(Font.SIZE_SMALL, 1000, "ab\ncd", 3));
   }
}
