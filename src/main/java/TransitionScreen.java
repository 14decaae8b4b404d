import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen image transitions, scrolling and zooming.
 *
 * <p>{@link #run()} loads the images from the "/files" pack step by step,
 * waiting while {@code loadPending} is set. {@link #updateTransition()}
 * advances the transition selected by {@code state}; a finished transition
 * sets {@code state} to -1.
 *
 * @see #prepareEffect()
 * @see #updateTransition()
 */
public final class TransitionScreen implements Runnable {

    /**
     * Enabled flags for the ten transition effects (index 0 is effect 1,
     * index 9 is effect 10). {@code slotTotal} counts the enabled entries.
     */
    static public final boolean slotMask[] = new boolean[] {
            true, true, true, true, true, true, true, true, true, true
    };
    public static byte initialMode = 3;
    public static final byte slotMaskLength = (byte) slotMask.length;
    public static final byte slotTotal;
    public static final byte halfSlots;
    public static final byte slotLayout[] = new byte[2];
    public static final int panelSize;
    public static final int panelOffset;
    // Tile coordinates (column, row) of a 5x5 spiral, from the outer corner to the centre.
    public static final byte pathOffsets[] = new byte[]{
            0, 0,
            1, 0,
            2, 0,
            3, 0,
            4, 0,
            4, 1,
            4, 2,
            4, 3,
            4, 4,
            3, 4,
            2, 4,
            1, 4,
            0, 4,
            0, 3,
            0, 2,
            0, 1,
            1, 1,
            2, 1,
            3, 1,
            3, 2,
            3, 3,
            2, 3,
            1, 3,
            1, 2,
            2, 2
    };
    /**
     * The first loadTile wraps any index above resourceCount - 7 back to 1.
     */
    public static byte resourceIndex = 125;

    // View window over transitionImage, in 16.16 fixed point.
    public static long offsetX = 0;

    public static long offsetY = 0;

    /**
     * 240 << 16 (15728640) and 320 << 16 (20971520) are the full 240x320 screen in 16.16 fixed
     * point; the view window must stay inside them.
     */
    public static long viewWidth = 15728640;

    public static long viewHeight = 20971520;

    public static boolean transitionReady;

    /**
     * -1 means no transition is running; 0 to 4 select the step run by updateTransition.
     */
    public static byte state = -1;

    public static int slideX;

    public static int slideY;

    public static Image transitionImage;

    public static Image fromImage;

    public static Image toImage;

    public static Image scratchImage;

    /**
     * screenGraphics draws into fromImage and bufferGraphics into toImage, so fromImage holds the
     * visible frame and toImage is the work buffer.
     */
    public static Graphics screenGraphics;

    public static Graphics bufferGraphics;

    public static Graphics scratchGraphics;

    public static byte[] imageData;

    public static int resourceCount;

    public static int[] resourceOffsets;


    // loadProgress counts the resources the loading thread has read.
    // The loading thread waits while loadPending is true and clears it
    // after each step.

    public static byte loadProgress;
    public static boolean loadPending = true;
    public static TransitionScreen instance;
    /**
     * Number of tiles, resources 7 to resourceCount - 1.
     */
    public static byte tileCount;
    private static int effectType;
    private static int previousEffect;
    public static boolean occupiedGrid[][];
    public static boolean columnFull[];
    public static byte columnLevels[];
    public static short stripOffsets[];
    public static Random random = new Random();
    /**
     * Shared counter: placed tiles for effect 6, full columns for effect 7, the spiral index for
     * effect 10.
     */
    public static short progressCount;

    static {
        byte count = 0;
        for (int i = 0; i < slotMask.length; i++) {
            if (slotMask[i]) {
                count++;
            }
        }

        slotTotal = count;
        // Rounds slotTotal / 2 up. With all ten slots enabled: halfSlots 5, slotLayout {5, 5},
        // panelSize 5*23 + 6 + 4*3 = 133, panelOffset (240 - 133) >> 1 = 53.
        halfSlots = (byte) (((slotTotal - 1) / 2) + 1);

        for (int i = 0; i < 1; i++) {
            slotLayout[i] = halfSlots;
        }

        slotLayout[1] = (byte) (slotTotal - (1 * halfSlots));
        panelSize = (halfSlots * 23) + 6 + ((halfSlots - 1) * 3);
        panelOffset = (240 - panelSize) >> 1;
    }

    /**
     * Scales the fixed-point region (x, y, width, height) of the image to
     * columns x rows pixels: first column by column into the scratch
     * buffer, then row by row into the buffer.
     */
    public static final void drawStrips(Image image, long x, long y, long width, long height, int columns, int rows) {
        int intX = (int) (x >> 16);
        int intY = (int) (y >> 16);
        int intWidth = (int) (width >> 16);
        int intHeight = (int) (height >> 16);

        // Source width in 16.16 divided into one step per column, sampled from the middle of each.
        // For example, 240 px to 240 columns gives step 1.0 and starts at 0.5. The fractional part
        // of x and y is dropped.
        long span = intWidth << 16;
        long widthStepLong = (span / columns);
        long currentWidthLong = widthStepLong / 2L;

        for (int i = 0; i < columns; i++) {
            scratchGraphics.setClip(i, 0, 1, intHeight);
            // Placing the image at i minus the sample position puts source column intX + sample at
            // column i.
            scratchGraphics.drawImage(image, (int) (i - (currentWidthLong >> 16) - intX), -intY, Graphics.TOP | Graphics.LEFT);
            currentWidthLong += widthStepLong;
        }

        span = intHeight << 16;
        long rowStep = (span / rows);
        long currentHeightLong = rowStep / 2L;

        for (int i = 0; i < rows; i++) {
            bufferGraphics.setClip(0, i, columns, 1);
            bufferGraphics.drawImage(scratchImage, 0, (int) (i - (currentHeightLong >> 16)), Graphics.TOP | Graphics.LEFT);
            currentHeightLong += rowStep;
        }
    }

    // Moves the view window one step (±1 horizontally, ±2 vertically).
    // The previous frame is shifted and only the newly exposed strip is
    // scaled from transitionImage.
    public static final void scrollScreen(int direction) {
        long regionX = 0L;
        long regionY = 0L;
        long width;
        long height;
        int drawX = 0;
        int drawY = 0;
        int drawWidth;
        int drawHeight;
        long maxStep;
        long step;
        if (Math.abs(direction) == 2) {
            // The most source distance that maps to 10 screen pixels at the current zoom. At full
            // view this is 10 << 16.
            maxStep = (10 * viewHeight) / 320L;
            if (direction == -2) {
                step = Math.min(maxStep, offsetY);
                // Moves of under 4 source pixels are skipped, so the view stops short of the edge
                // rather than drawing thin strips.
                if ((step >> 16) < 4) {
                    return;
                }

                regionY = offsetY - step;
                offsetY -= step;
            } else {
                step = Math.min(maxStep, 20971520 - (offsetY + viewHeight));
                if ((step >> 16) < 4) {
                    return;
                }

                regionY = offsetY + viewHeight;
                offsetY += step;
            }

            width = viewWidth;
            height = step;
            regionX = offsetX;
            drawWidth = 240;
            // Screen height of the exposed strip plus one row of overlap. At full view a 10 px
            // step gives 11.
            drawHeight = (int) ((1 + ((step * 320L) / viewHeight)));
        } else {
            maxStep = (10 * viewWidth) / 240L;
            if (direction == 1) {
                step = Math.min(maxStep, 15728640 - (offsetX + viewWidth));
                if ((step >> 16) < 1) {
                    return;
                }

                regionX = offsetX + viewWidth;
                offsetX += step;
            } else {
                step = Math.min(maxStep, offsetX);
                if ((step >> 16) < 4) {
                    return;
                }

                regionX = offsetX - step;
                offsetX -= step;
            }

            width = step;
            regionY = offsetY;
            height = viewHeight;
            drawWidth = (int) ((1 + ((step * 240L) / viewWidth)));
            drawHeight = 320;
        }

        screenGraphics.setClip(0, 0, 240, 320);
        bufferGraphics.setClip(0, 0, 240, 320);

        // The previous frame goes through the buffer and comes back shifted by the strip size,
        // leaving the exposed edge for the scaled strip.
        if (direction == -2) {
            bufferGraphics.drawImage(fromImage, 0, 0, 0);
            screenGraphics.drawImage(toImage, 0, drawHeight, 0);
        } else if (direction == 2) {
            screenGraphics.drawImage(fromImage, 0, -drawHeight, 0);
            drawY = 320 - drawHeight;
        } else if (direction == 1) {
            bufferGraphics.drawImage(fromImage, 0, 0, 0);
            screenGraphics.drawImage(toImage, -drawWidth, 0, 0);
            drawX = 240 - drawWidth;
        } else {
            bufferGraphics.drawImage(fromImage, 0, 0, 0);
            screenGraphics.drawImage(toImage, drawWidth, 0, 0);
        }

        // drawStrips fills the buffer's top-left corner, and the clipped draw below moves that
        // corner onto the exposed edge.
        drawStrips(transitionImage, regionX, regionY, width, height, drawWidth, drawHeight);
        screenGraphics.setClip(drawX, drawY, drawWidth, drawHeight);
        screenGraphics.drawImage(toImage, drawX, drawY, 0);
        GameCanvas.setFullClip(screenGraphics);
        System.gc();
        GameCanvas.needsRedraw = true;
    }

    /**
     * Chooses the effect for the next transition (a random different one
     * when {@code GameCanvas.slideshowPhase} is 3), sets up its state, resets the
     * view and loads the next image.
     */
    public static final void prepareEffect() {
        // forward is false only for state 0, which stepEffect also runs with false. Effect 10's
        // start index and loadTile's direction therefore match the direction the effect steps.
        boolean forward = state != 0;
        effectType = initialMode;
        if (GameCanvas.slideshowPhase == 3) {
            previousEffect = effectType;
            while (previousEffect == effectType) {
                effectType = randomInRange(1, slotTotal);
            }
        }

        int mode = 1 + GameCanvas.findEnabledIndex(effectType);
        switch (mode) {
            case 1:
                slideX = 0;
                break;

            case 2:
                slideY = 0;
                break;

            case 3:
                slideX = 0;
                break;

            case 4:
                slideY = 0;
                break;

            case 5:
                slideX = 0;
                break;

            case 6:
                // The first index is the x cell (7 * 36 = 252 covers 240) and the second the y
                // cell (9 * 36 = 324 covers 320), 63 cells in all.
                occupiedGrid = new boolean[7][9];
                columnFull = new boolean[9];
                progressCount = 0;
                break;

            case 7:
                columnLevels = new byte[24];
                columnFull = new boolean[24];
                progressCount = 0;
                break;

            case 8:
                columnLevels = new byte[32];
                stripOffsets = new short[32];
                // Row speeds 15 to 46 px per frame, so row 0 is slowest.
                columnLevels[0] = 15;
                for (int i = 1; i < 32; i++) {
                    columnLevels[i] = (byte) (columnLevels[i - 1] + 1);
                }
                break;

            case 9:
                stripOffsets = new short[20];
                for (int i = 0; i < 10; i++) {
                    int root = GameCanvas.isqrt((100 * 256) - (i * i * 16 * 16));
                    stripOffsets[9 - i] = (short) root;
                    stripOffsets[10 + i] = (short) root;
                }
                // progressCount is used here only to hold the i = 0 value. After the subtraction
                // rows 9 and 10 start at 0 and the other rows start at or below it. The argument
                // shrinks from 25600 at i = 0 to 4864 at i = 9.
                progressCount = stripOffsets[10];
                for (int i = 0; i < 20; i++) {
                    stripOffsets[i] -= progressCount;
                }
                break;

            case 10:
                if (!forward) {
                    progressCount = 0;
                } else {
                    // Starting at 48 pairs with stepPath(true), which counts down from the centre
                    // to the corner. Starting at 0 pairs with stepPath(false), which counts up.
                    progressCount = (short) (pathOffsets.length - 2);
                }
                break;

            default:
                break;
        }

        GameCanvas.setFullClip(screenGraphics);
        resetView();
        loadTile(forward);
        transitionReady = true;
    }

    /**
     * Steps resourceIndex forward or back, wrapping around, and creates that
     * image from imageData.
     */
    public static final void loadTile(boolean forward) {
        try {
            // Dropping the old image before decoding lets it be collected first. If decoding
            // fails, transitionImage stays null.
            transitionImage = null;
            if (forward) {
                resourceIndex++;
            } else {
                resourceIndex--;
            }

            // Keeps resourceIndex in 1..resourceCount - 7, wrapping at both ends.
            if (resourceIndex > resourceCount - 7) {
                resourceIndex = 1;
            } else if (resourceIndex < 1) {
                resourceIndex = (byte) (resourceCount - 7);
            }

            // Tile k is resource 6 + k. imageData starts at resourceOffsets[7], so each offset is
            // taken relative to it. For k = 1 that gives offset 0 and length resourceOffsets[8] -
            // resourceOffsets[7].
            transitionImage = Image.createImage(
                    imageData,
                    resourceOffsets[7 + (resourceIndex) - 1] - resourceOffsets[7],
                    resourceOffsets[7 + resourceIndex] - resourceOffsets[7 + ((resourceIndex) - 1)]
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances the running transition by one frame; does nothing while
     * state is negative.
     */
    public static final void updateTransition() {
        if (state < 0) {
            return;
        }

        // Effects leave their last clip set, so every frame starts from a full clip on both
        // graphics.
        GameCanvas.setFullClip(bufferGraphics);
        GameCanvas.setFullClip(screenGraphics);

        // prepareEffect runs once per transition, since transitionReady stays true until state
        // turns negative. States 3 and 4 skip it and zoom the current image and view.
        if (!transitionReady && state < 3) {
            prepareEffect();
        }

        switch (state) {
            case 0:
                stepEffect(false);
                break;

            case 1:
                stepEffect(true);
                break;

            case 2:
                stepEffect(true);
                break;

            case 3:
                zoomView(true);
                break;

            case 4:
                zoomView(false);
                break;

            default:
                break;
        }

        if (state < 0) {
            int transition = 1 + GameCanvas.findEnabledIndex(initialMode);
            if (transition <= 6) {
                occupiedGrid = null;
                columnFull = null;
                columnLevels = null;
                stripOffsets = null;
            }

            transitionReady = false;
            GameCanvas.requestRedraw();
            System.gc();
        }
    }

    // States 0-2 step the chosen effect (state 0 with reverse = false,
    // states 1 and 2 with reverse = true). States 3 and 4 zoom the view
    // in and out.

    /**
     * Dispatch one draw step of the current transition effect.
     *
     * @param reverse direction flag passed on to the effect
     */
    public static final void stepEffect(boolean reverse) {

        // Only pushWipe draws into the buffer; the other effects draw straight onto the screen
        // image.
        boolean copyToImage = true;

        int mode = 1 + GameCanvas.findEnabledIndex(effectType);
        switch (mode) {
            case 1:
                wipeX(reverse);
                copyToImage = false;
                break;

            case 2:
                wipeY(reverse);

                copyToImage = false;
                break;

            case 3:
                fanWipe(reverse);

                copyToImage = false;
                break;

            case 4:
                blindWipe(reverse);

                copyToImage = false;
                break;

            case 5:
                copyToImage = pushWipe(reverse);
                break;

            case 6:
                placeTile();

                copyToImage = false;
                break;

            case 7:
                revealColumns();

                copyToImage = false;
                break;

            case 8:
                scrollRows32(reverse);

                copyToImage = false;
                break;

            case 9:
                scrollRows20(reverse);

                copyToImage = false;
                break;

            case 10:
                stepPath(reverse);

                copyToImage = false;
                break;
        }

        if (copyToImage) {
            screenGraphics.drawImage(toImage, 0, 0, 0);
        }

        GameCanvas.needsRedraw = true;
    }

    // Reads the resource at index from the stream and decodes it.
    public static final Image loadImage(int index) {
        try {
            // The stream is read in order, so calls must follow resource order with none skipped.
            imageData = new byte[resourceOffsets[index + 1] - resourceOffsets[index]];
            resourceStream.readFully(imageData);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Image.createImage(imageData, 0, imageData.length);
    }

    public static final DataInputStream openResourceStream() {
        InputStream is = GameMidlet.instance.getClass().getResourceAsStream("/files");
        return (new DataInputStream(is));
    }

    // These draw the image into the buffer in narrow vertical or horizontal
    // strips, shifting each strip by a 16.16 fixed-point accumulator so the
    // full image appears squeezed into the given number of bands.

    public static final void drawColumns(Image image, int blockCount) {
        int distance = (60 * blockCount);
        // The source step per screen pixel when 240 px are squeezed into 60 * blockCount px. With
        // blockCount 2 the step is 2.0, and each 4 px strip advances 8 source pixels.
        long step = (15728640 / distance);
        long offset = step / 2L;
        int i;
        // Only 1, 2 and 3 draw anything; wipeX never passes more than 3.
        if (blockCount == 1) {
            for (i = 0; i < distance; i += 2) {
                bufferGraphics.setClip(i, 0, 2, 320);

                bufferGraphics.drawImage(image, (int) (i - (offset >> 16)), 0, Graphics.TOP | Graphics.LEFT);
                offset += step * 2L;
            }
        }

        if (blockCount == 2) {
            for (i = 0; i < distance; i += 4) {
                bufferGraphics.setClip(i, 0, 4, 320);

                bufferGraphics.drawImage(image, (int) (i - (offset >> 16)), 0, Graphics.TOP | Graphics.LEFT);

                offset += step * 4L;
            }
        } else if (blockCount == 3) {
            for (i = 0; i < distance; i += 6) {
                bufferGraphics.setClip(i, 0, 6, 320);

                bufferGraphics.drawImage(image, (int) (i - (offset >> 16)), 0, Graphics.TOP | Graphics.LEFT);
                offset += step * 6L;
            }
        }
    }

    public static final void drawRows(Image image, int bands) {
        int height = (80 * bands);
        // Same as drawColumns vertically: bands 2 squeeze 320 rows into 160 at step 2.0.
        long heightStep = (20971520 / height);
        long offset = heightStep / 2L;
        int i;
        if (bands == 1) {
            for (i = 0; i < height; i += 2) {
                bufferGraphics.setClip(0, i, 240, 2);
                bufferGraphics.drawImage(image, 0, (int) (i - (offset >> 16)), Graphics.TOP | Graphics.LEFT);

                offset += heightStep << 1L;
            }
        }
        if (bands == 2) {
            for (i = 0; i < height; i += 4) {
                bufferGraphics.setClip(0, i, 240, 4);
                bufferGraphics.drawImage(image, 0, (int) (i - (offset >> 16)), Graphics.TOP | Graphics.LEFT);

                offset += heightStep << 2L;
            }
        } else if (bands == 3) {
            for (i = 0; i < height; i += 6) {
                bufferGraphics.setClip(0, i, 240, 6);
                bufferGraphics.drawImage(image, 0, (int) (i - (offset >> 16)), Graphics.TOP | Graphics.LEFT);

                offset += heightStep * 6L;
            }
        }
    }

    // Shrinks (zoomIn) or grows the view window by 20% and redraws it in one step.
    public static final void zoomView(boolean zoomIn) {
        long xo = (20L * viewWidth) / 100L;
        long yo = (20L * viewHeight) / 100L;

        if (zoomIn) {
            long newWidth = viewWidth - xo;
            long newHeight = viewHeight - yo;
            // Zooming in stops once the view would drop below 120 x 160, half the screen. From the
            // full view that means 240 to 192 to 153.6 to 122.88, and the next step is refused.
            if (((10L * newWidth) / 240L) >> 16 >= 5 && ((10L * newHeight) / 320L) >> 16 >= 5) {
                // Moving the origin by half the change keeps the view centred.
                offsetX += xo >> 1L;
                offsetY += yo >> 1L;

                viewWidth = newWidth;
                viewHeight = newHeight;

                if (offsetX + viewWidth > 15728640) {
                    offsetX = 15728640 - viewWidth;
                }

                if (offsetY + viewHeight > 20971520) {
                    offsetY = 20971520 - viewHeight;
                }
            }
        } else {
            // Zooming out grows by 20% of the current size, then clamps to the full image and
            // origin 0.
            offsetX -= xo >> 1;
            offsetY -= yo >> 1;

            viewWidth += xo;
            viewHeight += yo;

            if (offsetX + viewWidth > 15728640) {
                offsetX = 15728640 - viewWidth;
            }

            if (offsetY + viewHeight > 20971520) {
                offsetY = 20971520 - viewHeight;
            }

            if (viewWidth > 15728640) {
                offsetX = 0;
                viewWidth = 15728640;
            }

            if (viewHeight > 20971520) {
                offsetY = 0;
                viewHeight = 20971520;
            }

            if (offsetX < 0) {
                offsetX = 0;
            }

            if (offsetY < 0) {
                offsetY = 0;
            }
        }

        drawStrips(transitionImage, offsetX, offsetY, viewWidth, viewHeight, 240, 320);
        screenGraphics.drawImage(toImage, 0, 0, 0);
        // A zoom is a single frame.
        state = -1;
        GameCanvas.needsRedraw = true;
        System.gc();
    }

    public static final void resetView() {
        offsetX = 0;
        offsetY = 0;
        viewWidth = 15728640;
        viewHeight = 20971520;
    }

    public static DataInputStream resourceStream;

    // Creates the screen buffer and reads the offset table of the resource pack.
    public static final void loadResources() {
        instance = new TransitionScreen();

        fromImage = Image.createImage(240, 320);
        screenGraphics = fromImage.getGraphics();

        resourceStream = openResourceStream();
        try {
            // Header int is skipped.
            resourceStream.readInt();
            resourceCount = resourceStream.readUnsignedShort();
            // resourceCount + 1 offsets, so resource i spans offsets[i] to offsets[i + 1].
            resourceOffsets = new int[resourceCount + 1];

            for (int i = 0; i <= resourceCount; i++) {
                resourceOffsets[i] = resourceStream.readInt();
            }

            tileCount = (byte) (resourceCount - 7);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void run() {

        // Each step waits until loadPending is false, so setting it to true from another thread
        // pauses loading between steps. loadProgress reaches 5 + tileCount when done.
        waitForLoad();
        GameCanvas.iconImage = loadImage(2);
        loadPending = false;
        loadProgress++;

        waitForLoad();
        GameCanvas.selectorImage = loadImage(3);
        loadPending = false;
        loadProgress++;

        waitForLoad();
        GameCanvas.panelImage = loadImage(4);
        loadPending = false;
        loadProgress++;

        waitForLoad();
        GameCanvas.dotImage = loadImage(5);
        loadPending = false;
        loadProgress++;

        waitForLoad();
        GameCanvas.tileImage = loadImage(6);
        loadPending = false;
        loadProgress++;

        // imageData is sized for all tiles, resources 7 to resourceCount - 1. Each tile lands at
        // its offset relative to resourceOffsets[7], which is the layout loadTile reads from.
        imageData = new byte[resourceOffsets[resourceCount] - resourceOffsets[7]];
        try {
            for (int i = 7; i < tileCount + 7; i++) {
                waitForLoad();
                resourceStream.readFully(imageData, resourceOffsets[i] - resourceOffsets[7], resourceOffsets[i + 1] - resourceOffsets[i]);
                loadPending = false;
                loadProgress++;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            resourceStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        resourceStream = null;

        // The buffer and scratch images exist only after every tile is read, so no effect, scroll
        // or zoom can draw before run() finishes.
        toImage = Image.createImage(240, 320);
        bufferGraphics = toImage.getGraphics();

        scratchImage = Image.createImage(240, 320);
        scratchGraphics = scratchImage.getGraphics();
    }

    public static final void waitForLoad() {
        while (loadPending) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static final int randomInRange(int min, int max) {
        if (min >= max) {
            return min;
        }

        // Masking the sign bit keeps the remainder non-negative; both ends are inclusive.
        return (random.nextInt() & 0x7fffffff) % ((max - min) + 1) + min;
    }

    public static final int findFreeSlot(int position, int column) {
        // columnFull caches columns already found full so later calls skip the scan.
        if (columnFull[column]) {
            return -1;
        }

        // Searches rows from position to 6, then wraps to 0.
        for (int i = position; i < 7; i++) {
            if (!occupiedGrid[i][column]) {
                return i;
            }
        }

        for (int i = 0; i < position; i++) {
            if (!occupiedGrid[i][column]) {
                return i;
            }
        }

        columnFull[column] = true;

        return -1;
    }

    // Effect 1: Horizontal column slide.
    // Each frame slideX advances by 60. The old screen is shifted sideways
    // by 60 and the new image, squeezed into slideX / 60 bands of 60px,
    // is drawn over it.

    public static final void wipeX(boolean reverse) {
        slideX += 60;
        int sourceX, destinationX;
        if (reverse) {
            sourceX = -60;
            destinationX = 240 - slideX;
        } else {
            sourceX = 60;
            destinationX = 0;
        }

        // fromImage is the current screen, so the shift builds up frame by frame. Four frames:
        // bands 1, 2, 3 at slideX 60, 120, 180, then the plain image at 240.
        bufferGraphics.drawImage(fromImage, sourceX, 0, 0);
        screenGraphics.drawImage(toImage, 0, 0, 0);

        if (slideX >= 240) {
            state = -1;
            screenGraphics.drawImage(transitionImage, 0, 0, 0);
            return;
        }

        drawColumns(transitionImage, slideX / 60);
        screenGraphics.drawImage(toImage, destinationX, 0, 0);
    }

    // Effect 2: Vertical row slide.
    // Same as wipeX but vertical; slideY advances by min(80, 320 - slideY)
    // to avoid overshoot.

    public static final void wipeY(boolean reverse) {
        // Four frames of 80 px. Without reverse the new image enters at the bottom.
        int amount = Math.min(80, 320 - slideY);
        slideY += amount;
        int sourceY, destinationY;
        if (!reverse) {
            sourceY = -80;
            destinationY = 320 - slideY;
        } else {
            sourceY = 80;
            destinationY = 0;
        }

        bufferGraphics.drawImage(fromImage, 0, sourceY, 0);
        screenGraphics.drawImage(toImage, 0, 0, 0);

        if (slideY >= 320) {
            state = -1;
            screenGraphics.drawImage(transitionImage, 0, 0, 0);
            return;
        }

        drawRows(transitionImage, slideY / 80);
        screenGraphics.drawImage(toImage, 0, destinationY, 0);
    }

    // Effect 3: Vertical curtain wipe.
    // slideX advances by 20 per frame. Without reverse the new image is
    // revealed from both side edges towards the centre; with reverse it
    // opens from the centre outwards. A 5px semi-transparent black band
    // shades each moving edge.

    public static final void fanWipe(boolean reverse) {
        // 240 / 20 gives 12 frames.
        int step = Math.min(20, 240 - slideX);
        slideX += step;

        int[] xA;
        int[] xB;
        if (!reverse) {
            int half = slideX >> 1;
            int center = 240 - half;

            screenGraphics.setClip(0, 0, half, 320);
            screenGraphics.drawImage(transitionImage, 0, 0, 0);

            screenGraphics.setClip(center, 0, half, 320);
            screenGraphics.drawImage(transitionImage, 0, 0, 0);

            // The 5 px bands sit just inside each revealed edge.
            xA = new int[]{half, half - 5, half - 5, half};
            xB = new int[]{center + 5, center, center, center + 5};
        } else {
            int start = (240 - slideX) >> 1;
            int end = start + slideX;

            screenGraphics.setClip(start, 0, slideX, 320);
            screenGraphics.drawImage(transitionImage, 0, 0, 0);

            xA = new int[]{start, start + 5, start + 5, start};
            xB = new int[]{end - 5, end, end, end - 5};
        }

        if (slideX >= 240) {
            state = -1;
            screenGraphics.drawImage(transitionImage, 0, 0, 0);
            return;
        }

        int[] yA = {0, 0, 319, 319};
        int[] yB = {0, 0, 319, 319};
        DirectGraphics gx = DirectUtils.getDirectGraphics(screenGraphics);
        // The colour is ARGB: black with alpha 0x44.
        gx.fillPolygon(xA, 0, yA, 0, 4, 0x44000000);
        gx.fillPolygon(xB, 0, yB, 0, 4, 0x44000000);
    }

    // Effect 4: Horizontal curtain wipe.
    // Same as fanWipe but vertical; slideY advances by up to 25 per frame.
    // With reverse the new image opens from the middle, otherwise it closes
    // in from the top and bottom edges.

    public static final void blindWipe(boolean reverse) {
        // Steps of 25 give 13 frames; the last is 20 px.
        slideY += Math.min(25, 320 - slideY);

        int[] yA;
        int[] yB;
        if (reverse) {
            int start = 160 - (slideY >> 1);
            int end = start + slideY;

            screenGraphics.setClip(0, start, 240, slideY);
            screenGraphics.drawImage(transitionImage, 0, 0, 0);

            yA = new int[]{start, start + 5, start + 5, start};
            yB = new int[]{end - 5, end, end, end - 5};
        } else {
            int half = slideY >> 1;
            int center = 320 - half;

            screenGraphics.setClip(0, 0, 240, half);
            screenGraphics.drawImage(transitionImage, 0, 0, 0);

            screenGraphics.setClip(0, center, 240, half);
            screenGraphics.drawImage(transitionImage, 0, 0, 0);

            yA = new int[]{half, half - 5, half - 5, half};
            yB = new int[]{center + 5, center, center, center + 5};
        }

        if (slideY >= 320) {
            state = -1;
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.drawImage(transitionImage, 0, 0, 0);
            return;
        }

        int[] xPoints = {0, 0, 239, 239};
        int[] xPoints2 = {0, 0, 239, 239};
        DirectGraphics gx = DirectUtils.getDirectGraphics(screenGraphics);
        gx.fillPolygon(xPoints, 0, yA, 0, 4, 0x44000000);
        gx.fillPolygon(xPoints2, 0, yB, 0, 4, 0x44000000);
    }

    // Effect 5: Horizontal push slide.
    // slideX advances by 16 per frame. The old screen in the buffer is
    // shifted by 16 and the new image slides in from the right (reverse)
    // or the left, with a 5px semi-transparent black band on its edge.
    // Returns true while the buffer still has to be copied to the screen.

    public static final boolean pushWipe(boolean reverse) {
        // 240 / 16 gives 15 frames. stepEffect copies the buffer to the screen after each one.
        slideX += 16;
        int[] x;
        int[] y;
        if (reverse) {
            int edge = 240 - slideX;
            bufferGraphics.drawImage(fromImage, -16, 0, 0);
            bufferGraphics.drawImage(transitionImage, edge, 0, 0);
            x = new int[]{edge, edge + 5, edge + 5, edge};
            y = new int[]{0, 0, 319, 319};
        } else {
            bufferGraphics.drawImage(fromImage, 16, 0, 0);
            bufferGraphics.setClip(0, 0, slideX, 320);
            bufferGraphics.drawImage(transitionImage, slideX - 240, 0, 0);
            x = new int[]{slideX, slideX - 5, slideX - 5, slideX};
            y = new int[]{0, 0, 319, 319};
        }

        // Returning false on the last frame stops stepEffect from copying the half-wiped buffer
        // over the finished image.
        if (slideX >= 240) {
            state = -1;
            screenGraphics.drawImage(transitionImage, 0, 0, 0);
            return false;
        }

        // Clears the clip set in the non-reverse branch so the band can be drawn.
        GameCanvas.setFullClip(bufferGraphics);
        DirectGraphics gx = DirectUtils.getDirectGraphics(bufferGraphics);
        gx.fillPolygon(x, 0, y, 0, 4, 0x44000000);
        return true;
    }

    // Effect 6: Grid tile placement.
    // Places a single 36×36 tile at a random position in a 7×9 grid each
    // frame. The grid slot is chosen by random row, random column with fallback.
    // When progressCount reaches 63 (all cells filled), the effect completes.

    public static final void placeTile() {
        // Random row start and column; columns are searched from column to 8, then 0 to column -
        // 1.
        int position = randomInRange(0, 6);
        int column = randomInRange(0, 8);
        int newRow = -1;
        int newColumn = -1;

        for (int i = column; i < 9; i++) {
            newRow = findFreeSlot(position, i);
            if (newRow >= 0) {
                newColumn = i;
                break;
            }
        }

        if (newColumn == -1) {
            for (int i = 0; i < column; i++) {
                newRow = findFreeSlot(position, i);
                if (newRow >= 0) {
                    newColumn = i;
                    break;
                }
            }

        }

        if (newColumn >= 0) {
            occupiedGrid[newRow][newColumn] = true;
            progressCount++;
            screenGraphics.setClip(newRow * 36, newColumn * 36, 36, 36);
            screenGraphics.drawImage(transitionImage, 0, 0, 0);
        }

        // 63 frames, one per cell.
        if (progressCount >= 63) {
            state = -1;
        }

    }

    // Effect 7: Rising column height reveal.
    // Each of 24 columns is 10px wide. Each frame, 5 random columns grow by 1
    // level (15px tall per level; 22 levels = 330px cover the 320px screen).
    // When a column reaches 22 levels, it's marked full. When all 24 are
    // full, the effect completes.

    public static final void revealColumns() {
        int column = -1;

        for (int iteration = 0; iteration < 5; iteration++) {
            // Five random picks per frame. 24 columns of 22 levels need 528 picks, about 106
            // frames.
            int position = randomInRange(0, 23);
            column = -1;

            for (int i = position; i < 24; i++) {
                if (!columnFull[i]) {
                    columnLevels[i]++;
                    column = i;
                    break;
                }
            }

            if (column == -1) {
                for (int i = 0; i < position; i++) {
                    if (!columnFull[i]) {
                        columnLevels[i]++;
                        column = i;
                        break;
                    }
                }

            }

            screenGraphics.setClip(column * 10, (columnLevels[column] - 1) * 15, 10, 15);
            screenGraphics.drawImage(transitionImage, 0, 0, 0);
            // 22 levels of 15 px are 330 px, which covers 320.
            if (columnLevels[column] >= 22) {
                columnFull[column] = true;
                progressCount++;
                // Each column is marked full once and never grows again, so progressCount reaches
                // 24 exactly when the last column fills. Breaking here is what keeps column from
                // being -1 on a later iteration.
                if (progressCount >= 24) {
                    state = -1;
                    break;
                }
            }
        }
    }

    // Effect 8: 32-row staggered slide.
    // 32 horizontal rows, each 10px tall. Row i advances by columnLevels[i]
    // (15 + i) px per frame, so row 0 is slowest and row 31 fastest. When
    // stripOffsets[0] reaches 240, all rows are fully drawn and the effect
    // completes.

    public static final void scrollRows32(boolean reverse) {
        if (reverse) {
            for (int i = 0; i < 32; i++) {
                stripOffsets[i] += columnLevels[i];
                if (stripOffsets[i] > 240) {
                    stripOffsets[i] = 240;
                }

                screenGraphics.setClip(240 - stripOffsets[i], i * 10, stripOffsets[i], 10);
                screenGraphics.drawImage(transitionImage, 240 - stripOffsets[i], 0, 0);
            }

            // Row 0 has the lowest speed (15), so when it reaches 240 every row has. That takes 16
            // frames.
            if (stripOffsets[0] >= 240) {
                state = -1;
            }

        } else {
            for (int i = 0; i < 32; i++) {
                stripOffsets[i] += columnLevels[i];
                if (stripOffsets[i] > 240) {
                    stripOffsets[i] = 240;
                }

                screenGraphics.setClip(0, i * 10, stripOffsets[i], 10);
                screenGraphics.drawImage(transitionImage, stripOffsets[i] - 240, 0, 0);
            }

            if (stripOffsets[0] >= 240) {
                state = -1;
            }
        }
    }

    // Effect 9: 20-row uniform scroll.
    // 20 horizontal rows, each 16px tall, starting at curved offsets. All rows
    // scroll at the same speed (10 px/frame). When stripOffsets[0] reaches 240,
    // the effect completes.

    public static final void scrollRows20(boolean reverse) {
        if (reverse) {
            for (int i = 0; i < 20; i++) {
                stripOffsets[i] += 10;
                if (stripOffsets[i] > 240) {
                    stripOffsets[i] = 240;
                }

                screenGraphics.setClip(240 - stripOffsets[i], i * 16, stripOffsets[i], 16);
                screenGraphics.drawImage(transitionImage, 240 - stripOffsets[i], 0, 0);
            }

            // Rows 0 and 19 start furthest behind, so when row 0 reaches 240 every row has.
            if (stripOffsets[0] >= 240) {
                state = -1;
            }
        } else {
            for (int i = 0; i < 20; i++) {
                stripOffsets[i] += 10;
                if (stripOffsets[i] > 240) {
                    stripOffsets[i] = 240;
                }

                screenGraphics.setClip(0, i * 16, stripOffsets[i], 16);
                screenGraphics.drawImage(transitionImage, stripOffsets[i] - 240, 0, 0);
            }

            if (stripOffsets[0] >= 240) {
                state = -1;
            }
        }
    }

    // Effect 10: Spiral tile reveal.
    // Reveals a 5×5 grid of 48×64 tiles, one per frame, following the spiral
    // in pathOffsets: from the outer corner inwards, or with reverse from the
    // centre outwards.

    public static final void stepPath(boolean reverse) {
        // The tile is read before stepping. Counting up from 0 or down from 48 both take 25 frames
        // to leave 0..48.
        int col = pathOffsets[progressCount];
        int row = pathOffsets[progressCount + 1];
        if (!reverse) {
            progressCount += 2;
        } else {
            progressCount -= 2;
        }

        screenGraphics.setClip(col * 48, row * 64, 48, 64);
        screenGraphics.drawImage(transitionImage, 0, 0, 0);
        GameCanvas.setFullClip(screenGraphics);
        // Stops once the index leaves 0..48: 50 going up, -2 going down.
        if (progressCount > pathOffsets.length - 2 || progressCount < 0) {
            state = -1;
        }
    }
}
