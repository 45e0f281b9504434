/*
 * Runs the stages of a side-scrolling taxi race on a 176 by 208 screen, with all stage state held
 * in shared static fields. initStage calls loadStage to read a text map into tileGrid and place
 * traffic from vehicle slot 3 on, then adds the player's taxi in slot 1 and a rival taxi in slot
 * 2. Each tick, updateState moves the vehicles two pixels per step through canMove and tryMove,
 * keeps the player in view with updateCamera, and switches GameCanvas.subState among the race,
 * menu, result, story and passenger screens, which paintStage then draws. Taxis take passengers at
 * even platforms and drop them at odd ones.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage {

    /**
     * SW and SH are the screen width and height in pixels. SW also sets the view height (SW - 16)
     * in updateCamera and the width of the band around the view in which updateVehicles keeps
     * vehicles active.
     */
    public static final int SW = 176;
    public static final int SH = 208;
    /**
     * Image file names by slot, each opened as "/" plus the name. loadImages fills slots 1 to 5,
     * the race art, and updateState drops those after a race. Slot 6 is opened for a win and slot
     * 7 for a loss, and drawContinue paints one of them full screen. No method here loads slot 0.
     */
    public static final String[] imageNames = {
        "",
        "bg.png", "npc.png", "effect.png", "ext.png", "X.png",
        "victor.png", "lose.png"
    };
    /**
     * One Image per slot of imageNames, null until loaded. drawArrayImage will not draw from a
     * null slot.
     */
    public static Image[] images = new Image[imageNames.length];
    /**
     * Map positions are in pixels, and a tile's row or column is the pixel value divided by this,
     * so x = 130 lies in column 6.
     */
    private static final int CELL = 20; // tile pixel size

    // vehicle move commands
    static final int actNone = 0, actAccelerate = 1, actBrake = 2, actTurnLeft = 3, actTurnRight = 4;

    // map characters, the index of a character is its tile kind
    public static final String charTable = new String(
            ".c.b12349dWV5678hlmnaIjkfgrspqotuvw..yxz");

    // image slot of each frame
    public static final int[] tileKind = {
        //0 1 2 3 4 5 6 7 8 9
        0, 1, 1, 1, 4, 4, 4, 4, 5, 1,
        //10 11 12 13 14 15 16 17 18 19
        4, 4, 4, 4, 4, 4, 1, 1, 1, 1,
        //20 21 22 23 24 25 26 27 28 29 
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        //30 31 32 33 34 35 36 37 38 39
        1, 4, 4, 4, 4, 4, 4, 2, 2, 2,
        //40 41 42 43 44 45 46 47 48 49
        2, 2, 2, 2, 2, 2, 2, 2, 2, 4,
        //50 51 52 53 54 55 56 57 58 59
        4, 2, 2, 2, 2, 2, 2, 3, 3, 3,
        //60
        2
    };

    /**
     * Per-frame drawing tables, all indexed by the same frame number. tileKind picks the image
     * slot, tileSrcX and tileSrcY give the frame's top-left corner inside that image, tileW and
     * tileH its size, and offsetX and offsetY how far left and up of the given point it is drawn.
     * paintMap draws tile kind a as frame a, vehicles use frames 37 to 46 in pairs, drawGuide uses
     * frames from 47 on for passengers, 57 and 58 are the fine marker, and 60 is the story-scene
     * portrait. Widths and offsets also set each vehicle's collision box.
     */
    public static final int[] tileSrcX = {
        //0 1 2 3 4 5 6 7 8 9
        0, 20, 140, 0, 0, 0, 0, 0, 0, 40,
        //10 11 12 13 14 15 16 17 18 19 
        0, 0, 0, 0, 0, 0, 60, 80, 100, 120,
        //20 21 22 23 24 25 26 27 28 29
        140, 0, 20, 40, 60, 60, 0, 20, 40, 80,
        //30 31 32 33 34 35 36 37 38 39
        120, 0, 0, 0, 0, 0, 0, 0, 40, 80,
        //40 41 42 43 44 45 46 47 48 49 
        120, 80, 120, 0, 40, 0, 30, 60, 75, 0,
        //50 51 52 53 54 55 56 57 58 59
        0, 91, 108, 149, 163, 125, 140, 30, 30, 0,
        //60
        160
    };

    /**
     * Row of each frame inside its image. Only drawArrayImage reads it in this file.
     */
    public static final int[] tileSrcY = {
        //0 1 2 3 4 5 6 7 8 9 
        0, 0, 40, 0, 0, 20, 40, 60, 0, 0,
        //10 11 12 13 14 15 16 17 18 19 
        80, 333, 100, 120, 140, 160, 0, 0, 0, 0,
        //20 21 22 23 24 25 26 27 28 29 
        60, 20, 20, 20, 20, 20, 40, 40, 40, 40,
        //30 31 32 33 34 35 36 37 38 39 
        40, 180, 200, 220, 240, 260, 280, 0, 0, 20,
        //40 41 42 43 44 45 46 47 48 49 
        20, 0, 0, 20, 20, 40, 40, 40, 40, 300,
        //50 51 52 53 54 55 56 57 58 59 
        317, 40, 40, 40, 40, 40, 40, 0, 9, 0,
        //60
        0
    };

    // image actual width 
    public static final int[] tileW = {
        //0 1 2 3 4 5 6 7 8 9 
        0, 20, 20, 20, 20, 20, 20, 20, 60, 20,
        //10 11 12 13 14 15 16 17 18 19 
        20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        //20 21 22 23 24 25 26 27 28 29 
        20, 20, 20, 20, 80, 80, 20, 19, 40, 40,
        //30 31 32 33 34 35 36 37 38 39 
        20, 20, 20, 20, 20, 20, 20, 40, 40, 40,
        //40 41 42 43 44 45 46 47 48 49 
        40, 40, 40, 40, 40, 30, 30, 15, 16, 15,
        //50 51 52 53 54 55 56 57 58 59 
        16, 17, 17, 14, 17, 15, 9, 10, 10, 30,
        //60
        29
    };

    // image actual height
    public static final int[] tileH = {
        //0  1  2  3  4  5  6  7  8 9
        0, 20, 20, 20, 20, 20, 20, 20, 25, 20,
        //10 11 12 13 14 15 16 17 18 19 
        20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
        //20 21 22 23 24 25  26 27 28 29 
        20, 20, 20, 20, 20, 20, 40, 40, 30, 30,
        //30 31 32 33 34 35 36 37 38 39 
        30, 20, 20, 20, 20, 20, 20, 19, 20, 19,
        //40 41 42 43 44 45 46 47 48 49 
        20, 19, 20, 19, 20, 17, 18, 17, 17, 17,
        //50 51 52 53 54 55 56 57 58 59 
        17, 17, 16, 18, 18, 16, 16, 9, 9, 20,
        //60
        30
    };

    // horizontal draw offset
    public static final int[] offsetX = {
        //0 1 2 3 4 5 6 7 8 9 
        0, 2, 2, 2, 2, 2, 2, 2, 54, 2,
        //10 11 12 13 14 15 16 17 18 19 
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        //20 21 22 23 24 25 26 27 28 29 
        2, 2, 2, 2, 60, 60, 0, 2, 20, 20,
        //30 31 32 33 34 35 36 37 38 39 
        2, 2, 2, 2, 2, 2, 2, 28, 28, 28,
        //40 41 42 43 44 45 46 47 48 49 
        28, 28, 28, 28, 28, 20, 20, 0, 0, 0,
        //50 51 52 53 54 55 56 57 58 59 
        0, 0, 0, 0, 0, 0, 0, -10, -10, 10,
        //60 
        0
    };

    // vertical draw offset
    public static final int[] offsetY = {
        //0 1 2 3 4 5 6 7 8 9 
        0, 0, 0, 0, 0, 0, 0, 0, 5, 0,
        //10 11 12 13 14 15 16 17 18 19 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        //20 21 22 23 24 25 26 27 28 29
        0, 0, 0, 0, -1, -1, 20, 20, 10, 10,
        //30 31 32 33 34 35 36 37 38 39 
        10, 0, 5, 0, 0, 0, 0, -1, 0, -1,
        //40 41 42 43 44 45 46 47 48 49 
        0, -1, 0, -1, 0, -1, 0, 0, 0, 0,
        //50 51 52 53 54 55 56 57 58 59 
        0, 0, 0, 0, 0, 0, 0, 11, 11, 0,
        //60 
        0
    };
    /**
     * Set from the WIDTH and HEIGHT keys by loadStage. tileGrid is sized [mapRows][mapCols], so
     * every access indexes the row first, and the map is mapCols * 20 pixels wide.
     */
    public static int mapCols,  mapRows; // map size in tiles
    /**
     * camX and camY are the map pixel shown at the view's top-left corner. Only updateCamera
     * derives camRight and camBottom from them, so those two lag until it runs.
     */
    public static int camX,     // left edge of the view
            camRight;                           // right edge of the view
    public static int camY,     // top edge of the view
            camBottom;                          // bottom edge of the view
    /**
     * Shared animation positions. While a passenger boards or leaves, they are the passenger's map
     * position, which drawGuide moves one pixel per paint. In the story scenes of subStates 4 and
     * 6, cursorX is the screen x of the player's car and cursorY the screen x of the rival's car.
     */
    public static int cursorX,  // positions of the animated sprites
            cursorY;
    /**
     * One packed int per map cell, indexed [row][column]. Bits 0 to 7 hold the tile kind (a
     * charTable index). Bits 8 to 15 hold the slot of a vehicle standing on the cell, written by
     * mark and cleared by unmark. Bits 16 to 23 hold the value 2 where a boosted kind-38 vehicle
     * has passed; paintMap draws this mark and tryMove treats it as slow ground. releaseStage sets
     * the grid to null.
     */
    public static int[][] tileGrid;
    /**
     * Number of the map file to load, "/" + stageIndex + ".md". updateState raises it after each
     * win. When a win takes it to 4, updateState sets it back to 1 and plays the ending scene.
     */
    public static int stageIndex;
    /**
     * Text from the StageName key, shown as the first line of the intro box.
     */
    public static String stageName;
    /**
     * Seconds allowed for the race, read from LimitedTime. The race is lost once timeLimit -
     * raceTime reaches 0.
     */
    public static int timeLimit;
    /**
     * Platform positions in map pixels, two per PLATFORM_NUM entry. An even index is a pickup spot
     * and an odd index a drop-off spot, and both checkPlatform and the rival's updateAI treat them
     * this way.
     */
    public static int[] platformX;
    public static int[] platformY;
    /**
     * Passenger kind waiting at pickup platform 2 * j, stored at index j. A vehicle copies it into
     * goods when it picks up there.
     */
    public static int[] goodsKind;
    /**
     * Vehicle slots. Slot 0 is never filled, slot 1 is the player's taxi (kind 35), slot 2 the
     * rival taxi (kind 36), and slots 3 and up hold vehicles placed from the map. A vehicle's slot
     * is its index here, which canMove uses to skip itself.
     */
    public static Vehicle[] vehicles;
    /**
     * First line of the current dialogue entry painted in the story scenes. updateState resets it
     * to 0 whenever a scene moves to its next step.
     */
    public static int scrollRow = 0;
    /**
     * Outcome of the last finished race, chosen in updateState. It picks the result picture and
     * texts, and loadImages clears it.
     */
    public static boolean won;
    /**
     * Seconds of race time used, set by updateState during the race. paintHud treats negative
     * values as 0.
     */
    public static int raceTime;
    /**
     * Seconds of intro hold taken off raceTime while resumeTime is 0. initStage sets it to 3,
     * matching the 3000 units during which updateVehicles holds still.
     */
    public static int initialDelay;
    /**
     * When nonzero, it is added to raceTime in place of the intro delay and lifts the intro hold
     * in updateVehicles and drawIntro. initStage clears it for every freshly loaded stage.
     */
    public static int resumeTime;
    /**
     * While true, the menu screen (subState 2) shows the exit prompt instead of its three items.
     */
    public static boolean confirmExit;
    /**
     * Stop notice for the player. 0 means none, 1 means stopped at a pickup while still carrying a
     * passenger, and 2 means stopped at a drop-off while empty. paintStage tells 1 and 2 apart by
     * parity.
     */
    public static int queueState;
    /**
     * Result of the last loadStage, cleared by releaseStage. paintMap, paintHud, drawGuide,
     * drawIntro and drawContinue return at once while it is false.
     */
    public static boolean loaded;
    /**
     * Running total over stages. Each race that ends by time or finish adds the player's
     * finishScore, and initStage modes 1 and 2 reset it to 0.
     */
    public static int score;
    /**
     * Either 0 or 1. updateState raises it, up to 1, when the last stage is won. accelerate lets
     * non-player vehicles reach 3 * (8 + level) / 2, which is 12 at level 0 and 13 at level 1.
     * initStage modes 1 and 2 reset it.
     */
    public static int level;

    /**
     * Draws a frame at screen point (left, top), shifted by the frame's offsets, cutting the
     * source rectangle out of the image in the frame's slot. Frame 8 uses slot 5, source (0, 0)
     * and 60 by 25 pixels, and is drawn at (left - 54, top - 5). Returns whether anything was
     * drawn.
     */
    public static final boolean drawArrayImage(int index,
            int left,
            int top) {
        // The length check comes first, so a frame past the tables never indexes images. A
        // negative index still throws.
        if (index < tileKind.length && images[tileKind[index]] != null) {
            GameCanvas.drawImageClipped(images[tileKind[index]],
                    left - offsetX[index],
                    top - offsetY[index],
                    tileSrcX[index],
                    tileSrcY[index],
                    tileW[index], tileH[index]);
            return true;
        }
        // For a frame past the tables or an image slot not yet loaded, nothing is drawn and
        // GameCanvas.assertTrue gets false with the index in its message.
        GameCanvas.assertTrue(false,
                "index = " + index + " in paintArrayImage()");
        return false;
    }

    /**
     * Geometric-series helper that setBits and getBits use to build bit masks. With a = 1 and q =
     * 2 it gives 2^n - 1, the mask of n low bits: for n = 8 the loop leaves qn = 256, and (1 -
     * 256) / (1 - 2) = 255. n <= 0 yields -1, n = 1 yields a, and q = 1 yields a * n. For n > 1
     * and q != 1, the result does not involve a.
     */
    public static final int geomSum(int a, int q, int n) {
        if (n <= 0) {
            return -1;
        }
        if (n == 1) {
            return a;
        }
        if (q != 1) {           // (q^n-1)/(q-1)
            int qn = 1;
            for (int i = 0; i < n; i++) {
                qn *= q;
            }
            return (1 - qn) / (1 - q);
        } else {
            return a * n;
        }
    }

    // set bits value
    public static final int setBits(int value,
            int field,
            int bits,
            int offset) {
        // The mask covers the field of the given width at the given offset. Bits 8 and offset 8
        // give 255 << 8 = 0xFF00.
        int mask = geomSum(1, 2, bits) << offset;
        // Clears the field and adds the new value shifted but not masked, so field must fit in
        // bits or it spills into the next field. For example, setBits(0x0203, 5, 8, 8) computes
        // 0x0203 & ~0xFF00 = 0x0003, then adds 0x0500 to give 0x0503.
        value = (value & ~mask) + (field << offset);
        return value;
    }

    // get bits value
    public static final int getBits(int value,
            int bits,
            int offset) {
        // Example: getBits(0x020503, 8, 16) = 2.
        value = value >> offset;
        // The arithmetic shift can bring sign bits in from the top, but the mask keeps only the
        // field of the given width.
        return value & geomSum(1, 2, bits);
    }

    /**
     * Left pixel of tile column c, so column 2 gives 40. toPixelY does the same for rows, and
     * neither checks the range.
     */
    public static final int toPixelX(int c) {
        return c * CELL;
    }

    public static final int toPixelY(int r) {
        return r * CELL;
    }

    /**
     * Converts a map pixel to a screen pixel relative to camX. A vehicle at x = 300 with camX 246
     * appears at 54.
     */
    public static final int toScreenX(int x) {
        return x - camX;
    }

    /**
     * Map rows appear 32 pixels lower on screen, below the HUD box that paintHud draws from y = 0.
     * With camY 0, a map y of 40 lands at screen y 72.
     */
    public static final int toScreenY(int y) {
        return y - camY + 32;
    }

    // keeps the player's vehicle in view
    public static final void updateCamera() {
        // The camera stays where it is until initStage has built the player's vehicle in slot 1.
        if (vehicles[1] == null) {
            return;
        }

        // Together the four tests always end with camX = posX - 54 and camY = posY - 80, keeping
        // the player's taxi 54 pixels from the left and 80 from the top of the view. A taxi at
        // (300, 120) gives camX 246 and camY 40 before clamping.
        if (vehicles[1].posX - camX < 54) {
            camX = vehicles[1].posX - 54;
        }
        if (vehicles[1].posY - camY < 80) {
            camY = vehicles[1].posY - 80;
        }
        if (vehicles[1].posX - camX > 54) {
            camX = vehicles[1].posX - 54;
        }
        if (vehicles[1].posY - camY > 80) {
            camY = vehicles[1].posY - 80;
        }

        // The lower bounds run before the upper ones, so on a map smaller than the view the upper
        // clamp wins and that camera coordinate goes negative.
        if (camY < 0) {
            camY = 0;
        }

        if (camX < 0) {
            camX = 0;
        }

        // The view is SW - 16 = 160 pixels high here. With mapRows 10 the map is 200 pixels tall,
        // so camY is held at 40 or less.
        if (camY + SW - 16 > mapRows * CELL) {
            camY = mapRows * CELL - (SW - 16);
        }

        // With mapCols 100 the map is 2000 pixels wide. A taxi at x = 1990 asks for camX 1936,
        // which is cut to 1824 so the view ends at the map's right edge.
        if (camX + SW > mapCols * CELL) {
            camX = mapCols * CELL - SW;
        }

        // These are updated last, so they describe the clamped view that paintMap and
        // updateVehicles use.
        camBottom = camY + SW - 16;
        camRight = camX + SW;
    }

    /**
     * Reads the current stage's map file into the static state: map size, name, time limit,
     * platforms, passenger kinds, the vehicles array and tileGrid. Traffic found in the map is
     * placed from slot 3 on. Keys are looked up in this fixed order, and each list is read one
     * value per line after its key. Slots 1 and 2 are left for initStage, which stores the
     * returned true in loaded.
     */
    public static final boolean loadStage() {
        // Stage 2 reads "/2.md".
        TextResource tr = new TextResource("/" + stageIndex + ".md",
                "18WHEELS");
        tr.findKey("WIDTH");
        mapCols = tr.getInt();
        tr.findKey("HEIGHT");
        mapRows = tr.getInt();
        tileGrid = new int[mapRows][mapCols];

        tr.findKey("StageName");
        stageName = tr.getValue();
        tr.findKey("LimitedTime");
        timeLimit = tr.getInt();
        // The LimitedScore value is read and dropped.
        tr.findKey("LimitedScore");
        tr.getInt();
        tr.findKey("PLATFORM_NUM");
        // Number of passengers. The platform arrays hold two entries per passenger, a pickup then
        // a drop-off.
        int goodsNum = tr.getInt();
        // Next free vehicle slot. Slots 1 and 2 are kept for the taxis that initStage adds, so map
        // traffic starts at 3.
        int cnt = 3;
        platformX = new int[goodsNum * 2];
        platformY = new int[goodsNum * 2];
        tr.findKey("PLATFORM_X");
        for (int i = 0; i < platformX.length; i++) {
            tr.nextLine();
            // Platform coordinates are given in tiles and stored in pixels, so a PLATFORM_X value
            // of 20 becomes x = 400.
            platformX[i] = toPixelX(tr.getInt());
        }
        tr.findKey("PLATFORM_Y");
        for (int i = 0; i < platformY.length; i++) {
            tr.nextLine();
            platformY[i] = toPixelY(tr.getInt());
        }
        tr.findKey("GOODSKIND");
        // One passenger kind per pickup platform.
        goodsKind = new int[goodsNum];
        for (int i = 0; i < goodsKind.length; i++) {
            tr.nextLine();
            goodsKind[i] = tr.getInt();
        }
        tr.findKey("CLOGNUM");
        int congestionNum = tr.getInt();
        // Three fixed slots plus one per two CLOGNUM. CLOGNUM 7 gives 3 + 3 = 6 slots, room for
        // three map vehicles in slots 3 to 5.
        vehicles = new Vehicle[cnt + congestionNum / 2];
        tr.findKey("DATA");
        // Each DATA line is one map row and must hold exactly mapCols characters.
        for (int r = 0; r < mapRows; r++) {
            boolean b = tr.nextLine();
            char[] ch = tr.getLine().toCharArray();
            // The row length is checked only in debug mode; outside it, every row is read as if it
            // were mapCols characters long.
            if (CrazyTaxiMIDlet.debugMode) {
                GameCanvas.assertTrue((b && ch.length == mapCols),
                        "map data bad column");
            }
            for (int c = 0; c < mapCols; c++) {

                // The character's position in charTable is its tile kind. Positions 1 to 34 are
                // map tiles, and 35 and above are vehicle kinds.
                int sk = TextResource.indexOfChar(charTable, ch[c]);

                // Position 0 is rejected, and the cell keeps 0.
                if (sk == 0) {
                    GameCanvas.assertTrue(false,
                            "invalid sk(" + sk + ") in loadMiss()"
                            + " r = " + r + "c = " + c
                            + "ch[c] = " + ch[c]);
                } else if (sk < 34 + 1) {
                    // plain tile
                    tileGrid[r][c] = setBits(0, sk, 8, 0);
                } else {
                    // vehicle start: the tile itself becomes road
                    tileGrid[r][c] = setBits(0, 2 + 1, 8, 0);
                    // Start positions beyond the array's capacity still become road but get no
                    // vehicle.
                    if (cnt < vehicles.length) {
                        // Each map vehicle is an instance of this anonymous Vehicle subclass,
                        // which holds the driving, collision, platform and AI rules and reaches
                        // the map, platforms and other vehicles through Stage's statics. initStage
                        // builds its two taxis from the same code. Each tick, update runs
                        // updateAI, applies the chosen move, takes forward steps through tryMove
                        // and canMove, then calls checkPlatform.
                        vehicles[cnt] = new Vehicle() {

                            // Puts the vehicle on the map: kind, pixel position, slot and speed,
                            // then the first of its two frames, 37 + 2 * (kind - 35). Kind 35 gets
                            // frame 37 and kind 38 gets 43. The offset byte of packedFrame starts
                            // at 0, prev starts at the start point, and deliveries, finishScore
                            // and turn start at 0.
                            public final void place(int kind, int x, int y, int s, int v) {
                                this.kind = kind;
                                this.posX = x;
                                this.posY = y;
                                this.slot = s;
                                this.speed = v;
                                frame = 2 + 35 + (kind - 35) * 2;
                                // mark needs slot, position and a built tileGrid, so place must
                                // run after the grid exists.
                                mark();
                                packedFrame = (frame << 24) + (0 << 16);
                                // With prev equal to the position, updateAI sees the vehicle as
                                // stuck on its first tick, but turn is still 0 so no detour
                                // follows.
                                prevX = this.posX;
                                prevY = this.posY;
                                deliveries = 0;
                                finishScore = 0;
                                turn = 0;
                            }

                            // writes this vehicle's slot into the tile it stands on
                            public final void mark() {
                                // Integer division truncates toward zero, so x from -19 to -1
                                // still maps to column 0 and is marked there. From -20 down the
                                // vehicle counts as off the map and nothing is written. The same
                                // holds for y.
                                if (posX / CELL < 0
                                        || posX / CELL >= mapCols
                                        || (posY) / CELL < 0
                                        || (posY) / CELL >= mapRows) {
                                } else {
                                    int a = tileGrid[(posY) / CELL][(posX) / CELL];
                                    // Only bits 8 to 15 change; the tile kind in the low byte and
                                    // the mark in bits 16 to 23 stay.
                                    a = setBits(a, slot, 8, 8);
                                    tileGrid[(posY) / CELL][(posX) / CELL] = a;
                                }
                            }

                            // clears the vehicle slot from the tile it stands on
                            public final void unmark() {
                                // Clears bits 8 to 15 at the current position, so it has to run
                                // before posX or posY change, as tryMove and updateAI do. Clearing
                                // after a move would leave the old cell marked.
                                if (posX / CELL < 0
                                        || posX / CELL >= mapCols
                                        || (posY) / CELL < 0
                                        || (posY) / CELL >= mapRows) {
                                } else {
                                    int a = tileGrid[(posY) / CELL][(posX) / CELL];
                                    a = setBits(a, 0, 8, 8);
                                    tileGrid[(posY) / CELL][(posX) / CELL] = a;
                                }
                            }

                            // Detour state for computer vehicles: 0 is none, 1 goes up
                            // (actTurnLeft) and 2 goes down (actTurnRight). tryMove sets it when
                            // the vehicle is blocked ahead and flips it when blocked sideways. A
                            // successful forward step resets it to 0.
                            public int turn;
                            // True while on slow ground, so the speed penalty for entering it is
                            // paid once rather than on every step.
                            public boolean grounded = false;
                            // This vehicle's index in vehicles, which mark writes into tileGrid.
                            public int slot;
                            // Position before the latest tryMove attempt, saved even when the
                            // attempt fails. After a blocked step prev equals the current
                            // position, which updateAI reads as being stuck.
                            public int prevX;
                            public int prevY;
                            // fuelTime is how many elapsedUnits(1) a slowdown from marked tiles
                            // lasts, counted from fuelStart. Each step onto a marked tile adds 60.
                            // While it is above 0, road tiles do not give the speed back.
                            public int fuelTime = 0, fuelStart = 0;
                            // fine is how long the fine marker shows after fineStart, 3000 per
                            // fine. fined stays true until it runs out.
                            public int fine = 0, fineStart = 0;

                            // Raises speed by dv and caps it at 22 for the player's kind 35, or 3
                            // * (8 + level) / 2 for every other kind (12 at level 0). There is no
                            // lower bound, so from -9, accelerate(3) gives -6.
                            public final void accelerate(int dv) {
                                speed += dv;
                                if (kind == 35) {
                                    if (speed > 22) {
                                        speed = 22;
                                    }
                                } else if (speed > 3 * (8 + level) / 2) {
                                    speed = 3 * (8 + level) / 2;
                                }
                            }

                            // Lowers speed by dv, down to -9, the top reverse speed. Negative
                            // speed drives the vehicle toward smaller x.
                            public final void brake(int dv) {
                                speed -= dv;
                                if (speed < -9) {
                                    speed = -9;
                                }
                            }

                            // Runs one tick of movement in a fixed order. Computer vehicles choose
                            // a move, the move is applied, forward steps follow, and then timers,
                            // platforms and the finish line are checked. Each step is 2 pixels and
                            // goes through tryMove, and each loop of steps stops at the first
                            // blocked one.
                            public final void update() {
                                // Once started is set, updateVehicles may park the vehicle far
                                // away when it gets too far ahead of the view.
                                if (!started) {
                                    started = true;
                                }
                                // Computer vehicles overwrite move here. For the player it stays
                                // as it was set before this call.
                                if (kind != 35) {
                                    updateAI();
                                }
                                // Accelerating and braking change speed by 3 per tick and move
                                // nothing themselves; the forward steps below use the new speed.
                                if (move == actAccelerate) {
                                    accelerate(3);
                                } else if (move == actBrake) {
                                    brake(3);
                                } else if (move == actTurnLeft) {
                                    // Takes up to 2 steps of 2 pixels (4 pixels) for the player
                                    // and 3 steps (6 pixels) for others, ending early at the first
                                    // blocked step.
                                    int i = 0;

                                    while (i < ((kind == 35) ? 2 : 3)
                                            && tryMove(2)) {
                                        i++;
                                    }
                                } else if (move == actTurnRight) {
                                    int i = 0;

                                    while (i < ((kind == 35) ? 2 : 3)
                                            && tryMove(3)) {
                                        i++;
                                    }
                                }
                                // Because move is cleared before the forward steps, canMove judges
                                // forward steps with its actNone test and turn steps with the turn
                                // tests. The forward loop takes abs(speed) / 2 steps: speed 22
                                // gives 11 steps or 22 pixels, speed -9 gives 4 steps back, and
                                // speed 1 or 0 gives none.
                                if (move != actNone) {
                                    move = actNone;
                                }

                                // drive along the road
                                for (int i = 0;
                                        i < Math.abs(speed) / 2
                                        && tryMove(1);
                                        i++) {
                                }

                                // After fuelTime units the slowdown ends, and the next road tile
                                // lets tryMove give the speed back.
                                if (GameCanvas.elapsedUnits(1) - fuelStart >= fuelTime
                                        && fuelTime > 0) {
                                    fuelTime = 0;
                                }

                                // After the fine's time the marker goes and fined clears. While
                                // fined is set, updateState ends any passenger animation at once.
                                if (GameCanvas.elapsedUnits(1) - fineStart >= fine && fine > 0) {
                                    fine = 0;
                                    fined = false;
                                }

                                // Runs after all movement, so it sees where the vehicle ended the
                                // tick.
                                checkPlatform();

                                // Runs once, when the vehicle's column reaches the last map
                                // column: finishScore = scoreFor(remaining seconds, deliveries).
                                // For example, 40 s left and 3 deliveries give 400 + 450 = 850.
                                // updateState treats a nonzero finishScore as reaching the finish.
                                if (posX / CELL - (mapCols - 1) >= 0 && finishScore == 0) {
                                    finishScore = scoreFor(timeLimit - raceTime, deliveries);
                                }

                                // Rebuilds packedFrame on every update to the same base frame that
                                // place() sets.
                                packedFrame = (37 << 24) + ((kind - 35) * 2 << 16);

                            }

                            // picks up or drops off passengers at the platforms
                            public final void checkPlatform() {

                                // Passengers change only while stopped or reversing (speed <= 0),
                                // and only for the taxi kinds 35 and 36. Driving forward clears
                                // the player's stop notice.
                                if (speed > 0) {
                                    if (kind == 35) {
                                        queueState = 0;
                                    }
                                    return;
                                }

                                if (kind != 35 && kind != 36) {
                                    return;
                                }


                                // Platform i is reached when the vehicle's front edge is within 5
                                // pixels of platformX[i] and posY + 5 - platformY[i] lies in [20,
                                // 32), since tileH[24] = tileH[25] = 20 and tileH[8] / 2 = 12. For
                                // the player's frame 37 (width 40, offset 28) at a platform at
                                // (400, 100), the front edge is posX + 12, so posX must be 383 to
                                // 393 and posY 115 to 126.
                                for (int i = 0; i < platformX.length; i++) {
                                    if (posX + tileW[frame] - offsetX[frame]
                                            >= platformX[i] - 5
                                            && posX + tileW[frame] - offsetX[frame]
                                            <= platformX[i] + 5
                                            && posY + 5 - platformY[i]
                                            >= tileH[24 + i % 2]
                                            && posY + 5 - platformY[i]
                                            < tileH[24 + i % 2] + tileH[8] / 2) {

                                        // Even platforms are pickups. A vehicle without a
                                        // passenger takes the kind waiting there and records which
                                        // pickup it was in goodsIndex.
                                        if (i % 2 == 0) {

                                            if (goods == 0) {
                                                goodsIndex = i / 2;
                                                goods = goodsKind[goodsIndex];
                                                // For the player this starts the boarding animation
                                                // (subState 5), with the passenger starting 54
                                                // pixels left of the platform and 5 pixels below it.
                                                if (kind == 35) {
                                                    GameCanvas.subState = 5;
                                                    cursorX = platformX[i] - 54;
                                                    cursorY = platformY[i] + 5;
                                                    return;
                                                }
                                            } else if (GameCanvas.subState == 1 && kind == 35) {
                                                // Stopping at a pickup during the race while still
                                                // carrying sets stop notice 1 and ends the scan.
                                                queueState = 1;
                                                return;
                                            }

                                        } else {
                                            // Odd platforms are drop-offs. Any odd platform takes
                                            // the passenger, not only the one after its pickup,
                                            // and counts a delivery.
                                            if (goods != 0) {

                                                goods = 0;
                                                deliveries++;

                                                if (kind == 35) {
                                                    GameCanvas.subState = 5;
                                                    // The passenger starts left of the taxi by
                                                    // offsetX[37] plus the width of its first boarding
                                                    // frame. For kind 1 that is 28 + tileW[47] = 28 +
                                                    // 15, so cursorX = posX - 43.
                                                    cursorX = posX
                                                            - offsetX[35 + 2]
                                                            - tileW[35 + 12 + goodsKind[goodsIndex] - 1];
                                                    cursorY = posY + 1;
                                                }

                                                return;

                                            }

                                            // Stopping empty at a drop-off during the race sets
                                            // stop notice 2.
                                            if (GameCanvas.subState == 1 && kind == 35) {
                                                queueState = 2;
                                                return;
                                            }
                                        }
                                    } else {
                                        // Every platform the vehicle is not at clears the notice,
                                        // so only the returning branches above can leave one set
                                        // after the scan.
                                        queueState = 0;

                                    }


                                }


                            }

                            // Decides whether this vehicle may stand at pixel point (x, y),
                            // testing other vehicles first and then the map cells under its box.
                            // Bumps take effect here on a false result: taxis lose speed, may lose
                            // a passenger to a fine, or give a kind-38 vehicle a boost.
                            public final boolean canMove(int x, int y) {

                                // collision with other vehicles
                                for (int i = 1; i < vehicles.length; i++) {
                                    // Slot 0, empty slots and the vehicle's own slot are skipped.
                                    if (i != slot && vehicles[i] != null) {
                                        // t is this vehicle's front edge at the new x, t2 the
                                        // other vehicle's front edge, and s this vehicle's width.
                                        // With both on frame 37 and the other at posX 200, t2 =
                                        // 212, so an overlap needs t in (172, 252), meaning x from
                                        // 161 to 239.
                                        int t = x + (tileW[frame] - offsetX[frame]),
                                                t2 = vehicles[i].posX
                                                + (tileW[vehicles[i].frame]
                                                - offsetX[vehicles[i].frame]),
                                                s = tileW[frame];
                                        // The vertical test depends on the kind of step. Going up,
                                        // the new top must lie in the upper four fifths of the
                                        // other vehicle. Going down, the new bottom must lie below
                                        // the other's top fifth and above its bottom. Going
                                        // straight, the two tops must be within about five sixths
                                        // of a height. Accelerate and brake never reach this test,
                                        // because update applies them without moving and clears
                                        // move before the forward steps.
                                        if (t > t2 - tileW[vehicles[i].frame]
                                                && t < t2 + s
                                                && ((move == actTurnLeft
                                                && y < vehicles[i].posY
                                                + tileH[vehicles[i].frame] * 4 / 5
                                                && y > vehicles[i].posY)
                                                || (move == actTurnRight
                                                && y + tileH[frame]
                                                > vehicles[i].posY
                                                + tileH[vehicles[i].frame] / 5
                                                && y + tileH[frame]
                                                < vehicles[i].posY
                                                + tileH[vehicles[i].frame])
                                                || (move == actNone
                                                && y < vehicles[i].posY
                                                + tileH[vehicles[i].frame] * 5 / 6
                                                && y > vehicles[i].posY - tileH[frame] * 5 / 6))) {
                                            // A taxi that bumps anything loses 3 speed toward 0 on
                                            // each blocked step.
                                            if (kind == 35 || kind == 36) {
                                                if (speed > 0) {
                                                    brake(3);
                                                } else if (speed < 0) {
                                                    accelerate(3);
                                                }


                                                if (vehicles[i].kind != 35
                                                        && vehicles[i].kind != 36 && vehicles[i].kind != 39) {
                                                    if (vehicles[i].kind == 37) {
                                                        // A taxi carrying passenger kind 3 that bumps a
                                                        // kind-37 vehicle loses the passenger and shows the
                                                        // fine marker for 3000 more units.
                                                        if (goods == 3) {

                                                            goods = 0;
                                                            fine += 3000;
                                                            fineStart = GameCanvas.elapsedUnits(1);
                                                            fined = true;
                                                        }
                                                    } else if (vehicles[i].kind == 38) {
                                                        // Bumping a kind-38 vehicle gives it 60 more units
                                                        // of boost, during which its updateAI marks the
                                                        // cells it passes.
                                                        vehicles[i].boostTime += 60;
                                                        vehicles[i].boostStart = GameCanvas.elapsedUnits(1);
                                                    }
                                                }
                                            }

                                            // Every overlap blocks the step, whether or not a side
                                            // effect applied.
                                            return false;
                                        }
                                    }
                                }

                                // collision with the map
                                int left = (x - offsetX[frame] + 5) / CELL,
                                        right = (x + tileW[frame] - offsetX[frame]) / CELL;

                                // probe a row near the top and one near the bottom of the vehicle
                                for (int probeY = y + 4; probeY < y + CELL; probeY += 15) {
                                    // The probes sit at y + 4 and y + 19, so each step checks the
                                    // tile row under the top and the row under the bottom of a
                                    // 20-pixel-high box; for y = 110 those are rows 5 and 6. The
                                    // columns run from 5 pixels inside the rear edge to the front
                                    // edge, so frame 37 at x = 100 covers columns 3 to 5.
                                    int top = probeY / CELL;
                                    // Points at or above the map's top edge, or at or below its
                                    // bottom edge, block the step.
                                    if (probeY <= 0 || probeY >= mapRows * CELL) {
                                        return false;
                                    }

                                    for (int c = left; c <= right; c++) {
                                        // In column 0 the step is blocked if the rear edge, x -
                                        // offsetX, would go left of the map.
                                        if (c == 0) {
                                            if (x < offsetX[frame]) {
                                                return false;
                                            }
                                        } else if (c < 0) {
                                            // Only the first column of the span may be negative;
                                            // any later negative column blocks.
                                            if (c < left + 1) {
                                                continue;
                                            }
                                            return false;
                                        }

                                        // The last column and anything past it are never looked up
                                        // in tileGrid. Once the span's first column is mapCols - 2
                                        // or beyond, the step is allowed at once without checking
                                        // the rest. With mapCols 100, column 99 with a first
                                        // column of 98 returns true, while a first column of 97
                                        // just skips it.
                                        if (c >= mapCols - 1) {
                                            if (c <= left + 1) {
                                                return true;
                                            }
                                        } else {
                                            // Only the tile kind decides here; the vehicle-slot
                                            // and mark bytes are ignored.
                                            int v = tileGrid[top][c],
                                                    a = getBits(v, 8, 0);
                                            // Kinds below 8 and kind 33 never block. Kinds 8, 16
                                            // to 19, 32 and 34 block depending on position, as
                                            // tested below.
                                            if (a < 8 || a == 33) {
                                                // passable tile
                                            } else if (a == 8) {

                                                // Kind 8 blocks only while y + 10 is above the
                                                // cell's bottom, which means y < 110 for row 5. Then
                                                // it always blocks in the front column, stopping
                                                // taxis dead. In the first column it blocks only if
                                                // the rear edge is less than 5 pixels right of the
                                                // cell's left side, and in any middle column it
                                                // always blocks.
                                                if (y + 10 < (top + 1) * CELL) {
                                                    if (c == right) {
                                                        if (kind == 35 || kind == 36) {
                                                            speed = 0;
                                                        }
                                                        return false;
                                                    } else if (c == left) {
                                                        if (x - offsetX[frame]
                                                                < c * CELL + 5) {
                                                            return false;
                                                        }
                                                    } else {
                                                        return false;
                                                    }
                                                }
                                            } else if (a == 17 && c == right) {
                                                // Kind 17 in the front column forms a staircase. It
                                                // blocks when the front edge reaches 10 pixels into
                                                // the cell. It also blocks when the bottom, y + 19,
                                                // is lower than the cell top plus 3, 6 or 8 while
                                                // the front edge is 6 to 9, 3 to 5 or under 3 pixels
                                                // in. The deeper the front edge goes, the higher the
                                                // vehicle must be to pass.
                                                if (x + tileW[frame] - offsetX[frame]
                                                        >= c * CELL + 10
                                                        || (x + tileW[frame] - offsetX[frame]
                                                        >= c * CELL + 6
                                                        && x + tileW[frame] - offsetX[frame]
                                                        < c * CELL + 10
                                                        && y + CELL - 1 > top * CELL + 3)
                                                        || (x + tileW[frame] - offsetX[frame]
                                                        >= c * CELL + 3
                                                        && x + tileW[frame] - offsetX[frame]
                                                        < c * CELL + 6
                                                        && y + CELL - 1 > top * CELL + 6)
                                                        || (x + tileW[frame] - offsetX[frame]
                                                        < c * CELL + 3
                                                        && y + CELL - 1 > top * CELL + 8)) {
                                                    return false;
                                                }
                                            } else if (a == 19 && c == right) {
                                                // Kind 19 in the front column blocks from 5 pixels
                                                // into the cell on, or nearer the cell's left side
                                                // when the bottom is more than 8 below the cell top.
                                                if (x + tileW[frame] - offsetX[frame]
                                                        >= c * CELL + 5
                                                        || (x + tileW[frame] - offsetX[frame]
                                                        < c * CELL + 5
                                                        && y + CELL - 1 > top * CELL + 8)) {
                                                    return false;
                                                }
                                            } else if (a == 18 && c == right) {
                                                // Kind 18 in the front column uses the same
                                                // staircase as kind 17, except that the full block
                                                // starts at 9 pixels in instead of 10.
                                                if (x + tileW[frame] - offsetX[frame]
                                                        >= c * CELL + 9
                                                        || (x + tileW[frame] - offsetX[frame]
                                                        >= c * CELL + 6
                                                        && x + tileW[frame] - offsetX[frame]
                                                        < c * CELL + 9
                                                        && y + CELL - 1 > top * CELL + 3)
                                                        || (x + tileW[frame] - offsetX[frame]
                                                        >= c * CELL + 3
                                                        && x + tileW[frame] - offsetX[frame]
                                                        < c * CELL + 6
                                                        && y + CELL - 1 > top * CELL + 6)
                                                        || (x + tileW[frame] - offsetX[frame]
                                                        < c * CELL + 3
                                                        && y + CELL - 1 > top * CELL + 8)) {
                                                    return false;
                                                }
                                            } else if (a == 18 && c == left) {
                                                // Kind 18 in the first column uses the mirrored
                                                // staircase, measured inward from the cell's right
                                                // side R = (c + 1) * 20. A rear edge more than 9
                                                // pixels inside R blocks, and closer to R the bottom
                                                // limits of cell top plus 3, 6 and 8 apply.
                                                if (x - offsetX[frame]
                                                        < (c + 1) * CELL - 9
                                                        || (x - offsetX[frame]
                                                        < (c + 1) * CELL - 6
                                                        && x - offsetX[frame]
                                                        >= (c + 1) * CELL - 9
                                                        && y + CELL - 1 > top * CELL + 3)
                                                        || (x - offsetX[frame]
                                                        < (c + 1) * CELL - 3
                                                        && x - offsetX[frame]
                                                        < (c + 1) * CELL - 6
                                                        && y + CELL - 1 > top * CELL + 6)
                                                        || (x - offsetX[frame]
                                                        >= (c + 1) * CELL - 3
                                                        && y + CELL - 1 > top * CELL + 8)) {
                                                    return false;
                                                }
                                            } else if (a == 16 && c == right) {
                                                // Kind 16 in the front column uses a staircase at 8,
                                                // 6 and 3 pixels into the cell with bottom limits of
                                                // cell top plus 1, 2 and 3, so only a vehicle near
                                                // the cell top passes.
                                                if (x + tileW[frame] - offsetX[frame]
                                                        >= c * CELL + 8
                                                        || (x + tileW[frame] - offsetX[frame]
                                                        >= c * CELL + 6
                                                        && x + tileW[frame] - offsetX[frame]
                                                        < c * CELL + 8
                                                        && y + CELL - 1 > top * CELL + 1)
                                                        || (x + tileW[frame] - offsetX[frame]
                                                        >= c * CELL + 3
                                                        && x + tileW[frame] - offsetX[frame]
                                                        < c * CELL + 6
                                                        && y + CELL - 1 > top * CELL + 2)
                                                        || (x + tileW[frame] - offsetX[frame]
                                                        < c * CELL + 3
                                                        && y + CELL - 1 > top * CELL + 3)) {
                                                    return false;
                                                }
                                            } else if (a == 16 && c == left) {
                                                // Kind 16 in the first column mirrors the front
                                                // case, measured from the cell's right side with the
                                                // same 8, 6 and 3 pixel steps.
                                                if (x - offsetX[frame]
                                                        < (c + 1) * CELL - 8
                                                        || (x - offsetX[frame]
                                                        < (c + 1) * CELL - 6
                                                        && x - offsetX[frame]
                                                        >= (c + 1) * CELL - 8
                                                        && y + CELL - 1 > top * CELL + 1)
                                                        || (x - offsetX[frame]
                                                        < (c + 1) * CELL - 3
                                                        && x - offsetX[frame]
                                                        < (c + 1) * CELL - 6
                                                        && y + CELL - 1 > top * CELL + 2)
                                                        || (x - offsetX[frame]
                                                        >= (c + 1) * CELL - 3
                                                        && y + CELL - 1 > top * CELL + 3)) {
                                                    return false;
                                                }
                                            } else if (a == 34 && c == right) {
                                                // Kind 34 in the front column uses a staircase at
                                                // 12, 8 and 3 pixels into the cell with bottom
                                                // limits of cell top plus 5, 10 and 16.
                                                if (x + tileW[frame] - offsetX[frame]
                                                        >= c * CELL + 12
                                                        || (x + tileW[frame] - offsetX[frame]
                                                        >= c * CELL + 8
                                                        && x + tileW[frame] - offsetX[frame]
                                                        < c * CELL + 12
                                                        && y + CELL - 1 > top * CELL + 5)
                                                        || (x + tileW[frame] - offsetX[frame]
                                                        >= c * CELL + 3
                                                        && x + tileW[frame] - offsetX[frame]
                                                        < c * CELL + 8
                                                        && y + CELL - 1 > top * CELL + 10)
                                                        || (x + tileW[frame] - offsetX[frame]
                                                        < c * CELL + 3
                                                        && y + CELL - 1 > top * CELL + 16)) {
                                                    return false;
                                                }
                                            } else if (a == 34 && c == left && y + CELL - 1 < top * CELL + 9) {
                                                // Kind 34 in the first column is split by height.
                                                // When the bottom is above cell top + 9, it blocks a
                                                // rear edge 7 or more pixels left of the cell's
                                                // right side, or 5 to 6 pixels left of it when the
                                                // bottom is below cell top + 7.
                                                if (x - offsetX[frame]
                                                        <= (c + 1) * CELL - 7
                                                        || ((x - offsetX[frame]
                                                        > (c + 1) * CELL - 7)
                                                        && x - offsetX[frame]
                                                        <= (c + 1) * CELL - 5
                                                        && y + CELL - 1 > top * CELL + 7)) {
                                                    return false;
                                                }
                                            } else if (a == 34 && c == left && y + 4 >= top * CELL + 6) {
                                                // When the top probe y + 4 is at or below cell top +
                                                // 6, kind 34 blocks a rear edge 12 or more pixels
                                                // left of the cell's right side, or 7 to 11 pixels
                                                // left of it when y + 4 is above cell top + 10.
                                                if (x - offsetX[frame]
                                                        <= (c + 1) * CELL - 12
                                                        || (x - offsetX[frame]
                                                        > (c + 1) * CELL - 12
                                                        && x - offsetX[frame]
                                                        <= (c + 1) * CELL - 7
                                                        && y + 4 < top * CELL + 10)) {
                                                    return false;
                                                }
                                            } else if (a == 32) {
                                                // Kind 32 blocks by overlap with its 20-pixel height
                                                // (tileH[32] / 2 = 10, tileH[32] / 12 = 1). Going
                                                // up, it blocks while y is in the cell's top half.
                                                // Going down, it blocks while the bottom y +
                                                // tileH[frame] lies within the cell past its first
                                                // pixel. Going straight with a 19-pixel frame, it
                                                // blocks while y is between 18 pixels above the cell
                                                // top and its middle.
                                                if ((move == actTurnLeft
                                                        && y < top * CELL + tileH[32] / 2
                                                        && y > top * CELL)
                                                        || (move == actTurnRight
                                                        && y + tileH[frame] >= top * CELL + tileH[32] / 12
                                                        && y + tileH[frame] < top * CELL + tileH[32])
                                                        || (move == actNone
                                                        && y < top * CELL + tileH[32] / 2
                                                        && y > top * CELL - Math.abs(tileH[frame] - tileH[32] / 12))) {
                                                    return false;
                                                }
                                            } else {
                                                // Kinds 9 to 15 and 20 to 31 block outright, as do
                                                // kinds 16 to 19 and 34 in columns or heights the
                                                // branches above do not cover.
                                                return false;
                                            }
                                        }
                                    }
                                }
                                // Reached only when neither probe row found a blocking cell.
                                return true;
                            }   // canMove()

                            // bearing: 1 along the road, 2 up, 3 down
                            public final boolean tryMove(int bearing) {
                                // Saved before the attempt, so a failed step leaves prev equal to
                                // the current position.
                                prevX = this.posX;
                                prevY = this.posY;
                                int nextX = this.posX,
                                        nextY = this.posY;
                                if (bearing == 1) {
                                    // Forward steps go 2 pixels in the direction of speed's sign,
                                    // toward smaller x when speed is 0 or below.
                                    nextX = this.posX + 2 * ((speed > 0) ? 1 : -1);
                                } else if (bearing == 2) {
                                    nextY = this.posY - 2;
                                } else if (bearing == 3) {
                                    nextY = this.posY + 2;
                                }
                                if (canMove(nextX, nextY)) {
                                    // The old cell's slot byte is cleared before the position
                                    // changes, and the new cell is marked after.
                                    unmark();

                                    this.posX = nextX;
                                    this.posY = nextY;
                                    mark();
                                    // A successful forward step ends any detour.
                                    if (bearing == 1) {
                                        turn = 0;

                                    }
                                    // The ground read below uses the cell under the vehicle's
                                    // bottom pixel, row (posY + 19) / 20, in column posX / 20.
                                    if (this.posX / CELL >= 0
                                            && this.posX / CELL < mapCols
                                            && (this.posY + 5) / CELL >= 0
                                            && (this.posY + 5) / CELL < mapRows) {

                                        int v = tileGrid[(this.posY + CELL - 1) / CELL][this.posX / CELL],
                                                a = getBits(v, 8, 0),
                                                b = getBits(v, 8, 16);

                                        // Kinds 1 and 33 and the boost mark (2 in bits 16 to 23)
                                        // are slow ground. Entering it costs 3 speed toward 0
                                        // once, and each step onto a boost mark adds 60 units to
                                        // fuelTime, starting its clock if none was running.
                                        if (a == 1 || b == 2 || a == 33) {
                                            // slow ground
                                            if (!grounded) {
                                                grounded = true;
                                                if (speed > 0) {
                                                    brake(3);
                                                } else if (speed < 0) {
                                                    accelerate(3);
                                                }
                                            }
                                            if (b == 2) {
                                                if (fuelTime == 0) {
                                                    fuelStart = GameCanvas.elapsedUnits(1);
                                                }
                                                fuelTime += 60;
                                            }
                                        } else if (a == 3) {
                                            // Back on kind 3, the road laid under every vehicle
                                            // start, the speed comes back once, but only after
                                            // fuelTime has run out.
                                            if (grounded && fuelTime == 0) {
                                                grounded = false;
                                                if (speed > 0) {
                                                    accelerate(3);
                                                } else if (speed < 0) {
                                                    brake(3);
                                                }
                                            }
                                        }
                                    }
                                    return true;
                                } else {
                                    // The player never gets a detour. A computer vehicle blocked
                                    // ahead with no detour set takes one from
                                    // GameCanvas.randomInt(2) + 1, and one blocked sideways
                                    // switches to the other direction.
                                    if (kind != 35) {
                                        if (bearing == 1) {
                                            if (turn == 0) {
                                                turn = GameCanvas.randomInt(2) + 1;
                                            }
                                        } else if (bearing == 2 || bearing == 3) {
                                            if (turn == 1) {
                                                turn = 2;
                                            } else if (turn == 2) {
                                                turn = 1;
                                            }
                                        }
                                    }
                                    return false;
                                }
                            }    // tryMove()

                            // Chooses move for computer vehicles before update applies it. Kinds
                            // 37 to 39 keep driving and wrap around, and kind 38 also leaves
                            // marked cells while boosted. The rival taxi, kind 36, steers toward
                            // platforms and stops where it has a passenger to take or drop.
                            public final void updateAI() {
                                if (kind == 35) {
                                    return;
                                }
                                if (kind == 35 + 2
                                        || kind == 35 + 3 || kind == 35 + 4) {
                                    if (kind == 35 + 3) {
                                        // While boosted, kind 38 writes 2 into bits 16 to 23 of
                                        // the cell under its rear edge at mid height. tryMove then
                                        // slows any vehicle that steps onto that cell.
                                        if (boostTime > 0) {
                                            int bx = (posX - offsetX[frame]) / CELL,
                                                    by = (posY + CELL / 2) / CELL;

                                            // With posX 300, frame 43 (offsetX 28) and posY 90,
                                            // this marks column 13, row 5.
                                            int x = tileGrid[by][bx];
                                            tileGrid[by][bx] = setBits(x, 2, 8, 16);

                                        }
                                        // The boost lasts boostTime units from boostStart.
                                        if (GameCanvas.elapsedUnits(1) - boostStart >= boostTime && boostTime > 0) {
                                            boostTime = 0;
                                        }

                                    }

                                    // prev equals the position only after a failed step, so a
                                    // stuck vehicle makes its detour direction the move.
                                    if (prevX == this.posX && prevY == this.posY) {
                                        if (turn == 1) {
                                            move = actTurnLeft;
                                        } else if (turn == 2) {
                                            move = actTurnRight;
                                        }
                                    }
                                    // A stopped vehicle gets going again, since speed 0 makes no
                                    // forward steps.
                                    if (speed == 0) {
                                        accelerate(3);
                                    }
                                    if (speed > 18) {
                                        speed = 18;
                                    }
                                    // A vehicle at the map's right end, or more than a screen
                                    // width behind the view, is moved back to the map's left edge
                                    // with its rear edge 2 pixels in. Frame 41 has offsetX 28, so
                                    // posX becomes -26, which mark treats as off the map.
                                    if (posX >= CELL * mapCols - 1
                                            || posX < camX - SW) {
                                        unmark();
                                        posX = (-offsetX[frame]) + 2;
                                        mark();
                                    }
                                }
                                // rival taxi
                                if (kind == 35 + 1) {
                                    // Every platform is tested in turn and each may set move, so a
                                    // later platform can overwrite what an earlier one chose.
                                    for (int i = 0; i < platformX.length; i++) {
                                        if (posX + tileW[frame]
                                                - offsetX[frame]
                                                >= platformX[i] - 5
                                                && posX + tileW[frame]
                                                - offsetX[frame]
                                                <= platformX[i] + 5
                                                && posY
                                                + 5
                                                - platformY[i]
                                                >= tileH[24 + i % 2]
                                                && posY
                                                + 5
                                                - platformY[i]
                                                < tileH[24 + i % 2]
                                                + tileH[8] / 2) {
                                            // At a platform with a stop to make (empty at a
                                            // pickup, or loaded at a drop-off), the rival brakes
                                            // if moving forward or accelerates toward 0 if
                                            // reversing. If already stopped with nothing to do
                                            // there, it drives off.
                                            if (speed > 0) {
                                                if ((i % 2 == 0 && goods == 0)
                                                        || (i % 2 == 1 && goods != 0)) {
                                                    move = actBrake;
                                                }
                                            } else if (speed < 0) {
                                                if ((i % 2 == 0 && goods == 0)
                                                        || (i % 2 == 1 && goods != 0)) {
                                                    move = actAccelerate;
                                                }
                                            } else if ((i % 2 == 0 && goods != 0)
                                                    || (i % 2 == 1 && goods == 0)) {
                                                move = actAccelerate;
                                            }

                                        } else if (posX
                                                + tileW[frame]
                                                - offsetX[frame]
                                                < platformX[i] - 5
                                                && posX
                                                + tileW[frame]
                                                - offsetX[frame]
                                                > platformX[i]
                                                - SW) {
                                            // When approaching a platform, from SW to 5 pixels
                                            // before it, the rival moves down if y + 5 is above
                                            // the platform's lane and up if below it. The lane
                                            // runs from platformY + 20 to platformY + 32.
                                            if (posY
                                                + 5
                                                < platformY[i]
                                                + tileH[24 + i
                                                % 2]) {
                                                move = actTurnRight;
                                            } else if (posY
                                                    + 5
                                                    > platformY[i]
                                                    + tileH[24
                                                    + i
                                                    % 2]
                                                    + tileH[8]
                                                    / 2) {
                                                move = actTurnLeft;
                                            }
                                        } else {
                                            // Away from platforms, each later draw from
                                            // GameCanvas.randomInt overwrites the earlier ones, so
                                            // an accelerate draw wins over a turn. randomInt(2) +
                                            // 3 lands on actTurnLeft (3) or actTurnRight (4) for a
                                            // result of 0 or 1.
                                            if (GameCanvas.randomInt(100) < 50) {
                                                move = actNone;
                                            }
                                            if (GameCanvas.randomInt(100) < 20) {
                                                move = GameCanvas.randomInt(2) + 3;
                                            }
                                            if (GameCanvas.randomInt(100) < 50) {
                                                move = actAccelerate;
                                            }
                                        }
                                    }
                                    // Being stuck overrides the platform choices with the detour
                                    // direction.
                                    if (prevX == this.posX && prevY == this.posY) {
                                        if (turn == 1) {
                                            move = actTurnLeft;
                                            return;
                                        } else if (turn == 2) {
                                            move = actTurnRight;
                                            return;
                                        }

                                    }

                                    return;
                                }
                            }     // updateAI()

                            public final void paint() {
                                // packedFrame holds a base frame in its top byte and an offset in
                                // the next byte. Adding packedFrame >> 24 to packedFrame >> 16 and
                                // keeping the low byte gives their sum, so (37 << 24) + (2 << 16)
                                // paints frame 39. The local which switches between that frame
                                // and the next one, showing the first for 3 of every 5 ticks.
                                int frame = ((packedFrame >> 24) + (packedFrame >> 16)) & 0xFF,
                                        which = (GameCanvas.elapsedUnits(10) % 5 < 3) ? 0 : 1;

                                // The frame tables place the sprite's left edge offsetX pixels
                                // left of the vehicle's screen point.
                                drawArrayImage(frame + which,
                                        toScreenX(this.posX),
                                        toScreenY(this.posY));

                                // fine marker
                                if (fined) {
                                    // The marker frames carry their own offsets (-10 across, 11
                                    // down), so for frame 37 the marker's left edge lands at
                                    // screen x - 28 + 10 and its top at screen y + 2.
                                    drawArrayImage(57 + which, toScreenX(this.posX)
                                            - offsetX[frame + which],
                                            toScreenY(this.posY) + 13);
                                }
                            }
                        };
                        // Traffic starts at the cell's top-left pixel with speed 15, above the 12
                        // or 13 that accelerate allows. updateAI only clips speeds above 18.
                        vehicles[cnt].place(sk, toPixelX(c),
                                toPixelY(r), cnt, 15);
                        cnt++;
                    }
                }
            }     // for c
        }

        // initStage stores this result in loaded.
        return true;
    }

    /**
     * Opens the race art for slots 1 to 5 that is not already loaded, keeping what is there. An
     * IOException stops the loop, leaving later slots null, and is reported only in debug mode.
     */
    public static final void loadImages() {
        try {
            for (int i = 1; i < 6; i++) {
                
                if (images[i] == null) {
                    images[i] = Image.createImage("/" + imageNames[i]);
                }

            }

        } catch (IOException e) {
            if (CrazyTaxiMIDlet.debugMode) {
                GameCanvas.assertTrue(false, "load game pic");
            }
        }

        // loaded is left alone: releaseStage clears it and initStage sets it, so a stage kept
        // over the help screen still paints.
        won = false;

    }

    /**
     * Builds a stage for play. It resets the notices and intro timing, loads the map and adds the
     * two taxis unless startMode is 3, and then fits the camera. loadImages is a separate call,
     * and the race only paints once that has filled the image slots.
     */
    public static final void initStage(int startMode) {
        confirmExit = false;
        queueState = 0;

        // Three seconds of intro hold are taken off raceTime.
        initialDelay = 3;
        cursorX = 0;
        // cursorY starts at -28, the x of the rival's car in the intro scene, and updateState
        // raises it to 0 when that car starts to move.
        cursorY = -1 * offsetX[39];


        // startMode 1 plays the intro scene and resets level and score. 3 goes to the pause
        // menu without reloading. Anything else starts the race at once.
        if (startMode == 1) {

            GameCanvas.subState = 4;
            level = 0;
            score = 0;
        } else if (startMode == 3) {
            GameCanvas.subState = 2;
        } else {
            GameCanvas.subState = 1;
        }
        // Mode 3 keeps the loaded map and vehicles as they are.
        if (startMode != 3) {
            raceTime = 0;
            resumeTime = 0;
            // loadStage must come first, because it creates the vehicles array and the tileGrid
            // that place marks into.
            loaded = loadStage();
            for (int i = 1; i <= 2; i++) {
                // Slots 1 and 2 get the same vehicle code as the map traffic in loadStage.
                vehicles[i] = new Vehicle() {

                    // Works as in loadStage's vehicles. It is called below with kind 35 or 36,
                    // giving frames 37 or 39.
                    public final void place(int kind, int x, int y, int s, int v) {
                        this.kind = kind;
                        this.posX = x;
                        this.posY = y;
                        this.slot = s;
                        this.speed = v;
                        frame = 2 + 35 + (kind - 35) * 2;
                        mark();
                        packedFrame = (frame << 24) + (0 << 16);
                        prevX = this.posX;
                        prevY = this.posY;
                        deliveries = 0;
                        finishScore = 0;
                        turn = 0;
                    }

                    // writes this vehicle's slot into the tile it stands on
                    public final void mark() {
                        if (posX / CELL < 0
                                || posX / CELL >= mapCols
                                || (posY) / CELL < 0
                                || (posY) / CELL >= mapRows) {
                        } else {
                            int a = tileGrid[(posY) / CELL][(posX) / CELL];
                            a = setBits(a, slot, 8, 8);
                            tileGrid[(posY) / CELL][(posX) / CELL] = a;
                        }
                    }

                    // clears the vehicle slot from the tile it stands on
                    public final void unmark() {
                        if (posX / CELL < 0
                                || posX / CELL >= mapCols
                                || (posY) / CELL < 0
                                || (posY) / CELL >= mapRows) {
                        } else {
                            int a = tileGrid[(posY) / CELL][(posX) / CELL];
                            a = setBits(a, 0, 8, 8);
                            tileGrid[(posY) / CELL][(posX) / CELL] = a;
                        }
                    }

                    public int turn;
                    public boolean grounded = false;
                    public int slot;
                    public int prevX;
                    public int prevY;
                    public int fuelTime = 0, fuelStart = 0;
                    public int fine = 0, fineStart = 0;

                    public final void accelerate(int dv) {
                        speed += dv;
                        if (kind == 35) {
                            if (speed > 22) {
                                speed = 22;
                            }
                        } else if (speed > 3 * (8 + level) / 2) {
                            speed = 3 * (8 + level) / 2;
                        }
                    }

                    public final void brake(int dv) {
                        speed -= dv;
                        if (speed < -9) {
                            speed = -9;
                        }
                    }

                    // Uses the same tick order as the traffic vehicles. For the player's kind 35,
                    // updateAI is skipped, so move comes from outside this class.
                    public final void update() {
                        if (!started) {
                            started = true;
                        }
                        if (kind != 35) {
                            updateAI();
                        }
                        if (move == actAccelerate) {
                            accelerate(3);
                        } else if (move == actBrake) {
                            brake(3);
                        } else if (move == actTurnLeft) {
                            int i = 0;

                            while (i < ((kind == 35) ? 2 : 3)
                                    && tryMove(2)) {
                                i++;
                            }
                        } else if (move == actTurnRight) {
                            int i = 0;

                            while (i < ((kind == 35) ? 2 : 3)
                                    && tryMove(3)) {
                                i++;
                            }
                        }
                        if (move != actNone) {
                            move = actNone;
                        }

                        // drive along the road
                        for (int i = 0;
                                i < Math.abs(speed) / 2
                                && tryMove(1);
                                i++) {
                        }

                        if (GameCanvas.elapsedUnits(1) - fuelStart >= fuelTime
                                && fuelTime > 0) {
                            fuelTime = 0;
                        }

                        if (GameCanvas.elapsedUnits(1) - fineStart >= fine && fine > 0) {
                            fine = 0;
                            fined = false;
                        }

                        checkPlatform();

                        if (posX / CELL - (mapCols - 1) >= 0 && finishScore == 0) {
                            finishScore = scoreFor(timeLimit - raceTime, deliveries);
                        }

                        packedFrame = (37 << 24) + ((kind - 35) * 2 << 16);

                    }

                    // picks up or drops off passengers at the platforms
                    public final void checkPlatform() {

                        if (speed > 0) {
                            if (kind == 35) {
                                queueState = 0;
                            }
                            return;
                        }

                        if (kind != 35 && kind != 36) {
                            return;
                        }


                        // Uses the same platform zone as for traffic: front edge within 5 pixels
                        // of platformX, and posY + 5 - platformY in [20, 32).
                        for (int i = 0; i < platformX.length; i++) {
                            if (posX + tileW[frame] - offsetX[frame]
                                    >= platformX[i] - 5
                                    && posX + tileW[frame] - offsetX[frame]
                                    <= platformX[i] + 5
                                    && posY + 5 - platformY[i]
                                    >= tileH[24 + i % 2]
                                    && posY + 5 - platformY[i]
                                    < tileH[24 + i % 2] + tileH[8] / 2) {

                                if (i % 2 == 0) {

                                    if (goods == 0) {
                                        goodsIndex = i / 2;
                                        goods = goodsKind[goodsIndex];
                                        if (kind == 35) {
                                            GameCanvas.subState = 5;
                                            cursorX = platformX[i] - 54;
                                            cursorY = platformY[i] + 5;
                                            return;
                                        }
                                    } else if (GameCanvas.subState == 1 && kind == 35) {
                                        queueState = 1;
                                        return;
                                    }

                                } else {
                                    if (goods != 0) {

                                        goods = 0;
                                        deliveries++;

                                        if (kind == 35) {
                                            GameCanvas.subState = 5;
                                            cursorX = posX
                                                    - offsetX[35 + 2]
                                                    - tileW[35 + 12 + goodsKind[goodsIndex] - 1];
                                            cursorY = posY + 1;
                                        }

                                        return;

                                    }

                                    if (GameCanvas.subState == 1 && kind == 35) {
                                        queueState = 2;
                                        return;
                                    }
                                }
                            } else {
                                queueState = 0;

                            }


                        }


                    }

                    // Uses the same collision rules as the traffic vehicles. The vehicle scan
                    // covers every slot, so the two taxis block each other as well as the traffic.
                    public final boolean canMove(int x, int y) {

                        // collision with other vehicles
                        for (int i = 1; i < vehicles.length; i++) {
                            if (i != slot && vehicles[i] != null) {
                                int t = x + (tileW[frame] - offsetX[frame]),
                                        t2 = vehicles[i].posX
                                        + (tileW[vehicles[i].frame]
                                        - offsetX[vehicles[i].frame]),
                                        s = tileW[frame];
                                if (t > t2 - tileW[vehicles[i].frame]
                                        && t < t2 + s
                                        && ((move == actTurnLeft
                                        && y < vehicles[i].posY
                                        + tileH[vehicles[i].frame] * 4 / 5
                                        && y > vehicles[i].posY)
                                        || (move == actTurnRight
                                        && y + tileH[frame]
                                        > vehicles[i].posY
                                        + tileH[vehicles[i].frame] / 5
                                        && y + tileH[frame]
                                        < vehicles[i].posY
                                        + tileH[vehicles[i].frame])
                                        || (move == actNone
                                        && y < vehicles[i].posY
                                        + tileH[vehicles[i].frame] * 5 / 6
                                        && y > vehicles[i].posY - tileH[frame] * 5 / 6))) {
                                    if (kind == 35 || kind == 36) {
                                        if (speed > 0) {
                                            brake(3);
                                        } else if (speed < 0) {
                                            accelerate(3);
                                        }


                                        if (vehicles[i].kind != 35
                                                && vehicles[i].kind != 36 && vehicles[i].kind != 39) {
                                            if (vehicles[i].kind == 37) {
                                                if (goods == 3) {

                                                    goods = 0;
                                                    fine += 3000;
                                                    fineStart = GameCanvas.elapsedUnits(1);
                                                    fined = true;
                                                }
                                            } else if (vehicles[i].kind == 38) {
                                                vehicles[i].boostTime += 60;
                                                vehicles[i].boostStart = GameCanvas.elapsedUnits(1);
                                            }
                                        }
                                    }

                                    return false;
                                }
                            }
                        }

                        // collision with the map
                        int left = (x - offsetX[frame] + 5) / CELL,
                                right = (x + tileW[frame] - offsetX[frame]) / CELL;

                        // probe a row near the top and one near the bottom of the vehicle
                        for (int probeY = y + 4; probeY < y + CELL; probeY += 15) {
                            int top = probeY / CELL;
                            if (probeY <= 0 || probeY >= mapRows * CELL) {
                                return false;
                            }

                            for (int c = left; c <= right; c++) {
                                if (c == 0) {
                                    if (x < offsetX[frame]) {
                                        return false;
                                    }
                                } else if (c < 0) {
                                    if (c < left + 1) {
                                        continue;
                                    }
                                    return false;
                                }

                                if (c >= mapCols - 1) {
                                    if (c <= left + 1) {
                                        return true;
                                    }
                                } else {
                                    int v = tileGrid[top][c],
                                            a = getBits(v, 8, 0);
                                    if (a < 8 || a == 33) {
                                        // passable tile
                                    } else if (a == 8) {

                                        if (y + 10 < (top + 1) * CELL) {
                                            if (c == right) {
                                                if (kind == 35 || kind == 36) {
                                                    speed = 0;
                                                }
                                                return false;
                                            } else if (c == left) {
                                                if (x - offsetX[frame]
                                                        < c * CELL + 5) {
                                                    return false;
                                                }
                                            } else {
                                                return false;
                                            }
                                        }
                                    } else if (a == 17 && c == right) {
                                        if (x + tileW[frame] - offsetX[frame]
                                                >= c * CELL + 10
                                                || (x + tileW[frame] - offsetX[frame]
                                                >= c * CELL + 6
                                                && x + tileW[frame] - offsetX[frame]
                                                < c * CELL + 10
                                                && y + CELL - 1 > top * CELL + 3)
                                                || (x + tileW[frame] - offsetX[frame]
                                                >= c * CELL + 3
                                                && x + tileW[frame] - offsetX[frame]
                                                < c * CELL + 6
                                                && y + CELL - 1 > top * CELL + 6)
                                                || (x + tileW[frame] - offsetX[frame]
                                                < c * CELL + 3
                                                && y + CELL - 1 > top * CELL + 8)) {
                                            return false;
                                        }
                                    } else if (a == 19 && c == right) {
                                        if (x + tileW[frame] - offsetX[frame]
                                                >= c * CELL + 5
                                                || (x + tileW[frame] - offsetX[frame]
                                                < c * CELL + 5
                                                && y + CELL - 1 > top * CELL + 8)) {
                                            return false;
                                        }
                                    } else if (a == 18 && c == right) {
                                        if (x + tileW[frame] - offsetX[frame]
                                                >= c * CELL + 9
                                                || (x + tileW[frame] - offsetX[frame]
                                                >= c * CELL + 6
                                                && x + tileW[frame] - offsetX[frame]
                                                < c * CELL + 9
                                                && y + CELL - 1 > top * CELL + 3)
                                                || (x + tileW[frame] - offsetX[frame]
                                                >= c * CELL + 3
                                                && x + tileW[frame] - offsetX[frame]
                                                < c * CELL + 6
                                                && y + CELL - 1 > top * CELL + 6)
                                                || (x + tileW[frame] - offsetX[frame]
                                                < c * CELL + 3
                                                && y + CELL - 1 > top * CELL + 8)) {
                                            return false;
                                        }
                                    } else if (a == 18 && c == left) {
                                        if (x - offsetX[frame]
                                                < (c + 1) * CELL - 9
                                                || (x - offsetX[frame]
                                                < (c + 1) * CELL - 6
                                                && x - offsetX[frame]
                                                >= (c + 1) * CELL - 9
                                                && y + CELL - 1 > top * CELL + 3)
                                                || (x - offsetX[frame]
                                                < (c + 1) * CELL - 3
                                                && x - offsetX[frame]
                                                < (c + 1) * CELL - 6
                                                && y + CELL - 1 > top * CELL + 6)
                                                || (x - offsetX[frame]
                                                >= (c + 1) * CELL - 3
                                                && y + CELL - 1 > top * CELL + 8)) {
                                            return false;
                                        }
                                    } else if (a == 16 && c == right) {
                                        if (x + tileW[frame] - offsetX[frame]
                                                >= c * CELL + 8
                                                || (x + tileW[frame] - offsetX[frame]
                                                >= c * CELL + 6
                                                && x + tileW[frame] - offsetX[frame]
                                                < c * CELL + 8
                                                && y + CELL - 1 > top * CELL + 1)
                                                || (x + tileW[frame] - offsetX[frame]
                                                >= c * CELL + 3
                                                && x + tileW[frame] - offsetX[frame]
                                                < c * CELL + 6
                                                && y + CELL - 1 > top * CELL + 2)
                                                || (x + tileW[frame] - offsetX[frame]
                                                < c * CELL + 3
                                                && y + CELL - 1 > top * CELL + 3)) {
                                            return false;
                                        }
                                    } else if (a == 16 && c == left) {
                                        if (x - offsetX[frame]
                                                < (c + 1) * CELL - 8
                                                || (x - offsetX[frame]
                                                < (c + 1) * CELL - 6
                                                && x - offsetX[frame]
                                                >= (c + 1) * CELL - 8
                                                && y + CELL - 1 > top * CELL + 1)
                                                || (x - offsetX[frame]
                                                < (c + 1) * CELL - 3
                                                && x - offsetX[frame]
                                                < (c + 1) * CELL - 6
                                                && y + CELL - 1 > top * CELL + 2)
                                                || (x - offsetX[frame]
                                                >= (c + 1) * CELL - 3
                                                && y + CELL - 1 > top * CELL + 3)) {
                                            return false;
                                        }
                                    } else if (a == 34 && c == right) {
                                        if (x + tileW[frame] - offsetX[frame]
                                                >= c * CELL + 12
                                                || (x + tileW[frame] - offsetX[frame]
                                                >= c * CELL + 8
                                                && x + tileW[frame] - offsetX[frame]
                                                < c * CELL + 12
                                                && y + CELL - 1 > top * CELL + 5)
                                                || (x + tileW[frame] - offsetX[frame]
                                                >= c * CELL + 3
                                                && x + tileW[frame] - offsetX[frame]
                                                < c * CELL + 8
                                                && y + CELL - 1 > top * CELL + 10)
                                                || (x + tileW[frame] - offsetX[frame]
                                                < c * CELL + 3
                                                && y + CELL - 1 > top * CELL + 16)) {
                                            return false;
                                        }
                                    } else if (a == 34 && c == left && y + CELL - 1 < top * CELL + 9) {
                                        if (x - offsetX[frame]
                                                <= (c + 1) * CELL - 7
                                                || ((x - offsetX[frame]
                                                > (c + 1) * CELL - 7)
                                                && x - offsetX[frame]
                                                <= (c + 1) * CELL - 5
                                                && y + CELL - 1 > top * CELL + 7)) {
                                            return false;
                                        }
                                    } else if (a == 34 && c == left && y + 4 >= top * CELL + 6) {
                                        if (x - offsetX[frame]
                                                <= (c + 1) * CELL - 12
                                                || (x - offsetX[frame]
                                                > (c + 1) * CELL - 12
                                                && x - offsetX[frame]
                                                <= (c + 1) * CELL - 7
                                                && y + 4 < top * CELL + 10)) {
                                            return false;
                                        }
                                    } else if (a == 32) {
                                        if ((move == actTurnLeft
                                                && y < top * CELL + tileH[32] / 2
                                                && y > top * CELL)
                                                || (move == actTurnRight
                                                && y + tileH[frame] >= top * CELL + tileH[32] / 12
                                                && y + tileH[frame] < top * CELL + tileH[32])
                                                || (move == actNone
                                                && y < top * CELL + tileH[32] / 2
                                                && y > top * CELL - Math.abs(tileH[frame] - tileH[32] / 12))) {
                                            return false;
                                        }
                                    } else {
                                        return false;
                                    }
                                }
                            }
                        }
                        return true;
                    }   // canMove()

                    // bearing: 1 along the road, 2 up, 3 down
                    public final boolean tryMove(int bearing) {
                        prevX = this.posX;
                        prevY = this.posY;
                        int nextX = this.posX,
                                nextY = this.posY;
                        if (bearing == 1) {
                            nextX = this.posX + 2 * ((speed > 0) ? 1 : -1);
                        } else if (bearing == 2) {
                            nextY = this.posY - 2;
                        } else if (bearing == 3) {
                            nextY = this.posY + 2;
                        }
                        // As for traffic, the slot byte moves only when canMove allows the step.
                        if (canMove(nextX, nextY)) {
                            unmark();

                            this.posX = nextX;
                            this.posY = nextY;
                            mark();
                            if (bearing == 1) {
                                turn = 0;

                            }
                            if (this.posX / CELL >= 0
                                    && this.posX / CELL < mapCols
                                    && (this.posY + 5) / CELL >= 0
                                    && (this.posY + 5) / CELL < mapRows) {

                                int v = tileGrid[(this.posY + CELL - 1) / CELL][this.posX / CELL],
                                        a = getBits(v, 8, 0),
                                        b = getBits(v, 8, 16);

                                if (a == 1 || b == 2 || a == 33) {
                                    // slow ground
                                    if (!grounded) {
                                        grounded = true;
                                        if (speed > 0) {
                                            brake(3);
                                        } else if (speed < 0) {
                                            accelerate(3);
                                        }
                                    }
                                    if (b == 2) {
                                        if (fuelTime == 0) {
                                            fuelStart = GameCanvas.elapsedUnits(1);
                                        }
                                        fuelTime += 60;
                                    }
                                } else if (a == 3) {
                                    if (grounded && fuelTime == 0) {
                                        grounded = false;
                                        if (speed > 0) {
                                            accelerate(3);
                                        } else if (speed < 0) {
                                            brake(3);
                                        }
                                    }
                                }
                            }
                            return true;
                        } else {
                            if (kind != 35) {
                                if (bearing == 1) {
                                    if (turn == 0) {
                                        turn = GameCanvas.randomInt(2) + 1;
                                    }
                                } else if (bearing == 2 || bearing == 3) {
                                    if (turn == 1) {
                                        turn = 2;
                                    } else if (turn == 2) {
                                        turn = 1;
                                    }
                                }
                            }
                            return false;
                        }
                    }    // tryMove()

                    // The player returns at once. The rival, kind 36, skips the branch for kinds
                    // 37 to 39 and runs the platform logic.
                    public final void updateAI() {
                        if (kind == 35) {
                            return;
                        }
                        if (kind == 35 + 2
                                || kind == 35 + 3 || kind == 35 + 4) {
                            if (kind == 35 + 3) {
                                if (boostTime > 0) {
                                    int bx = (posX - offsetX[frame]) / CELL,
                                            by = (posY + CELL / 2) / CELL;

                                    int x = tileGrid[by][bx];
                                    tileGrid[by][bx] = setBits(x, 2, 8, 16);

                                }
                                if (GameCanvas.elapsedUnits(1) - boostStart >= boostTime && boostTime > 0) {
                                    boostTime = 0;
                                }

                            }

                            if (prevX == this.posX && prevY == this.posY) {
                                if (turn == 1) {
                                    move = actTurnLeft;
                                } else if (turn == 2) {
                                    move = actTurnRight;
                                }
                            }
                            if (speed == 0) {
                                accelerate(3);
                            }
                            if (speed > 18) {
                                speed = 18;
                            }
                            if (posX >= CELL * mapCols - 1
                                    || posX < camX - SW) {
                                unmark();
                                posX = (-offsetX[frame]) + 2;
                                mark();
                            }
                        }
                        // rival taxi
                        if (kind == 35 + 1) {
                            for (int i = 0; i < platformX.length; i++) {
                                if (posX + tileW[frame]
                                        - offsetX[frame]
                                        >= platformX[i] - 5
                                        && posX + tileW[frame]
                                        - offsetX[frame]
                                        <= platformX[i] + 5
                                        && posY
                                        + 5
                                        - platformY[i]
                                        >= tileH[24 + i % 2]
                                        && posY
                                        + 5
                                        - platformY[i]
                                        < tileH[24 + i % 2]
                                        + tileH[8] / 2) {
                                    if (speed > 0) {
                                        if ((i % 2 == 0 && goods == 0)
                                                || (i % 2 == 1 && goods != 0)) {
                                            move = actBrake;
                                        }
                                    } else if (speed < 0) {
                                        if ((i % 2 == 0 && goods == 0)
                                                || (i % 2 == 1 && goods != 0)) {
                                            move = actAccelerate;
                                        }
                                    } else if ((i % 2 == 0 && goods != 0)
                                            || (i % 2 == 1 && goods == 0)) {
                                        move = actAccelerate;
                                    }

                                } else if (posX
                                        + tileW[frame]
                                        - offsetX[frame]
                                        < platformX[i] - 5
                                        && posX
                                        + tileW[frame]
                                        - offsetX[frame]
                                        > platformX[i]
                                        - SW) {
                                    if (posY
                                            + 5
                                            < platformY[i]
                                            + tileH[24 + i
                                            % 2]) {
                                        move = actTurnRight;
                                    } else if (posY
                                            + 5
                                            > platformY[i]
                                            + tileH[24
                                            + i
                                            % 2]
                                            + tileH[8]
                                            / 2) {
                                        move = actTurnLeft;
                                    }
                                } else {
                                    if (GameCanvas.randomInt(100) < 50) {
                                        move = actNone;
                                    }
                                    if (GameCanvas.randomInt(100) < 20) {
                                        move = GameCanvas.randomInt(2) + 3;
                                    }
                                    if (GameCanvas.randomInt(100) < 50) {
                                        move = actAccelerate;
                                    }
                                }
                            }
                            if (prevX == this.posX && prevY == this.posY) {
                                if (turn == 1) {
                                    move = actTurnLeft;
                                    return;
                                } else if (turn == 2) {
                                    move = actTurnRight;
                                    return;
                                }

                            }

                            return;
                        }
                    }     // updateAI()

                    // Drawn the same way as the traffic vehicles: the base frame plus offset from
                    // packedFrame, alternating with the next frame.
                    public final void paint() {
                        int frame = ((packedFrame >> 24) + (packedFrame >> 16)) & 0xFF,
                                which = (GameCanvas.elapsedUnits(10) % 5 < 3) ? 0 : 1;

                        drawArrayImage(frame + which,
                                toScreenX(this.posX),
                                toScreenY(this.posY));

                        // fine marker
                        if (fined) {
                            drawArrayImage(57 + which, toScreenX(this.posX)
                                    - offsetX[frame + which],
                                    toScreenY(this.posY) + 13);
                        }
                    }
                };

                // The player (kind 35, slot 1) starts at column 2, row 2, which is pixel (40, 40).
                // The rival (kind 36, slot 2) starts at (40, 80). Both start at speed 0.
                vehicles[i].place(35 + i - 1, toPixelX(2 + 0),
                        toPixelY(3 + (i % 2 == 0 ? 1 : -1)), i, 0);
            }
        }
        // Mode 2 loads the stage like a plain start and also resets level and score.
        if (startMode == 2) {
            level = 0;
            score = 0;
        }
        // The camera needs vehicles[1], so it is fitted after the taxis exist; in mode 3 the
        // existing player vehicle is used.
        updateCamera();
        GameCanvas.clearKeyFlags();
    }

    // lets go of the stage being left before the next one loads; the caller has already emptied
    // the vehicle slots, and the array itself stays for updateWait
    public static final void releaseStage() {
        loaded = false;
        // loaded goes false before the grid is dropped, so the painting methods return before
        // reading tileGrid.
        tileGrid = null;
        System.gc();
    }

    /**
     * Gives 10 points per second left and 150 per delivery, so 20 seconds and 2 deliveries give
     * 200 + 300 = 500. Negative time lowers the result.
     */
    public static final int scoreFor(int time, int deliveries) {
        return time * 10 + deliveries * 150;
    }

    /**
     * Stores value when it is at least the stored best, so a tie rewrites the record. The value is
     * split into three base-100 parts, one per byte, so 12345 becomes 1, 23 and 45.
     */
    public static final void saveHighScore(int value) {
        if (value < loadHighScore()) {
            return;
        }
        byte[] data = new byte[3];
        // The top part must fit in a signed byte, so values of 1,280,000 and up do not survive the
        // round trip.
        data[0] = (byte) (value / 10000);
        data[1] = (byte) (value % 10000 / 100);
        data[2] = (byte) (value % 10000 % 100);
        // Written under the same record name that loadHighScore reads.
        RecordStorage.saveRecord("最高分", data);
    }

    /**
     * Rebuilds the number from the three bytes, so 1, 23 and 45 give 10000 + 2300 + 45 = 12345.
     * With no record the best is 0.
     */
    public static final int loadHighScore() {
        byte[] data = RecordStorage.loadRecord("最高分", 3);
        if (data == null) {
            return 0;
        }
        return data[0] * 10000 + data[1] * 100 + data[2];
    }

    /**
     * Advances every vehicle in the band around the view, plus the two taxis wherever they are.
     * Others that fell behind, or started and got too far ahead, are parked at x = mapCols * 40,
     * well past the map's right end.
     */
    public static final void updateVehicles() {
        // Nothing moves during the first 3000 units, while the intro box shows, unless resumeTime
        // is set. drawIntro uses the same check.
        if (GameCanvas.elapsedUnits(1) < 3 * 1000 && resumeTime == 0) {
            return;
        }
        // Runs from the last slot down to 1, so the player's taxi moves last in each tick. Every
        // slot from 1 to the end is read without a null check, so the map must fill all the slots
        // loadStage sized.
        for (int i = vehicles.length - 1; i > 0; i--) {

            // For example, camX 400 and camRight 576 make the band 224 to 752.
            if (vehicles[i].posX >= camX - SW
                    && vehicles[i].posX <= camRight + SW
                    || vehicles[i].kind == 35
                    || vehicles[i].kind == 36) {
                vehicles[i].update();
            } else if (vehicles[i].posX < camX - SW
                    || (vehicles[i].started && vehicles[i].posX > camRight + SW)) {
                // The old cell is cleared before the jump, because the new x lies off the map and
                // is never marked.
                vehicles[i].unmark();
                vehicles[i].posX = mapCols * 2 * CELL;

            }
        }
    }

    /**
     * Advances one tick of whatever GameCanvas.subState shows. In the race (1) it handles time,
     * finish and vehicles, in the intro scene (4) the car slides, in the passenger animation (5)
     * the step count, and in the ending scene (6) its slides. The menu (2) and results (3) change
     * nothing here.
     */
    public static final void updateState() {

        if (GameCanvas.subState == 1) {

            // raceTime is elapsed seconds minus the 3 s intro delay, plus resumeTime. For
            // example, elapsedUnits(1000) = 10 with resumeTime 0 gives 7, so with timeLimit 120 the
            // HUD shows 113 left. The value is negative during the delay.
            raceTime = GameCanvas.elapsedUnits(1000)
                    - (resumeTime == 0 ? initialDelay : 0) + resumeTime;

            // Time runs out: the race is lost and the results screen follows. This check runs
            // before the finish check, so finishing on the final tick still counts as a loss.
            if (timeLimit - raceTime <= 0) {
                won = false;
                GameCanvas.subState = 3;

                // finishScore is still 0 here unless the player already finished.
                score += vehicles[1].finishScore;
                GameCanvas.clearKeyFlags();
                // The race art in slots 1 to 5 is dropped before the loss picture in slot 7 is
                // opened. A failure to open it is ignored.
                for (int i = 1; i < 6; i++) {
                    if (images[i] != null) {
                        images[i] = null;
                    }
                }
                System.gc();
                try {
                    images[7] = Image.createImage("/" + imageNames[7]);
                } catch (Exception e) {
                }


                return;
            } // if timeLimit

            // the player has reached the end of the track
            if (vehicles[1] != null
                    && vehicles[2] != null
                    && vehicles[1].finishScore != 0) {
                // The player has finished, and the race art is dropped whatever the outcome.
                for (int i = 1; i < 6; i++) {
                    if (images[i] != null) {
                        images[i] = null;
                    }
                }
                System.gc();
                // Winning needs the rival not to have finished and at least half the passengers,
                // rounded up, delivered. Five pickups need 5 / 2 + 5 % 2 = 3 deliveries, the same
                // figure drawIntro shows.
                if (vehicles[2].finishScore == 0
                        && vehicles[1].deliveries >= (platformX.length / 2)
                        / 2 + (platformX.length / 2) % 2) {
                    won = true;
                    score += vehicles[1].finishScore;
                    // stageIndex rises to at most 4.
                    if (stageIndex < 4) {
                        stageIndex++;
                    }
                } else {
                    won = false;
                }
                try {

                    // A win that raised stageIndex to 4 ends the run with the ending scene. Slots
                    // 1 and 2 are reloaded for it, the next run starts at stage 1 with level
                    // raised to at most 1, and both cars start at x = -54.
                    if (stageIndex == 4 && won) {

                        GameCanvas.subState = 6;
                        if (level < 1) {
                            level++;
                        }

                        stageIndex = 1;

                        cursorX = -54;
                        cursorY = -54;
                        GameCanvas.selection = 0;
                        scrollRow = 0;
                        if (images[1] == null) {
                            images[1] = Image.createImage("/" + imageNames[1]);
                        }
                        if (images[2] == null) {
                            images[2] = Image.createImage("/" + imageNames[2]);
                        }

                    } else {
                        // Any other outcome shows the results screen with the win picture (slot 6)
                        // or the loss picture (slot 7).
                        if (images[won ? 6 : 7] == null) {
                            images[won ? 6 : 7] = Image.createImage("/" + imageNames[won ? 6 : 7]);
                        }
                        GameCanvas.subState = 3;
                    }
                } catch (Exception e) {
                }
                GameCanvas.clearKeyFlags();
                System.gc();
                return;
            }

            // During the race, vehicles move first and the camera follows them.
            updateVehicles();

            updateCamera();
        } else if (GameCanvas.subState == 3
                || GameCanvas.subState == 2) {
        } else if (GameCanvas.subState == 4) {
            // In the intro scene, selection 5 ends the scene and starts the race. Selection 0
            // slides the player's car right 3 pixels per tick until x reaches 45, and selection 3
            // slides the rival's car until it reaches SW + tileW[37] = 216, off screen. Each slide
            // then moves on to the next selection, and other selections wait here.
            if (GameCanvas.selection == 5) {
                GameCanvas.subState = 1;
                GameCanvas.instance.needsRedraw = true;
                GameCanvas.screenStartMillis = System.currentTimeMillis();
                System.gc();
                return;
            } else if (GameCanvas.selection == 3) {
                if (cursorY < 0) {
                    cursorY = 0;
                }
                if (cursorY < SW + tileW[35 + 2]) {
                    cursorY += 3;
                } else {
                    GameCanvas.selection++;
                }
                return;
            } else if (GameCanvas.selection == 0) {
                if (cursorX < 45) {
                    cursorX += 3;
                } else {
                    GameCanvas.selection++;
                }
                return;
            }

        } else if (GameCanvas.subState == 5) {
            // In the passenger animation, vehicles and camera keep running. selection counts up
            // one per tick to 9, and then the race resumes with selection 0; a fine ends the
            // animation at once.
            updateVehicles();
            updateCamera();
            if (GameCanvas.selection < 5 + 4 && !vehicles[1].fined) {
                GameCanvas.selection++;
            } else {
                GameCanvas.subState = 1;
                GameCanvas.selection = 0;
            }
        } else if (GameCanvas.subState == 6) {
            // In the ending scene, selection 0 slides the player's car to 122, selection 2 the
            // rival's to SW + offsetX[39] = 204, and selection 4 the player's car on to SW +
            // offsetX[37] = 204. After the last slide the scene art is swapped for the win picture
            // and the results screen follows.
            if (GameCanvas.selection == 0) {
                cursorX += 3;
                if (cursorX >= 122) {
                    GameCanvas.selection = 1;
                    scrollRow = 0;
                }
            } else if (GameCanvas.selection == 2) {
                cursorY += 3;
                if (cursorY >= SW + offsetX[35 + 4]) {
                    GameCanvas.selection = 3;
                    scrollRow = 0;
                }
            } else if (GameCanvas.selection == 3) {
            } else if (GameCanvas.selection == 4) {
                cursorX += 3;
                if (cursorX >= SW + offsetX[35 + 2]) {
                    scrollRow = 0;
                    try {
                        if (images[1] != null) {
                            images[1] = null;
                        }
                        if (images[2] != null) {
                            images[2] = null;
                        }
                        System.gc();
                        if (images[6] == null) {
                            images[6] = Image.createImage("/" + imageNames[6]);
                        }
                    } catch (Exception e) {
                    }
                    GameCanvas.instance.needsRedraw = false;
                    GameCanvas.subState = 3;
                }
            }
            return;
        }
    } // updateState()

    /**
     * Draws the visible tiles row by row. After each row it draws the vehicles whose bottom edge
     * lies in that row, so vehicles lower on screen cover those above them.
     */
    public static final void paintMap() {
        if (!loaded) {
            return;
        }
        // Covers rows from camY / 20 up to but not including (camBottom + 19) / 20, so camY 10 and
        // camBottom 170 give rows 0 to 8.
        for (int nTileY = camY / CELL; nTileY < (camBottom + CELL - 1) / CELL; nTileY++) {
            // Columns up to three past the right edge's column are drawn too, so a wide frame such
            // as 8, drawn 54 pixels left of its cell, appears even when its cell is off screen.
            for (int nTileX = camX / CELL; nTileX <= camRight / CELL + 3; nTileX++) {
                if (nTileX < 0 || nTileX >= mapCols
                        || nTileY < 0 || nTileY >= mapRows) {
                } else {
                    // Cells outside the map are skipped. a is the tile kind and b the boost mark.
                    int v = tileGrid[nTileY][nTileX],
                            a = getBits(v, 8, 0),
                            b = getBits(v, 8, 16),
                            left = toScreenX(toPixelX(nTileX)),
                            top = toScreenY(toPixelY(nTileY));

                    // background under the tile
                    if (a == 8 || a >= 32 && a <= 34) {
                        drawArrayImage(3, left, top);
                    } else if (a >= 16 && a <= 31) {
                        drawArrayImage(1, left, top);
                    }
                    // Kinds 33 and 34 switch frames by adding GameCanvas.randomInt(2): kind 33
                    // uses frame 33 or 34, and kind 34 uses 35 or 36. Every other kind draws as
                    // frame a.
                    if (a >= 32 + 1 && a <= 32 + 2) {
                        drawArrayImage(1 + (a - 32) * 2
                                - 1 + 32 - 1 + GameCanvas.randomInt(2), left, top);
                    } else {
                        drawArrayImage(1 + a - 1, left, top);
                    }

                    // The boost mark draws frame 2 over the tile.
                    if (b == 2) {
                        drawArrayImage(1 + b - 1, left, top);
                    }

                }
            }
            // vehicles standing on this row
            for (int i = 1; i < vehicles.length; i++) {
                // A vehicle belongs to the row holding posY + tileH[frame]. With posY 100 and
                // frame 37 (height 19) that is 119, so row 5.
                if (vehicles[i] != null
                        && (vehicles[i].posX / CELL >= 0)
                        && (vehicles[i].posX / CELL <= mapCols)
                        && (vehicles[i].posY
                        + tileH[vehicles[i].frame] <= (nTileY + 1) * CELL)
                        && (vehicles[i].posY
                        + tileH[vehicles[i].frame] > nTileY * CELL)) {
                    vehicles[i].paint();
                }
            }
        }
    } // paintMap()

    // heads-up display
    public static final void paintHud() {
        if (!loaded) {
            return;
        }

        // draw timer
        GameCanvas.drawRectButton(0, 0, SW - 1, 31,
                65280,
                4809963);

        GameCanvas.graphics.setColor(0x00ff00);
        GameCanvas.graphics.drawLine(0, 22, SW - 1, 22);
        GameCanvas.graphics.drawLine(88, 0, 88, 22);

        // During the intro raceTime is negative and counts as 0, so the full limit shows.
        int remaining = timeLimit - Math.max(raceTime, 0);
        // A remaining time of 113 displays as " 0 : 1 : 53".
        GameCanvas.drawOutlinedText(new StringBuffer(" ").append(
                remaining / 60 / 60).append(" : ").append(
                remaining / 60).append(" : ").append(
                remaining % 60).toString(),
                4, 4, Graphics.TOP | Graphics.LEFT,
                0xffff00,
                0xff0000,
                3,
                GameCanvas.smallFont);

        // draw speedometer
        if (vehicles[1] != null) {
            // One dot is drawn per 3 speed, plus one. Speed 22 gives s = 7 and eight dots stepping
            // 6 pixels right from x = 24. The division happens before abs, so -2 gives 0.
            int s = Math.abs(vehicles[1].speed / 3);
            int[] speedColor;
            int start = 6;
            // Reverse speed draws dots going left from x = 24. Speed -9 gives s = 3 and dots at
            // 24, 18, 12 and 6.
            if (vehicles[1].speed < 0) {
                speedColor = new int[4];
                speedColor[0] = 0x0ff00;
                for (int k = 1; k < speedColor.length; k++) {
                    speedColor[k] = 0x9900aa + (k * 51) * 0x010000;
                }
                start = -6;
            } else {
                speedColor = new int[10];

                speedColor[0] = 0x00ff00;
                speedColor[1] = 0x00dd00;
                speedColor[2] = 0x33ff00;
                speedColor[3] = 0x66ff00;
                speedColor[4] = 0x99ff00;
                speedColor[5] = 0xccff00;
                speedColor[6] = 0xffff00;
                speedColor[7] = 0xffcc00;
                speedColor[8] = 0xff9900;
                speedColor[9] = 0xff6600;
            }
            // The length check caps the dots at the size of the color table.
            for (int i = 0; i <= s; i++) {
                if (i < speedColor.length) {
                    GameCanvas.drawArcButton(24 + i * start, 24, 5, 4, 0, 360, 0, speedColor[i]);
                }
            }
        } // if vehicle

        // draw goal
        GameCanvas.drawRectButton(88 + 4, 10, 80, 4, 33023, 7829367 + GameCanvas.randomInt(100));
        // Markers sit on the 80-pixel track bar at x = 92, rival first so the player's marker lies
        // on top. c[0] colors the player and c[1] the rival.
        for (int i = 2; i > 0; i--) {
            int[] c = {0xff0000, 0xff};
            if (vehicles[i] != null) {
                // Column 50 on a 100-column map gives 92 + 80 * 50 / 100 - 2 = 130.
                GameCanvas.drawArcButton(88 + 4 + (80) * (vehicles[i].posX / CELL) / mapCols - 2,
                        9, 4, 6, 0, 360, 0x0ffffff + ~c[i - 1], c[i - 1]);
            }
        } // for
    } // paintHud()

    // passenger boarding / leaving animation
    public static final void drawGuide(boolean goodsLoaded, int goods) {
        // Draws the passenger walking between the pickup platform and the taxi, one pixel per
        // call, and from selection 6 on the done message instead. goodsLoaded is true while
        // boarding and false while leaving.
        if (!loaded) {
            return;
        }
        // goods is the passenger's kind. Kind 1 uses frames 47-48 for boarding and 49-50 for
        // leaving. Kind k > 1 uses 51 + (k - 2) * 2 plus which, so kind 3 gives 53-54.
        int which = GameCanvas.selection % 2, i;
        if (goods == 0x01) {
            i = 35 + 12 + which;
            if (!goodsLoaded) {
                i += 2;
            }
        } else {
            i = 35 + 16 + (goods - 2) * 2 + which;
        }

        // Boarding walks down to platformY + 17, then right to the taxi at posX - 28, then starts
        // over from the platform.
        if (goodsLoaded) {
            if (cursorY < platformY[vehicles[1].goodsIndex * 2] + 5 + 12) {
                cursorY++;
            } else if (cursorX < vehicles[1].posX - offsetX[35 + 2]) {
                cursorX++;
            } else {
                cursorX = platformX[vehicles[1].goodsIndex * 2] - 54
                        + tileW[35 + 12 + goods - 1 + which];
                cursorY = platformY[vehicles[1].goodsIndex * 2] + 5;
            }
        } else {
            // Leaving walks left to the pickup platform's start point, then up to platformY + 5,
            // then starts over from the taxi. Both directions use pickup platform goodsIndex * 2
            // as their far end.
            if (cursorX > platformX[vehicles[1].goodsIndex * 2] - 54
                    + tileW[35 + 12 + goods - 1 + which]) {
                cursorX--;
            } else if (cursorY > platformY[vehicles[1].goodsIndex * 2] + 5) {
                cursorY--;
            } else {
                cursorX = vehicles[1].posX - offsetX[35 + 2];
                cursorY = vehicles[1].posY + 1;
            }
        }

        // updateState counts selection in ticks. Below 6 the passenger frame shows, and from 6 on
        // the message shows in the middle of the screen.
        if (GameCanvas.selection < 6) {
            drawArrayImage(i, toScreenX(cursorX), toScreenY(cursorY));
        } else {
            String[] items = new String[1];
            if (goodsLoaded) {
                items[0] = "上客完毕";
            } else {
                items[0] = "下客完毕";


            }
            GameCanvas.drawMenuItems(items, SW / 2, SH / 2,
                    0xff00, -1,
                    0x0ffff00, 0x0ff0000,
                    3, GameCanvas.largeFont);
        }
    } // drawGuide()

    /**
     * Shows the shrinking intro box with stage name, time limit and delivery target during the
     * first 3000 units of a fresh stage.
     */
    public static final void drawIntro() {
        if (!loaded) {
            return;
        }
        if (!(GameCanvas.elapsedUnits(1) <= 3 * 1000
                && resumeTime <= 0)) {
            return;
        }


        // The box shrinks from full screen as t = elapsedUnits(1) grows. dx = (4000 - t) * 175 /
        // 4000 gives 175 at t = 0, 87 at t = 2000 and 43 at t = 3000, and dy follows the same way
        // from 207.
        int dx = Math.min((4 * 1000 - GameCanvas.elapsedUnits(1))
                * (SW - 1) / (4 * 1000), SW - 1),
                dy = Math.min((4 * 1000 - GameCanvas.elapsedUnits(1))
                * (SH - 1) / (4 * 1000), SH - 1);

        // The box is centered on (88, 104), the middle of the screen.
        GameCanvas.drawRectButton(88 - dx / 2, SH / 2 - dy / 2,
                dx,
                dy,
                0xffff, 0x000000);
        GameCanvas.drawFrameBorder(88 - dx / 2, SH / 2 - dy / 2,
                dx,
                dy);

        String[] items = new String[3];
        items[0] = stageName;
        // A timeLimit of 150 shows as 2 minutes and 30 seconds.
        items[1] = "时间限制:"
                + timeLimit / 60 + "分" + timeLimit % 60 + "秒";
        // The same delivery target updateState checks: half the pickups, rounded up.
        items[2] = "最低运货次数:"
                + (platformX.length / 2 / 2
                + (platformX.length / 2) % 2) + "次";
        GameCanvas.drawMenuItems(items, SW / 2, 54,
                0xff00, -1,
                0x0ffff00, 0x0ff0000,
                3, GameCanvas.largeFont);

        return;
    }

    /**
     * Draws the win picture (which 0, slot 6) or the loss picture (which 1, slot 7) over the whole
     * screen, with a label at the lower left.
     */
    public static final void drawContinue(int which) {
        if (!loaded) {
            return;
        }
        GameCanvas.drawImageClipped(images[6 + which], 0, 0,
                0, 0,
                SW,
                SH);
        GameCanvas.drawOutlinedText("继续", 1,
                SH - GameCanvas.smallFontHeight - 4,
                Graphics.TOP | Graphics.LEFT, 0x0ffffff, 0, 3, GameCanvas.largeFont);

    }           // drawContinue()

    /**
     * Draws the screen for the current GameCanvas.subState from the shared stage state.
     */
    public static final void paintStage() {

        if (GameCanvas.subState == 1) {
            paintMap();
            paintHud();

            // After the intro hold, warnings for an upcoming platform and for a fine are drawn
            // over the map.
            if (!(GameCanvas.elapsedUnits(1) > 3 * 1000
                    && vehicles[1] != null)) {
            } else {
                String[] items = new String[1];
                for (int i = 0; i < platformX.length; i++) {
                    // A platform is announced while the player drives forward 10 to 15 columns
                    // before it, or reverses 10 to 15 columns past it. For a platform in column
                    // 60, that means columns 45 to 50 at positive speed or 70 to 75 at negative
                    // speed. Only the first matching platform is shown.
                    if ((vehicles[1].posX / CELL > platformX[i] / CELL - 10
                            || vehicles[1].posX / CELL < platformX[i] / CELL - 15
                            || vehicles[1].speed <= 0)
                            && (vehicles[1].posX / CELL > platformX[i] / CELL + 15
                            || vehicles[1].posX / CELL < platformX[i] / CELL + 10
                            || vehicles[1].speed >= 0)) {
                        continue;
                    }
                    // Even platforms get the pickup text and odd ones the drop-off text.
                    if (i % 2 == 0) {
                        items[0] = "即将到达上客地点";
                    } else {
                        items[0] = "即将到达下客地点";
                    }
                    GameCanvas.drawMenuItems(items, SW / 2, 100,
                            0xff00, -1,
                            0x0ffff00, 0x0ff0000,
                            3, GameCanvas.largeFont);


                    break;
                }
                // The fine text is drawn at the same spot, after any platform text.
                if (vehicles[1].fined) {
                    items[0] = "违章被查，客人下车";
                    GameCanvas.drawMenuItems(items, SW / 2, 100,
                            0xff00, -1,
                            0x0ffff00, 0x0ff0000,
                            3, GameCanvas.largeFont);
                }

            }

            // drawIntro draws over the map only during the hold.
            drawIntro();

            // queueState 1 means the taxi stopped at a pickup with a passenger aboard.
            if (queueState % 2 == 1) {
                String info = "您的客人还没有下车";
                GameCanvas.drawOutlinedText(info, SW / 2, 80,
                        Graphics.TOP | Graphics.HCENTER,
                        0x0ffff00, 0x0ff0000, 3, GameCanvas.largeFont);
                return;
            }

            // queueState 2 means the taxi stopped at a drop-off with no passenger.
            if (queueState % 2 == 0 && queueState != 0) {
                String info = "您的客人还没有上车";
                GameCanvas.drawOutlinedText(info, SW / 2, 80,
                        Graphics.TOP | Graphics.HCENTER,
                        0x0ffff00, 0x0ff0000, 3, GameCanvas.largeFont);
                return;
            }

        } else if (GameCanvas.subState == 2) {
            // The menu screen is drawn over the still map and HUD.
            paintMap();

            paintHud();

            if (confirmExit) {
                String[] items = new String[2];
                items[0] = "确定退出吗?";
                items[1] = "";
                GameCanvas.drawMenuItems(items, SW / 2, SH / 2,
                        0xff00, -1,
                        0x0ffff00, 0x0ff0000,
                        3, GameCanvas.largeFont);
                return;
            }

            String[] menu = {
                "返回游戏",
                "游戏帮助",
                "退出游戏",};
            for (int i = 0; i < menu.length; i++) {
                // Items are spaced by the small font height plus 7, with item 1 at y = 80 and item
                // 0 above it. The item at GameCanvas.selection is drawn yellow on red.
                int fontHeight = GameCanvas.smallFontHeight + 7, otc = 0, otb = 0xffffff;
                if (i == GameCanvas.selection) {
                    otc = 0xffff00;
                    otb = 0xff0000;
                }
                GameCanvas.drawOutlinedText(menu[i], SW / 2,
                        80 + (i - 1) * fontHeight,
                        Graphics.TOP | Graphics.HCENTER,
                        otc, otb,
                        3, GameCanvas.largeFont);
            }
            return;
        } else if (GameCanvas.subState == 3) {
            // Results text: three lines for a win and four for a loss.
            String[] items = new String[4];
            int step = 1;
            if (won) {
                items[0] = "真棒!您赢了!";
                items[1] = "您现在的得分： ";
                items[2] = score + " 分。";
                items[3] = " ";
                // step picks the picture for drawContinue, 0 for a win and 1 for a loss.
                step = 0;

            } else {
                items[0] = "太可惜了!";
                items[1] = "再接再厉吧!";
                items[2] = "您现在的得分： ";
                items[3] = score + " 分。";
            }
            if (stageIndex == 4) {
                items[0] = "恭喜!您通关了!";
            }
            drawContinue(step);
            GameCanvas.drawMenuItems(items, SW / 2, 80,
                    0xff00, -1,
                    0x0ffff00, 0x0ff0000, 3, GameCanvas.largeFont);
            return;

        } else if (GameCanvas.subState == 4
                || GameCanvas.subState == 6) {
            // Story scenes draw a black screen, portrait frame 60 in a box at the left, a strip of
            // frame-3 tiles at y 65 and 85 across the width, and the dialogue box beside the
            // portrait.
            GameCanvas.fillScreen(0x00);
            GameCanvas.drawRectButton(0, 108, tileW[60] + 1, tileH[60] + 1,
                    0xff00,
                    0x4964eb);
            drawArrayImage(60,
                    1,
                    109);
            GameCanvas.drawRectButton(0, 64, SW, 41,
                    0xff00ff,
                    0x000000);
            for (int i = 65; i < 105; i += tileH[3]) {
                for (int j = 0; j < SW; j += tileW[3]) {
                    drawArrayImage(3, j, i);
                }
            }
            GameCanvas.drawRectButton(32, 108, 143, 69,
                    0xff00,
                    0x4964eb);

            String[][] guide;
            // The intro has six entries and the ending five, matching the selection values
            // updateState steps through before each scene ends.
            if (GameCanvas.subState == 4) {
                guide =
                        new String[][]{
                            {
                                " "
                            },
                            {
                                "看来今天又可以赚", "一笔了，呵呵！只", "要再多接几个客我", "", "就可以回家休息了"
                            },
                            {
                                "咦，那小子呢？一", "定是在后面了看他", "以后还敢神气不！", "", "嘻嘻！"
                            },
                            {
                                " "
                            },
                            {
                                "那小子竟敢开在我", "前面，看来我要加", "把劲了，否则客人", "", "都要被抢走了！"
                            },
                            {
                                " "
                            }};
            } else {
                guide =
                        new String[][]{
                            {
                                " "
                            },
                            {
                                "总算赢了那小子了", "!哇哈哈哈"
                            },
                            {
                                " "
                            },
                            {
                                "不好，又被那小子", "超过了，看来我还", "", "要继续加油啊！"
                            },
                            {
                                " "
                            }};
            }


            int textColor = 0x000000,
                    borderColor = 0xffffff,
                    anchor = Graphics.TOP | Graphics.LEFT,
                    y = 112,
                    lineHeight,
                    first;

            lineHeight = GameCanvas.smallFontHeight + 3;
            // at most three lines of the dialogue, starting at scrollRow
            for (int j = first = scrollRow;
                    j < first + 3 && j < guide[GameCanvas.selection].length;
                    j++) {
                // Text is drawn from x = 35 inside the dialogue box, one line every small font
                // height plus 3.
                GameCanvas.drawOutlinedText(guide[GameCanvas.selection][j],
                        35,
                        y + (j - first) * lineHeight,
                        anchor,
                        textColor,
                        borderColor,
                        3,
                        GameCanvas.largeFont);
            }


            // Both car sprites switch frames by adding GameCanvas.randomInt(2). The player's car
            // moves along cursorX at y = 84 and the rival's along cursorY at y = 63.
            int carFrame = GameCanvas.randomInt(2);
            drawArrayImage(
                    35 + 2 + carFrame,
                    cursorX,
                    84);
            drawArrayImage(
                    35 + 4 + carFrame,
                    cursorY,
                    63);
            // Labels sit in the lower left and lower right corners.
            GameCanvas.drawOutlinedText("确定",
                    1,
                    SH - GameCanvas.smallFontHeight - 4,
                    Graphics.TOP | Graphics.LEFT,
                    0x0ffffff,
                    0,
                    3,
                    GameCanvas.largeFont);
            GameCanvas.drawOutlinedText("跳过",
                    SW - 1,
                    SH - GameCanvas.smallFontHeight - 4,
                    Graphics.TOP | Graphics.RIGHT,
                    0x0ffffff,
                    0,
                    3,
                    GameCanvas.largeFont);
            return;
        } else if (GameCanvas.subState == 5) {
            // Passenger animation screen: the HUD is drawn first and the map over it.
            paintHud();
            paintMap();

            if (vehicles[1] != null) {
                // While boarding, goods holds the passenger's kind. After a drop-off it is 0, so
                // the kind is read back from goodsKind[goodsIndex].
                drawGuide(vehicles[1].goods != 0,
                        vehicles[1].goods != 0
                        ? vehicles[1].goods
                        : goodsKind[vehicles[1].goodsIndex]);
            }

        } // if

    } // paint


}
