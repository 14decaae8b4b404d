/*
 * Runs the whole display as one loop: each paint advances a stage machine, sleeps 30 ms and calls
 * repaint again, so paint is also the timer. The stages are a splash, buffer setup, a 2.5 s wait
 * that starts the TransitionScreen loader thread, a progress bar, a wait for a key, and then the
 * main view. In the main view TransitionScreen draws fromImage and a 240x36 menu panel slides in
 * from the bottom. keyPressed only sets static flags and phases, and paint acts on them in the
 * next frame through updateSlideshow, updatePan, updateSlide and drawPanel. The redrawRequired
 * flag tells updateSlide to rebuild the panel buffer and holds back
 * TransitionScreen.updateTransition for that frame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
    /**
     * Must run before the first paint: it publishes the static instance that mapKey uses and loads
     * image 0, which stage 1 shows. startTime is the base for the 5.5 s key gate.
     */
    public GameCanvas()
    {
        instance = this;
        setFullScreenMode(true);
        TransitionScreen.loadResources();
        TransitionScreen.transitionImage = TransitionScreen.loadImage(0);
        startTime = System.currentTimeMillis();
    }

    public final void paint(Graphics graphics)
    {
        try
        {
            // A pending stage takes effect in a frame of its own, which draws nothing else.
            // Entering stage 6 first loads the tile and copies the current transitionImage into
            // TransitionScreen.screenGraphics.
            if(nextStage > 0)
            {
                if(nextStage == 6)
                {
                    needsRedraw = true;
                    TransitionScreen.loadTile(true);
                    TransitionScreen.screenGraphics.drawImage(TransitionScreen.transitionImage, 0, 0, 0);
                }
                stage = nextStage;
                nextStage = 0;
            } else
            if(stage == 1)
            {
                // Stage 1 shows the splash once and starts the 2.5 s clock for stage 3.
                graphics.drawImage(TransitionScreen.transitionImage, 0, 0, 0);
                stageStartTime = System.currentTimeMillis();
                nextStage = 2;
            } else
            if(stage == 2)
            {
                // The panel buffer is 36 px tall, so at slideY 284 it ends exactly at the bottom
                // edge of the 320-px screen.
                slideImage = Image.createImage(240, 36);
                bufferGraphics = slideImage.getGraphics();
                nextStage = 3;
            } else
            if(stage == 3)
            {
                // After 2.5 s the loader thread starts, and stage 4 then polls its loadProgress on
                // each frame.
                if(System.currentTimeMillis() - stageStartTime > 2500L)
                {
                    TransitionScreen.transitionImage = TransitionScreen.loadImage(1);
                    (new Thread(TransitionScreen.instance)).start();
                    nextStage = 4;
                }
            } else
            if(stage == 4)
            {
                graphics.drawImage(TransitionScreen.transitionImage, 0, 0, 0);
                graphics.setColor(255);
                // The width is loadProgress out of resourceCount - 2 (5 + tileCount) of 240 px,
                // so the bottom 4 rows fill as loading ends.
                graphics.fillRect(0, 316, 240 * TransitionScreen.loadProgress / (TransitionScreen.resourceCount - 2), 4);
                TransitionScreen.loadPending = false;
                // Once loading is complete, drawing the image again covers the bar before stage 5.
                if(TransitionScreen.loadProgress >= TransitionScreen.resourceCount - 2)
                {
                    nextStage = 5;
                    graphics.drawImage(TransitionScreen.transitionImage, 0, 0, 0);
                }
            } else
            if(stage == 5)
            {
                // Stage 5 needs both a key pressed during loading and 5.5 s since construction. A
                // key pressed after 5.5 s reaches stage 6 directly through keyPressed.
                if(skipRequested && System.currentTimeMillis() - startTime >= 5500L)
                    nextStage = 6;
            } else
            if(stage == 6)
            {
                // The slideshow takes priority over panning, so only one of them advances per
                // frame.
                if(slideshowPhase > 0)
                    updateSlideshow();
                else
                if(panPhase > 0)
                    updatePan();
                // While the panel buffer waits for a rebuild, the transition is not advanced for
                // this frame.
                if(!redrawRequired)
                    TransitionScreen.updateTransition();
                // In phase 3 the panel has already finished sliding away, so updateSlide is
                // skipped.
                if(slideshowPhase != 3 && panPhase != 3)
                    updateSlide();
                graphics.drawImage(TransitionScreen.fromImage, 0, 0, 0);
                // These four values hold pixels scaled by 65536. Shifting right by 16 gives whole
                // pixels, and the +1 rounds the size up, e.g. 0x00A48000 gives 164 + 1 = 165.
                int viewX = (int)(TransitionScreen.offsetX >> 16);
                int viewY = (int)(TransitionScreen.offsetY >> 16);
                int viewWidth = (int)((TransitionScreen.viewWidth >> 16) + 1L);
                int viewHeight = (int)((TransitionScreen.viewHeight >> 16) + 1L);
                if(panPhase == 3)
                {
                    // Maps moveDirection to the index of the held arrow so drawTile shows it
                    // pressed: up gives 1, down 0, left 3 and right 2.
                    int pressedArrow = -1;
                    if(moveDirection != 0)
                        if(moveDirection == -2)
                            pressedArrow = 1;
                        else
                        if(moveDirection == 2)
                            pressedArrow = 0;
                        else
                        if(moveDirection == -1)
                            pressedArrow = 3;
                        else
                        if(moveDirection == 1)
                            pressedArrow = 2;
                    // Each arrow is drawn only while the view can still move that way, that is
                    // while its edge is more than a few pixels from the screen edge.
                    if(viewY > 3)
                        drawTile(graphics, 1, pressedArrow, 115, 0);
                    if(viewY + viewHeight + 1 < 316)
                        drawTile(graphics, 0, pressedArrow, 115, 310);
                    if(viewX > 3)
                        drawTile(graphics, 3, pressedArrow, 0, 155);
                    if(viewX + viewWidth + 1 < 236)
                        drawTile(graphics, 2, pressedArrow, 230, 155);
                }
                // The frame ends with redrawRequired and needsRedraw cleared, so any request
                // raised earlier in the frame is consumed here.
                redrawRequired = true;
                drawPanel(graphics);
                redrawRequired = false;
                needsRedraw = false;
                // The popup is drawn last so that it sits over both the panel and the view.
                if(editing)
                    drawPopup(graphics);
            }
            // The sleep and the repaint below make paint the frame loop. An exception is only
            // printed, and the loop goes on.
            Thread.sleep(30L);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        repaint();
    }

    /**
     * Rebuilds the panel buffer only when redrawRequired is set, then moves the slide by 4 px per
     * frame.
     */
    public static final void updateSlide()
    {
        if(redrawRequired)
            try
            {
                setFullClip(bufferGraphics);
                bufferGraphics.drawImage(panelImage, 0, 0, 0);
                // selectorImage holds 23-px frames side by side and the clip shows one of them:
                // the first while cursorAnimating is set, otherwise the second (shifted 23 px
                // left).
                int selectorX = cursorAnimating ? menuX[menuIndex] : menuX[menuIndex] - 23;
                bufferGraphics.setClip(menuX[menuIndex], 8, 23, 23);
                bufferGraphics.drawImage(selectorImage, selectorX, 8, 0);
                setFullClip(bufferGraphics);
                bufferGraphics.drawImage(iconImage, 29, 12, 0);
                // The dot for initialMode goes on the last menu cell, drawn after the icon.
                drawSelector(bufferGraphics);
                setFullClip(bufferGraphics);
                // The bar scales resourceIndex to 236 px over resourceCount - 7. For example, with
                // resourceCount - 7 equal to 12, index 3 gives 3*236/12 = 59 px.
                int barWidth = TransitionScreen.resourceIndex * 236 / (TransitionScreen.resourceCount - 7);
                bufferGraphics.setColor(13684747);
                // Two filled rows at y 3 and 4, then lines above, below and at both ends frame
                // them.
                bufferGraphics.fillRect(2, 3, barWidth, 2);
                bufferGraphics.setColor(0xffff00);
                bufferGraphics.drawLine(2, 2, (2 + barWidth) - 1, 2);
                bufferGraphics.drawLine(2, 5, (2 + barWidth) - 1, 5);
                bufferGraphics.drawLine(1, 3, 1, 4);
                bufferGraphics.drawLine(2 + barWidth, 3, 2 + barWidth, 4);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        // A positive speed moves the panel down and stops once it is past 320, e.g. 284 takes ten
        // frames to reach 324. A negative speed moves it up and clamps at 284, so the panel fills
        // the bottom 36 px.
        if(slideSpeed != 0)
        {
            slideY += slideSpeed * 4;
            if(slideSpeed > 0 && slideY > 320)
                slideSpeed = 0;
            if(slideSpeed < 0 && slideY < 284)
            {
                slideY = 284;
                slideSpeed = 0;
            }
            needsRedraw = true;
        }
    }

    public static final void drawPanel(Graphics graphics)
    {
        try
        {
            // The panel is drawn only while part of it is on screen.
            if(slideY < 320)
            {
                setFullClip(graphics);
                graphics.drawImage(slideImage, 0, slideY, 0);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Until 5.5 s after start, keys only mark a skip during loading. After that, stage 5 jumps to
     * 6. Stage 6 ignores keys while a transition state is active, the panel is sliding, or
     * slideshowPhase is 2 or 5.
     */
    public final void keyPressed(int keyCode)
    {
        if(System.currentTimeMillis() - startTime > 5500L)
        {
            if(stage == 5)
            {
                nextStage = 6;
                return;
            }
            if(stage == 6)
            {
                // While slideshowPhase is 3, any key ends it. With a transition running, finishing
                // lets updateSlideshow close it; otherwise slideshowPhase goes straight to 4.
                if(slideshowPhase == 3)
                {
                    if(TransitionScreen.state >= 0)
                        finishing = true;
                    else
                    {
                        redrawRequired = true;
                        slideshowPhase = 4;
                    }
                    needsRedraw = true;
                    return;
                }
                if(TransitionScreen.state >= 0 || slideSpeed != 0 || slideshowPhase == 2 || slideshowPhase == 5)
                    return;
                // Soft keys become 200 and 201 so they can sit beside the game actions in the
                // switch statements below.
                int key = mapKey(keyCode);
                if(panPhase != 3)
                {
                    if(editing)
                    {
                        switch(key)
                        {
                        // FIRE and 200 keep the chosen value, while 201 restores savedValue. All
                        // three close the popup and force a panel rebuild, so the menu dot shows
                        // the result.
                        case FIRE:
                        case 200:
                        case 201:
                            editing = false;
                            cursorAnimating = true;
                            redrawRequired = true;
                            needsRedraw = true;
                            if(key == 201)
                                TransitionScreen.initialMode = savedValue;
                            popupImage = null;
                            break;

                        case LEFT:
                            // LEFT and RIGHT step one slot, clamped to 1..slotTotal.
                            TransitionScreen.initialMode--;
                            if(TransitionScreen.initialMode < 1)
                                TransitionScreen.initialMode = 1;
                            break;

                        case RIGHT:
                            TransitionScreen.initialMode++;
                            if(TransitionScreen.initialMode > TransitionScreen.slotTotal)
                                TransitionScreen.initialMode = TransitionScreen.slotTotal;
                            break;

                        case UP:
                            // Below the first row UP moves back by its length; above the last row
                            // DOWN moves forward by that row's length. Both clamp to 1..slotTotal.
                            if(TransitionScreen.initialMode > TransitionScreen.slotLayout[0])
                            {
                                TransitionScreen.initialMode -= TransitionScreen.slotLayout[0];
                                if(TransitionScreen.initialMode < 1)
                                    TransitionScreen.initialMode = 1;
                            }
                            break;

                        case DOWN:
                            if(TransitionScreen.initialMode <= TransitionScreen.slotTotal - TransitionScreen.slotLayout[TransitionScreen.slotLayout.length - 1])
                            {
                                TransitionScreen.initialMode += TransitionScreen.slotLayout[TransitionScreen.slotLayout.length - 1];
                                if(TransitionScreen.initialMode > TransitionScreen.slotTotal)
                                    TransitionScreen.initialMode = TransitionScreen.slotTotal;
                            }
                            break;
                        }
                        return;
                    }
                    // Raw soft-key codes are checked only outside editing. -6 slides the panel
                    // down if it rests at 284 and up otherwise, and -7 ends the MIDlet.
                    if(keyCode == -6)
                    {
                        if(slideY == 284)
                            slideSpeed = 1;
                        else
                            slideSpeed = -1;
                        return;
                    }
                    if(keyCode == -7)
                    {
                        GameMidlet.instance.notifyDestroyed();
                        return;
                    }
                    switch(key)
                    {
                    case LEFT:
                        // LEFT and RIGHT wrap through the seven menu cells, 0 to 6, and request a
                        // panel rebuild so the selector moves.
                        if(!needsRedraw)
                        {
                            cursorAnimating = true;
                            menuIndex--;
                            if(menuIndex < 0)
                                menuIndex = 6;
                            redrawRequired = true;
                        }
                        break;

                    case RIGHT:
                        if(!needsRedraw)
                        {
                            cursorAnimating = true;
                            menuIndex++;
                            if(menuIndex >= 7)
                                menuIndex = 0;
                            redrawRequired = true;
                        }
                        break;

                    case FIRE:
                        // Item 1 starts the slideshow and item 5 panning, both by sliding the panel
                        // away. Items 0 and 2 to 4 go to TransitionScreen.state. Item 6 opens the
                        // popup and saves initialMode for cancel.
                        if(menuIndex == 1)
                        {
                            slideshowPhase = 1;
                            finishing = false;
                            cursorAnimating = false;
                            slideSpeed = 1;
                        } else
                        if(menuIndex <= 4)
                        {
                            // Setting state to 0 or more also blocks further keys until the
                            // transition resets it.
                            TransitionScreen.state = menuIndex;
                            cursorAnimating = false;
                        } else
                        if(menuIndex == 5)
                        {
                            panPhase = 1;
                            finishing = false;
                            cursorAnimating = false;
                            slideSpeed = 1;
                        } else
                        if(menuIndex == 6)
                        {
                            buildPopup();
                            editing = true;
                            cursorAnimating = false;
                            savedValue = TransitionScreen.initialMode;
                        }
                        redrawRequired = true;
                        break;
                    }
                    return;
                }
                // A key starts movement that lasts until keyReleased clears moveDirection. Other
                // keys are ignored while one is held; FIRE or a soft key ends panning.
                if(moveDirection == 0)
                {
                    switch(key)
                    {
                    case UP:
                        moveDirection = -2;
                        break;

                    case RIGHT:
                        moveDirection = 1;
                        break;

                    case LEFT:
                        moveDirection = -1;
                        break;

                    case DOWN:
                        moveDirection = 2;
                        break;

                    case FIRE:
                    case 200:
                    case 201:
                        // Ending goes straight to panPhase 4, which slides the panel back up.
                        panPhase = 4;
                        cursorAnimating = true;
                        redrawRequired = true;
                        break;
                    }
                    return;
                }
            }
        } else
        if(stage == 5 || stage == 4)
            skipRequested = true;
    }

    public final void keyReleased(int keyCode)
    {
        // Only pan phase 3 uses held keys, and releasing any key stops the movement.
        if(panPhase == 3)
            moveDirection = 0;
    }

    public static final void setFullClip(Graphics graphics)
    {
        // Resets the clip to the full 240x320 screen after drawing through small clip windows.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Asks the next frame to rebuild the panel using the first selector frame.
     */
    public static final void requestRedraw()
    {
        redrawRequired = true;
        cursorAnimating = true;
    }

    /**
     * Phase 1 starts the panel sliding away and phase 2 waits for it to stop. Phase 3 starts a
     * transition every 4 s until finishing is set, and phase 4 slides the panel back and returns
     * to 0.
     */
    public static final void updateSlideshow()
    {
        if(slideshowPhase == 1)
        {
            slideSpeed = 1;
            slideshowPhase = 2;
            phaseStartTime = System.currentTimeMillis();
            return;
        }
        if(slideshowPhase == 2 && slideSpeed == 0)
        {
            slideshowPhase = 3;
            return;
        }
        if(slideshowPhase == 3)
        {
            // The 4 s timer counts from phase 1 and restarts with each transition, so the first
            // one starts 4 s after the slide began.
            if(System.currentTimeMillis() - phaseStartTime >= 4000L)
            {
                TransitionScreen.state = 1;
                phaseStartTime = System.currentTimeMillis();
            }
            if(finishing)
            {
                redrawRequired = true;
                // Phase 4 comes with a rebuild request, so the panel is fresh when it slides back
                // in.
                slideshowPhase = 4;
            }
        } else
        if(slideshowPhase == 4)
        {
            slideSpeed = -1;
            slideshowPhase = 0;
        }
    }

    /**
     * Same sequence as updateSlideshow, except that phase 3 pans by moveDirection on every frame.
     */
    public static final void updatePan()
    {
        if(panPhase == 1)
        {
            slideSpeed = 1;
            panPhase = 2;
            return;
        }
        if(panPhase == 2 && slideSpeed == 0)
        {
            panPhase = 3;
            needsRedraw = true;
            return;
        }
        if(panPhase == 3)
        {
            // Called on every frame while the key is held, so the view keeps moving as long as
            // moveDirection is nonzero.
            if(moveDirection != 0)
                TransitionScreen.scrollScreen(moveDirection);
            if(finishing)
            {
                redrawRequired = true;
                panPhase = 4;
            }
        } else
        if(panPhase == 4)
        {
            slideSpeed = -1;
            panPhase = 0;
            // Clears slideshowPhase as well, so neither mode stays active after panning.
            slideshowPhase = 0;
        }
    }

    /**
     * Captures the screen area under the popup, then draws an ARGB-coloured box and the dots for
     * both rows. drawPopup later draws this image and adds only the cursor.
     */
    public static final void buildPopup()
    {
        popupImage = Image.createImage(TransitionScreen.panelSize + 1, 56);
        Graphics graphics = popupImage.getGraphics();
        // Offsetting by -panelOffset and -114 copies the part of fromImage that lies under the
        // popup's screen position.
        graphics.drawImage(TransitionScreen.fromImage, -TransitionScreen.panelOffset, -114, 0);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // The twelve points trace a box with 2-px diagonal corners from (0,0) to (panelSize, 55).
        int xPoints[] = {
            0, 1, 2, TransitionScreen.panelSize - 2, TransitionScreen.panelSize - 1, TransitionScreen.panelSize, TransitionScreen.panelSize, TransitionScreen.panelSize - 1, TransitionScreen.panelSize - 2, 2, 
            1, 0
        };
        int yPoints[] = {
            2, 1, 0, 0, 1, 2, 53, 54, 55, 55, 
            54, 53
        };
        directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 12, -1865674688);
        directGraphics.drawPolygon(xPoints, 0, yPoints, 0, 12, -1442840576);
        graphics.setColor(-1);
        for(int row = 0; row < 2; row++)
        {
            byte rowLength = TransitionScreen.slotLayout[row];
            // Shorter rows are centred: the indent is half the missing cells times 23, e.g.
            // halfSlots 5 and a row of 4 give 23 >> 1 = 11 px.
            int indent = (TransitionScreen.halfSlots - rowLength) * 23 >> 1;
            for(int column = 0; column < rowLength; column++)
                drawDot(graphics, column + TransitionScreen.halfSlots * row + 1, 3 + column * 26 + indent, 3 + row * 26);

        }

    }

    public static final void drawPopup(Graphics graphics)
    {
        graphics.drawImage(popupImage, TransitionScreen.panelOffset, 114, 0);
        graphics.setColor(-1);
        // The 1-based initialMode maps to a cell, e.g. halfSlots 5 and initialMode 7 give column
        // 1, row 1.
        int column = (TransitionScreen.initialMode - 1) % TransitionScreen.halfSlots;
        int row = (TransitionScreen.initialMode - 1) / TransitionScreen.halfSlots;
        byte rowLength = TransitionScreen.slotLayout[row];
        int indent = (TransitionScreen.halfSlots - rowLength) * 23 >> 1;
        int x = TransitionScreen.panelOffset + 3 + column * 26 + indent;
        // 117 is the popup's y of 114 plus the 3-px inset used in buildPopup, so the cursor lands
        // on the same cell.
        int y = 117 + row * 26;
        graphics.setClip(x, y, 23, 23);
        // The third 23-px selector frame fills the cell, and the dot is drawn again on top of it.
        graphics.drawImage(selectorImage, x - 46, y, 0);
        drawDot(graphics, column + TransitionScreen.halfSlots * row + 1, x, y);
    }

    /**
     * Eight fixed Newton steps from (value+1)/2, e.g. for 100: 50, 26, 14, 10. value must be
     * positive because each step divides by root.
     */
    public static final int isqrt(int value)
    {
        int root = value + 1 >> 1;
        for(int step = 0; step < 8; step++)
            root = root + value / root >> 1;

        return root;
    }

    /**
     * Returns the index of the n-th true slotMask entry, counting from 1, or 0 if there are fewer.
     * For example, mask F,T,T with n=2 gives 2.
     */
    public static final byte findEnabledIndex(int n)
    {
        int count = 0;
        byte index = 0;
        for(int slot = 0; slot < TransitionScreen.slotMaskLength; slot++)
            if(TransitionScreen.slotMask[slot] && ++count >= n)
            {
                index = (byte)slot;
                break;
            }

        return index;
    }

    /**
     * The codes -6 and -7 become 200 and 201, and every other code goes through getGameAction on
     * the canvas instance.
     */
    public static final int mapKey(int keyCode)
    {
        if(keyCode == -6)
            return 200;
        if(keyCode == -7)
            return 201;
        return instance.getGameAction(keyCode);
    }

    /**
     * Draws frame findEnabledIndex(slot) of the dotImage strip of 10-px frames, 6 px inside the
     * 23-px cell at (x, y).
     */
    public static final void drawDot(Graphics graphics, int slot, int x, int y)
    {
        byte frame = findEnabledIndex(slot);
        graphics.setClip(x + 6, y + 6, 10, 10);
        graphics.drawImage(dotImage, x - frame * 10 + 6, y + 6, 0);
    }

    public static final void drawSelector(Graphics graphics)
    {
        // Shows the current initialMode as a dot on the last menu cell, the same value that item 6
        // edits.
        drawDot(graphics, TransitionScreen.initialMode, menuX[menuX.length - 1], 9);
    }

    /**
     * tileImage is a grid of 10x10 tiles with the column chosen by arrow. The second row is used
     * when pressedArrow equals arrow.
     */
    public static final void drawTile(Graphics graphics, int arrow, int pressedArrow, int x, int y)
    {
        int rowY = pressedArrow != arrow ? 0 : 10;
        graphics.setClip(x, y, 10, 10);
        graphics.drawImage(tileImage, x - arrow * 10, y - rowY, 0);
    }

    /**
     * Stage of the paint loop, starting at the splash. nextStage is 0 when no change is pending.
     */
    public static byte stage = 1;
    public static byte nextStage;
    /**
     * x position of each of the seven 23-px menu cells in the panel buffer. menuIndex selects one
     * of them.
     */
    public static final short menuX[] = {
        22, 51, 80, 109, 138, 167, 196
    };
    public static Image panelImage;
    public static Image selectorImage;
    public static Image iconImage;
    public static Image dotImage;
    public static Image tileImage;
    private static Image slideImage;
    private static Image popupImage;
    private static Graphics bufferGraphics;
    public static byte menuIndex = 1;
    /**
     * Selects the first selector frame in updateSlide and is cleared when a menu action starts.
     */
    public static boolean cursorAnimating = true;
    /**
     * Set by slide movement and key handling, and cleared after each stage-6 frame. LEFT and RIGHT
     * are ignored while it is set.
     */
    public static boolean needsRedraw = true;
    /**
     * Asks updateSlide to rebuild the panel buffer and makes paint skip updateTransition for that
     * frame.
     */
    public static boolean redrawRequired = true;
    public static GameCanvas instance;
    /**
     * Either -1, 0 or 1: the direction of the panel slide, which moves 4 px per frame.
     */
    private static byte slideSpeed;
    /**
     * Top edge of the panel on screen: at 284 all 36 rows show, and past 320 it is hidden.
     */
    private static short slideY = 284;
    /**
     * 0 when idle, and 1 to 4 while the slideshow runs, as stepped by updateSlideshow.
     */
    public static byte slideshowPhase;
    private static long phaseStartTime;
    private static long stageStartTime;
    private static long startTime;
    /**
     * Set by a key in slideshow phase 3 so that the next update ends the slideshow.
     */
    private static boolean finishing;
    private static byte panPhase;
    /**
     * Held direction in pan mode: -1 left, 1 right, -2 up, 2 down, 0 none.
     */
    private static byte moveDirection;
    /**
     * True while the initialMode popup is open, and keys then edit that value.
     */
    private static boolean editing;
    private static byte savedValue;
    /**
     * Set by a key during stages 4 and 5 before 5.5 s have passed. Stage 5 then moves on once 5.5
     * s have passed.
     */
    private boolean skipRequested = false;

}
