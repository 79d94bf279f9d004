/*
 * Runs the game's main loop on a MIDP Canvas. tick polls input, swaps screens and repaints at a
 * fixed frame delay, while paint draws the current screen, the HudItem overlay and any screen
 * transition on top. Key and pointer callbacks gather bits, and snapshotInput copies them once per
 * frame for the isNewPress family of queries. Two save groups of ints, shorts, bytes and strings
 * live in static arrays and move to and from storage through Assets. A loading bar driven by a
 * second thread, and a carousel menu built from HudItem sprites with dialogs, share this static
 * state and are exposed through startLoading, buildMenu, updateMenu and drawMenu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static. The single instance stored by the constructor is the one the loop,
 * the loading thread and the synchronized input callbacks all use.
 */
public final class GameCanvas
        extends Canvas
        implements Screen, Runnable {

    /**
     * The size only grows, because sizeChanged keeps the larger of the old and new values, so the
     * drawing area never shrinks once set.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Target milliseconds per frame for both tick and the loading thread. tick sets it back to 66
     * whenever it builds a new screen.
     */
    public static int frameDelay = 66;
    /**
     * Set when tick meets a screen id it doesn't know; the main loop then exits and sound is
     * released.
     */
    public static boolean finished = false;
    public static boolean paused = false;
    public static boolean soundOn = false;
    /**
     * Per-group field counts for the save data, with index 0 for group 0 and index 1 for group 1.
     * resetGroup, loadGroup and saveGroup loop over these, so each count must equal the length of
     * the matching array below, or the loops overrun or skip slots.
     */
    public static final byte[] intCounts = {1, 9};
    public static final byte[] shortCounts = {0, 51};
    public static final byte[] byteCounts = {4, 7};
    public static final byte[] stringCounts = {12, 0};
    /**
     * With the counts above, a saved group 0 takes 4 + 4 + 12 * 2 = 32 bytes when its strings are
     * empty. Group 1 takes 9 * 4 + 51 * 2 + 7 = 145 bytes.
     */
    private static int[][] intData = {new int[1], new int[9]};
    public static short[][] shortData = {new short[0], new short[51]};
    private static byte[][] byteData = {new byte[4], new byte[7]};
    public static String[][] stringData = {new String[12], new String[0]};

    /**
     * Raw input written by the event callbacks. keyState holds the bits of keys down now.
     * keyPressedBits collects any key that went down since the last snapshot, even one already
     * released, and keyReleasedBits any key that went up.
     */
    private static int keyState = 0x00000000;
    private static int keyPressedBits = 0x00000000;
    private static int keyReleasedBits = 0x00000000;
    private static boolean pointerDragging = false;
    private static int pointerX;
    private static int pointerY;

    /**
     * Per-frame copies taken by snapshotInput. Game code reads them through isNewPress,
     * isPressedNow and isAnyActive, so the answers stay the same for the whole frame.
     */
    private static int heldSnapshot = 0;
    public static int pressedSnapshot = 0;
    public static int pointerXSnapshot;
    public static int pointerYSnapshot;

    /**
     * Set by the constructor. snapshotInput locks on it and startLoading uses it as the Runnable,
     * so a GameCanvas must exist before either runs.
     */
    public static GameCanvas instance;
    private static Screen currentScreen = null;
    /**
     * Screen to build on the next frame that is neither being covered nor loading; -1 means no
     * change. Its start value 1 builds TitleScreen, so the first pass of tick starts there.
     */
    private static int nextScreenId = 1;
    /**
     * Id handed to the current screen through currentScreenId just before its update call; -1
     * means none. Its default of 0 makes the first frame call update on the new title screen.
     */
    private static int pendingScreenId;
    public static int currentScreenId;
    public static int previousScreenId;
    private static boolean firstRun = true;
    /**
     * Number of alpha levels the display reports, read once when tick starts.
     */
    public static int alphaLevels;
    // Frame count of each transition type.
    private static final byte[] transitionDurations = {8, 10, 10, 8, 8, 16, 16};
    /**
     * 0 means no transition, 2 means the fill is covering the screen and 1 means it is uncovering
     * it. While the value is 2, tick holds back screen changes and screen ticks, and while it
     * isn't 0, input is cleared every frame.
     */
    public static int transitionState = 0;
    /**
     * Index into transitionDurations and into the drawing switch in paint; -1 turns transitions
     * off.
     */
    private static int transitionType = 1;
    private static boolean transitionRandom = transitionType == -2;
    private static byte transitionDuration;
    private static byte transitionProgress;
    /**
     * ARGB colour of the transition fills. The fade keeps only its RGB part and supplies its own
     * alpha.
     */
    public static int fillColor = 0xFF000000;
    public static Image loadingImage;
    /**
     * While true, tick runs no screen logic and clears input, and paint shows only the loading
     * bar. paint clears it once loadProgress reaches 100.
     */
    public static boolean loading = false;
    /**
     * Shown percentage from 0 to 100, which run moves step by step toward Assets.targetProgress.
     */
    private static int loadProgress = 0;
    public static boolean overlayVisible = true;
    /**
     * Overlay items painted after the screen and used for menu hit tests. Lookups and drawing both
     * walk the array from the end.
     */
    public static HudItem[] sprites = new HudItem[0];
    // Item of the parent group that leads to each menu group (-1: none).
    private static byte[] groupEntryItems = {-1, 7, -1};
    /**
     * One row per menu group, each row a list of item codes that are also indexes into sprites. A
     * null row is a group not built for the current menuIndex.
     */
    public static byte[][] menuTable;
    /**
     * Top group of the current menu, as passed to buildMenu. Backing out of this group makes
     * updateMenu return -2.
     */
    private static byte menuIndex;
    public static String pendingText;
    public static Dialog dialog = null;
    /**
     * Group and position of the item the carousel currently shows.
     */
    private static byte selectedGroup;
    private static byte selectedItem;
    private static byte savedGroup;
    private static byte savedItem;
    /**
     * 0 is the carousel, while 1 and 2 show a dialog. drawMenu returns at once for 0, 3 and 4.
     */
    public static byte menuState;
    /**
     * Requested menuState for the next updateMenu call, or -1 for none. Setting it to 0 after a
     * move re-runs setMenuSelection, so the newly shown item's sprite becomes the enabled one.
     */
    public static byte menuAction;
    /**
     * Set when a menu action changes group 0 settings. updateMenu saves group 0 and clears the
     * flag when its back branch runs.
     */
    private static boolean menuDirty = false;
    public static Image menuImageA;
    public static Image menuImageB;
    /**
     * Centre x and bottom-line y shared by all 25 carousel items.
     */
    private static int menuCenterX;
    private static int menuBaseY;
    private static int scrollOffset = 0;
    private static int scrollMinFixed = -30720;
    private static int scrollMaxFixed = 38400;

    // Each entry point does nothing unless its token matches the guard table.
    public static int guardToken8 = 51441;
    public static int guardToken9 = 12627;
    public static int guardToken10 = 21565;
    public static int guardToken11 = 32297;
    public static int guardToken12 = 14941;
    public static int guardToken13 = 52492;


    public GameCanvas() {

        instance = this;
    }

    /**
     * Clears every field of the group to zero or the empty string, then applies defaults. Group 0
     * gets byte 0 set to 2, which the volume code reads as level 2 (66 percent). Group 1 gets int
     * 0 set to 1 and byte 2 set to 6. groupIndex must be 0 or 1, the only entries in the count
     * tables.
     */
    public static void resetGroup(final int groupIndex) {
        if (guardToken13 != GuardConstants.tokens[13]) {
            return;
        }
        for (int i = 0; i < intCounts[groupIndex]; ++i) {
            intData[groupIndex][i] = 0;
        }
        for (int i = 0; i < shortCounts[groupIndex]; ++i) {
            shortData[groupIndex][i] = 0;
        }
        for (int i = 0; i < byteCounts[groupIndex]; ++i) {
            byteData[groupIndex][i] = 0;
        }
        for (int i = 0; i < stringCounts[groupIndex]; ++i) {
            stringData[groupIndex][i] = "";
        }
        switch (groupIndex) {
            case 0: {
                setByteZero(0, 2);
                break;
            }
            case 1: {
                // Each of the nine ints is zeroed, and int 0 alone is then set to 1.
                for (int i = 0; i < 9; ++i) {

                    setIntValue(1, i, 0);
                    if (i == 0) {
                        setIntValue(1, i, 1);
                    }
                }
                for (byte i = 0; i < 7; ++i) {
                    setByteValue(1, i, i == 2 ? 6 : 0);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads fields in the order saveGroup writes them: ints, shorts, bytes, then UTF strings, with
     * counts from the tables. It returns false when the guard fails, when Assets.readSave gives
     * null, or when the stream throws, which includes a record too short for the counts; callers
     * then reset the group. Fields read before a failure keep their new values until that reset
     * overwrites them.
     */
    private static boolean loadGroup(final int groupIndex) {
        if (guardToken8 != GuardConstants.tokens[8]) {
            return false;
        }
        final byte[] data;
        if ((data = Assets.readSave(groupIndex)) == null) {
            return false;
        }
        try {
            final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < intCounts[groupIndex]; ++i) {
                intData[groupIndex][i] = stream.readInt();
            }
            for (int i = 0; i < shortCounts[groupIndex]; ++i) {
                shortData[groupIndex][i] = stream.readShort();
            }
            for (int i = 0; i < byteCounts[groupIndex]; ++i) {
                byteData[groupIndex][i] = stream.readByte();
            }
            for (int i = 0; i < stringCounts[groupIndex]; ++i) {
                stringData[groupIndex][i] = stream.readUTF();
                stringData[groupIndex][i] = "";
            }
            stream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the whole group into a memory buffer and hands it to Assets.writeSave only after
     * every field is written, so an IOException leaves storage as it was. The field order must
     * match loadGroup.
     */
    public static void saveGroup(final int groupIndex) {
        if (guardToken13 != GuardConstants.tokens[13]) {
            return;
        }
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream stream = new DataOutputStream(buffer);
        try {
            for (int i = 0; i < intCounts[groupIndex]; ++i) {
                stream.writeInt(intData[groupIndex][i]);
            }
            for (int i = 0; i < shortCounts[groupIndex]; ++i) {
                stream.writeShort(shortData[groupIndex][i]);
            }
            for (int i = 0; i < byteCounts[groupIndex]; ++i) {
                stream.writeByte(byteData[groupIndex][i]);
            }
            for (int i = 0; i < stringCounts[groupIndex]; ++i) {
                stream.writeUTF(stringData[groupIndex][i]);
            }
            stream.close();
            final byte[] data = buffer.toByteArray();
            buffer.close();
            Assets.writeSave(groupIndex, data);
        } catch (IOException ex) {
        }
    }

    private static void setIntValue(final int group, final int index, final int value) {
        if (guardToken11 != GuardConstants.tokens[11]) {
            return;
        }
        intData[group][index] = value;
    }

    /**
     * The value is cast to byte, so only its low 8 bits survive: 300 becomes 44.
     */
    private static void setByteValue(final int group, final int index, final int value) {
        if (guardToken13 != GuardConstants.tokens[13]) {
            return;
        }
        byteData[group][index] = (byte) value;
    }

    private static int getIntZero(final int index) {
        if (guardToken13 != GuardConstants.tokens[13]) {
            return 0;
        }
        return GameCanvas.intData[0][index];
    }

    private static void setIntZero(final int index, final int value) {
        if (guardToken12 != GuardConstants.tokens[12]) {
            return;
        }
        intData[0][index] = value;
    }

    /**
     * Byte 0 of group 0 is the volume level from 0 to 3 used by loadGameAssets and
     * handleMenuAction. Menu actions 13 and 12 set byte 1 to 0 or 1.
     */
    public static byte getByteZero(final int index) {
        if (guardToken10 != GuardConstants.tokens[10]) {
            return 0;
        }
        return GameCanvas.byteData[0][index];
    }

    private static void setByteZero(final int index, final int value) {
        if (guardToken8 != GuardConstants.tokens[8]) {
            return;
        }
        GameCanvas.byteData[0][index] = (byte) value;
    }

    public static int getIntOne(final int index) {
        if (guardToken12 != GuardConstants.tokens[12]) {
            return 0;
        }
        return GameCanvas.intData[1][index];
    }

    public static void setIntOne(final int index, final int value) {
        if (guardToken12 != GuardConstants.tokens[12]) {
            return;
        }
        GameCanvas.intData[1][index] = value;
    }

    /**
     * When byte 1 of group 1 is above zero, updateMenuTable puts item 4 at the front of top group
     * 0.
     */
    public static byte getByteOne(final int index) {
        if (guardToken12 != GuardConstants.tokens[12]) {
            return 0;
        }
        return GameCanvas.byteData[1][index];
    }

    public static void setByteOne(final int index, final int value) {
        if (guardToken12 != GuardConstants.tokens[12]) {
            return;
        }
        GameCanvas.byteData[1][index] = (byte) value;
    }

    // Maps a device key code to its input bit.
    private static final int keyCodeToMask(final int keyCode) {
        if (guardToken8 != GuardConstants.tokens[8]) {
            return 0;
        }
        // Several key codes share one bit, so a query on that bit answers for each of them. -8
        // sets two bits at once (67108864 and 2097152, bits 26 and 21), and any code not listed
        // sets only bit 31 through Integer.MIN_VALUE.
        switch (keyCode) {
            case -50: {
                return 4194304;
            }
            case -31: {
                return 67108864;
            }
            case -30:
            case -9: {
                return 33554432;
            }
            case -23:
            case 23: {
                return 8388608;
            }
            case -22:
            case -7:
            case 22: {
                return 131072;
            }
            case -21:
            case -6:
            case 21: {
                return 65536;
            }
            case -20:
            case -5:
            case 20: {
                return 262144;
            }
            case -12: {
                return 16777216;
            }
            case -11: {
                return 1048576;
            }
            case -10:
            case 10: {
                return 524288;
            }
            case -8: {
                return 69206016;
            }
            case -4:
            case 5: {
                return 32768;
            }
            case -3:
            case 2: {
                return 16384;
            }
            case -2:
            case 6: {
                return 8192;
            }
            case -1:
            case 1: {
                return 4096;
            }
            case KEY_POUND: {
                return 1024;
            }
            case KEY_STAR: {
                return 2048;
            }
            // The digit keys 0 to 9 map to bits 0 to 9, and # and * take bits 10 and 11.
            case KEY_NUM0: {
                return 1;
            }
            case KEY_NUM1: {
                return 2;
            }
            case KEY_NUM2: {
                return 4;
            }
            case KEY_NUM3: {
                return 8;
            }
            case KEY_NUM4: {
                return 16;
            }
            case KEY_NUM5: {
                return 32;
            }
            case KEY_NUM6: {
                return 64;
            }
            case KEY_NUM7: {
                return 128;
            }
            case KEY_NUM8: {
                return 256;
            }
            case KEY_NUM9: {
                return 512;
            }
            default: {
                return Integer.MIN_VALUE;
            }
        }
    }

    @Override
    public final synchronized void keyPressed(final int keyCode) {
        if (guardToken13 != GuardConstants.tokens[13]) {
            return;
        }
        // The bit goes into both fields, so a key pressed and released between two snapshots still
        // shows in pressedSnapshot for one frame. The method is synchronized on the canvas, the
        // lock snapshotInput takes, so a press can't slip in between the copy and the reset.
        final int mask = keyCodeToMask(keyCode);
        keyPressedBits |= mask;
        keyState |= mask;
    }

    @Override
    public final void keyReleased(final int keyCode) {
        if (guardToken8 != GuardConstants.tokens[8]) {
            return;
        }
        // Only this key's bit is cleared from keyState. keyPressedBits is left alone, so an
        // earlier press in the same frame still counts as new.
        final int mask = keyCodeToMask(keyCode);
        keyReleasedBits |= mask;
        keyState &= ~mask;
    }

    @Override
    public final synchronized void pointerPressed(final int x, final int y) {
        if (guardToken8 != GuardConstants.tokens[8]) {
            return;
        }

        // Bit 27 (0x8000000) marks the pointer as pressed. isPointerInRect tests the same bit
        // through isNewPress, so a tap counts only in the frame it lands.
        keyPressedBits |= 0x8000000;
        keyState |= 0x8000000;
        // A new press ends any drag. The coordinates are stored so the next snapshot can test them
        // against item rectangles.
        pointerDragging = false;
        pointerX = x;
        pointerY = y;
    }

    @Override
    public final void pointerReleased(final int x, final int y) {
        if (guardToken8 != GuardConstants.tokens[8]) {
            return;
        }
        keyReleasedBits |= 0x8000000;
        // 0xF7FFFFFF is every bit except bit 27, so only the pointer's held bit is cleared.
        keyState &= 0xF7FFFFFF;
        pointerDragging = false;
        pointerX = x;
        pointerY = y;
    }

    @Override
    public final void pointerDragged(final int x, final int y) {
        if (guardToken10 != GuardConstants.tokens[10]) {
            return;
        }

        // A drag moves the stored coordinates without touching any input bit, so it counts as
        // neither a new press nor a release.
        pointerDragging = true;
        pointerX = x;
        pointerY = y;
    }

    private static final void snapshotInput() {
        if (guardToken10 != GuardConstants.tokens[10]) {
            return;
        }
        // pressedSnapshot holds the keys pressed since the last frame, and heldSnapshot the keys
        // down now. isNewPress therefore reports a new press, isPressedNow a key still down, and
        // isAnyActive either.
        synchronized (instance) {
            // Press and release bits are reset after copying, so each press is reported for
            // exactly one frame. keyState is kept, so held keys stay held.
            pressedSnapshot = keyPressedBits;
            heldSnapshot = keyState;
            pointerXSnapshot = pointerX;
            pointerYSnapshot = pointerY;
            keyPressedBits = 0;
            keyReleasedBits = 0;
        }
    }

    private static final void clearInput() {
        if (guardToken12 != GuardConstants.tokens[12]) {
            return;
        }
        // Drops all input, held keys included. A key kept down through a transition, loading or a
        // pause counts again only once it is pressed anew.
        keyPressedBits = 0;
        keyState = 0;
        keyReleasedBits = 0;
        pointerDragging = false;
        pressedSnapshot = 0;
        heldSnapshot = 0;
    }

    public static final boolean isNewPress(final int mask) {
        if (guardToken11 != GuardConstants.tokens[11]) {
            return false;
        }
        return (GameCanvas.pressedSnapshot & mask) != 0x0;

    }

    public static final boolean isPressedNow(final int mask) {
        if (guardToken10 != GuardConstants.tokens[10]) {
            return false;
        }
        return (GameCanvas.heldSnapshot & mask) != 0x0;

    }

    public static final boolean isAnyActive(final int mask) {
        if (guardToken8 != GuardConstants.tokens[8]) {
            return false;
        }
        // True in the frame a key goes down and in every frame it stays down, even when it was
        // pressed and released within a single frame.
        return ((GameCanvas.pressedSnapshot | GameCanvas.heldSnapshot) & mask) != 0x0;

    }

    public static final int getPointerX() {
        if (guardToken11 != GuardConstants.tokens[11]) {
            return 0;
        }
        return GameCanvas.pointerXSnapshot;
    }

    public static final int getPointerY() {
        if (guardToken9 != GuardConstants.tokens[9]) {
            return 0;
        }
        return GameCanvas.pointerYSnapshot;
    }

    private static boolean isPointerInRect(final int x, final int y, final int width, final int height) {
        if (guardToken12 != GuardConstants.tokens[12]) {
            return false;
        }
        // Tests the snapshot coordinates, so the tap and the position checked for it come from the
        // same frame.
        return isNewPress(134217728) && Assets.inRect(GameCanvas.pointerXSnapshot, GameCanvas.pointerYSnapshot, x, y, width, height);
    }

    public final void update() {
        if (GameCanvas.guardToken11 != GuardConstants.tokens[11]) {
            return;
        }
    }

    public final void renderFrame(final Graphics g) {
        if (GameCanvas.guardToken10 != GuardConstants.tokens[10]) {
            return;
        }
    }

    private static void loadGameAssets() {
        if (GameCanvas.guardToken9 != GuardConstants.tokens[9]) {
            return;
        }
        // The block runs once per process, because firstRun is cleared first, while tick calls
        // this on every build of a screen other than id 1. It raises Assets.targetProgress by 2
        // per step, 20 in all over three save steps and seven sound steps.
        if (GameCanvas.firstRun) {
            GameCanvas.firstRun = false;
            loadingImage = Assets.loadImage("/loading.pak", 0);
            GameCanvas.startLoading();
            Assets.targetProgress += 2;
            if (!loadGroup(0)) {
                GameCanvas.resetGroup(0);
            }
            // Adds one to int 0 of group 0 on that first run and saves the group at once.
            setIntZero(0, getIntZero(0) + 1);
            // Keeps byte 0 within the levels 0 to 3 by running it plus 8 through Assets.clamp with
            // bounds 8 and 11 and subtracting 8 again.
            setByteZero(0, Assets.clamp(getByteZero(0) + 8, 8, 11) - 8);
            GameCanvas.saveGroup(0);
            Assets.targetProgress += 2;
            // Group 1 is saved here only when it had to be reset, so a default record exists from
            // then on.
            if (!loadGroup(1)) {
                resetGroup(1);
                GameCanvas.saveGroup(1);
            }
            Assets.targetProgress += 2;
            Assets.loadPak("/sound.pak");
            Sound.play(0, -1);
            for (int i = 1; i < 8; ++i) {
                Assets.targetProgress += 2;
                Sound.play(i, 1);
            }
            // Levels 0 to 3 give volume 0, 33, 66 or 100, the same values handleMenuAction sets: 2
            // * 100 / 3 = 66.
            Sound.setVolume(getByteZero(0) * 100 / 3);
            Assets.unloadPak();
        }
    }


    public final synchronized void sizeChanged(final int width, final int height) {
        if (GameCanvas.guardToken11 != GuardConstants.tokens[11]) {
            return;
        }

        screenWidth = Math.max(screenWidth, width);
        screenHeight = Math.max(screenHeight, height);
    }

    public final static void setPaused(final boolean newPaused) {
        if (GameCanvas.guardToken12 != GuardConstants.tokens[12]) {
            return;
        }
        if (GameCanvas.paused == newPaused) {
            return;
        }
        // Input is cleared on resume, so keys pressed or released while paused don't fire on the
        // first frame back.
        if (!newPaused) {
            clearInput();
        }
        GameCanvas.paused = newPaused;
    }

    public final static void fillBackground(final Graphics g, final int color) {
        if (GameCanvas.guardToken13 != GuardConstants.tokens[13]) {
            return;
        }
        g.setColor(color);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private static void clipToScreen(final Graphics g) {
        if (GameCanvas.guardToken12 != GuardConstants.tokens[12]) {
            return;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }


    /**
     * Makes the canvas current and full-screen once. Each pass then takes input, handles screen
     * changes, ticks the current screen, repaints synchronously through serviceRepaints and sleeps
     * out the rest of frameDelay.
     */
    public final void tick() {
        if (guardToken9 != GuardConstants.tokens[9]) {
            return;
        }
        Display.getDisplay(Assets.midlet).setCurrent(this);
        setFullScreenMode(true);

        alphaLevels = Display.getDisplay(Assets.midlet).numAlphaLevels();
        sizeChanged(getWidth(), getHeight());
        try {
            while (!finished) {
                final long currentTimeMillis = System.currentTimeMillis();

                // During a transition or loading, input is dropped rather than snapshotted, so
                // screens see no presses until the screen is uncovered.
                if (transitionState != 0 || loading) {
                    clearInput();
                } else {
                    snapshotInput();
                }


                // Screen changes and screen ticks wait while the screen is being covered and while
                // loading. A queued change therefore takes effect only on the first frame after
                // the cover completes, or on any frame with no transition.
                if (transitionState != 2 && !loading) {
                    // Building a screen drops the old one along with the menu and its sprites, and
                    // restores the font and frame delay, so each screen starts from the same
                    // defaults. Ids other than 1, 2, 6 and 10 end the loop: handleMenuAction's
                    // action 2 asks for screen 0, and once the cover finishes the default case
                    // sets finished and returns.
                    if (nextScreenId >= 0) {
                        currentScreen = null;
                        resetMenu();
                        Assets.selectFont(Font.SIZE_SMALL);
                        frameDelay = 66;
                        if (GameCanvas.nextScreenId != 1) {
                            loadGameAssets();
                        }
                        // currentScreenId is -1 while the screen is built, so when the pending id
                        // is applied right after, previousScreenId becomes -1.
                        currentScreenId = -1;
                        switch (GameCanvas.nextScreenId) {
                            case 1: {
                                currentScreen = new TitleScreen();
                                break;
                            }
                            case 6: {
                                currentScreen = new StageScreen();
                                break;
                            }
                            case 2: {
                                currentScreen = new GameScreen();
                                break;
                            }
                            case 10: {
                                currentScreen = new OptionsScreen();
                                break;
                            }
                            default: {
                                finished = true;
                                GameCanvas.startTransition(2);
                                return;
                            }
                        }
                        GameCanvas.nextScreenId = -1;
                    }
                    // A pending id is applied before the tick, so the screen's update runs with
                    // currentScreenId already set. For example, changeScreen(6) builds StageScreen
                    // and then calls its update with currentScreenId 0.
                    if (GameCanvas.pendingScreenId >= 0) {
                        previousScreenId = currentScreenId;
                        currentScreenId = GameCanvas.pendingScreenId;
                        GameCanvas.pendingScreenId = -1;
                        currentScreen.update();
                    }
                    currentScreen.tick();
                }
                repaint();
                serviceRepaints();
                Assets.frameCounter++;
                final long elapsed;
                // With frameDelay 66 and a frame taking 20 ms, the thread sleeps 46 ms. A frame
                // longer than 66 ms only yields, so time lost on slow frames isn't made up.
                if ((elapsed = System.currentTimeMillis() - currentTimeMillis) < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
            // Any exception, including InterruptedException from the sleep, ends the loop. The
            // finally block releases sound on every exit path, including the return for an unknown
            // screen.
            ex.printStackTrace();
        } finally {
            Sound.release();
        }
    }

    private static void requestScreenReload() {
        if (GameCanvas.guardToken8 != GuardConstants.tokens[8]) {
            return;
        }
        // Starts covering the screen. tick then holds any queued screen change until the cover
        // finishes and paint switches to uncovering.
        startTransition(2);
    }


    /**
     * A transitionType of -1 turns transitions off: the state stays 0, so a screen change goes
     * through on the next frame. Otherwise the duration comes from transitionDurations. Progress
     * is a byte, which these durations (at most 16) fit.
     */
    private final static void startTransition(final int type) {
        if (GameCanvas.guardToken13 != GuardConstants.tokens[13]) {
            return;
        }
        if (transitionType == -1) {
            transitionState = 0;
            return;
        }
        // Type 2 covers and type 1 uncovers, and progress restarts at 0 either way. With duration
        // 10 the cover is drawn at progress 0 through 10, eleven paints with the last one fully
        // covered, before paint calls this again with 1.
        transitionState = type;
        transitionProgress = 0;
        if (transitionRandom) {
            transitionType = Assets.randomBetween(0, 6);
        }

        transitionDuration = transitionDurations[transitionType];
    }


    /**
     * Swaps on the next frame without a transition: the new screen is built and then updated with
     * currentScreenId 0.
     */
    public static final void changeScreen(final int screenId) {
        if (guardToken13 != GuardConstants.tokens[13]) {
            return;
        }
        setNextScreen(screenId, 0);
    }

    /**
     * Takes the same ids as changeScreen but also starts the covering transition, so the swap
     * waits until the screen is covered and the new screen appears as the fill uncovers.
     */
    public static final void changeScreenNow(final int screenId) {
        if (guardToken13 != GuardConstants.tokens[13]) {
            return;
        }
        switchScreen(screenId, 0);
    }

    private static void setNextScreen(final int screenId, final int pendingId) {
        if (GameCanvas.guardToken9 != GuardConstants.tokens[9]) {
            return;
        }
        nextScreenId = screenId;
        GameCanvas.pendingScreenId = pendingId;
    }

    private static void switchScreen(final int screenId, final int pendingId) {
        if (GameCanvas.guardToken9 != GuardConstants.tokens[9]) {
            return;
        }
        setNextScreen(screenId, pendingId);
        requestScreenReload();
    }

    /**
     * Keeps the current screen object and changes only currentScreenId. On the next uncovered
     * frame, previousScreenId takes the old id and the screen's update runs.
     */
    public static final void queueScreen(final int pendingScreenId) {
        if (GameCanvas.guardToken10 != GuardConstants.tokens[10]) {
            return;
        }
        GameCanvas.pendingScreenId = pendingScreenId;
    }

    /**
     * Resets both progress values, sets loading and starts a thread running run on the single
     * instance. It then paints at once so the loading image shows before the caller's loading work
     * goes on.
     */
    public static void startLoading() {
        if (guardToken13 != GuardConstants.tokens[13]) {
            return;
        }
        Assets.targetProgress = 0;
        GameCanvas.loadProgress = 0;
        loading = true;
        new Thread(GameCanvas.instance).start();
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
    }

    private static void drawLoading(final Graphics g) {
        if (GameCanvas.guardToken9 != GuardConstants.tokens[9]) {
            return;
        }
        // At 50 percent on a 240-pixel-wide screen the image is placed at x 120, with y at half
        // the screen height.
        final int barX = GameCanvas.loadProgress * GameCanvas.screenWidth / 100;

        Assets.fillRect(g, 0, 0, screenWidth, screenHeight, 0xFF000000);

        Assets.drawImage(g, loadingImage, barX, GameCanvas.screenHeight >> 1, 0);

    }

    /**
     * Each pass closes a quarter of the gap to Assets.targetProgress, at least 1, and never passes
     * the target. From 10 toward 30 it moves (30 - 10) >> 2 = 5 to 15, then to 18, 21 and 23; the
     * subtraction binds before the shift. The loop lasts until paint clears loading, and paint
     * does that only when loadProgress reaches 100, so loading ends only once the target gets
     * there.
     */
    public final void run() {
        if (GameCanvas.guardToken8 != GuardConstants.tokens[8]) {
            return;
        }
        long lastTime = System.currentTimeMillis();
        while (loading) {
            GameCanvas.loadProgress += Math.max(1, Assets.targetProgress - GameCanvas.loadProgress >> 2);
            if (GameCanvas.loadProgress > Assets.targetProgress) {
                GameCanvas.loadProgress = Assets.targetProgress;
            }
            repaint();
            serviceRepaints();
            try {
                final long elapsed = System.currentTimeMillis() - lastTime;
                // Sleeps the rest of frameDelay measured from the end of the previous sleep, and
                // at least 1 ms, so the thread always gives up the CPU.
                Thread.sleep(Math.max(1L, GameCanvas.frameDelay - elapsed));
            } catch (InterruptedException ex) {
            }
            lastTime = System.currentTimeMillis();
        }
    }

    /**
     * Runs on each serviceRepaints call from tick or run. Each paint during a transition draws one
     * frame and advances its progress by one, so the transition's speed follows the paint rate.
     */
    public final void paint(final Graphics g) {
        if (guardToken8 != GuardConstants.tokens[8]) {
            return;
        }

        GameCanvas.clipToScreen(g);
        // In loading mode only the bar is drawn, and loading ends here once the bar has been shown
        // at 100.
        if (GameCanvas.loading) {
            GameCanvas.drawLoading(g);
            if (GameCanvas.loadProgress >= 100) {
                GameCanvas.loading = false;
            }
            return;
        }


        if (GameCanvas.currentScreen != null) {
            currentScreen.paint(g);
        }
        // Sprites are painted over the screen, and any transition fill goes over both.
        if (GameCanvas.overlayVisible) {
            drawSprites(g);
        }

        if (GameCanvas.transitionState != 0) {
            switch (GameCanvas.transitionType) {
                case 0: { // Checkerboard shrink/expand
                    // With duration 8 and progress 4 while covering, n = 16 * 4 / 8 = 8, so every
                    // 16-pixel cell gets an 8 by 8 square inset 4 pixels. Uncovering runs the same
                    // sizes in reverse.
                    final int n = 16 * ((GameCanvas.transitionState == 2) ? GameCanvas.transitionProgress : (GameCanvas.transitionDuration - GameCanvas.transitionProgress)) / GameCanvas.transitionDuration;
                    for (int i = screenHeight / 16; i >= 0; --i) {
                        for (int j = screenWidth / 16; j >= 0; --j) {
                            Assets.fillRect(g, j * 16 + (16 - n) / 2, i * 16 + (16 - n) / 2, n, n, GameCanvas.fillColor);
                        }
                    }
                    break;
                }
                case 1: { // Vertical slide
                    // n is the height of each bar, one from the top and one from the bottom. On a
                    // 320-high screen with duration 10, progress 5 gives 321 * 5 / 20 = 80, and
                    // progress 10 gives 160, so the two bars meet.
                    final int n = (screenHeight + 1) * ((GameCanvas.transitionState == 2) ? GameCanvas.transitionProgress : (GameCanvas.transitionDuration - GameCanvas.transitionProgress)) / (GameCanvas.transitionDuration << 1);
                    Assets.fillRect(g, 0, 0, screenWidth, n, GameCanvas.fillColor);
                    Assets.fillRect(g, 0, screenHeight - n, screenWidth, n, GameCanvas.fillColor);
                    break;
                }
                case 2: { // Horizontal slide
                    final int n = (screenWidth + 1) * ((GameCanvas.transitionState == 2) ? GameCanvas.transitionProgress : (GameCanvas.transitionDuration - GameCanvas.transitionProgress)) / (GameCanvas.transitionDuration << 1);
                    Assets.fillRect(g, 0, 0, n, screenHeight, GameCanvas.fillColor);
                    Assets.fillRect(g, screenWidth - n, 0, n, screenHeight, GameCanvas.fillColor);
                    break;
                }
                case 3: { // Fade
                    final int rgb = 0xFFFFFF & GameCanvas.fillColor;
                    // Alpha rises with progress while covering: duration 8 at progress 2 gives 255
                    // * 2 / 8 = 63.
                    final int alpha = 255 * ((GameCanvas.transitionState == 2) ? GameCanvas.transitionProgress : (GameCanvas.transitionDuration - GameCanvas.transitionProgress)) / GameCanvas.transitionDuration;
                    Assets.fillRect(g, 0, 0, screenWidth, screenHeight, alpha << 24 | rgb);
                    break;
                }
                case 4: { // Expanding/contracting ellipse
                    final int arcWidth;
                    final int arcHeight;
                    // Covering grows and uncovering shrinks an ellipse centred on the screen, up
                    // to 1.5 times the screen's width and height at full progress. On a 240 by 320
                    // screen that is 360 by 480, drawn from (-60, -80).
                    if (GameCanvas.transitionState == 1) {
                        arcWidth = screenWidth * 3 * (GameCanvas.transitionDuration - GameCanvas.transitionProgress) / (GameCanvas.transitionDuration << 1);
                        arcHeight = screenHeight * 3 * (GameCanvas.transitionDuration - GameCanvas.transitionProgress) / (GameCanvas.transitionDuration << 1);
                    } else {
                        arcWidth = screenWidth * 3 * GameCanvas.transitionProgress / (GameCanvas.transitionDuration << 1);
                        arcHeight = screenHeight * 3 * GameCanvas.transitionProgress / (GameCanvas.transitionDuration << 1);
                    }
                    g.setColor(GameCanvas.fillColor);
                    g.fillArc(GameCanvas.screenWidth - arcWidth >> 1, GameCanvas.screenHeight - arcHeight >> 1, arcWidth, arcHeight, 0, 360);
                    break;
                }
                case 5: { // Vertical strip
                    // With screenHeight 320 there are 10 strips of 32 pixels, and with duration 16
                    // the divisor is 16 - 10 = 6, so strip k fills over progress k to k + 6. At
                    // progress 3, strip 0 is 32 * 3 / 6 = 16 high. A height of 321 adds an
                    // eleventh strip for the leftover row, and the divisor becomes 5.
                    int stripHeight = GameCanvas.screenHeight / 10;
                    int stripCount = 10;
                    if (stripHeight * 10 < GameCanvas.screenHeight) {
                        stripCount = 10 + 1;
                    }
                    for (int k = 0; k <= stripCount; ++k) {
                        final int filled = stripHeight * (GameCanvas.transitionProgress - k) / (GameCanvas.transitionDuration - stripCount);
                        if (GameCanvas.transitionState == 1) {
                            Assets.fillRect(g, 0, filled + k * stripHeight, GameCanvas.screenWidth, stripHeight - filled, GameCanvas.fillColor);
                        } else {
                            Assets.fillRect(g, 0, k * stripHeight, GameCanvas.screenWidth, filled, GameCanvas.fillColor);
                        }
                    }
                    break;
                }
                case 6: { // Horizontal strip
                    // The same staging runs across the width: on a 240-wide screen the strips are
                    // 24 wide, and strip l starts filling at progress l.
                    int stripWidth = GameCanvas.screenWidth / 10;
                    int stripCount = 10;
                    if (stripWidth * 10 < GameCanvas.screenWidth) {
                        stripCount = 10 + 1;
                    }
                    for (int l = 0; l <= stripCount; ++l) {
                        final int filled = stripWidth * (GameCanvas.transitionProgress - l) / (GameCanvas.transitionDuration - stripCount);
                        if (GameCanvas.transitionState == 1) {
                            Assets.fillRect(g, filled + l * stripWidth, 0, stripWidth - filled, GameCanvas.screenHeight, GameCanvas.fillColor);
                        } else {
                            Assets.fillRect(g, l * stripWidth, 0, filled, GameCanvas.screenHeight, GameCanvas.fillColor);
                        }
                    }
                    break;
                }
                default: {
                    // An unknown type ends the transition at once.
                    GameCanvas.transitionState = 0;
                    break;
                }
            }
            // When a cover ends, paint starts the uncover, and when an uncover ends, transitions
            // stop. The return skips the increment, so the new phase draws its first frame at
            // progress 0.
            if (GameCanvas.transitionProgress >= GameCanvas.transitionDuration) {
                if (GameCanvas.transitionState == 2) {
                    startTransition(1);
                } else {
                    GameCanvas.transitionState = 0;
                }
                return;
            }
            GameCanvas.transitionProgress = (byte) (GameCanvas.transitionProgress + 1);
            if (GameCanvas.transitionProgress > GameCanvas.transitionDuration) {
                GameCanvas.transitionProgress = GameCanvas.transitionDuration;
            }
        }
    }


    /**
     * When the canvas is hidden, sound pauses and the game is marked paused. Input is cleared only
     * later, when setPaused(false) resumes.
     */
    public final void hideNotify() {
        if (guardToken12 != GuardConstants.tokens[12]) {
            return;
        }

        Sound.pause();
        setPaused(true);
    }

    /**
     * Resumes sound only when soundOn is set and drops input, but leaves paused as it is.
     * setPaused(false) must still be called to end the pause.
     */
    public final void showNotify() {
        if (guardToken12 != GuardConstants.tokens[12]) {
            return;
        }

        if (GameCanvas.soundOn) {
            Sound.resume();
        }
        clearInput();
    }

    /**
     * The new item is written at the old length, so HudItem.grow must return an array with at
     * least one more slot. The newest item ends up last, which lookups see first and drawSprites
     * paints first.
     */
    private static void addSprite(final HudItem hudItem) {
        if (GameCanvas.guardToken10 != GuardConstants.tokens[10]) {
            return;
        }
        final int length = GameCanvas.sprites.length;
        GameCanvas.sprites = HudItem.grow(GameCanvas.sprites, length, 1);
        GameCanvas.sprites[length] = hudItem;
    }

    public static final void addSpriteAt(final HudItem hudItem, final int width, final int height, final int x, final int y, final int boundsWidth, final int boundsHeight, final int align) {
        if (GameCanvas.guardToken9 != GuardConstants.tokens[9]) {
            return;
        }
        hudItem.setPosition(width, height);
        hudItem.setBounds(x, y, boundsWidth, boundsHeight, align);
        addSprite(hudItem);
    }


    public static final void clearSprites() {
        if (guardToken10 != GuardConstants.tokens[10]) {
            return;
        }
        GameCanvas.sprites = new HudItem[0];
    }

    private static HudItem findSprite(final int id) {
        if (guardToken12 != GuardConstants.tokens[12]) {
            return null;
        }
        final int indexOfSprite;
        if ((indexOfSprite = indexOfSprite(id)) < 0) {
            return null;
        }
        return GameCanvas.sprites[indexOfSprite];
    }

    /**
     * Searches from the end, so among duplicate ids the most recently added item wins; -1 means no
     * match.
     */
    private static int indexOfSprite(final int id) {
        if (guardToken9 != GuardConstants.tokens[9]) {
            return 0;
        }
        for (int i = GameCanvas.sprites.length - 1; i >= 0; --i) {
            if (GameCanvas.sprites[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void clearSelection() {
        if (GameCanvas.guardToken8 != GuardConstants.tokens[8]) {
            return;
        }
        for (int i = GameCanvas.sprites.length - 1; i >= 0; --i) {
            GameCanvas.sprites[i].enabled = false;
        }
    }

    /**
     * Returns the highest index among enabled items tapped this frame, or -1. Where enabled items
     * overlap, the newest one is chosen.
     */
    private static int findSelectable() {
        if (GameCanvas.guardToken8 != GuardConstants.tokens[8]) {
            return 0;
        }
        for (int i = GameCanvas.sprites.length - 1; i >= 0; --i) {
            if (isSelectable(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only an enabled item tapped inside its rectangle in this very frame counts.
     */
    public static final boolean isSelectable(final int index) {
        if (guardToken8 != GuardConstants.tokens[8]) {
            return false;
        }
        return canSelect(GameCanvas.sprites[index]);
    }

    private static boolean canSelect(final HudItem hudItem) {
        if (GameCanvas.guardToken10 != GuardConstants.tokens[10]) {
            return false;
        }
        return hudItem.enabled && isPointerInRect(hudItem.x, hudItem.y, hudItem.width, hudItem.height);
    }

    /**
     * True when any item with this id is enabled and tapped this frame. updateMenu uses it to
     * detect a tap on the secondary button.
     */
    public static final boolean isSelectedId(final int id) {
        if (guardToken13 != GuardConstants.tokens[13]) {
            return false;
        }
        for (int i = GameCanvas.sprites.length - 1; i >= 0; --i) {
            if (GameCanvas.sprites[i].id == id && isSelectable(i)) {
                return true;
            }
        }
        return false;
    }

    private final static void drawSprites(final Graphics graphics) {
        if (GameCanvas.guardToken13 != GuardConstants.tokens[13]) {
            return;
        }
        // Paints from last to first, so earlier items end up on top of later ones.
        for (int i = GameCanvas.sprites.length - 1; i >= 0; --i) {
            GameCanvas.sprites[i].paint(graphics);
        }
    }

    /**
     * Builds the carousel from menu.pak: 25 items from frames 0 to 24, two arrows from frame 27
     * and two corner buttons from frames 23 and 24, appended in that order. When sprites starts
     * empty, indexes 0 to 24 are the items, 25 and 26 the arrows and 27 and 28 the buttons, and
     * updateMenu relies on that layout.
     */
    public static void buildMenu(final int group, final int progressStart, final int progressEnd) {
        if (GameCanvas.guardToken9 != GuardConstants.tokens[9]) {
            return;
        }

        // When progressEnd is above progressStart, targetProgress climbs by 5, 30 and 30 percent
        // of the span and then jumps to progressEnd. For 0 to 100 that gives 5, 35, 65 and then
        // 100, and a start of 0 also launches the loading bar.
        final int loadDelta = progressEnd - progressStart;
        final boolean showProgress = loadDelta > 0;
        if (showProgress) {
            if (progressStart == 0) {
                GameCanvas.startLoading();
            }
            Assets.targetProgress += 5 * loadDelta / 100;
        }
        // menuAction 0 makes the first updateMenu call enable the state 0 sprites. Selection
        // starts at item 0 of the top group.
        GameCanvas.menuAction = 0;
        menuIndex = (byte) group;
        selectedGroup = menuIndex;
        selectedItem = 0;
        savedGroup = menuIndex;
        savedItem = 0;
        if (showProgress) {
            Assets.targetProgress += 30 * loadDelta / 100;
        }
        Assets.loadPak("/menu.pak");
        final ImageStrip imageStrip = new ImageStrip();
        for (int i = 0; i <= 24; ++i) {
            imageStrip.addFrame(Assets.loadImage(i));
        }
        final Image image = Assets.loadImage(27);
        GameCanvas.menuImageA = Assets.loadImage(25);
        GameCanvas.menuImageB = Assets.loadImage(26);
        Assets.unloadPak();
        if (showProgress) {
            Assets.targetProgress += 30 * loadDelta / 100;
        }
        Assets.selectFont(Font.SIZE_SMALL);

        menuCenterX = screenWidth >> 1;
        menuBaseY = screenHeight - 40;
        // Every item gets the same 100 by 30 box on the centre line, with ids 0 down to -24. Only
        // the item setMenuSelection enables can be tapped.
        for (int i = 0; i < 25; ++i) {
            GameCanvas.addSpriteAt(new HudItem(-i, imageStrip.frames[i]), 100, 30, menuCenterX, menuBaseY, 0, 0, 3);
        }
        final HudItem prevItem = new HudItem(HudItem.TYPE_PREV, image);
        final HudItem nextItem = new HudItem(HudItem.TYPE_NEXT, image);
        // Item 3 stands for the shared item box when the arrows are placed, since all 25 boxes are
        // alike.
        final HudItem anchor = GameCanvas.sprites[3];


        nextItem.align = 2;
        GameCanvas.addSpriteAt(prevItem, image.getWidth(), 30, anchor.x, anchor.y, 0, anchor.height, 10);
        GameCanvas.addSpriteAt(nextItem, image.getWidth(), 30, anchor.x + anchor.width, anchor.y, 0, anchor.height, 6);

        // Both corner buttons use the size of frame 23.
        final int buttonWidth = imageStrip.frameWidth(23);
        final int buttonHeight = imageStrip.frameHeight(23);
        GameCanvas.addSpriteAt(new HudItem(HudItem.TYPE_PRIMARY, imageStrip.frames[23]), buttonWidth, buttonHeight, 0, 0, screenWidth, screenHeight, 36);
        GameCanvas.addSpriteAt(new HudItem(HudItem.TYPE_SECONDARY, imageStrip.frames[24]), buttonWidth, buttonHeight, 0, 0, screenWidth, screenHeight, 40);
        // One row per groupEntryItems entry, three in all. Rows stay null until updateMenuTable
        // fills the ones the current menuIndex uses.
        GameCanvas.menuTable = new byte[GameCanvas.groupEntryItems.length][];
        updateMenuTable();
        if (showProgress) {
            Assets.targetProgress = progressEnd;
        }
    }

    public static void resetMenu() {
        if (guardToken13 != GuardConstants.tokens[13]) {
            return;
        }
        GameCanvas.menuTable = null;
        GameCanvas.menuImageA = null;
        GameCanvas.menuImageB = null;
        GameCanvas.clearSprites();
    }


    /**
     * Rows are built only for top groups 0 and 2; any other menuIndex builds nothing, not even
     * group 1. Group 1 holds the item for the current volume level, 8 + level, and item 0, which
     * acts as back in updateMenu.
     */
    private static void updateMenuTable() {
        if (guardToken12 != GuardConstants.tokens[12]) {
            return;
        }
        switch (GameCanvas.menuIndex) {
            case 2: {
                GameCanvas.menuTable[2] = new byte[]{0, 7, 5, 6, 1, 2};
                break;
            }
            case 0: {
                // Item 4, which handleMenuAction turns into a switch to screen 10, appears only
                // when byte 1 of group 1 is above zero.
                if (getByteOne(1) > 0) {
                    GameCanvas.menuTable[0] = new byte[]{4, 3, 7, 5, 6, 2};
                } else {
                    GameCanvas.menuTable[0] = new byte[]{3, 7, 5, 6, 2};
                }
                break;
            }
            default: {
                return;
            }
        }
        // Item 8 + level is shown, and activating it sets the next level. Level 2 shows item 10,
        // whose action sets level 3 at volume 100; the rebuild then shows item 11, whose action
        // wraps back to level 0. Repeated activation thus cycles through levels 0, 1, 2 and 3.
        GameCanvas.menuTable[1] = new byte[]{(byte) (8 + getByteZero(0)), 0};
    }

    /**
     * Runs item codes that didn't open a group. Settings actions set menuDirty, so the change is
     * saved when the user backs out. Code 7 and codes with no case do nothing.
     */
    private static void handleMenuAction(final int action) {
        if (guardToken12 != GuardConstants.tokens[12]) {
            return;
        }
        switch (action) {
            // Action 12 stores 1 and action 13 stores 0 in byte 1 of group 0, then both fall
            // through to the return of case 7.
            case 13:
            case 12: {
                setByteZero(1, 13 - action);
                GameCanvas.menuDirty = true;
                updateMenuTable();
            }
            case 7: {
                return;
            }
            // Actions 5 and 6 start covering the screen and ask for dialog state 1 or 2 on the
            // next updateMenu call.
            case 5: {
                requestScreenReload();
                GameCanvas.menuAction = 1;
                return;
            }
            case 6: {
                requestScreenReload();
                GameCanvas.menuAction = 2;
                return;
            }
            case 4: {
                changeScreenNow(10);
                return;
            }
            // 0 is not a known screen id, so tick ends the game loop once the cover finishes.
            case 2: {
                changeScreenNow(0);
                return;
            }
            case 11: {
                setByteZero(0, 0);
                Sound.setVolume(0);
                GameCanvas.menuDirty = true;
                updateMenuTable();
                return;
            }
            case 8: {
                setByteZero(0, 1);
                Sound.setVolume(33);
                GameCanvas.menuDirty = true;
                updateMenuTable();
                return;
            }
            case 9: {
                setByteZero(0, 2);
                Sound.setVolume(66);
                GameCanvas.menuDirty = true;
                updateMenuTable();
                return;
            }
            case 10: {
                setByteZero(0, 3);
                Sound.setVolume(100);
                GameCanvas.menuDirty = true;
                updateMenuTable();
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Disables every sprite, then enables only the buttons asked for and, in the carousel, the
     * shown item's sprite (its code used as a sprite index) plus both arrows. Taps count only on
     * enabled items, so this decides what can be tapped. findSprite's result is used directly, so
     * all four button types must be present, as buildMenu adds them.
     */
    private static final void setMenuSelection(final boolean primaryEnabled, final boolean secondaryEnabled, final boolean itemsEnabled) {
        if (GameCanvas.guardToken10 != GuardConstants.tokens[10]) {
            return;
        }
        clearSelection();
        findSprite(HudItem.TYPE_PRIMARY).enabled = primaryEnabled;
        findSprite(HudItem.TYPE_SECONDARY).enabled = secondaryEnabled;
        if (itemsEnabled) {
            GameCanvas.sprites[GameCanvas.menuTable[selectedGroup][selectedItem]].enabled = true;
            findSprite(HudItem.TYPE_PREV).enabled = true;
            findSprite(HudItem.TYPE_NEXT).enabled = true;
        }
    }

    /**
     * Called once per frame. It first applies any requested state change, then handles input for
     * the current state. It returns the activated item code, -2 when backing out of the top group,
     * or -1 otherwise.
     */
    public static int updateMenu() {
        if (guardToken10 != GuardConstants.tokens[10]) {
            return 0;
        }
        // A pending action replaces menuState and drops any dialog. State 0 enables the secondary
        // button only inside a subgroup or when the top group is 2.
        if (GameCanvas.menuAction >= 0) {
            GameCanvas.menuState = GameCanvas.menuAction;
            GameCanvas.menuAction = -1;
            GameCanvas.dialog = null;
            switch (GameCanvas.menuState) {
                case 0: {
                    setMenuSelection(true, GameCanvas.menuIndex != GameCanvas.selectedGroup || GameCanvas.selectedGroup == 2, true);
                    break;
                }
                case 1: {
                    setMenuSelection(false, true, false);
                    // On a 240 by 320 screen with a 16-pixel menuImageB and 30-pixel items, the
                    // dialog gets 240 - 32 = 208 by 320 - 32 - 30 = 258.
                    GameCanvas.dialog = new Dialog(0, screenWidth - (menuImageB.getWidth() << 1), screenHeight - (menuImageB.getHeight() << 1) - GameCanvas.sprites[0].height, -1, -16777216, -16777216, 0);
                    GameCanvas.dialog.setText(Assets.decodeText(Assets.readEntry("/menu.pak", 29)));
                    break;
                }
                case 2: {
                    setMenuSelection(false, true, false);
                    GameCanvas.dialog = new Dialog(0, screenWidth - (menuImageB.getWidth() << 1), screenHeight - (menuImageB.getHeight() << 1) - GameCanvas.sprites[0].height, -1, -16777216, -16777216, 0);
                    GameCanvas.dialog.setText(GameCanvas.pendingText);
                    GameCanvas.dialog.mode = 3;
                    break;
                }
                default:
                    break;
            }
        }
        byte result = -1;
        switch (GameCanvas.menuState) {
            case 0: {
                // Arrows beside the current item bob back and forth.
                final int offset = 2 + (MathUtil.sin(Assets.frameCounter << 12) * 2 >> 8);
                final HudItem anchor = GameCanvas.sprites[3];
                // The arrows are found by their position from the end, so the two corner buttons
                // must be the only sprites added after them.
                final HudItem prevItem = GameCanvas.sprites[GameCanvas.sprites.length - 4];
                final HudItem nextItem = GameCanvas.sprites[GameCanvas.sprites.length - 3];
                prevItem.x = (short) (anchor.x - prevItem.width - offset);
                nextItem.x = (short) (anchor.x + anchor.width + offset);
                // A tap on an enabled sprite gives its id. The carousel items have ids 0 down to
                // -24, so tapping the shown item counts as a tap on the primary button.
                final int selectable = findSelectable();
                byte type = selectable >= 0 ? GameCanvas.sprites[selectable].id : HudItem.TYPE_NONE;
                if (type <= 0) {
                    type = HudItem.TYPE_PRIMARY;
                }
                // The masks combine keyCodeToMask bits: 1179648 is bits 17 and 20, 327712 is bits
                // 16 and 18 plus KEY_NUM5, 32832 is bit 15 plus KEY_NUM6, and 16400 is bit 14 plus
                // KEY_NUM4. Back input (1179648 or the secondary button) skips this block to the
                // back branch below. So does confirm input (327712 or primary) on item 0, which
                // makes item 0 act as back.
                if (!isNewPress(1179648) && type != HudItem.TYPE_SECONDARY
                        && (GameCanvas.menuTable[GameCanvas.selectedGroup][GameCanvas.selectedItem] != 0 || !isNewPress(327712) && type != HudItem.TYPE_PRIMARY)) {
                    // Moving right wraps from the last item to 0; in a group 0 row of five items,
                    // it goes from 4 to 0.
                    if (isNewPress(32832) || type == HudItem.TYPE_NEXT) {
                        GameCanvas.selectedItem++;
                        if (GameCanvas.selectedItem >= GameCanvas.menuTable[GameCanvas.selectedGroup].length) {
                            GameCanvas.selectedItem = 0;
                        }
                        GameCanvas.menuAction = 0;
                        break;
                    }
                    if (isNewPress(16400) || type == HudItem.TYPE_PREV) {
                        GameCanvas.selectedItem--;
                        if (GameCanvas.selectedItem < 0) {
                            GameCanvas.selectedItem = (byte) (GameCanvas.menuTable[GameCanvas.selectedGroup].length - 1);
                        }
                        GameCanvas.menuAction = 0;
                        break;
                    }
                    // Without confirm input, nothing else happens this frame.
                    if (!isNewPress(327712) && type != HudItem.TYPE_PRIMARY) {
                        break;
                    }
                    boolean enteredGroup = false;
                    // An item code equal to groupEntryItems[group] opens that group, provided its
                    // table was built. Item 7 opens group 1; the -1 entries match no item.
                    for (byte group = 0; group < GameCanvas.groupEntryItems.length; ++group) {
                        if (GameCanvas.menuTable[GameCanvas.selectedGroup][GameCanvas.selectedItem] == GameCanvas.groupEntryItems[group] && GameCanvas.menuTable[group] != null) {
                            GameCanvas.selectedGroup = group;
                            GameCanvas.selectedItem = 0;
                            enteredGroup = true;
                            break;
                        }
                    }
                    // menuAction 0 re-enables the sprites for the new selection on the next call.
                    GameCanvas.menuAction = 0;
                    if (!enteredGroup) {
                        result = GameCanvas.menuTable[GameCanvas.selectedGroup][GameCanvas.selectedItem];
                        handleMenuAction(result);
                    }
                    break;
                }
                // Backing out first saves group 0 if settings changed.
                if (GameCanvas.menuDirty) {
                    GameCanvas.menuDirty = false;
                    GameCanvas.saveGroup(0);
                }
                if (GameCanvas.selectedGroup == GameCanvas.menuIndex) {
                    result = -2;
                    break;
                }
                // Go back to the group that holds the entry of the current one.
                boolean found = false;
                // Leaving group 1, whose entry item is 7, finds 7 in row 0 at index 1, or at index
                // 2 when item 4 leads the row, and returns the selection there. If no row holds
                // the entry, the selection stays put and -1 is returned.
                for (byte group = 0; group < GameCanvas.menuTable.length; ++group) {
                    if (GameCanvas.menuTable[group] != null) {
                        for (byte item = 0; item < GameCanvas.menuTable[group].length; ++item) {
                            if (GameCanvas.menuTable[group][item] == GameCanvas.groupEntryItems[GameCanvas.selectedGroup]) {
                                GameCanvas.selectedGroup = group;
                                GameCanvas.selectedItem = item;
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            GameCanvas.menuAction = 0;
                            return result;
                        }
                    }
                }
                return result;
            }
            case 1:
            case 2: {
                // Dialog states close on a back key or a tap on the secondary button. The screen
                // is then covered, and the carousel returns on the next call.
                GameCanvas.dialog.update();
                if (!isNewPress(1179648) && !isSelectedId(HudItem.TYPE_SECONDARY)) {
                    break;
                }
                GameCanvas.requestScreenReload();
                GameCanvas.menuAction = 0;
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Draws only in the dialog states: a black screen, a frame from menuImageA and menuImageB,
     * then the dialog inset by menuImageB's size plus 10 pixels downward. In the carousel state,
     * the items are drawn by the sprite overlay in paint instead.
     */
    public static void drawMenu(final Graphics g) {
        if (GameCanvas.guardToken10 != GuardConstants.tokens[10]) {
            return;
        }
        switch (GameCanvas.menuState) {
            case 0:
            case 3:
            case 4: {
                return;
            }
            case 1:
            case 2: {
                Assets.fillRect(g, 0, 0, screenWidth, screenHeight, 0xFF000000);
                Assets.drawFrames(g, GameCanvas.menuImageA, GameCanvas.menuImageB, 0, 0, screenWidth, screenHeight);
                GameCanvas.dialog.draw(g, GameCanvas.menuImageB.getWidth(), GameCanvas.menuImageB.getHeight() + 10);
                break;
            }
            default:
                break;
        }
    }

}
