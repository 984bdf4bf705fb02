/**
 * The time of the latest key press, read by AppTHQMXTV.dueTime so a new press acts at once.
 */
final class GameClock {
   static int pressTime;

   static final void reset() {
      pressTime = AppTHQMXTV.currentTime();
   }
}
