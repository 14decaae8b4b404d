/*
 * Shows pages from a packed image resource on a 128x160 screen, with animated page transitions and
 * panning and zooming within a page. loadResources reads the header of page offsets. run then
 * decodes pages 2 to 6 into DisplayCanvas images and copies every page from index 7 on into one
 * byte buffer, from which loadPageImage decodes the page chosen by pageIndex. updateFrame drives
 * each frame: transitionState 0 to 2 sets up and steps the effect picked by startEffect, 3 and 4
 * zoom in or out, and every effect sets transitionState to -1 when it is done. frontGraphics
 * paints previousImage, backGraphics paints currentImage and scratchGraphics paints scratchImage.
 * View positions are 16.16 fixed point, so 8388608 and 10485760 are 128 and 160 pixels.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in static fields; the instance made in loadResources holds nothing of its own
 * and only supplies run for the background page load.
 */
public final class GameScreen
implements Runnable {
    /**
     * Every entry is true, so the static block counts trueCount as 10.
     */
    public static final boolean[] validColumns = new boolean[]{true, true, true, true, true, true, true, true, true, true};
    public static DataInputStream dataStream;
    /**
     * Effect number startEffect uses when it makes no random pick; updateFrame also maps it when
     * deciding whether to drop the effect arrays.
     */
    public static byte startState = (byte)3;
    public static final byte validColumnCount = (byte)validColumns.length;
    /**
     * Set in the static block to the number of true entries in validColumns; it is also the upper
     * bound of the random effect number.
     */
    public static final byte trueCount;
    /**
     * trueCount halved and rounded up, so 10 gives 5.
     */
    public static final byte halfCount;
    /**
     * Two counts that add up to trueCount: halfCount first and the remainder second, 5 and 5 here.
     */
    public static final byte[] gridSize;
    public static final int panelWidth;
    public static final int panelX;
    /**
     * Flat list of cell pairs that stepCoordinates reads as x then y; cells are 26 by 32 pixels,
     * so the indices 0 to 4 cover the screen.
     */
    public static final byte[] pathCoords;
    /**
     * 1-based page number for loadPageImage; page n is stream page n + 6, and the value stays
     * within 1..pageCount - 7 once a page has been loaded.
     */
    public static byte pageIndex;
    /**
     * With offsetY, viewWidth and viewHeight, the visible source rectangle in 16.16 fixed point;
     * offset plus size stays within 8388608 by 10485760.
     */
    public static long offsetX;
    public static long offsetY;
    public static long viewWidth;
    public static long viewHeight;
    /**
     * Set once startEffect has prepared a transition and cleared when it ends, so setup runs once
     * per transition.
     */
    public static boolean initialized;
    /**
     * Negative means idle; 0 runs the effect with forward false, 1 and 2 with forward true, 3
     * zooms in and 4 zooms out.
     */
    public static byte transitionState;
    /**
     * Pixels covered so far by the horizontal effects, 0 to 128; wipeProgress does the same for
     * vertical effects, 0 to 160.
     */
    public static int transitionProgress;
    public static int wipeProgress;
    public static Image pageImage;
    /**
     * Target of frontGraphics, where effects and panning leave their visible result.
     */
    public static Image previousImage;
    /**
     * Target of backGraphics, a work area whose top-left corner receives freshly scaled strips
     * before they are copied to previousImage.
     */
    public static Image currentImage;
    /**
     * Holds the column-scaled pass of drawScaledSlices before its rows are scaled into
     * currentImage.
     */
    public static Image scratchImage;
    public static Graphics frontGraphics;
    public static Graphics backGraphics;
    public static Graphics scratchGraphics;
    /**
     * After run, this holds every page from stream index 7 on, back to back, at offsets relative
     * to pageOffsets[7].
     */
    public static byte[] pageData;
    public static int pageCount;
    /**
     * Has pageCount + 1 entries, so page i spans pageOffsets[i] to pageOffsets[i + 1].
     */
    public static int[] pageOffsets;
    public static byte loadCounter;
    /**
     * Starts true; before each read, run waits until it is false, then clears it again after the
     * read and bumps loadCounter.
     */
    public static boolean loading;
    public static GameScreen instance;
    /**
     * pageCount - 7, stored as a byte: the number of pages held in pageData and the highest
     * pageIndex.
     */
    public static byte lastPageIndex;
    private static int effectType;
    /**
     * Holds startState during the random reroll, so the chosen effect differs from it.
     */
    private static int previousEffect;
    /**
     * Per-effect state built by startEffect: the 4x5 [column][row] grid of revealed cells for
     * revealCell.
     */
    public static boolean[][] cellFilled;
    /**
     * Marks full rows for revealCell, or finished columns for revealColumn.
     */
    public static boolean[] slotUsed;
    /**
     * Per-column count of revealed cells for revealColumn, or per-row speed for wipeRows.
     */
    public static byte[] levels;
    /**
     * Revealed width of each strip for wipeRows and wipeSlots.
     */
    public static short[] positions;
    public static Random random;
    /**
     * Reused counter: revealed cells, finished columns, or the path index for stepCoordinates;
     * case 9 of startEffect also uses it as a temporary.
     */
    public static short filledCount;

    /**
     * Scales a 16.16 source rectangle of image to cols x rows pixels at the top-left of
     * currentImage by nearest-pixel sampling in two passes. Anchor 20 is TOP|LEFT, and
     * backGraphics is left clipped to the last row.
     */
    public static final void drawScaledSlices(Image image, long srcX, long srcY, long srcW, long srcH, int cols, int rows) {
        int ix = (int)(srcX >> 16);
        int iy = (int)(srcY >> 16);
        int sw = (int)(srcW >> 16);
        int sh = (int)(srcH >> 16);
        // Source pixels per output column, sampled from the middle of each step. With sw = 64 and
        // cols = 128, colStep is 0.5 px, so columns 0 and 1 both take source column 0 and column 2
        // takes column 1.
        long colStep = (long)(sw << 16) / (long)cols;
        long colOffset = colStep / 2L;
        for (int col = 0; col < cols; ++col) {
            // Clipping to one column lets the whole image be drawn shifted so that source column
            // ix + (colOffset >> 16) lands exactly on column col.
            scratchGraphics.setClip(col, 0, 1, sh);
            scratchGraphics.drawImage(image, (int)((long)col - (colOffset >> 16) - (long)ix), -iy, 20);
            colOffset += colStep;
        }
        long rowStep = (long)(sh << 16) / (long)rows;
        long rowOffset = rowStep / 2L;
        // The second pass scales rows of scratchImage into currentImage the same way; scratch rows
        // already start at iy because the first pass drew with -iy.
        for (int row = 0; row < rows; ++row) {
            backGraphics.setClip(0, row, cols, 1);
            backGraphics.drawImage(scratchImage, 0, (int)((long)row - (rowOffset >> 16)), 20);
            rowOffset += rowStep;
        }
    }

    /**
     * Scrolls the view by about 10 screen pixels: dir -2 is up, 2 is down, 1 is right and any
     * other value is left. It shifts the existing picture and renders only the newly exposed
     * strip.
     */
    public static final void panView(int dir) {
        int dx = 0;
        int dy = 0;
        long srcY;
        long srcX;
        long srcW;
        long srcH;
        int sliceW;
        int sliceH;
        if (Math.abs((int)dir) == 2) {
            // Ten screen rows in source units; at full view this is 10 << 16.
            long step = 10L * viewHeight / 160L;
            long delta;
            if (dir == -2) {
                // Returns when less than one source pixel is left to move; the downward and
                // sideways cases measure the space left to the page edge instead.
                if ((delta = Math.min(step, offsetY)) >> 16 < 1L) {
                    return;
                }
                srcY = offsetY - delta;
                offsetY -= delta;
            } else {
                if ((delta = Math.min(step, 10485760L - (offsetY + viewHeight))) >> 16 < 1L) {
                    return;
                }
                srcY = offsetY + viewHeight;
                offsetY += delta;
            }
            srcW = viewWidth;
            srcH = delta;
            srcX = offsetX;
            sliceW = 128;
            // Screen height of the new strip, plus one; at full view, delta = 10 << 16 gives 10 *
            // 160 / 160 + 1 = 11.
            sliceH = (int)(delta * 160L / viewHeight + 1L);
        } else {
            long delta;
            long step = 10L * viewWidth / 128L;
            if (dir == 1) {
                if ((delta = Math.min(step, 8388608L - (offsetX + viewWidth))) >> 16 < 1L) {
                    return;
                }
                srcX = offsetX + viewWidth;
                offsetX += delta;
            } else {
                if ((delta = Math.min(step, offsetX)) >> 16 < 1L) {
                    return;
                }
                srcX = offsetX - delta;
                offsetX -= delta;
            }
            srcW = delta;
            srcH = viewHeight;
            srcY = offsetY;
            sliceW = (int)(delta * 128L / viewWidth + 1L);
            sliceH = 160;
        }
        frontGraphics.setClip(0, 0, 128, 160);
        backGraphics.setClip(0, 0, 128, 160);
        // Copies the shown picture into currentImage, then draws it back shifted by the strip
        // size, leaving the exposed edge at dx, dy to be filled.
        if (dir == -2) {
            backGraphics.drawImage(previousImage, 0, 0, 0);
            frontGraphics.drawImage(currentImage, 0, sliceH, 0);
        } else if (dir == 2) {
            backGraphics.drawImage(previousImage, 0, 0, 0);
            frontGraphics.drawImage(currentImage, 0, -sliceH, 0);
            dy = 160 - sliceH;
        } else if (dir == 1) {
            backGraphics.drawImage(previousImage, 0, 0, 0);
            frontGraphics.drawImage(currentImage, -sliceW, 0, 0);
            dx = 128 - sliceW;
        } else {
            backGraphics.drawImage(previousImage, 0, 0, 0);
            frontGraphics.drawImage(currentImage, sliceW, 0, 0);
        }
        // Renders the new source strip into the top-left of currentImage, then the clipped draw
        // places that corner at dx, dy on previousImage.
        GameScreen.drawScaledSlices(pageImage, srcX, srcY, srcW, srcH, sliceW, sliceH);
        frontGraphics.setClip(dx, dy, sliceW, sliceH);
        frontGraphics.drawImage(currentImage, dx, dy, 0);
        DisplayCanvas.clipScreen(frontGraphics);
        System.gc();
        DisplayCanvas.needsRedraw = true;
    }

    /**
     * Prepares a page transition: chooses the effect, sets up its state, shows the full page view
     * and loads the next or previous page.
     */
    public static final void startEffect() {
        boolean wasActive;
        // updateFrame calls this only with transitionState 0, 1 or 2, so wasActive is true exactly
        // for the forward runs and picks the page direction.
        wasActive = transitionState != 0;
        effectType = (int)startState;
        // In this phase a random effect from 1..trueCount is drawn until it differs from
        // startState.
        if (DisplayCanvas.phaseA == 3) {
            previousEffect = effectType;
            while (previousEffect == effectType) {
                effectType = GameScreen.randomInRange((int)1, (int)trueCount);
            }
        }
        // Case numbers match those in runEffect; each resets only the state its effect reads.
        switch (1 + DisplayCanvas.findNthEnabled(effectType)) {
            case 1: {
                transitionProgress = 0;
                break;
            }
            case 2: {
                wipeProgress = 0;
                break;
            }
            case 3: {
                transitionProgress = 0;
                break;
            }
            case 4: {
                wipeProgress = 0;
                break;
            }
            case 5: {
                transitionProgress = 0;
                break;
            }
            case 6: {
                cellFilled = new boolean[4][5];
                slotUsed = new boolean[5];
                filledCount = 0;
                break;
            }
            case 7: {
                levels = new byte[13];
                slotUsed = new boolean[13];
                filledCount = 0;
                break;
            }
            case 8: {
                levels = new byte[16];
                positions = new short[16];
                // Row speeds of 15 to 30 pixels per frame, one faster for each row down.
                levels[0] = 15;
                for (int i = 1; i < 16; ++i) {
                    levels[i] = (byte)(levels[i - 1] + 1);
                }
                break;
            }
            case 9: {
                positions = new short[20];
                for (int n = 0; n < 10; ++n) {
                    // Entries 9 - n and 10 + n get the same value, mirrored around the middle of
                    // the 20 strips.
                    int root = DisplayCanvas.isqrt(80 * 80 - n * n * 8 * 8);
                    GameScreen.positions[10 - 1 - n] = (short)root;
                    GameScreen.positions[10 + n] = (short)root;
                }
                // Subtracting the value of entry 10 from every entry makes entries 9 and 10 start
                // at zero and offsets the others from them.
                GameScreen.filledCount = GameScreen.positions[10];
                for (int i = 0; i < 20; ++i) {
                    short[] arrs = positions;
                    int n = i;
                    arrs[n] = (short)(arrs[n] - filledCount);
                }
                break;
            }
            case 10: {
                // A backward run walks pathCoords from its first pair; a forward run starts at the
                // last pair, index 48.
                if (!wasActive) {
                    GameScreen.filledCount = 0;
                    break;
                }
                filledCount = (short)(pathCoords.length - 2);
            }
        }
        DisplayCanvas.clipScreen(frontGraphics);
        GameScreen.resetView();
        GameScreen.loadPageImage(wasActive);
        GameScreen.initialized = true;
    }

    /**
     * Moves pageIndex one page and decodes that page from pageData into pageImage. An exception is
     * printed and leaves pageImage null.
     */
    public static final void loadPageImage(boolean forward) {
        try {
            pageImage = null;
            if (forward) {
                ++pageIndex;
            } else {
                --pageIndex;
            }
            // Wraps at both ends: with pageCount 17 the pages are 1..10, so forward from 10 goes
            // to 1 and back from 1 goes to 10. The start value of 125 lands on page 1 in either
            // direction whenever pageCount - 7 is below 124.
            if (pageIndex > pageCount - 7) {
                pageIndex = 1;
            } else if (pageIndex < 1) {
                pageIndex = (byte)(pageCount - 7);
            }
            // Page n is stream page n + 6; its start is made relative to pageOffsets[7] because
            // pageData starts there.
            pageImage = Image.createImage((byte[])pageData, (int)(pageOffsets[pageIndex - 1 + 7] - pageOffsets[7]), (int)(pageOffsets[pageIndex + 7] - pageOffsets[pageIndex - 1 + 7]));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Advances the current transition by one frame; it does nothing while transitionState is
     * negative.
     */
    public static final void updateFrame() {
        if (transitionState < 0) {
            return;
        }
        DisplayCanvas.clipScreen(backGraphics);
        DisplayCanvas.clipScreen(frontGraphics);
        // Page effects need setup and a new page once; the zoom states 3 and 4 skip this.
        if (!initialized && transitionState < 3) {
            GameScreen.startEffect();
        }
        switch (transitionState) {
            case 0: {
                GameScreen.runEffect(false);
                break;
            }
            case 1: 
            case 2: {
                GameScreen.runEffect(true);
                break;
            }
            case 3: {
                GameScreen.zoomView(true);
                break;
            }
            case 4: {
                GameScreen.zoomView(false);
            }
        }
        // After the step ends the transition, the per-effect arrays are dropped when startState
        // maps to 6 or less, and initialized is cleared so the next transition is set up again.
        if (transitionState < 0) {
            if (1 + DisplayCanvas.findNthEnabled(startState) <= 6) {
                cellFilled = null;
                slotUsed = null;
                levels = null;
                positions = null;
            }
            initialized = false;
            DisplayCanvas.resetDraw();
            System.gc();
        }
    }

    /**
     * Runs one frame of the chosen effect. Only slideHorizontal draws off-screen, so only its
     * result is copied to the front, and only while it is still running.
     */
    public static final void runEffect(boolean forward) {
        boolean needsDefault = true;
        switch (1 + DisplayCanvas.findNthEnabled(effectType)) {
            case 1: {
                GameScreen.wipeHorizontal(forward);
                needsDefault = false;
                break;
            }
            case 2: {
                GameScreen.slideVertical(forward);
                needsDefault = false;
                break;
            }
            case 3: {
                GameScreen.splitWipeHorizontal(forward);
                needsDefault = false;
                break;
            }
            case 4: {
                GameScreen.splitWipeVertical(forward);
                needsDefault = false;
                break;
            }
            case 5: {
                needsDefault = GameScreen.slideHorizontal(forward);
                break;
            }
            case 6: {
                GameScreen.revealCell();
                needsDefault = false;
                break;
            }
            case 7: {
                GameScreen.revealColumn();
                needsDefault = false;
                break;
            }
            case 8: {
                GameScreen.wipeRows(forward);
                needsDefault = false;
                break;
            }
            case 9: {
                GameScreen.wipeSlots(forward);
                needsDefault = false;
                break;
            }
            case 10: {
                GameScreen.stepCoordinates(forward);
                needsDefault = false;
            }
        }
        if (needsDefault) {
            DisplayCanvas.clipScreen(frontGraphics);
            frontGraphics.drawImage(currentImage, 0, 0, 0);
        }
        DisplayCanvas.needsRedraw = true;
    }

    /**
     * Draws image squeezed into the left 32 * factor columns of currentImage as 16 strips, each 2
     * * factor wide, taken every 8 source pixels. Factor 1 takes 2-pixel strips from source
     * columns 2, 10, 18 and so on. Factors other than 1, 2 or 3 draw nothing.
     */
    public static final void drawColumnStrips(Image image, int factor) {
        int span = 32 * factor;
        long step = 8388608 / span;
        long offset = step / 2L;
        if (factor == 1) {
            for (int x = 0; x < span; x += 2) {
                backGraphics.setClip(x, 0, 2, 160);
                backGraphics.drawImage(image, (int)((long)x - (offset >> 16)), 0, 20);
                offset += 2L * step;
            }
        }
        if (factor == 2) {
            for (int x = 0; x < span; x += 4) {
                backGraphics.setClip(x, 0, 4, 160);
                backGraphics.drawImage(image, (int)((long)x - (offset >> 16)), 0, 20);
                offset += 4L * step;
            }
        } else if (factor == 3) {
            for (int x = 0; x < span; x += 6) {
                backGraphics.setClip(x, 0, 6, 160);
                backGraphics.drawImage(image, (int)((long)x - (offset >> 16)), 0, 20);
                offset += 6L * step;
            }
        }
    }

    /**
     * Row version of drawColumnStrips: 20 strips, each 2 * factor high and taken every 8 source
     * rows, fill the top 40 * factor rows of currentImage.
     */
    public static final void drawRowStrips(Image image, int factor) {
        int span = 40 * factor;
        long step = 10485760 / span;
        long offset = step / 2L;
        if (factor == 1) {
            for (int y = 0; y < span; y += 2) {
                backGraphics.setClip(0, y, 128, 2);
                backGraphics.drawImage(image, 0, (int)((long)y - (offset >> 16)), 20);
                offset += step << 1;
            }
        }
        if (factor == 2) {
            for (int y = 0; y < span; y += 4) {
                backGraphics.setClip(0, y, 128, 4);
                backGraphics.drawImage(image, 0, (int)((long)y - (offset >> 16)), 20);
                offset += step << 2;
            }
        } else if (factor == 3) {
            for (int y = 0; y < span; y += 6) {
                backGraphics.setClip(0, y, 128, 6);
                backGraphics.drawImage(image, 0, (int)((long)y - (offset >> 16)), 20);
                offset += 6L * step;
            }
        }
    }

    /**
     * Zooms in or out by 20 percent around the centre of the view, renders the new view across the
     * whole screen and ends the transition after this one step.
     */
    public static final void zoomView(boolean zoomIn) {
        if (zoomIn) {
            long marginX = 20L * viewWidth / 100L;
            long marginY = 20L * viewHeight / 100L;
            long newW = viewWidth - marginX;
            long newH = viewHeight - marginY;
            // Zooming in is refused unless a 10-pixel pan would still move at least 2 source
            // pixels on both axes, which needs a width of at least 25.6 px and a height of at
            // least 32 px. From full view, the width goes to 102.4 px and offsetX moves 12.8 px.
            if (10L * newW / 128L >> 16 >= 2L && 10L * newH / 160L >> 16 >= 2L) {
                offsetX += marginX >> 1;
                offsetY += marginY >> 1;
                viewWidth = newW;
                viewHeight = newH;
                if (offsetX + viewWidth > 8388608L) {
                    offsetX = 8388608L - viewWidth;
                }
                if (offsetY + viewHeight > 10485760L) {
                    offsetY = 10485760L - viewHeight;
                }
            }
        } else {
            long marginX = 20L * viewWidth / 100L;
            long marginY = 20L * viewHeight / 100L;
            // Re-centring can push the offsets negative or past the page, so they are pulled back
            // from the far edge first, the size is then capped at the full page, and negative
            // offsets are zeroed last.
            offsetX -= marginX >> 1;
            offsetY -= marginY >> 1;
            viewWidth += marginX;
            viewHeight += marginY;
            if (offsetX + viewWidth > 8388608L) {
                offsetX = 8388608L - viewWidth;
            }
            if (offsetY + viewHeight > 10485760L) {
                offsetY = 10485760L - viewHeight;
            }
            if (viewWidth > 8388608L) {
                offsetX = 0L;
                viewWidth = 8388608L;
            }
            if (viewHeight > 10485760L) {
                offsetY = 0L;
                viewHeight = 10485760L;
            }
            if (offsetX < 0L) {
                offsetX = 0L;
            }
            if (offsetY < 0L) {
                offsetY = 0L;
            }
        }
        // drawScaledSlices writes into currentImage, which is then copied whole to previousImage.
        GameScreen.drawScaledSlices(pageImage, offsetX, offsetY, viewWidth, viewHeight, 128, 160);
        frontGraphics.drawImage(currentImage, 0, 0, 0);
        transitionState = -1;
        DisplayCanvas.needsRedraw = true;
        System.gc();
    }

    /**
     * Shows the whole page: the source rectangle is 128 by 160 pixels at the origin.
     */
    public static final void resetView() {
        offsetX = 0L;
        offsetY = 0L;
        viewWidth = 8388608L;
        viewHeight = 10485760L;
    }

    /**
     * Opens the page stream and reads its header; it must run before run, which reads pages from
     * the same stream.
     */
    public static final void loadResources() {
        instance = new GameScreen();
        previousImage = Image.createImage((int)128, (int)160);
        frontGraphics = previousImage.getGraphics();
        dataStream = GameScreen.openPageStream();
        try {
            // The first header int is read and discarded; the page count and pageCount + 1 offsets
            // follow it.
            dataStream.readInt();
            pageCount = dataStream.readUnsignedShort();
            pageOffsets = new int[pageCount + 1];
            for (int i = 0; i <= pageCount; ++i) {
                pageOffsets[i] = dataStream.readInt();
            }
            lastPageIndex = (byte)(pageCount - 7);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the next page-sized block from wherever the stream now is, so pages must be asked for
     * in stream order. After an IOException it still decodes whatever the buffer holds.
     */
    public static final Image readPage(int index) {
        try {
            pageData = new byte[pageOffsets[index + 1] - pageOffsets[index]];
            dataStream.readFully(pageData);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return Image.createImage((byte[])pageData, (int)0, (int)pageData.length);
    }

    /**
     * Resource "/files" is looked up relative to the class of MainMidlet.instance.
     */
    public static final DataInputStream openPageStream() {
        InputStream resourceAsStream = ((Object)MainMidlet.instance).getClass().getResourceAsStream("/files");
        return new DataInputStream(resourceAsStream);
    }

    /**
     * Loads pages 2 to 6 into DisplayCanvas images, then copies the pages from index 7 on into
     * pageData, and only at the end creates the currentImage and scratchImage buffers that the
     * drawing methods need.
     */
    @Override
    public final void run() {
        GameScreen.waitForLoad();
        DisplayCanvas.iconImage = GameScreen.readPage(2);
        loading = false;
        ++loadCounter;
        GameScreen.waitForLoad();
        DisplayCanvas.thumbImage = GameScreen.readPage(3);
        loading = false;
        ++loadCounter;
        GameScreen.waitForLoad();
        DisplayCanvas.panelImage = GameScreen.readPage(4);
        loading = false;
        ++loadCounter;
        GameScreen.waitForLoad();
        DisplayCanvas.tileImage = GameScreen.readPage(5);
        loading = false;
        ++loadCounter;
        GameScreen.waitForLoad();
        DisplayCanvas.digitImage = GameScreen.readPage(6);
        loading = false;
        ++loadCounter;
        // One buffer for all remaining pages, so loadPageImage can decode any of them later
        // without the stream.
        pageData = new byte[pageOffsets[pageCount] - pageOffsets[7]];
        int i = 7;
        try {
            // The loop reads pages 7 through pageCount - 1, each at its offset relative to
            // pageOffsets[7].
            while (i < lastPageIndex + 7) {
                GameScreen.waitForLoad();
                dataStream.readFully(pageData, pageOffsets[i] - pageOffsets[7], pageOffsets[i + 1] - pageOffsets[i]);
                loading = false;
                ++loadCounter;
                ++i;
            }
        }
        catch (IOException ieo) {
            ieo.printStackTrace();
        }
        try {
            dataStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        dataStream = null;
        currentImage = Image.createImage((int)128, (int)160);
        backGraphics = currentImage.getGraphics();
        scratchImage = Image.createImage((int)128, (int)160);
        scratchGraphics = scratchImage.getGraphics();
    }

    /**
     * Polls every 20 ms while loading is true; an interruption is printed and polling goes on.
     */
    public static final void waitForLoad() {
        while (loading) {
            try {
                Thread.sleep(20L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns a value in min..max inclusive. Masking the sign bit keeps the remainder
     * non-negative, so randomInRange(1, 10) gives 1 plus a remainder of 0 to 9. When min is at
     * least max it returns min.
     */
    public static final int randomInRange(int min, int max) {
        if (min >= max) {
            return min;
        }
        return min + (random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
    }

    /**
     * Finds an unrevealed column in row, searching from startX to 3 and then wrapping to 0. A row
     * with none is marked in slotUsed, so later calls return -1 at once.
     */
    public static final int findFreeSlot(int startX, int row) {
        int col;
        if (slotUsed[row]) {
            return -1;
        }
        for (col = startX; col < 4; ++col) {
            if (cellFilled[col][row]) continue;
            return col;
        }
        for (col = 0; col < startX; ++col) {
            if (cellFilled[col][row]) continue;
            return col;
        }
        slotUsed[row] = true;
        return -1;
    }

    /**
     * Steps 32 columns a frame: the old picture slides 32 pixels while the squeezed new page fills
     * a band 32, 64, then 96 wide. Forward puts the band at the right edge and backward at the
     * left; the fourth frame draws the full page and ends.
     */
    public static final void wipeHorizontal(boolean forward) {
        transitionProgress += 32;
        int shift;
        int revealX;
        if (forward) {
            shift = -32;
            revealX = 128 - transitionProgress;
        } else {
            shift = 32;
            revealX = 0;
        }
        backGraphics.drawImage(previousImage, shift, 0, 0);
        frontGraphics.drawImage(currentImage, 0, 0, 0);
        if (transitionProgress >= 128) {
            transitionState = -1;
            DisplayCanvas.clipScreen(frontGraphics);
            frontGraphics.drawImage(pageImage, 0, 0, 0);
            return;
        }
        // transitionProgress is 32, 64 or 96 here, so the factor is 1 to 3 and the band width
        // equals the progress.
        GameScreen.drawColumnStrips(pageImage, transitionProgress / 32);
        frontGraphics.drawImage(currentImage, revealX, 0, 0);
    }

    /**
     * Vertical version of wipeHorizontal with 40-row steps: forward moves the old picture down
     * with the band at the top, and backward moves it up with the band at the bottom; it ends on
     * the fourth frame.
     */
    public static final void slideVertical(boolean forward) {
        int delta = Math.min((int)40, (int)(160 - wipeProgress));
        wipeProgress += delta;
        int shift;
        int revealY;
        if (!forward) {
            shift = -40;
            revealY = 160 - wipeProgress;
        } else {
            shift = 40;
            revealY = 0;
        }
        backGraphics.drawImage(previousImage, 0, shift, 0);
        frontGraphics.drawImage(currentImage, 0, 0, 0);
        if (wipeProgress >= 160) {
            transitionState = -1;
            DisplayCanvas.clipScreen(frontGraphics);
            frontGraphics.drawImage(pageImage, 0, 0, 0);
            return;
        }
        GameScreen.drawRowStrips(pageImage, wipeProgress / 40);
        frontGraphics.drawImage(currentImage, 0, revealY, 0);
    }

    /**
     * Reveals the page in vertical bands, at most 11 columns a frame, which takes 12 frames to
     * reach 128. Backward grows two bands inward from the edges; forward grows one centred band
     * outward.
     */
    public static final void splitWipeHorizontal(boolean forward) {
        int delta;
        int right;
        int left;
        delta = Math.min((int)11, (int)(128 - transitionProgress));
        transitionProgress += delta;
        if (!forward) {
            right = transitionProgress >> 1;
            left = 128 - right;
            frontGraphics.setClip(0, 0, right, 160);
            frontGraphics.drawImage(pageImage, 0, 0, 0);
            frontGraphics.setClip(left, 0, right, 160);
            frontGraphics.drawImage(pageImage, 0, 0, 0);
            int[] arrn = new int[4];
            arrn[0] = right;
            arrn[1] = right - 5;
            arrn[2] = right - 5;
            arrn[3] = right;
            int[] arrn2 = null;
            int[] arrn3 = new int[4];
            arrn3[0] = left + 5;
            arrn3[1] = left;
            arrn3[2] = left;
            arrn3[3] = left + 5;
            int[] arrn4 = null;
        } else {
            // Shift binds after minus, so this is (128 - transitionProgress) >> 1, the left edge
            // of the centred band.
            right = 128 - transitionProgress >> 1;
            left = right + transitionProgress;
            frontGraphics.setClip(right, 0, transitionProgress, 160);
            frontGraphics.drawImage(pageImage, 0, 0, 0);
            int[] arrn = new int[4];
            arrn[0] = right;
            arrn[1] = right + 5;
            arrn[2] = right + 5;
            arrn[3] = right;
            int[] arrn5 = null;
            int[] arrn6 = new int[4];
            arrn6[0] = left - 5;
            arrn6[1] = left;
            arrn6[2] = left;
            arrn6[3] = left - 5;
            int[] arrn7 = null;
        }
        if (transitionProgress >= 128) {
            transitionState = -1;
            DisplayCanvas.clipScreen(frontGraphics);
            frontGraphics.drawImage(pageImage, 0, 0, 0);
            return;
        }
        int[] arrn = new int[4];
        arrn[0] = 0;
        arrn[1] = 0;
        arrn[2] = 160;
        arrn[3] = 160;
        int[] arrn8 = null;
        int[] arrn9 = new int[4];
        arrn9[0] = 0;
        arrn9[1] = 0;
        arrn9[2] = 160;
        arrn9[3] = 160;
        int[] arrn10 = null;
    }

    /**
     * Row version of splitWipeHorizontal, at most 13 rows a frame, which takes 13 frames to reach
     * 160. Forward grows a centred band; backward grows bands from the top and bottom.
     */
    public static final void splitWipeVertical(boolean forward) {
        int delta = Math.min((int)13, (int)(160 - wipeProgress));
        wipeProgress += delta;
        if (forward) {
            int top;
            int bottom;
            top = 80 - (wipeProgress >> 1);
            bottom = top + wipeProgress;
            frontGraphics.setClip(0, top, 128, wipeProgress);
            frontGraphics.drawImage(pageImage, 0, 0, 0);
            int[] arrn = new int[4];
            arrn[0] = top;
            arrn[1] = top + 5;
            arrn[2] = top + 5;
            arrn[3] = top;
            int[] arrn2 = null;
            int[] arrn3 = new int[4];
            arrn3[0] = bottom - 5;
            arrn3[1] = bottom;
            arrn3[2] = bottom;
            arrn3[3] = bottom - 5;
            int[] arrn4 = null;
        } else {
            int top;
            int bottom;
            top = wipeProgress >> 1;
            bottom = 160 - top;
            frontGraphics.setClip(0, 0, 128, top);
            frontGraphics.drawImage(pageImage, 0, 0, 0);
            frontGraphics.setClip(0, bottom, 128, top);
            frontGraphics.drawImage(pageImage, 0, 0, 0);
            int[] arrn = new int[4];
            arrn[0] = top;
            arrn[1] = top - 5;
            arrn[2] = top - 5;
            arrn[3] = top;
            int[] arrn5 = null;
            int[] arrn6 = new int[4];
            arrn6[0] = bottom + 5;
            arrn6[1] = bottom;
            arrn6[2] = bottom;
            arrn6[3] = bottom + 5;
            int[] arrn7 = null;
        }
        if (wipeProgress >= 160) {
            transitionState = -1;
            DisplayCanvas.clipScreen(frontGraphics);
            frontGraphics.setClip(0, 0, 128, 160);
            frontGraphics.drawImage(pageImage, 0, 0, 0);
            return;
        }
        int[] arrn = new int[4];
        arrn[0] = 0;
        arrn[1] = 0;
        arrn[2] = 128;
        arrn[3] = 128;
        int[] arrn8 = null;
        int[] arrn9 = new int[4];
        arrn9[0] = 0;
        arrn9[1] = 0;
        arrn9[2] = 128;
        arrn9[3] = 128;
        int[] arrn10 = null;
    }

    /**
     * Pushes the page in 9 columns a frame over 15 frames, drawing into currentImage. Forward
     * slides the old picture left with the page entering from the right; backward is the mirror
     * image. It returns true while running so runEffect copies the result to the front.
     */
    public static final boolean slideHorizontal(boolean forward) {
        int strip;
        transitionProgress += 9;
        if (forward) {
            strip = 128 - transitionProgress;
            backGraphics.drawImage(previousImage, -9, 0, 0);
            backGraphics.drawImage(pageImage, strip, 0, 0);
            int[] arrn = new int[4];
            arrn[0] = strip;
            arrn[1] = strip + 5;
            arrn[2] = strip + 5;
            arrn[3] = strip;
            int[] arrn2 = null;
            int[] arrn3 = new int[4];
            arrn3[0] = 0;
            arrn3[1] = 0;
            arrn3[2] = 160;
            arrn3[3] = 160;
            int[] arrn4 = null;
        } else {
            backGraphics.drawImage(previousImage, 9, 0, 0);
            backGraphics.setClip(0, 0, transitionProgress, 160);
            backGraphics.drawImage(pageImage, transitionProgress - 128, 0, 0);
            int[] arrn = new int[4];
            arrn[0] = transitionProgress;
            arrn[1] = transitionProgress - 5;
            arrn[2] = transitionProgress - 5;
            arrn[3] = transitionProgress;
            int[] arrn5 = null;
            int[] arrn6 = new int[4];
            arrn6[0] = 0;
            arrn6[1] = 0;
            arrn6[2] = 160;
            arrn6[3] = 160;
            int[] arrn7 = null;
        }
        if (transitionProgress >= 128) {
            transitionState = -1;
            DisplayCanvas.clipScreen(frontGraphics);
            frontGraphics.drawImage(pageImage, 0, 0, 0);
            return false;
        }
        DisplayCanvas.clipScreen(backGraphics);
        return true;
    }

    /**
     * Reveals one random unrevealed 36-pixel cell of a 4x5 grid each frame and ends after 20
     * cells. Rows are searched from a random start row and wrap around.
     */
    public static final void revealCell() {
        int startX = GameScreen.randomInRange((int)0, (int)3);
        int startY = GameScreen.randomInRange((int)0, (int)4);
        int x = -1;
        int y = -1;
        for (int row = startY; row < 5; ++row) {
            if ((x = GameScreen.findFreeSlot((int)startX, (int)row)) < 0) continue;
            y = row;
            break;
        }
        if (y == -1) {
            for (int row = 0; row < startY; ++row) {
                if ((x = GameScreen.findFreeSlot((int)startX, (int)row)) < 0) continue;
                y = row;
                break;
            }
        }
        if (y >= 0) {
            cellFilled[x][y] = true;
            ++filledCount;
            frontGraphics.setClip(x * 36, y * 36, 36, 36);
            frontGraphics.drawImage(pageImage, 0, 0, 0);
        }
        if (filledCount >= 20) {
            transitionState = -1;
        }
    }

    /**
     * Each frame adds 5 cells, 10 by 15 pixels, to randomly chosen unfinished columns out of 13,
     * each column growing from the top down.
     */
    public static final void revealColumn() {
        for (int pass = 0; pass < 5; ++pass) {
            int start = GameScreen.randomInRange((int)0, (int)12);
            int found = -1;
            for (int slot = start; slot < 13; ++slot) {
                if (slotUsed[slot]) continue;
                int n = slot;
                levels[n] = (byte)(levels[n] + 1);
                found = slot;
                break;
            }
            if (found == -1) {
                for (int slot = 0; slot < start; ++slot) {
                    if (slotUsed[slot]) continue;
                    int n = slot;
                    levels[n] = (byte)(levels[n] + 1);
                    found = slot;
                    break;
                }
            }
            // levels[found] is now 1 to 11, so the cell's top is (level - 1) * 15.
            frontGraphics.setClip(found * 10, (levels[found] - 1) * 15, 10, 15);
            frontGraphics.drawImage(pageImage, 0, 0, 0);
            // A column is done after 11 cells, which is 165 rows and covers the screen; after 13
            // done columns the effect ends mid-frame.
            if (levels[found] < 11) continue;
            slotUsed[found] = true;
            ++filledCount;
            if (filledCount < 13) continue;
            transitionState = -1;
            break;
        }
    }

    /**
     * Slides the page into 16 rows of 10 pixels at the speeds set in startEffect; forward enters
     * from the right edge, backward from the left. Widths stop at 128.
     */
    public static final void wipeRows(boolean forward) {
        if (forward) {
            for (int row = 0; row < 16; ++row) {
                short[] arrs = positions;
                int n = row;
                arrs[n] = (short)(arrs[n] + (short)levels[row]);
                if (positions[row] > 128) {
                    positions[row] = 128;
                }
                frontGraphics.setClip(128 - positions[row], row * 10, positions[row], 10);
                frontGraphics.drawImage(pageImage, 128 - positions[row], 0, 0);
            }
            // Row 0 is the slowest at 15 px a frame, so once it reaches 128 after 9 frames every
            // row is full.
            if (positions[0] >= 128) {
                transitionState = -1;
            }
        } else {
            for (int row = 0; row < 16; ++row) {
                short[] arrs = positions;
                int n = row;
                arrs[n] = (short)(arrs[n] + (short)levels[row]);
                if (positions[row] > 128) {
                    positions[row] = 128;
                }
                frontGraphics.setClip(0, row * 10, positions[row], 10);
                frontGraphics.drawImage(pageImage, (int)positions[row] - 128, 0, 0);
            }
            if (positions[0] >= 128) {
                transitionState = -1;
            }
        }
    }

    /**
     * Same as wipeRows over 20 strips of 8 pixels, all moving 10 px a frame from the staggered
     * starts set in startEffect; it ends when strip 0 reaches full width.
     */
    public static final void wipeSlots(boolean forward) {
        if (forward) {
            for (int n = 0; n < 20; ++n) {
                short[] arrs = positions;
                int n2 = n;
                arrs[n2] = (short)(arrs[n2] + 10);
                if (positions[n] > 128) {
                    positions[n] = 128;
                }
                frontGraphics.setClip(128 - positions[n], n * 8, positions[n], 8);
                frontGraphics.drawImage(pageImage, 128 - positions[n], 0, 0);
            }
            if (positions[0] >= 128) {
                transitionState = -1;
            }
        } else {
            for (int n = 0; n < 20; ++n) {
                short[] arrs = positions;
                int n3 = n;
                arrs[n3] = (short)(arrs[n3] + 10);
                if (positions[n] > 128) {
                    positions[n] = 128;
                }
                frontGraphics.setClip(0, n * 8, positions[n], 8);
                frontGraphics.drawImage(pageImage, (int)positions[n] - 128, 0, 0);
            }
            if (positions[0] >= 128) {
                transitionState = -1;
            }
        }
    }

    /**
     * Reveals the 26x32 cell at the current path pair, then moves the index two places, down for
     * forward and up for backward.
     */
    public static final void stepCoordinates(boolean forward) {
        byte x = pathCoords[filledCount];
        byte y = pathCoords[filledCount + 1];
        if (!forward) {
            filledCount += (short)2;
        } else {
            filledCount -= (short)2;
        }
        frontGraphics.setClip(x * 26, y * 32, 26, 32);
        frontGraphics.drawImage(pageImage, 0, 0, 0);
        DisplayCanvas.clipScreen(frontGraphics);
        // Ends once the index leaves 0..48; starting at 0, the 25th cell moves it to 50.
        if (filledCount > pathCoords.length - 2 || filledCount < 0) {
            transitionState = -1;
        }
    }

    static {
        // Counts the true entries of validColumns to get trueCount.
        byte n = 0;
        for (int i = 0; i < validColumnCount; ++i) {
            if (!validColumns[i]) continue;
            ++n;
        }
        trueCount = n;
        // Rounds up: (10 - 1) / 2 + 1 = 5.
        halfCount = (byte)((trueCount - 1) / 2 + 1);
        gridSize = new byte[2];
        for (int i = 0; i < 1; ++i) {
            GameScreen.gridSize[i] = halfCount;
        }
        gridSize[1] = (byte)(trueCount - 1 * halfCount);
        // Five 14-pixel cells, 6 pixels of border and four 3-pixel gaps give 70 + 6 + 12 = 88.
        panelWidth = halfCount * 14 + 6 + (halfCount - 1) * 3;
        // Parsed as (128 - panelWidth) >> 1, which centres the panel: (128 - 88) / 2 = 20.
        panelX = 128 - panelWidth >> 1;
        pathCoords = new byte[]{0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 4, 1, 4, 2, 4, 3, 4, 4, 3, 4, 2, 4, 1, 4, 0, 4, 0, 3, 0, 2, 0, 1, 1, 1, 2, 1, 3, 1, 3, 2, 3, 3, 2, 3, 1, 3, 1, 2, 2, 2};
        pageIndex = 125;
        offsetX = 0L;
        offsetY = 0L;
        viewWidth = 8388608L;
        viewHeight = 10485760L;
        // The class starts idle, and run waits until loading is cleared elsewhere.
        transitionState = -1;
        loading = true;
        random = new Random();
    }
}
