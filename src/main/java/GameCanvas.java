/*
 * Full-screen canvas that hands painting, show and hide notices and key events to static handlers
 * on AppTHQMXTV, passing the current width and height on each paint. Size changes are ignored, and
 * each key press resets GameClock before the press handler runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas {
   GameCanvas() {
      super.setFullScreenMode(true);
   }

   protected final void paint(Graphics g) {
      AppTHQMXTV.paint(g, getWidth(), getHeight());
   }

   protected final void showNotify() {
      AppTHQMXTV.resumeGame();
   }

   protected final void hideNotify() {
      AppTHQMXTV.pauseGame();
   }

   protected final void sizeChanged(int width, int height) {
   }

   protected final void keyPressed(int keyCode) {
      GameClock.reset();
      AppTHQMXTV.onKeyPressed(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      AppTHQMXTV.onKeyReleased(keyCode);
   }
}
