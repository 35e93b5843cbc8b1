/*
 * Lays out and draws a block of text with inline [Color:r,g,b] tags, keeping all of its state in
 * static fields. layoutText must run first: it wraps the text into lines about 200 px wide and
 * records a command list of color switches, text runs and line breaks, plus the run strings and
 * RGB triples. render replays those commands every frame and plays a two-step reveal through
 * phases 0 and 1 before showing the text plainly in phase 2. scrollUp either jumps to phase 2 or,
 * once there, scrolls two lines and restarts the reveal.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScroller {
   private static int startY;
   private static int lineX;
   private static int lineY;
   /**
    * This initializer also sets font, which is declared later without an initializer and so keeps
    * the value; Font.getFont(64, 0, 8) asks for a proportional, plain, small font, and each line
    * is its height plus 2 px.
    */
   private static int lineHeight = (font = Font.getFont(64, 0, 8)).getHeight() + 2;
   private static int maxWidth;
   private static int maxLines;
   private static int scrollY;
   private static String[] lineTexts;
   private static int[] lineTypes;
   private static int[][] colors;
   private static int colorTagPos = -1;
   private static int searchPos = -1;
   private static int tagLength;
   private static int lineCount;
   public static boolean done;
   public static boolean scrollEnded;
   private static int revealWidth;
   private static int textIndex;
   private static int colorIndex;
   public static int phase;
   private static Font font;

   // Builds the render commands: in lineTypes 0 = switch color, 1 = draw next text run, 2 = line break.
   public static void layoutText(
           int x, int y, int width, int height, String text
   ) {
      int charIndex = 0;
      int lineWidth = 0;
      String types = "";
      String texts = "";
      String colorSpec = "";
      String line = "";
      maxWidth = 200;
      startY = y;
      maxLines = 2;
      lineCount = 0;
      scrollY = 0;

      int pos = 0;
      while (pos < text.length()) {
         int tagPos = 0;
         if (text != null && text != "") {
            // searchPos stays -1 here, so each search starts at index 0 of the shrinking text.
            tagPos = text.indexOf("[Color:", searchPos + 1);
         }

         colorTagPos = tagPos;
         if (tagPos >= 0) {
            // A tag at the start is consumed: the text between "[Color:" and "]" goes into
            // colorSpec, a 0 command is added, and the tag is cut off, so "[Color:255,0,0]Hi"
            // gives tagLength 15 and leaves "Hi".
            if (colorTagPos == 0) {
               if (colorSpec == null) {
                  colorSpec = colorSpec + "0,0,0;";
               } else {
                  String colorValue = null;

                  if (text != "" && text != null) {
                     int tagStart = text.indexOf("[Color:");
                     if (tagStart >= 0) {
                        int tagEnd = text.indexOf("]", tagStart + 7);

                        if (tagEnd > 0) {
                           colorValue = text.substring(tagStart + 7, tagEnd);
                           tagLength = tagEnd - tagStart + 1;
                        }
                     }
                  }

                  colorSpec = colorSpec + colorValue + ";";
               }

               types = types + "0,";
               text = text.substring(tagLength, text.length());
               pos = -1;
            } else {
               String segment = text.substring(0, colorTagPos);

               for (int i = 0; i < segment.length(); i++) {
                  // Characters are added one at a time while the line plus the width already used
                  // on it by earlier runs stays under maxWidth, so the character that crosses the
                  // limit stays on the line.
                  while (font.stringWidth(line) + lineWidth < maxWidth
                           && charIndex < segment.length()) {
                     line = line + segment.substring(charIndex, charIndex + 1);
                     charIndex++;
                  }

                  // A full line becomes a run plus a break (1,2) and resets the used width;
                  // otherwise the rest of the segment is one run (1) whose width is added, so text
                  // after the next color tag continues on the same line.
                  if (font.stringWidth(line) + lineWidth >= maxWidth) {
                     segment = segment.substring(charIndex, segment.length());
                     texts = texts + line + "~";
                     types = types + "1,2,";
                     lineCount++;
                     // Setting i to -1 restarts the loop over the shortened segment, which ends
                     // once the segment is empty.
                     i = -1;
                     line = "";
                     lineWidth = 0;
                  } else if (charIndex <= segment.length()) {
                     segment = charIndex <= segment.length()
                           ? segment.substring(charIndex, segment.length())
                           : "";
                     texts = texts + line + "~";
                     lineWidth += font.stringWidth(line);
                     line = "";
                     types = types + "1,";
                     i = -1;
                  } else {
                     segment = "";
                  }

                  charIndex = 0;
               }

               text = text.substring(colorTagPos, text.length());
               pos = 0;
            }

            pos++;
            continue;
         }

         for (int i = 0; i < text.length(); i++) {
            while (font.stringWidth(line) + lineWidth < maxWidth
                     && charIndex < text.length()) {
               line = line + text.substring(charIndex, charIndex + 1);
               charIndex++;
            }

            if (font.stringWidth(line) + lineWidth >= maxWidth) {
               text = text.substring(charIndex, text.length());
               texts = texts + line + "~";
               types = types + "1,2,";
               lineCount++;
               i = -1;
               line = "";
               lineWidth = 0;
            } else if (charIndex <= text.length()) {
               text = charIndex <= text.length()
                     ? text.substring(charIndex, text.length())
                     : "";
               texts = texts + line + "~";
               lineWidth = font.stringWidth(line);
               line = "";
               types = types + "1,";
            } else {
               texts = texts + line + "~";
               text = "";
            }

            charIndex = 0;
         }

         break;
      }

      String[] parts;
      // types and texts each end with a separator, which is cut off before splitting; runs are
      // joined with '~', so a '~' inside the text would split one run into two.
      lineTypes = new int[(parts = split(
              types.substring(0, types.length() - 1), ","
      )).length];

      int index;
      for (index = 0; index < parts.length; index++) {
         lineTypes[index] = Integer.parseInt(parts[index]);
      }

      lineTexts = split(texts.substring(0, texts.length() - 1), "~");
      if (colorSpec.length() > 0) {
         // Each color entry must be integers separated by commas with no spaces, as
         // Integer.parseInt requires, and parts past the third are ignored; when there is no tag,
         // colors keeps the array from an earlier call.
         colors = new int[(parts = split(
                 colorSpec.substring(0, colorSpec.length() - 1), ";"
         )).length][3];

         for (index = 0; index < parts.length; index++) {
            String[] components = split(
                  parts[index].substring(0, parts[index].length()), ","
            );

            for (int c = 0; c < components.length; c++) {
               if (c < 3) {
                  colors[index][c] = Integer.parseInt(components[c]);
               }
            }
         }
      }
   }

   public static void scrollUp(int key) {
      scrollEnded = false;
      if (phase < 2) {
         phase = 2;
      } else {
         phase = 0;
         revealWidth = 0;
         // Scrolling stops at -(lineCount - maxLines + 1) line heights: with lineCount 5 that is
         // -4, reached after two calls, after which scrollEnded is set.
         if (scrollY > -(lineCount - maxLines + 1) * lineHeight) {
            scrollY -= lineHeight << 1;
         } else {
            scrollEnded = true;
         }
      }
   }

   public static void render(Graphics g) {
      // With maxWidth 200, every line starts at x 15.
      lineX = (240 - maxWidth) / 2 - 5;
      lineY = 0;
      textIndex = 0;
      colorIndex = 0;
      g.setFont(font);
      g.setColor(255, 255, 255);
      if (phase == 0) {
         // Phase 0 limits drawing to a strip one font height tall starting at y 320 - 2 *
         // fontHeight - 15, widening it 5 px per frame from the left until it reaches 240 and
         // phase 1 begins.
         g.setClip(0, 320 - (UiMetrics.fontHeight << 1) - 15, revealWidth, UiMetrics.fontHeight);
         if ((revealWidth += 5) >= 240) {
            phase = 1;
            revealWidth = 0;
         }
      }

      for (int i = 0; i < lineTypes.length; i++) {
         if (i < lineTypes.length) {
            // Commands run in order: 0 takes the next RGB triple, 1 draws the next run top-left at
            // lineX and advances lineX by its width, and 2 returns to x 15 one lineHeight lower.
            switch (lineTypes[i]) {
               case 0:
                  g.setColor(
                     colors[colorIndex][0],
                     colors[colorIndex][1],
                     colors[colorIndex][2]
                  );
                  colorIndex++;
                  break;
               case 1:
                  g.drawString(
                     lineTexts[textIndex], lineX, startY + lineY + scrollY, 20
                  );
                  lineX += font.stringWidth(lineTexts[textIndex]);
                  textIndex++;
                  break;
               case 2:
                  lineX = (240 - maxWidth) / 2 - 5;
                  lineY += lineHeight;
            }
         }
      }

      // Phase 1 covers the strip just below the phase 0 strip with a box whose left edge moves
      // right 5 px per frame, uncovering that line; at 210 the text stays fully shown in phase 2.
      if (phase == 1) {
         g.setColor(1315085);
         g.fillRect(
            15 + revealWidth,
            320 - UiMetrics.fontHeight - 15,
            216 - revealWidth,
            UiMetrics.fontHeight
         );
         if ((revealWidth += 5) >= 210) {
            phase = 2;
            revealWidth = 0;
         }
      }
   }

   private static String[] split(String source, String separator) {
      Vector pieces = new Vector();
      int start = 0;

      int index;
      for (index = source.indexOf(separator);
           index < source.length() && index != -1;
           index = source.indexOf(separator, index + separator.length())
      ) {
         pieces.addElement(source.substring(start, index));
         start = index + separator.length();
      }

      // For the one-character separators used here, start + 1 - separator.length() equals start,
      // so the last piece is everything after the final separator; empty pieces between adjacent
      // separators are kept.
      pieces.addElement(source.substring(start + 1 - separator.length()));
      String[] result = new String[pieces.size()];

      for (index = 0; index < pieces.size(); index++) {
         result[index] = (String) pieces.elementAt(index);
      }

      return result;
   }
}
