/*
 * Runs a MIDP game screen whose members are all static, so every method reads and writes one
 * shared set of fields. Sprite slots are driven by a command byte in dataBuffer and a parameter in
 * levelShorts: setSlotState records a request, findNextSlot locates pending ones and refreshSlot
 * applies them. A parallel queue in fileFlags is walked by processFiles, which stores or deletes
 * Counter entries. Menus are copied into buildQueue by setMenuItems, then moveCursor steps through
 * them and drawMenu renders them. Dialog text, a sliding banner in updateTransition, clip saving
 * and the settings record round out the screen's drawing and persistence.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Board extends Canvas implements Settings, ScreenLayout, IndexTable, Runnable, ViewBounds, ButtonLayout, Config {
    public static int state;
    public static int currentScreen;
    private static int[] buildingIds;
    private static int[] scratchInts;
    private static int[] bonusOrder;
    /**
     * Indexed by keyFireCode in refreshSlot; when that entry is 2, sprite 9 is given animation 153
     * on every refresh.
     */
    static final int[] gridStates;
    private static String[] imageNames;
    private static int nextState;
    private static long lastTickMillis;
    private static byte[] initData;
    public static int keyLeftCode;
    public static int keyFireCode;
    private static int[] bufferOffsets;
    private static int difficultyLevel;
    /**
     * Per-slot command byte: bit value 1 requests creation, 2 requests an update or release, 4
     * only marks a change, and 8, 16 and 32 are creation options. findNextSlot and
     * countActiveSlots scan 72 entries.
     */
    private static byte[] dataBuffer;
    /**
     * Per-slot parameter that goes with dataBuffer: the createSprite argument for a creation, or a
     * 16-bit frame mask for an update, where all bits set (65535) means release.
     */
    private static short[] levelShorts;
    /**
     * Per-entry file request flags for 25 entries: bits 1 and 4 ask for a Counter write, bits 2
     * and 8 ask for a delete, and zero means nothing is pending.
     */
    private static byte[] fileFlags;
    private static int[] levelMenu;
    private static int[] cursorPositions;
    private static int[] controlMenu;
    /**
     * Working copy of the current menu ids; the high bit 0x80000000 marks an entry as disabled,
     * and the low 28 bits (mask 0xfffffff) hold the string id.
     */
    private static int[] buildQueue;
    /**
     * Index of the highlighted entry in buildQueue.
     */
    private static int cursor;
    /**
     * Index of the first visible menu row, which acts as the scroll position; rows queueTail to
     * queueTail + unitTotal - 1 are shown.
     */
    private static int queueTail;
    private static int itemCount;
    /**
     * Number of menu rows that fit on screen at once.
     */
    private static int unitTotal;
    /**
     * Action to run when the banner finishes retracting: 1 or 4 change screen, while 2 or 3 set
     * confirmed and extend the banner again; 0 means none.
     */
    private static int pendingAction;
    private static boolean showArrows;
    private static boolean restoreCursor;
    private static boolean drawOverlay;
    private static boolean confirmed;
    private static int dialogType;
    private static int dialogMessageId;
    private static String currentPrompt;
    private static String currentHint;
    private static int dialogParam;
    private static boolean canSkip;
    private static int dialogStartTime;
    private static boolean fireHeld;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int drawColor;
    private static boolean hasLeftSlot;
    private static boolean hasRightSlot;
    private static int[] dataTable;
    static int frameCount;
    public static int cameraX;
    public static int cameraY;
    public static int menuFocus;
    private static boolean exiting;
    private static boolean hasBonus;
    private static boolean hasPlayed;
    private static boolean fadeIn;
    private static boolean stateFlag;
    private static String[] stringTable;
    private static boolean needsLoad;
    private static int needsSave;
    public static Sprite[] sprites;
    private static Sprite labelSprite;
    private static Sprite enemyPlayer;
    private static String messageText;
    /**
     * Banner direction used by updateTransition: positive extends, negative retracts, zero is
     * idle.
     */
    private static int cursorX;
    /**
     * Banner offset in pixels, kept between 0 and 30.
     */
    private static int cursorY2;
    private static boolean needsRepaint;
    private static boolean needsLoadAlt;
    public static boolean hasDpad;
    public static boolean supportsSave;
    public static Graphics graphics = null;
    private static int screenWidth2 = 176;
    static int bannerSpeed;

    /**
     * Applies the request stored for one slot. A creation runs only while the slot is empty, and
     * slot 1 and the scoreTable slots ignore the option bits and start in state 1. An update
     * either releases the sprite or resets selected frames. The result is true for an update or a
     * bit-4 mark and false after a creation, so callers can tell when the slot's existing sprite
     * changed.
     */
    private static boolean refreshSlot(int slot) {
        boolean changed = false;

        if ((dataBuffer[slot] & 1) != 0) {
            if (sprites[slot] == null) {
                boolean shuffle = ((dataBuffer[slot] & 8) != 0);
                boolean reverse = ((dataBuffer[slot] & 16) != 0);
                boolean fade = ((dataBuffer[slot] & 32) != 0);

                if (slot == 1) {
                    fade = false;
                    reverse = false;
                    shuffle = false;
                }
                if (isProtectedSlot(slot)) {
                    fade = false;
                    reverse = false;
                    shuffle = false;
                }

                sprites[slot] = createSprite(slot, levelShorts[slot], shuffle, reverse);

                // Clears only the three request bits, so the option bits stay in the byte and the
                // creation is not repeated on the next call.
                dataBuffer[slot] &= ~7;
                if (slot == 1) {
                    Sprite.setDelay(1, 70);
                    sprites[1].setState(1);
                }

                if (isProtectedSlot(slot)) {
                    sprites[slot].setState(1);
                }

            }
        } else if ((dataBuffer[slot] & 2) != 0) {
            // A parameter of all ones (the short -1) means release: the sprite is freed and the
            // whole command byte is zeroed.
            if ((levelShorts[slot] & 0xffff) == 65535) {
                sprites[slot].release();
                sprites[slot] = null;
                dataBuffer[slot] = 0;
            } else {
                // Only frames set both in the parameter and in the sprite's current flags are
                // reset. For example, parameter 0x0005 with mask 0x0004 resets frame 2 alone.
                int mask = getSlotMask(slot);
                for (int i = 0; i < 16; i++) {
                    if ((mask & levelShorts[slot] & 1 << i) != 0)
                        sprites[slot].setFrame(i, -1);
                }

                dataBuffer[slot] &= ~2;
            }
            levelShorts[slot] = 0;
            changed = true;
        } else if ((dataBuffer[slot] & 4) != 0) {
            changed = true;
        }

        // Runs on every call whatever the slot, and needs sprite 9 to exist.
        if (sprites[9] != null && gridStates[keyFireCode] == 2) {
            sprites[9].setAnimation(0, 153);
        }

        return changed;
    }

    /**
     * Records a request: tag 0 gives bit 1 (create), tag 1 gives bit 2 (update) and tag 2 gives
     * bit 4, flag supplies option bits, and val becomes the parameter. A tag 0 request is dropped
     * when the sprite exists and neither val nor flag adds anything new. For example, a current
     * mask of 0x3 with val 0x1 gives ~mask & val = 0. A tag 1 request first cancels a pending
     * creation, then is dropped if there is no sprite.
     */
    private static void setSlotState(int slot, int val, int tag, int flag) {
        // If there is nothing to update, don't update the slot
        if (tag == 0) {
            boolean updateSLot = (~getSlotMask(slot) & val) != 0;
            boolean updateTag = (~(dataBuffer[slot] & ~7) & flag) != 0;
            if (sprites[slot] != null && !updateSLot && !updateTag)
                return;
        } else if (tag == 1) {
            if ((dataBuffer[slot] & 1) != 0)
                dataBuffer[slot] = (byte) 0;
            if (sprites[slot] == null)
                return;
        }

        // Mark the slot with the requested action and its parameter.
        dataBuffer[slot] = (byte) ((1 << tag) | flag);
        levelShorts[slot] = (short) val;
    }

    /**
     * Returns the first slot at or after the given index with a create or update request, or -1.
     * Callers continue a scan by passing the last result plus one. Slots marked only with bit 4
     * are not returned.
     */
    private static int findNextSlot(int slot) {
        for (int i = slot; i < 72; i++) {
            if ((dataBuffer[i] & 3) != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts slots whose create bit is still set. refreshSlot clears that bit once it builds a
     * sprite, so created slots drop out of the count.
     */
    private static int countActiveSlots() {
        int count = 0;
        for (int i = 0; i < 72; i++) {
            if ((dataBuffer[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds a 16-bit mask with bit i set when the slot's sprite reports frame i flagged. An empty
     * slot gives 0, so setSlotState treats every requested frame as new for it.
     */
    private static int getSlotMask(int slot) {
        if (sprites[slot] == null) {
            return 0;
        }
        int mask = 0;
        for (int i = 0; i < 16; i++) {
            if (!sprites[slot].isFlagSet(i)) {
                if ((dataBuffer[slot] & 32) != 0) {
                }
            } else {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    /**
     * True when the slot appears anywhere in ScreenLayout.scoreTable.
     */
    private static boolean isProtectedSlot(int slot) {
        for (int i = ScreenLayout.scoreTable.length - 1; i >= 0; i--) {
            if (slot == ScreenLayout.scoreTable[i])
                return true;
        }
        return false;
    }

    /**
     * Walks pending entries in index order and stops at the first one processFile rejects. The
     * next index is looked up before the stop test, so the result is true exactly when another
     * pending entry remains after the stopping point. For example, with entries 3 and 7 pending
     * and entry 3 rejected, index becomes 7 and the result is true.
     */
    private static boolean processFiles() {
        int index = findNextFile(0);
        boolean done = index == -1;
        int status = 0;
        while (!done) {
            status = done ? 1 : processFile(index) ? 0 : 1;
            index = findNextFile(index + 1);
            done = status != 0 || index == -1;
        }
        return index >= 0;
    }

    /**
     * Returns true when the entry needs nothing more and false after a write. A successful write
     * therefore ends processFiles for that call. Write and delete exceptions are swallowed, and
     * the flags still decide the result.
     */
    private static boolean processFile(int slot) {
        boolean result = false;

        if (fileFlags[slot] == 0)
            return true;
        else if ((fileFlags[slot] & 5) != 0) {
            if (Counter.hasEntry(slot)) {
                // Already stored.
                return true;
            }
            try {
                Counter.writeSlot("/3", slot);
                // Only bit 1 is cleared, so countPendingFiles stops counting the entry, while any
                // bit 4 keeps it visible to findNextFile.
                fileFlags[slot] = (byte) (fileFlags[slot] & 0xfe);
            } catch (Exception ignored) {
            }
            result = false;
        } else if ((fileFlags[slot] & 0xa) != 0) {
            if (!Counter.hasEntry(slot)) {
                // Already removed.
                return true;
            }
            try {
                Counter.deleteSlot(slot);
            } catch (Exception ignored) {
            }
            result = true;
        }
        return result;
    }

    private static int findNextFile(int index) {
        for (int i = index; i < 25; i++) {
            if (fileFlags[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts entries still carrying bit 1, which means entries not yet written.
     */
    private static int countPendingFiles() {
        int count = 0;
        for (int i = 0; i < 25; i++) {
            if ((fileFlags[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Loads a menu: it copies the ids, scrolls to the top and picks the start cursor from
     * cursorPositions[skip], or 0 when skip is negative. buildQueue must already be at least
     * items.length long.
     */
    private static void setMenuItems(int skip, int[] items, int maxVisible) {
        controlMenu = items;
        itemCount = items.length;
        for (int i = 0; i < itemCount; i++) {
            buildQueue[i] = items[i];
        }
        queueTail = 0;
        unitTotal = maxVisible;
        cursor = skip < 0 ? 0 : cursorPositions[skip];

        // State 14 overrides the stored position: 0 unless restoreCursor is set; otherwise 3 or 2
        // with needsLoadAlt, and 2 or 1 without it, the higher value being chosen when hasDpad is
        // set.
        if (state == 14) {
            if (!restoreCursor) {
                cursor = 0;
            } else if (needsLoadAlt) {
                if (hasDpad)
                    cursor = 3;
                else
                    cursor = 2;
            } else if (hasDpad)
                cursor = 2;
            else
                cursor = 1;
        }

        if (cursor > itemCount)
            cursor = 0;
        // make sure we are not at bottom of screen.
        if (cursor > (unitTotal - 1) && state != 6)
            queueTail = cursor - (unitTotal - 1);
        showArrows = true;
        // no scroll arrows in state 6
        if (state == 6)
            showArrows = false;
    }

    /**
     * Disables every entry equal to item by setting the high bit. With erase, each entry from the
     * first match onward takes the value of its successor, which removes the entry and shortens
     * the list. For example, [5,7,9] with 7 erased becomes [5,9] and itemCount becomes 2.
     */
    private static void hideMenuItem(int item, boolean erase) {
        int action = 0;
        for (int i = 0; i < itemCount; i++) {
            if (buildQueue[i] == item) {
                buildQueue[i] |= 0x80000000;
                if (erase)
                    action = 1;
            }
            if (action != 0)
                buildQueue[i] = buildQueue[i + 1];
        }
        if (action != 0) {
            itemCount--;
            if (cursor > itemCount)
                cursor = 0;
            // make sure we are not at bottom of screen.
            if (cursor > (unitTotal - 1))
                queueTail = cursor - (unitTotal - 1);
        }
    }

    /**
     * Replaces only the first exact match. An entry with the high bit set never equals a plain id,
     * so disabled entries are not replaced this way.
     */
    private static void replaceMenuItem(int oldItem, int newItem) {
        for (int i = 0; i < itemCount; i++) {
            if (buildQueue[i] == oldItem) {
                buildQueue[i] = newItem;
                return;
            }
        }
    }

    /**
     * Key codes 1 or 8 move to the previous entry and 2 or 14 to the next, and each move fires
     * event 18 through triggerEvent. Nothing moves while hasPlayed is set. The do-while skips
     * disabled entries, so at least one entry must stay enabled.
     */
    private static void moveCursor() {
        int keyPressed = findJustReleased();
        if (hasPlayed)
            return;
        if (keyPressed == 1 || keyPressed == 8) {
            triggerEvent(0, 18, false);
            do {
                cursor--;
                if (state == 6) {
                    if (cursor < queueTail)
                        queueTail--;
                    if (cursor < 0) {
                        cursor = itemCount - 1;
                        // Wrapping from the top to the last entry shows the final page. For
                        // example, 7 items with 4 rows gives queueTail 3; with fewer items than
                        // rows it stays 0.
                        queueTail = 0 > itemCount - unitTotal ? 0 : itemCount - unitTotal;
                    }
                } else {
                    if (cursor < queueTail)
                        queueTail--;
                    if (cursor < 0) {
                        cursor = itemCount - 1;
                        queueTail = 0 > itemCount - unitTotal ? 0 : itemCount - unitTotal;
                    }
                }
            } while ((buildQueue[cursor] & 0x80000000) == 0x80000000);
            // flag that we need to repaint.
            needsRepaint = true;
        }
        if (keyPressed == 2 || keyPressed == 14) {
            triggerEvent(0, 18, false);
            do {
                cursor++;
                if (state == 6) {
                    // Scrolls one row once the cursor passes the last visible row; stepping past
                    // the end wraps to the first entry and the top of the list.
                    if (cursor > queueTail + unitTotal - 1)
                        queueTail++;
                    if (cursor == itemCount) {
                        cursor = 0;
                        queueTail = 0;
                    }
                } else {
                    if (cursor > queueTail + unitTotal - 1)
                        queueTail++;
                    if (cursor == itemCount) {
                        cursor = 0;
                        queueTail = 0;
                    }
                }
            } while ((buildQueue[cursor] & 0x80000000) == 0x80000000);
            needsRepaint = true; // flag for new cursor position.
        }
    }

    /**
     * Advances the banner by bannerSpeed per call and returns true on the call where a slide ends.
     * A pending action starts a retraction when the banner is idle. For example, with speed 8 an
     * extension reads 8, 16, 24, then clamps 32 to 30 on the fourth call.
     */
    private static boolean updateTransition(boolean skip) {

        if (pendingAction != 0 && cursorX == 0)
            cursorX = -1;

        if (cursorX > 0) {
            cursorY2 += bannerSpeed;
            needsRepaint = true;
            if (cursorY2 > 30) {
                cursorY2 = 30;
                cursorX = 0;
                return true;
            }
        } else if (cursorX < 0) {
            cursorY2 -= bannerSpeed;
            needsRepaint = true;
            if (cursorY2 <= 0) {
                cursorY2 = 0;
                cursorX = 0;

                // The action runs only once the banner is fully retracted. Actions 2 and 3 record
                // the choice in confirmed and immediately start extending the banner again.
                if (pendingAction == 4)
                    setScreenMode(nextState);
                else if (pendingAction == 1)
                    setScreenMode(4);
                else if (pendingAction == 2) {
                    confirmed = true;
                    cursorX = 1;
                } else if (pendingAction == 3) {
                    confirmed = false;
                    cursorX = 1;
                    fireHeld = false;
                }
                pendingAction = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the uppercased string centred at y 15 in text colour 5. The getFontSize value read
     * first is passed back to setTextColor afterwards.
     */
    private static void drawTitle(int strId) {
        int fontSize = sprites[69].getFontSize();
        sprites[69].setTextColor(5);
        String s = getChunkString(strId).toUpperCase();
        sprites[69].drawText(graphics,
                s,
                screenWidth / 2,
                15,
                3);
        sprites[69].setTextColor(fontSize);
    }

    private static void drawMenu(int currentY) {
        // Centres the visible rows on halfHeight at a 32-pixel pitch. For example, 3 rows start at
        // halfHeight - 32 and sit at -32, 0 and +32 around it, shifted by currentY.
        int y = halfHeight - (((itemCount < unitTotal ? itemCount : unitTotal) - 1) << 4) + currentY;

        if (state == 32)
            y += 15;
        if (state == 6) {

        }
        if (state == 11) {

        }
        int tabStsp = 0;
        int mediaCentre = 0;

        // When enemyPlayer is set, the list shifts 23 pixels right and buttons are drawn with zero
        // size.
        if (enemyPlayer != null)
            mediaCentre = 23;

        if (showArrows) {
            graphics.setColor(-1);
            drawTriangle(screenWidth / 2 + mediaCentre,
                    y - 20,
                    0,
                    5);
        }

        for (int i = 0; i < (itemCount < unitTotal ? itemCount : unitTotal); i++) {
            // Row i shows entry queueTail + i, taken modulo itemCount.
            int itemPos = (queueTail + i) % itemCount;
            if (itemPos >= 0) {
                // Ids 45 and 46 are left out of the list because state 6 draws them as separate
                // bottom buttons. The continue also skips the y step, so later rows close the gap.
                if ((buildQueue[itemPos] & 0xfffffff) == 45
                        || (buildQueue[itemPos] & 0xfffffff) == 46)
                    continue;
                String s;
                if (controlMenu != null) {
                    s = getChunkString(buildQueue[itemPos] & 0xfffffff);
                } else {
                    s = new StringBuffer().append(getChunkString(0)).append(" ").append(itemPos + 1).toString();
                }
                // Ids 12 and 11 get a suffix from string 16 or 17, chosen by hasRightSlot and
                // hasLeftSlot respectively.
                if ((buildQueue[itemPos] & 0xfffffff) == 12) {
                    s = new StringBuffer().append(s).append(":").append(
                            hasRightSlot ? getChunkString(16) : getChunkString(17)).toString();
                } else if ((buildQueue[itemPos] & 0xfffffff) == 11) {
                    s = new StringBuffer().append(s).append(":").append(
                            hasLeftSlot ? getChunkString(16) : getChunkString(17)).toString();
                }
                sprites[69].setText(s.toUpperCase());

                // Disabled rows use colour 2, the cursor row 3 and all others 0.
                if ((buildQueue[itemPos] & 0x80000000) == 0x80000000)
                    sprites[69].setTextColor(2);
                else if ((i + queueTail) == cursor)
                    sprites[69].setTextColor(3);
                else
                    sprites[69].setTextColor(0);

                if (state == 6)
                    tabStsp = 5;
                else
                    tabStsp = 0;

                if (enemyPlayer == null) {
                    if (state == 14)
                        drawButton((screenWidth2 >> 1),
                                y - 12,
                                140, 24,
                                (i + queueTail) == cursor, true,
                                ((buildQueue[itemPos] & 0x80000000) == 0x80000000));
                    else
                        drawButton((screenWidth2 >> 1) + mediaCentre,
                                y - 12,
                                120, 24,
                                (i + queueTail) == cursor, true,
                                ((buildQueue[itemPos] & 0x80000000) == 0x80000000));
                } else {
                    if (state == 14)
                        drawButton((screenWidth2 >> 1),
                                y, 0, 0,
                                (i + queueTail) == cursor, true,
                                ((buildQueue[itemPos] & 0x80000000) == 0x80000000));
                    else
                        drawButton((screenWidth2 >> 1) + mediaCentre,
                                y, 0, 0,
                                (i + queueTail) == cursor, true,
                                ((buildQueue[itemPos] & 0x80000000) == 0x80000000));
                }

                // draw centered menu text

                sprites[69].drawText(
                        graphics,
                        s.toUpperCase(),
                        ButtonLayout.menuCenterX + mediaCentre,
                        y, 3);
            }
            y += tabStsp + 32;
        }

        // Steps back to the last drawn row so the down arrow sits 20 pixels below it.
        y -= 32;

        // Bottom buttons for strings 45 and 46 are highlighted when the cursor is 3 or 4, with
        // colours inverted relative to the list rows. The second button appears only on large
        // screens.
        if (state == 6 && DeviceInfo.supportsExtendedMenu()) {
            int yBot;
            if (DeviceInfo.isLargeScreen())
                yBot = ScreenLayout.screenHeight - 25;
            else
                yBot = ScreenLayout.screenHeight - 2;
            drawOverlay = true;
            boolean hilight = (cursor == 3);
            if (hilight)
                sprites[69].setTextColor(0);
            else
                sprites[69].setTextColor(3);
            drawButton(screenWidth >> 1, yBot - 15,
                    (screenWidth - 70), 15,
                    hilight, false, false);
            sprites[69].drawText(graphics, getChunkString(45), screenWidth >> 1,
                    yBot - 7, 3);

            if (DeviceInfo.isLargeScreen()) {
                yBot = ScreenLayout.screenHeight - 2;
                drawOverlay = true;
                hilight = (cursor == 4);
                if (hilight)
                    sprites[69].setTextColor(0);
                else
                    sprites[69].setTextColor(3);
                drawButton(
                        screenWidth >> 1,
                        yBot - 15,
                        screenWidth - 70, 15,
                        hilight, false,
                        false);
                sprites[69].drawText(graphics, getChunkString(46),
                        screenWidth >> 1,
                        yBot - 7,
                        3);
            }
        }

        if (showArrows) {
            graphics.setColor(-1);
            drawTriangle(screenWidth / 2 + mediaCentre,
                    y + 20,
                    1,
                    5);
        }
    }

    /**
     * Shows an information dialog (type 0). The prompt comes from string hint; when sprite is not
     * -1, string sprite is added after a blank line. The text is wrapped to menuRightX - 12
     * pixels, and dialogStartTime is stamped for timing.
     */
    private static void showMessage(int hint, int sprite) {
        dialogType = 0;
        dialogMessageId = hint;
        currentPrompt = getChunkString(hint);
        currentHint = (sprite != -1) ? getChunkString(sprite) : null;
        messageText = sprites[69].wrapText(sprite == -1 ? currentPrompt : new StringBuffer()
                        .append(currentPrompt).append("\n\n").append(currentHint).toString(),
                ButtonLayout.menuRightX - 12);
        sprites[69].setText(messageText);
        dialogStartTime = Sprite.getTimeMillis();
        needsRepaint = true;
    }

    /**
     * Same as showMessage for literal text; a dialogMessageId of -1 marks that no string id is
     * attached.
     */
    private static void showText(String s) {
        dialogType = 0;
        dialogMessageId = -1;
        currentPrompt = s;
        messageText = sprites[69].wrapText(currentPrompt, ButtonLayout.menuRightX - 12);
        sprites[69].setText(messageText);
        dialogStartTime = Sprite.getTimeMillis();
        needsRepaint = true;
    }

    /**
     * Opens a type 1 dialog. Only the prompt is shown; sprite is kept in dialogParam, and exit
     * sets canSkip. Message 66 gets " ?" appended.
     */
    private static void showPrompt(int hint, int sprite, boolean exit) {
        dialogType = 1;
        canSkip = exit;
        dialogMessageId = hint;
        currentPrompt = getChunkString(hint);
        if (dialogMessageId == 66)
            currentPrompt = new StringBuffer().append(currentPrompt).append(" ?").toString();
        dialogParam = sprite;
        messageText = sprites[69].wrapText(currentPrompt, ButtonLayout.menuRightX - 12);
        sprites[69].setText(messageText);

        dialogStartTime = Sprite.getTimeMillis();
        needsRepaint = true;
    }

    public static final String getString(int index) {
        return getChunkString(index);
    }

    static long getCurrentTime() {
        return java.lang.System.currentTimeMillis();
    }

    /**
     * Holds a single saved rectangle, so saves do not nest; restoreClip puts back whatever the
     * last saveClip recorded.
     */
    public static void saveClip() {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    public static void restoreClip() {
        setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static void setDrawColor(int value) {
        drawColor = value;
    }

    /**
     * Uses the colour last given to setDrawColor and sets it on g just before filling.
     */
    public static void fillShape(Graphics g, int x, int y, int width, int height) {
        g.setColor(drawColor);
        fillRect(g, x, y, width, height);
    }

    /**
     * Writes a 13-byte "NOVA_COMMON" record. Byte 0 is 1, bytes 1 to 3 hold needsSave,
     * hasRightSlot and Counter.saveFlags, and bytes 4 and 5 stay zero. Byte 6 holds keyFireCode,
     * bytes 7 to 9 the offsets, and bytes 10 to 12 the difficulty, bonus flag and animIndex. Any
     * exception drops the write silently.
     */
    private static void saveSettings() {
        try {
            byte[] buffer = new byte[13];
            buffer[0] = 1;
            buffer[1] = (byte) needsSave;
            buffer[2] = (byte) (hasRightSlot ? 1 : 0);
            buffer[3] = (byte) Counter.saveFlags;
            buffer[7] = (byte) bufferOffsets[0];
            buffer[8] = (byte) bufferOffsets[1];
            buffer[9] = (byte) bufferOffsets[2];
            // bufferOffsets has three entries, so animIndex must be 0 to 2. Its byte is zeroed
            // without the bonus and otherwise capped at 6.
            if (!hasBonus)
                buffer[7 + GameState.animIndex] = 0;
            else
                buffer[7 + GameState.animIndex] = (byte) bufferOffsets[GameState.animIndex];
            if (buffer[7 + GameState.animIndex] > 6)
                buffer[7 + GameState.animIndex] = 6;
            // State 29 stores the next value. For example, keyFireCode 6 becomes 7 and the cap
            // then stores 6.
            if (state == 29)
                buffer[6] = (byte) (keyFireCode + 1);
            else
                buffer[6] = (byte) keyFireCode;
            if (buffer[6] > 6)
                buffer[6] = 6;
            buffer[11] = hasBonus ? (byte) 1 : (byte) 0;
            buffer[12] = (byte) GameState.animIndex;

            buffer[10] = (byte) difficultyLevel;

            writeRecord("NOVA_COMMON", buffer);
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears bonus and offsets, sets difficulty 1 and animIndex 0, then persists at once so the
     * stored record matches.
     */
    private static void resetSettings() {
        hasBonus = false;
        bufferOffsets[0] = 0;
        bufferOffsets[1] = 0;
        bufferOffsets[2] = 0;
        difficultyLevel = 1;
        GameState.animIndex = 0;
        saveSettings();
    }

    private static void saveRecord() {
        try {
            writeRecord("NOVA_RECORD", GameState.scratchBuffer);
        } catch (Exception ignored) {
        }
    }

    /**
     * Draw string centered on textX,textY in the default text colour.
     */
    private static void drawLabel(int x, int y, String s, int textX, int textY, int style) {
        // Leaves sprite 69 in colour 0 afterwards; nothing restores the earlier colour.
        sprites[69].setTextColor(0);

        sprites[69].drawText(graphics, s, textX, textY, 3);
    }

    /**
     * Draw a small triangle used in menus, pointing up (0), down (1),
     * left (2) or right (any other type).
     */
    private static void drawTriangle(int x, int y, int type, int height) {
        // Each step draws one line and shrinks it by a pixel at both ends. The result is 6 lines
        // running from an 11-pixel base to a single-pixel tip 5 pixels away, in the colour the
        // caller set.
        if (type != 0 && type != 1) {
            int xx = x;
            int y1 = y - 5;
            int y2 = y + 5;
            while (y1 <= y2) {
                drawLine(xx, y1, xx, y2);
                y1++;
                y2--;

                if (type == 2)
                    xx--;
                else
                    xx++;
            }
        } else {
            int x1 = x - 5;
            int x2 = x + 5;
            int yy = y;
            while (x1 <= x2) {
                drawLine(x1, yy, x2, yy);
                x1++;
                x2--;
                if (type == 0)
                    yy--;
                else
                    yy++;
            }
        }
    }

    private static void drawDialogBox(Graphics g, int promptId) {
        // Box height is twice 20 (with arrows) or 10, plus 35 per visible row, plus 20 with a
        // prompt. For example, arrows, 3 rows and a prompt give 40 + 105 + 20 = 165, and the box
        // top is (screenHeight - 165) / 2.
        labelSprite.drawSprite(g, 0, screenWidth / 2, screenHeight / 2, 0);
        graphics.setColor(0);
        int height = ((showArrows ? 20 : 10) << 1) + ((itemCount < unitTotal ? itemCount : unitTotal) * 35);
        if (promptId != -1)
            height += 20;
        if (promptId != -1) {
            int fontSize = sprites[69].getFontSize();
            sprites[69].setTextColor(0);
            String s = getChunkString(promptId).toUpperCase();
            // The title is centred at three quarters of the width, 20 pixels below the box top. A
            // 2-pixel rule on the right half below it is filled in one colour and then outlined in
            // another.
            sprites[69].drawText(g, s, (screenWidth >> 1) + (screenWidth >> 2),
                    ((screenHeight - height) / 2) + 20, 3);
            sprites[69].setTextColor(fontSize);
            g.setColor(3141852);
            g.fillRect((screenWidth >> 1), ((screenHeight - height) / 2) + 20 + 5,
                    screenWidth >> 1, 2);
            graphics.setColor(1997210);
            drawRect((screenWidth >> 1), ((screenHeight - height) / 2) + 20 + 5,
                    screenWidth >> 1, 2);
        }
    }

    /**
     * Checks if the code lies in the left slot range.
     */

    private static boolean isLeftSlot(int slot) {
        // Left codes are 0 to 6 and right codes 7 to 24, so the two ranges are disjoint and cover
        // 0 to 24.
        if (slot >= 0 && slot < 7)
            return true;
        return false;
    }

    /**
     * Checks if the code lies in the right slot range.
     */
    private static boolean isRightSlot(int slot) {
        if (slot >= 7 && slot < 25)
            return true;
        return false;
    }

    /**
     * triggers an event with the eventCode
     */
    public static void selectItem(int index) {
        triggerEvent(0, index, false);
    }

    /**
     * triggers an event with the eventCode
     */
    private static void triggerEvent(int key, int code, boolean remove) {
        // The code must appear in dataTable. Right-range codes are dropped while hasLeftSlot is
        // false, and left-range codes while hasRightSlot is false. A code is also dropped when
        // Counter slot 0 already holds that same code, as checked by the equipped tests. Accepted
        // codes go to Counter slot 0 with value 1, or 0 when remove is set.
        boolean valid = false;

        //checks if we have a valid eventCode
        for (int i = 0; i < dataTable.length; i++) {
            if (dataTable[i] == code) {
                valid = true;
                break;
            }
        }

        if (!valid)
            return;
        if (!hasLeftSlot && isRightSlot(code)) {
            return;
        }
        if (!hasRightSlot && isLeftSlot(code)) {
            return;
        }
        if (isLeftSlot(code) && isRightSlotEquipped(code)) {
            return;
        }
        if (isRightSlot(code) && isLeftSlotEquipped(code)) {
            return;
        }
        Counter.writeSlot(0, code, remove ? 0 : 1, 100, FrameTable.frameCounts[code]);
    }

    private static void flushStorage(int storageIndex) {
        // Releases Counter slot 0 only when it is in use; exceptions are ignored.
        try {
            if (Counter.isSlotUsed(0)) {
                Counter.releaseSlot(0);
            }
        } catch (Exception ignored) {
        }
    }

    private static void flushAll() {
        flushStorage(0);
        flushStorage(0);
    }

    /**
     * Checks if the left slot currently holds the given code.
     */
    private static boolean isLeftSlotEquipped(int code) {
        // False for left-range codes, when hasLeftSlot is off, or on any exception; otherwise true
        // exactly when Counter slot 0 is in use and holds this code.
        if (isLeftSlot(code))
            return false;
        try {
            if (!hasLeftSlot)
                return false;
            if (Counter.isSlotUsed(0)) {
                if (Counter.getSlotValue(0) == code) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Checks if the right slot currently holds the given code.
     */
    private static boolean isRightSlotEquipped(int code) {

        // Mirror of isLeftSlotEquipped: false for right-range codes, when hasRightSlot is off, or
        // on error.
        if (isRightSlot(code))
            return false;
        try {
            if (!hasRightSlot)
                return false;

            if (Counter.isSlotUsed(0)) {
                if (Counter.getSlotValue(0) == code) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

}
