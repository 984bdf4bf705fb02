/*
 * Lays out one string as wrapped lines inside a framed area and shows it in one of three ways,
 * chosen by mode. The default mode pages a line at a time on key actions, mode 1 scrolls by pixels
 * either by keys or automatically, and mode 2 types the page out over time. configure sets the
 * area and fonts; setText then resets the position and lays out the first page. tick advances the
 * display, update skips ahead and paint draws. Text, line table and positions are static, so all
 * instances share one text and one position.
 */
import javax.microedition.lcdui.Graphics;

final class TextScroller {
   private int mode;
   private int width;
   private int height;
   private int fontStyle;
   private int fontSize;
   private int result;
   private long frame;
   private boolean autoScroll = false;
   private boolean spareFlag = false;
   private boolean extraFlag = false;
   private boolean reserveFlag = false;
   private static String text;
   private static int textLength;
   private static int firstLine;
   private static int lineCount;
   private static int startOffset;
   /**
    * Cached wrapped length of each line, -1 until layout measures it; the 100 entries cap how many
    * lines can ever be shown.
    */
   private static short[] lineLengths = new short[100];
   private static int lastTime;
   /**
    * Pixel offset of the first line; -1 is the resting value, because layout and paint both add 1.
    */
   private static int scrollY;
   /**
    * Extra offset that paint adds below scrollY; in mode 1, keys and auto-scroll use it up before
    * scrollY moves.
    */
   private static int delay;
   private static int typedChars;
   private static int typedLine;
   private static int typedOffset;
   private static int typedY;
   private static boolean moreText;
   private static boolean hasMarkup;

   TextScroller(int index) {
      this.mode = 0;
   }

   public final void paint(Graphics g) {
      AppTHQMXTV.drawBox(this.frame, 0, 0);
      // While typing, the finished lines are redrawn only on a full redraw, and the current line
      // is drawn up to typedChars at typedY.
      if (this.mode == 2 && !this.isComplete()) {
         if (AppTHQMXTV.needsRedraw()) {
            AppTHQMXTV.drawWrappedLines(g, 0, 0, text, startOffset, lineLengths, -1, firstLine, typedLine - firstLine, this.fontSize, this.fontStyle, 20, hasMarkup);
         }

         AppTHQMXTV.drawWrappedLines(g, 0, typedY, text, typedOffset, lineLengths, typedChars, typedLine, 1, this.fontSize, this.fontStyle, 20, hasMarkup);
      } else {
         AppTHQMXTV.drawWrappedLines(g, 0, scrollY + delay + 1, text, startOffset, lineLengths, -1, firstLine, lineCount, this.fontSize, this.fontStyle, 20, hasMarkup);
      }

      AppTHQMXTV.restoreClip();
   }

   public final void update() {
      int line;
      if (!this.isComplete()) {
         // finish typing out the visible page at once
         for(line = typedLine; line < firstLine + lineCount - 1; ++line) {
            typedOffset += lineLengths[line];
         }

         typedLine = firstLine + lineCount - 1;
         // After this jump isComplete is true, so the next update turns the page.
         typedChars = lineLengths[typedLine];
      } else {
         if (this.autoScroll && delay > 0) {
            delay = 0;
         } else {
            firstLine += lineCount;
            if (this.mode == 2) {
               typedChars = 0;

               for(line = typedLine; line < firstLine; ++line) {
                  typedOffset += lineLengths[line];
               }

               typedLine = firstLine;
               typedY = 0;
            }

            // Mode 1 steps back one line because layout counts its cut-off last line, which keeps
            // that line visible on the new page.
            if (this.mode == 1) {
               --firstLine;
               scrollY = -1;
            }
         }

         this.layout();
      }

      lastTime = AppTHQMXTV.currentTime();
      AppTHQMXTV.markRedraw(true);
   }

   private boolean isComplete() {
      boolean complete = true;
      if (this.mode == 2) {
         boolean onLastLine = typedLine == firstLine + lineCount - 1;
         boolean lineTyped = typedChars >= lineLengths[typedLine];
         complete = onLastLine && lineTyped;
      }

      return complete;
   }

   public static boolean hasMoreText() {
      return moreText;
   }

   public static boolean canScrollBack() {
      return firstLine > 0 || scrollY < -1;
   }

   /**
    * Returns the stored result only while auto-scroll is off and either text remains or typing is
    * unfinished; otherwise it returns -128.
    */
   public final int getResult() {
      if (moreText || !this.isComplete()) {
         if (!this.autoScroll) {
            return this.result;
         }
      }

      return -128;
   }

   /**
    * Clears the line cache because a new area width changes where lines wrap. Call this before
    * setText, whose layout relies on this width, height and font.
    */
   final void configure(long frame, int fontStyle, int fontSize, int result) {
      this.frame = frame;
      this.width = AppTHQMXTV.frameWidth(frame);
      this.height = AppTHQMXTV.frameHeight(frame);
      this.fontStyle = fontStyle;
      this.fontSize = fontSize;
      firstLine = 0;
      startOffset = 0;
      moreText = true;
      this.result = result;
      clearLineLengths();
   }

   final void setText(String value) {
      text = value;
      textLength = value.length();
      hasMarkup = AppTHQMXTV.hasUnderscore(value);
      clearLineLengths();
      firstLine = 0;
      startOffset = 0;
      moreText = true;
      scrollY = -1;
      delay = 0;
      typedChars = 0;
      typedLine = 0;
      typedOffset = 0;
      typedY = 0;
      lastTime = AppTHQMXTV.currentTime();
      this.layout();
   }

   static void clearText() {
      text = null;
   }

   final void tick() {
      int action;
      int previousScroll;
      int lineHeight;
      switch(this.mode) {
      case 1:
         if (this.autoScroll) {
            int now = AppTHQMXTV.currentTime();
            if (moreText) {
               // Moves at least one pixel per tick, and more when ticks are further apart than
               // scrollStepTime.
               int step = AppTHQMXTV.max((now - lastTime) / AppTHQMXTV.scrollStepTime, 1);
               lastTime = now;
               if (delay > 0) {
                  delay -= step;
               } else {
                  scrollY -= step;
                  lineHeight = AppTHQMXTV.getFontHeight(AppTHQMXTV.pickFont(-1, text, startOffset, this.fontSize, this.fontStyle));
                  // Once the first line has scrolled fully out, the next line becomes first: with
                  // a line height of 12, a scrollY of -13 becomes firstLine + 1 with scrollY -1.
                  if (lineHeight + scrollY < 0) {
                     ++firstLine;
                     scrollY = lineHeight + scrollY;
                  }
               }

               this.layout();
               AppTHQMXTV.markRedraw(true);
            }

            return;
         }

         action = AppTHQMXTV.getPressedAction();
         previousScroll = scrollY;
         int previousDelay = delay;
         lineHeight = AppTHQMXTV.getFontHeight(AppTHQMXTV.pickFont(-1, text, startOffset, this.fontSize, this.fontStyle));
         // Actions 1 and 4 move two pixels, changing delay first while it is positive; a downward
         // move with no text left is undone below.
         if (delay <= 0) {
            if (action == 1 && canScrollBack()) {
               scrollY += 2;
            } else if (action == 4 && moreText) {
               scrollY -= 2;
            }
         } else if (action == 1 && canScrollBack()) {
            delay += 2;
         } else if (action == 4 && moreText) {
            delay -= 2;
         }

         if (scrollY != previousScroll) {
            if (scrollY < previousScroll) {
               if (moreText) {
                  if (lineHeight + scrollY < 0) {
                     ++firstLine;
                     scrollY = lineHeight + scrollY;
                  }
               } else {
                  scrollY = previousScroll;
               }
            } else if (scrollY >= 0) {
               if (firstLine > 0) {
                  --firstLine;
                  updateStartOffset();
                  scrollY = -AppTHQMXTV.getFontHeight(AppTHQMXTV.pickFont(-1, text, startOffset, this.fontSize, this.fontStyle)) + scrollY;
               } else {
                  scrollY = -1;
               }
            }
         }

         if (scrollY != previousScroll || delay != previousDelay) {
            this.layout();
            AppTHQMXTV.markRedraw(true);
         }
         return;
      case 2:
         if (this.isComplete()) {
            return;
         }

         // Once a line is fully typed, the next tick moves typedY, typedOffset and typedLine down
         // one line before more characters appear.
         boolean lineTyped = typedChars >= lineLengths[typedLine];
         if (lineTyped) {
            typedChars = 0;
            int font = AppTHQMXTV.pickFont(-1, text, typedOffset, this.fontSize, this.fontStyle);
            typedY += AppTHQMXTV.getFontHeight(font);
            typedOffset += lineLengths[typedLine];
            ++typedLine;
         } else {
            int now = AppTHQMXTV.currentTime();
            int typed = (now - lastTime) / 30;
            typedChars = AppTHQMXTV.min(typedChars + typed, lineLengths[typedLine]);
            // lastTime moves only when a character is added, so short gaps add up: a gap of 25
            // units and then a further 25 yield one character, and the leftover 20 is dropped.
            if (typed > 0) {
               lastTime = now;
            }
         }

         if (this.isComplete()) {
            AppTHQMXTV.triggerEvents();
            AppTHQMXTV.markRedraw(true);
         } else {
            // Only partial redraws are requested while typing, which lets paint skip the finished
            // lines.
            AppTHQMXTV.markRedraw(false);
         }

         return;
      default:
         // Moves one whole line per action, at most once every 800 time units as gated by dueTime;
         // forward moves stop once moreText is false.
         int now = AppTHQMXTV.dueTime(lastTime, 800);
         if (now >= 0) {
            action = AppTHQMXTV.getPressedAction();
            int previousLine = firstLine;
            if (action == 1) {
               --firstLine;
            } else if (action == 4) {
               ++firstLine;
            }

            if (firstLine < 0) {
               firstLine = 0;
            } else if (firstLine > previousLine && !moreText) {
               firstLine = previousLine;
            }

            if (firstLine != previousLine) {
               this.layout();
               AppTHQMXTV.markRedraw(true);
               lastTime = now;
            }
         }
      }

   }

   // measures the lines that fit into the visible area
   private void layout() {
      int lineY = scrollY + 1;
      lineCount = 0;
      updateStartOffset();
      int offset = startOffset;
      int font = -1;

      while(offset < textLength && lineY < this.height && firstLine + lineCount < 100) {
         font = AppTHQMXTV.pickFont(font, text, offset, this.fontSize, this.fontStyle);
         if (lineLengths[firstLine + lineCount] < 0) {
            lineLengths[firstLine + lineCount] = (short)AppTHQMXTV.wrapLength(font, this.width, text, offset);
         }

         lineY += AppTHQMXTV.getFontHeight(font);
         // Mode 1 counts a partly visible last line but does not advance the offset past it, so
         // moreText stays true while a line is cut off. The other modes count only lines that fit
         // whole.
         if (this.mode == 1 ? lineY < this.height : lineY <= this.height) {
            offset += lineLengths[firstLine + lineCount];
            if (this.mode != 1) {
               ++lineCount;
            }
         }

         if (this.mode == 1) {
            ++lineCount;
         }

         int lineStart = offset - lineLengths[firstLine + lineCount - 1];
         AppTHQMXTV.scanChar(text, 'p', lineStart, offset);
      }

      if (offset < textLength && firstLine + lineCount < 100) {
         setMoreText(true);
         return;
      }

      setMoreText(false);
   }

   /**
    * Sums the cached lengths, so every line before firstLine must already have been measured.
    */
   private static void updateStartOffset() {
      startOffset = 0;

      for(int line = 0; line < firstLine; ++line) {
         startOffset += lineLengths[line];
      }

   }

   /**
    * Fires events only on a change, so repeated layouts do not repeat them.
    */
   private static void setMoreText(boolean value) {
      if (value != moreText) {
         moreText = value;
         AppTHQMXTV.triggerEvents();
      }

   }

   private static void clearLineLengths() {
      for(int line = 0; line < 100; ++line) {
         lineLengths[line] = -1;
      }

   }
}
