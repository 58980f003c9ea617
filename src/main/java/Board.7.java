/*
 * Runs several game screens and a table of scripted slots from shared static state on one Canvas.
 * Each screen handler takes an event code: 0 sets up, 1 reads keys and updates, 2 draws, 3 tears
 * down, and the menu also uses 4 to force a repaint. loadStringRange fills the dialogue arrays
 * (stringKeys, unitAttacks, unitDefense); handleDialogEvent and drawProgressBar then page through
 * them using animStart, stepIndex and animCounter. loadSlotData splits a packed byte buffer into
 * per-slot entry arrays and resets every slot to idle. activateSlot, retireSlot and hasActiveSlots
 * then move slots between the states -1, 0 and -2 kept in shortTableB.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Board extends Canvas implements Settings, ScreenLayout, IndexTable, Runnable, ViewBounds, ButtonLayout, Config {

   public static int currentScreen;

   public static boolean paused;

   private static int frameCounter;

   private static boolean paused3;

   private static int[] scratchInts;

   private static int[] altOrder;

   /**
    * Indexed by keyFireCode on the results screen; a value of 2 selects the stricter time-bonus
    * table.
    */
   static final int[] gridStates;

   public static byte[] actorData;

   private static byte[] recordBuffer;

   private static int[] currentMenu2;

   private static int nextState;

   public static int keyRightCode;

   public static int keyFireCode;

   private static int[] bufferOffsets;

   private static int difficultyLevel;

   private static int[] angleTable;

   private static int[] moveTable;

   private static int[] levelMenu;

   private static int[] cursorPositions;

   private static int[] buildQueue;

   private static int cursor;

   private static int pendingAction;

   private static boolean promptShown;

   private static boolean drawOverlay;

   private static boolean confirmed;

   private static boolean actionPending;

   private static int dialogMessageId;

   private static String currentPrompt;

   private static int dialogParam;

   private static int[] dataTable;

   private static Graphics backBufferGraphics;

   private static boolean blankScreen;

   static int frameCount;

   private static boolean assetsReady;

   public static int cameraX;

   private static int holdTicks;

   private static int swipeDelta;

   public static int slotTwo;

   private static boolean audioReady;

   static Object[] currentSave;

   public static boolean debugMode;

   private static boolean hasBonus;

   private static boolean fadeIn;

   public static boolean isLoaded;

   private static boolean refreshPending;

   /**
    * Running horizontal scroll offset of the dialogue backdrop; it is folded back into the entries
    * once it reaches bufferStride.
    */
   private static int soundVolume;

   private static int bufferStride;

   private static String[] stringKeys;

   /**
    * Holds the first digit of each loaded dialogue line, which picks the speaker name from
    * stringTable, so it must be 0 to 4.
    */
   private static int[] unitAttacks;

   private static int[] unitDefense;

   /**
    * Element 0 is the first triplet of the current page in the frames array and advances by 3 per
    * page.
    */
   private static int[] stepIndex;

   /**
    * Element 0 is the reveal position of the current page; once it reaches the page limit, the
    * next press turns the page.
    */
   private static int[] animCounter;

   /**
    * Index of the dialogue line being shown; the dialogue is finished when it equals animTarget.
    */
   private static int animStart;

   /**
    * Number of lines loaded by the last loadStringRange call.
    */
   private static int animTarget;

   private static String[] stringTable;

   public static long elapsedTicks;

   public static int eventCounter;

   private static int actionCount;

   private static boolean resultsShown;

   /**
    * Per slot, per entry: the raw entry bytes copied from the loaded buffer plus two trailing
    * bytes of header length.
    */
   private static byte[][][] chunkData;

   /**
    * Slot ids read from the buffer, in file order; findShortIndex maps an id back to its position.
    */
   private static short[] shortTableA;

   /**
    * Slot states: -1 idle, 0 active after activateSlot, -2 retired by retireSlot.
    */
   private static short[] shortTableB;

   /**
    * Per slot and entry, the offset from the entry start to its opcode blocks; refreshSlotTable
    * and retireSlot reset it from the entry's trailing bytes.
    */
   private static int[][] intTable;

   private static boolean animating;

   private static boolean chatOpen;

   private static int chatLines;

   private static boolean playerFrozen;

   private static boolean musicMuted;

   private static boolean upPressed;

   private static Object[][] menuLabels;

   private static int fadeTarget;

   private static boolean fastMode;

   public static Sprite[] sprites;

   private static Sprite overlaySprite;

   private static int cursorX;

   private static int cursorY2;

   private static boolean needsRepaint;

   public static javax.microedition.lcdui.Graphics graphics = null;

   static boolean forceRepaint;

   private static int screenWidth2 = 176;

   private static int screenHeight2 = 220;

   /**
    * Reveal counter for the results screen: rows appear once it passes 15, 30, 45 and 60. A key
    * press before the last row sets it to 200 to show everything at once.
    */
   private static int nextLevelIndex;

   /**
    * Drives the dialogue screen: paging through loaded lines on confirm keys, skipping with key 19
    * or 18, scrolling the backdrop entries while lines remain, and drawing the text box.
    */
   private void handleDialogEvent(int event) {
      if(event == 0) {
         // Event 0 marks the screen loaded and prepares sprites before the first update.
         setSoftKeys(4, 5, false);
         needsRepaint = true;
         isLoaded = true;
         Sprites.prepare();
      }

      if(event == 3) {
         // Event 3 keeps isLoaded only when leaving toward screen 14.
         paused3 = true;
         refreshPending = false;
         if(currentScreen != 14) {
            isLoaded = false;
         }
      }

      int step;
      int key;
      if(event == 1) {
         // Keys 11 and 5 advance the text; the page limit is taken from the frames array of the
         // current line.
         key = findJustReleased();
         if(key == 11 || key == 5) {
            // frames[0] is a count of triplets and the limit is the second short of a triplet.
            // With frames[0] = 7 and stepIndex[0] = 0 the limit is frames[7]; at stepIndex[0] = 6
            // the page holds fewer than three triplets, so the last one, frames[19], is used.
            short[] frames = sprites[69].lookupFrames(stringKeys[animStart],
                                                      scrollEdgeX,
                                                      -1);
            short limit;
            if(frames[0] > stepIndex[0] + 3) {
               limit = frames[(stepIndex[0] + 3 - 1) * 3 + 1];
            } else {
               limit = frames[(frames[0] - 1) * 3 + 1];
            }

            // first press reveals the page, the next one turns it
            if(stepIndex[0] < frames[0] - 3) {
               if(animCounter[0] >= limit) {
                  stepIndex[0] += 3;
                  animCounter[0] = 0;
               } else {
                  animCounter[0] = limit;
               }
            } else if(animCounter[0] >= limit) {
               ++animStart;
               stepIndex[0] = 0;
               animCounter[0] = 0;
            } else {
               animCounter[0] = limit;
            }

            triggerEvent(0, 18, false);
         }

         // Key 19 jumps past all remaining lines, reopens chat and switches to screen 17 at once,
         // returning before any scrolling.
         if(key == 19) {
            animStart = animTarget;
            chatOpen = true;
            triggerEvent(0, 17, false);
            setScreenMode(17);
            clearKeys();
            return;
         }

         // Key 18 flushes state and leaves for screen 14 but still falls through to the checks
         // below in this update.
         if(key == 18) {
            fastMode = true;
            flushAll();
            setScreenMode(14);
         }

         // Running out of lines switches to screen 17 on the same update as the last page turn.
         if(animStart == animTarget) {
            setScreenMode(17);
         }

         if(animStart != animTarget && refreshPending) {
            // The step starts at 25 and turns to -25 at the first non-solid entry whose field 5 is
            // 73 or 0. Each entry is shifted by the step in force when it is visited, and the walk
            // stops at the first null slot.
            step = 25;

            int index;
            Object[] entry;
            for(index = 0; index < menuLabels.length; ++index) {
               entry = menuLabels[index];
               if(entry == null) {
                  break;
               }

               if(entry != null && GameState.isNotSolid(entry)
                  && (((int[])((int[])entry[0]))[5] == 73 || ((int[])((int[])entry[0]))[5] == 0)) {
                  step = -25;
               }

               if(entry != null) {
                  GameState.setX(entry,
                                 ((int[])((int[])entry[0]))[7] + step);
               }

               if(entry != null) {
                  GameState.updateVolume(entry);
               }
            }

            // cameraX follows the same step so the backdrop and camera move together.
            soundVolume += step;
            cameraX += step;
            int distance = Math.abs(soundVolume);
            // once the scroll offset is large enough, shift everything back
            if(distance >= bufferStride) {
               cameraX -= soundVolume;

               for(index = 0; index < menuLabels.length; ++index) {
                  entry = menuLabels[index];
                  if(entry == null) {
                     break;
                  }

                  if(entry != null) {
                     GameState.setX(entry,
                                    ((int[])((int[])entry[0])
                                    )[7]
                                    - soundVolume);
                  }
               }

               soundVolume = 0;
            }

            moveCamera();
         } else {
            // When the dialogue is done or refreshPending is off, the scroll offset is dropped
            // without moving anything.
            soundVolume = 0;
         }
      }

      if(event == 2) {
         // Event 2 always takes this branch. It draws nothing once every line is consumed, and
         // forceRepaint also leaves for screen 14 after drawing.
         needsRepaint = true;
         if(true || forceRepaint) {
            if(animStart == animTarget) {
               return;
            }

            Sprites.render(1);
            drawFrame();
            drawProgressBar();
            if(forceRepaint) {
               fastMode = true;
               flushAll();
               setScreenMode(14);
            }
         }
      }

   }

   /**
    * Draws the dialogue box for the current line. It also sets animCounter[0] to the page limit,
    * so any page drawn here counts as fully revealed and the next confirm press turns it.
    */
   private static void drawProgressBar() {
      javax.microedition.lcdui.Graphics target = graphics;
      Sprite font = sprites[69];
      String text = stringKeys[animStart];
      short[] frames = font.lookupFrames(text, scrollEdgeX, -1);
      short limit;
      if(frames[0] > stepIndex[0] + 3) {
         limit = frames[(stepIndex[0] + 3 - 1) * 3 + 1];
      } else {
         limit = frames[(frames[0] - 1) * 3 + 1];
      }

      animCounter[0] = limit;
      graphics.setColor(3167327);
      // The box is rightLimit wide, centred horizontally and 60 pixels tall from the top edge,
      // with its outline one pixel narrower so it stays inside the fill.
      graphics.fillRect((screenWidth - rightLimit) / 2, 0, rightLimit, 60);
      graphics.setColor(7597807);
      drawRect((screenWidth - rightLimit) / 2, 0, rightLimit - 1, 60);
      // The text is drawn from triplet stepIndex[0], three triplets per page, up to the reveal
      // position in animCounter[0].
      font.drawFrames(target, text, frames, 5, 6, stepIndex[0], 3, 20, animCounter[0]);
      font.resetClip();
      font.endFrame();
      // blinking "more" marker
      if((System.currentTimeMillis() & 512L) != 0L) {
         sprites[68].draw(graphics, 5, screenWidth - 12, 48, 0);
      }

   }

   /**
    * Loads dialogue lines first..last of a string group and resets paging. It returns false only
    * when first is -1. The receiving arrays must hold at least last - first + 1 entries.
    */
   public static boolean loadStringRange(int reserved, int group, int first, int last) {
      if(first == -1) {
         return false;
      } else {
         int index;
         // The five speaker names come from chunk strings 92 to 96 and are loaded once, on first
         // use.
         if(stringTable == null) {
            stringTable = new String[5];

            for(index = 0; index < stringTable.length; ++index) {
               stringTable[index] = getChunkString(index + 92);
            }
         }

         // A range given backwards collapses to the single line at first.
         if(last < first) {
            last = first;
         }

         animTarget = last - first + 1;

         // each line starts with two digits, the first selects the speaker name
         for(index = 0; index < animTarget; ++index) {
            String line = getStringAt(group, first + index);
            unitAttacks[index] = line.charAt(0) - 48;
            unitDefense[index] = line.charAt(1) - 48;
            stringKeys[index] = stringTable[unitAttacks[index]] + " : " + line.substring(2, line.length()).trim();
         }

         animStart = 0;

         // Both slots of the paging counters are cleared, not just the one the dialogue screen
         // uses.
         for(index = 0; index < 2; ++index) {
            animCounter[index] = 0;
            stepIndex[index] = 0;
         }

         holdTicks = 0;
         swipeDelta = 0;
         return true;
      }
   }

   /**
    * Packs the group into the bits above the low ten, so group 3, index 5 becomes 3077; index must
    * stay below 1024 or it spills into the group bits.
    */
   static String getStringAt(int group, int index) {
      return getChunkString(group << 10 | index);
   }

   /**
    * Fills full-width two-pixel bands from y to y + height, fading fromColor to toColor given as
    * 0xRRGGBB. The bands always start at x = 0, and a height below 2 makes rowCount zero and the
    * division throws ArithmeticException.
    */
   private static void drawGradient(javax.microedition.lcdui.Graphics target, int x, int y, int width, int height, int fromColor, int toColor,
      int steps, int lineHeight) {
      int fromRed = fromColor >> 16 & 255;
      int fromGreen = fromColor >> 8 & 255;
      int fromBlue = fromColor & 255;
      int toRed = toColor >> 16 & 255;
      int toGreen = toColor >> 8 & 255;
      int toBlue = toColor & 255;
      int deltaRed = toRed - fromRed;
      int deltaGreen = toGreen - fromGreen;
      int deltaBlue = toBlue - fromBlue;
      int bottom = y + height;
      int red = fromRed << 16;
      int green = fromGreen << 16;
      int blue = fromBlue << 16;
      int rowCount = (bottom - y) / 2;
      // For red going from 0 to 255 over height 100: rowCount is 50 and the step is 16711680 / 50
      // = 334233. After 50 steps red is 16711650 >> 16 = 254, so the final band lands just short
      // of the target.
      int stepRed = (deltaRed << 16) / rowCount;
      int stepGreen = (deltaGreen << 16) / rowCount;
      int stepBlue = (deltaBlue << 16) / rowCount;

      // colours are stepped in 16.16 fixed point, one band every two rows
      for(int row = y; row <= bottom; row += 2) {
         setColorRgb(red >> 16, green >> 16, blue >> 16);
         target.fillRect(0, row, width, 2);
         red += stepRed;
         green += stepGreen;
         blue += stepBlue;
      }

   }

   /**
    * Runs the stage results screen: event 0 records progress and saves, event 1 fast-forwards or
    * continues, and event 2 draws timed rows ending in a score and grade.
    */
   private static void handleResultEvent(int event) {
      int index;
      if(event == 0) {
         hasBonus = true;
         // Clearing stage 6 on animIndex 1 unlocks the next difficulty, capped at 2.
         if(keyFireCode == 6 && difficultyLevel < 2 && GameState.animIndex == 1) {
            ++difficultyLevel;
            fadeIn = true;
         }

         // Progress only grows: with keyFireCode 3 and a stored 2 it becomes 4, and it never
         // exceeds 6.
         if(bufferOffsets[GameState.animIndex] <= keyFireCode) {
            bufferOffsets[GameState.animIndex] = keyFireCode + 1 > 6
                                                 ? 6
                                                 : keyFireCode + 1;
         }

         for(index = 0; index < GameState.scratchBuffer.length; ++index) {
            GameState.scratchBuffer[index] = 0;
         }

         setSoftKeys(-1, -1, false);
         needsRepaint = true;
         recordBuffer = null;
         actorData = null;
         // Restarting the reveal counter at 0 and clearing resultsShown makes the rows appear one
         // by one again.
         nextLevelIndex = 0;
         resultsShown = false;
         index = 0;
         triggerEvent(0, 2, false);
         saveRecord();
         saveSettings();
         clearKeys();
         releaseSprites();
      }

      if(event == 1) {
         int key = findJustReleased();
         if(key == 5 || key == 11) {
            // The first press shows all rows. Only after a draw has reached the grade does a press
            // move on, to the next stage on screen 4 or to screen 24 after stage 6.
            if(!resultsShown) {
               nextLevelIndex = 200;
            } else {
               if(keyFireCode != 6) {
                  nextState = 17;
                  currentMenu2 = altOrder;
                  ++keyFireCode;
                  setScreenMode(4);
               } else {
                  setScreenMode(24);
               }

            }
         }
      }

      if(event == 2) {
         if(paused) {
            return;
         }

         int rightX = hudRightX;
         cursorY2 = 30;
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         drawGradient(graphics, 0, 20, screenWidth2, (screenHeight >> 1) - 20,
                      881025, 0, 32, 2);
         drawGradient(graphics, 0, screenHeight >> 1, screenWidth2,
                      (screenHeight >> 1) - 20, 0, 881025, 32, 2);
         graphics.setColor(16777215);
         graphics.drawLine(0, 20, screenWidth, 20);
         graphics.drawLine(0, 22, screenWidth, 22);
         graphics.drawLine(0, bottomInsetY - 20 - 10, screenWidth,
                           bottomInsetY - 20 - 10);
         graphics.drawLine(0, bottomInsetY - 20 - 10 - 2, screenWidth,
                           bottomInsetY - 20 - 10 - 2);
         graphics.drawLine(0, screenHeight - 20, screenWidth, screenHeight - 20);
         graphics.drawLine(0, screenHeight - 20 - 2, screenWidth,
                           screenHeight - 20 - 2);
         sprites[69].setFontStyle(0);
         sprites[69].drawString(graphics, getChunkString(74), 3, 44, 6);
         // elapsedTicks is in milliseconds: 125000 gives minutes 2 and seconds 5, drawn as "02 :
         // 05".
         int minutes = (int)(elapsedTicks / 60L / 1000L);
         int seconds;
         seconds = (int)(elapsedTicks / 1000L % 60L);
         sprites[69].drawString(graphics,
                                (minutes < 10 ? "0" : "")
                                + minutes
                                + " : "
                                + (seconds < 10 ? "0" : "")
                                + seconds, rightX, 44, 3);
         // the lines appear one after another while nextLevelIndex counts up
         if(nextLevelIndex <= 15) {
            return;
         }

         sprites[69].drawString(graphics, getChunkString(75), 3, 67, 6);
         sprites[69].drawString(graphics,
                                "" + ((int[]) currentSave[6])[10],
                                rightX, 67, 3);
         if(nextLevelIndex <= 30) {
            return;
         }

         sprites[69].drawString(graphics, getChunkString(76), 3, 90, 6);
         sprites[69].drawString(graphics, "" + eventCounter, rightX, 90, 3);
         if(nextLevelIndex <= 45) {
            return;
         }

         sprites[69].drawString(graphics, getChunkString(77), 3, 113, 6);
         sprites[69].drawString(graphics, "" + actionCount, rightX, 113, 3);
         if(nextLevelIndex <= 60) {
            return;
         }

         long totalSeconds = elapsedTicks / 1000L;
         int timeBonus = 0;
         // With gridStates 2: up to 150 s earns 200, up to 180 s earns 100, and anything slower
         // earns 0. Otherwise the bands are 250 up to 90 s, 200 up to 150 s, 180 up to 180 s, and
         // 130 beyond that.
         if(gridStates[keyFireCode] == 2) {
            if(totalSeconds <= 150L) {
               timeBonus = 200;
            } else if(totalSeconds <= 180L) {
               timeBonus += 100;
            }
         } else if(totalSeconds <= 90L) {
            timeBonus = 250;
         } else if(totalSeconds <= 150L && totalSeconds > 90L) {
            timeBonus = 200;
         } else if(totalSeconds <= 180L && totalSeconds > 150L) {
            timeBonus = 180;
         } else {
            timeBonus = 130;
         }

         // score is the average of the three parts minus a penalty per action
         int total = timeBonus + ((int[]) currentSave[6])[10] + eventCounter;
         int average = total / 3;
         int score = average - actionCount * 30;
         String grade;
         if(score > 90) {
            grade = "S";
         } else if(score > 70 && score <= 90) {
            grade = "A";
         } else if(score > 60 && score <= 70) {
            grade = "B";
         } else {
            grade = "C";
         }

         sprites[69].drawString(graphics, getChunkString(128), 3, 165, 6);
         sprites[69].drawString(graphics, getChunkString(78), 3, 188, 6);
         int previousStyle = sprites[69].getFontStyle();
         sprites[69].setFontStyle(3);
         // A negative score is shown as 0 but still grades C.
         sprites[69].drawString(graphics,
                                "" + ((score < 0) ? 0 : score), rightX, 165, 3);
         sprites[69].drawString(graphics, grade, rightX, 188, 3);
         sprites[69].setFontStyle(previousStyle);
         // The prompt is visible on three of every five frames.
         if(frameCounter % 5 < 3) {
            sprites[69].drawString(graphics, getChunkString(79), halfWidth,
                                   screenHeight - 10 + 2, 3);
         }

         // Set only when a draw reaches the last row, which is what lets the next key press leave
         // the screen.
         resultsShown = true;
      }

   }

   /**
    * Runs the slot selection menu. Items beyond difficultyLevel are hidden; choosing one either
    * asks to overwrite or continue progress, or starts fresh at stage 0 through screen 4.
    */
   private void handleMenuEvent(int event) {
      int index;
      if(event == 0) {
         setMenuItems(4, angleTable, 4);
         setSoftKeys(0, 2, false);
         cursorX = 1;
         cursorY2 = 0;
         needsRepaint = true;

         // With difficultyLevel 1, items 2 and up are hidden.
         for(index = 0; index < angleTable.length; ++index) {
            if(index > difficultyLevel) {
               hideMenuItem(angleTable[index], false);
            }
         }
      }

      if(event == 3) {
         // Event 3 remembers the cursor so the menu can reopen on it.
         cursorPositions[2] = cursor;
      }

      if(event == 1) {
         // While a prompt answer is pending, this update consumes it. A reply of 1 to message 111
         // also wipes the slot's saved progress before starting from stage 0.
         if(actionPending) {
            actionPending = false;
            cursorY2 = 0;
            cursorX = 1;
            if(
                (dialogMessageId == 111 || dialogMessageId == 112)
                 && dialogParam == 1) {
               if(dialogMessageId == 111) {
                  bufferOffsets[GameState.animIndex] = 0;
                  saveSettings();
               }

               nextState = 17;
               currentMenu2 = scratchInts;
               keyFireCode = 0;
               cursorPositions[1] = 0;
               confirmed = false;
               setScreenMode(4);
               return;
            }
         } else {
            moveCursor();
            int key = findJustReleased();
            if(key == 18 || key == 5 || key == 11) {
               // The cursor index becomes the active slot for every later progress read and write.
               GameState.animIndex = cursor;
               if(!audioReady) {
                  if(promptShown) {
                     pendingAction = 2;
                     showPrompt(keyFireCode >= 0 ? 111 : 112, 0, true);
                  } else {
                     pendingAction = 4;
                     nextState = 8;
                  }
               } else {
                  audioReady = false;
                  // pendingAction 1 returns before updateTransition and the sound trigger, so
                  // nothing else happens on this update.
                  if(pendingAction == 1) {
                     return;
                  }

                  // With earlier progress the player is asked first: 111 when keyFireCode is
                  // non-negative, otherwise 112.
                  if(hasBonus) {
                     pendingAction = 2;
                     showPrompt(keyFireCode >= 0 ? 111 : 112, 0, true);
                     promptShown = true;
                  } else {
                     pendingAction = 1;
                     nextState = 17;
                     currentMenu2 = scratchInts;
                     keyFireCode = 0;
                     cursorPositions[1] = 0;
                  }
               }

               triggerEvent(0, 17, false);
            }

            // Key 19 backs out toward state 32.
            if(key == 19) {
               triggerEvent(0, 16, false);
               pendingAction = 4;
               nextState = 32;
            }
         }

         // Runs on every update that does not return early, so transitions begin on the same
         // update as the key press.
         updateTransition(true);
      }

      if(event == 2) {
         if(needsRepaint || forceRepaint) {
            // The menu list is skipped while currentMenu2 still refers to scratchInts, and the
            // clip is restored to the full 176 x 220 area after drawing.
            drawDialogBox(graphics, -1);
            if(!confirmed) {
               if(currentMenu2 != scratchInts) {
                  drawMenu(10);
               }

               setClip(0, 0, screenWidth2, screenHeight2);
            }
         }
      }

      if(event == 4) {
         needsRepaint = true;
      }

   }

   /**
    * While set, the next activateSlot zeroes four fields of currentSave[0]; hasActiveSlots clears
    * it once no slot is active.
    */
   public static void freezePlayer() {
      playerFrozen = true;
   }

   /**
    * Parses a packed slot buffer. The slot count is a signed byte, so it must be 0 to 127. Each
    * slot has a little-endian id, an entry count and two skipped bytes, followed by its entries. A
    * null buffer leaves the tables untouched.
    */
   private static void loadSlotData(byte[] data) {
      if(data != null) {
         int first = 0;
         int pos = first + 1;
         short slotCount = (short)data[first];
         chunkData = new byte[slotCount][][];
         shortTableA = new short[slotCount];
         intTable = new int[slotCount][];

         int length;
         for(int slot = 0; slot < slotCount; ++slot) {
            // little-endian slot id, entry count, two skipped bytes
            shortTableA[slot] =
            (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            byte entryCount = data[pos++];
            pos += 2;
            chunkData[slot] = new byte[entryCount][];
            intTable[slot] = new int[entryCount];

            for(int entry = 0; entry < entryCount; ++entry) {
               int start = pos;
               // Entry header: a type byte, one skipped byte, two more bytes for types 2 and 3,
               // then a little-endian block count. The header is therefore 6 bytes for types 2 and
               // 3 and 4 bytes otherwise.
               byte type = data[pos++];
               pos++;
               switch(type) {
               case 2:
                  pos += 2;
                  break;
               case 3:
                  pos += 2;
               }

               short blockCount = (short)((data[pos] & 255) + ((
                                                         data[pos + 1] & 255)
                                                         << 8));
               pos += 2;
               int bodyStart = pos;

               // walk the opcodes only to find where this entry ends
               for(int block = 0; block < blockCount; ++block) {
                  // Each block has two leading bytes, an op count, and then the ops.
                  pos += 2;
                  byte opCount = data[pos++];

                  for(int op = 0; op < opCount; ++op) {
                     byte opcode = data[pos++];
                     // Opcodes 100 and above take their length from getOpLength. Any opcode not
                     // listed below has no operand bytes, so an unknown code silently misaligns
                     // every later entry.
                     if(opcode >= 100) {
                        pos += getOpLength(opcode);
                     } else {
                        switch(opcode) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41:
                           pos += 2;
                           pos += 2;
                           break;
                        case 22:
                           pos += 2;
                           break;
                        default:
                           break;
                        case 23:
                        case 24:
                        case 43:
                        case 44:
                           pos += 4;
                           break;
                        case 25:
                           pos += 2;
                           break;
                        case 32:
                        case 42:
                           ++pos;
                           break;
                        case 34:
                        case 35:
                        case 36:
                           // Opcodes 34, 35 and 36 take 4, 6 and 8 bytes.
                           pos += ((opcode - 34) % 3 + 1 << 1) + 2;
                           break;
                        case 37:
                        case 38:
                        case 39:
                           // Opcodes 37, 38 and 39 take 2, 4 and 6 bytes, since (opcode - 34) % 3
                           // + 1 is 1, 2 and 3 before the shift.
                           pos += (opcode - 34) % 3 + 1 << 1;
                        }
                     }
                  }
               }

               // copy the entry and append the header length as two trailing bytes
               length = pos - start;
               chunkData[slot][entry] = new byte[length + 2];
               intTable[slot][entry] = bodyStart - start;
               System.arraycopy(data, start, chunkData[slot][entry], 0, length);
               chunkData[slot][entry][length] =
               (byte)intTable[slot][entry];
               chunkData[slot][entry][length + 1] =
               (byte)(intTable[slot][entry] >> 8);
            }
         }

         // Slot states are allocated only after parsing, and refreshSlotTable sets them all to
         // idle.
         shortTableB = new short[slotCount];
         refreshSlotTable();
      }
   }

   /**
    * Sets every slot state to idle and clears the animating and chat markers. It then rewrites
    * each entry's intTable value from the two trailing bytes stored with that entry.
    */
   private static void refreshSlotTable() {
      animating = false;
      chatLines = -1;
      int index;
      if(shortTableB != null) {
         for(index = 0; index < shortTableB.length; ++index) {
            shortTableB[index] = -1;
         }
      }

      if(shortTableA != null) {
         for(index = 0; index < shortTableA.length; ++index) {
            byte[][] entries = chunkData[index];

            for(int entry = 0; entry < entries.length; ++entry) {
               byte[] bytes = entries[entry];
               intTable[index][entry] =
               (bytes[bytes.length - 2] & 255)
               + (bytes[bytes.length - 1] << 8 & 255);
            }
         }
      }

   }

   /**
    * Activates a slot with the mute, fade and hold flags all set.
    */
   public static void wakeSlot(int slot) {
      activateSlot(slot, true, true, true);
   }

   /**
    * Marks a slot active; a negative slot is ignored. mute or fade sets fadeTarget to 30. hold
    * decides whether retireSlot later returns the slot to idle. The second soft key is 5 only
    * while muted and not in debug mode.
    */
   public static void activateSlot(int slot, boolean mute, boolean fade,
      boolean hold) {
      if(slot >= 0) {
         musicMuted = mute;
         upPressed = hold;
         if(playerFrozen) {
            ((int[]) currentSave[0])[10] = 0;
            ((int[]) currentSave[0])[12] = 0;
            ((int[]) currentSave[0])[11] = 0;
            ((int[]) currentSave[0])[13] = 0;
         }

         if(mute || fade) {
            fadeTarget = 30;
         }

         shortTableB[slot] = 0;
         // A chat bound to another slot is broken by setting chatLines to -2.
         if(chatLines >= 0 && slot != chatLines) {
            chatLines = -2;
         }

         if(musicMuted && !debugMode) {
            setSoftKeys(-2, 5, false);
         } else {
            setSoftKeys(-2, -1, false);
         }

         assetsReady = false;
      }
   }

   /**
    * Marks a slot retired and sets fadeTarget to 0 when no slot remains active. Without the hold
    * flag from the last activation, the slot goes back to idle with its entry values rewritten, so
    * it can run again.
    */
   private static void retireSlot(int slot) {
      boolean allDone = true;
      shortTableB[slot] = -2;

      int current;
      for(int index = 0; index < shortTableB.length; ++index) {
         int state = shortTableB[index];
         if(state >= 0) {
            allDone = false;
         }
      }

      if(allDone) {
         fadeTarget = 0;
      }

      clearEntries();
      if(!upPressed) {
         current = slot;
         shortTableB[slot] = -1;
         byte[][] entries = chunkData[current];

         for(int entry = 0; entry < entries.length; ++entry) {
            byte[] bytes = entries[entry];
            intTable[current][entry] =
            (bytes[bytes.length - 2] & 255)
            + (bytes[bytes.length - 1] << 8 & 255);
         }
      }

      setSoftKeys(-2, -1, false);
      paused3 = true;
      blankScreen = false;
      backBufferGraphics = null;
   }

   /**
    * Linear search through the slot ids in file order, returning -1 when the id is absent.
    * loadSlotData must have run first or the null table throws.
    */
   public static int findShortIndex(int id) {
      for(int index = 0; index < shortTableA.length; ++index) {
         if(shortTableA[index] == id) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Returns true if any slot is active. Otherwise it also clears playerFrozen, including when no
    * slots are loaded.
    */
   public static boolean hasActiveSlots() {
      int index;
      if(shortTableB != null) {
         for(index = 0; index < shortTableB.length; ++index) {
            short state = shortTableB[index];
            if(state >= 0) {
               return true;
            }
         }
      }

      playerFrozen = false;
      return false;
   }
}
