import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas driven entirely from paint. Each call runs one step of the stage machine: 1
 * shows the first image, 2 builds the panel buffer, 3 waits 2.5 s then starts loading, 4 draws
 * progress, 5 waits for a key, 6 runs the main screen.
 */
public final class GameCanvas extends Canvas
{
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
            // A pending nextStage takes effect at the start of the next paint, so each stage
            // begins on a fresh frame. Entering stage 6 also copies transitionImage onto
            // screenGraphics once.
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
                graphics.drawImage(TransitionScreen.transitionImage, 0, 0, 0);
                stageStartTime = System.currentTimeMillis();
                nextStage = 2;
            } else
            if(stage == 2)
            {
                slideImage = Image.createImage(240, 36);
                bufferGraphics = slideImage.getGraphics();
                nextStage = 3;
            } else
            if(stage == 3)
            {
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
                // Loading counts as done two resources short of resourceCount.
                if(TransitionScreen.loadProgress >= TransitionScreen.resourceCount - 2)
                {
                    nextStage = 5;
                    graphics.drawImage(TransitionScreen.transitionImage, 0, 0, 0);
                }
            } else
            if(stage == 5)
            {
                // A key pressed before 5.5 s only sets skipRequested; this applies it once the
                // time is up.
                if(skipRequested && System.currentTimeMillis() - startTime >= 5500L)
                    nextStage = 6;
            } else
            if(stage == 6)
            {
                if(phase1 > 0)
                    updatePhase1();
                else
                if(phase2 > 0)
                    updatePhase2();
                if(!redrawRequired)
                    TransitionScreen.updateTransition();
                if(phase1 != 3 && phase2 != 3)
                    updateSlide();
                graphics.drawImage(TransitionScreen.fromImage, 0, 0, 0);
                // offsetX, offsetY and the view sizes are 16.16 fixed point. Shifting right by 16
                // gives whole pixels, e.g. 0x28000 >> 16 = 2. One is added to the sizes to cover
                // the dropped fraction.
                int k = (int)(TransitionScreen.offsetX >> 16);
                int l = (int)(TransitionScreen.offsetY >> 16);
                int i1 = (int)((TransitionScreen.viewWidth >> 16) + 1L);
                int j1 = (int)((TransitionScreen.viewHeight >> 16) + 1L);
                if(phase2 == 3)
                {
                    int k1 = -1;
                    // Each moveDirection picks the arrow that is drawn from the second tile row. A
                    // value of -1 highlights none of the four.
                    if(moveDirection != 0)
                        if(moveDirection == -2)
                            k1 = 1;
                        else
                        if(moveDirection == 2)
                            k1 = 0;
                        else
                        if(moveDirection == -1)
                            k1 = 3;
                        else
                        if(moveDirection == 1)
                            k1 = 2;
                    // An arrow is drawn only on a side where the view rectangle stays clear of the
                    // screen edge: more than 3 px from top or left, or its far edge short of 316
                    // or 236.
                    boolean flag = l > 3;
                    boolean flag2 = k > 3;
                    boolean flag4 = l + j1 + 1 < 316;
                    boolean flag6 = k + i1 + 1 < 236;
                    if(flag)
                        drawTile(graphics, 1, k1, 115, 0);
                    if(flag4)
                        drawTile(graphics, 0, k1, 115, 310);
                    if(flag2)
                        drawTile(graphics, 3, k1, 0, 155);
                    if(flag6)
                        drawTile(graphics, 2, k1, 230, 155);
                }
                // Any request set since the last frame has already been used by updateSlide above.
                // Clearing it here means the buffer is rebuilt only on frames that asked for it,
                // and updateTransition is skipped on exactly those frames.
                redrawRequired = true;
                drawPanel(graphics);
                redrawRequired = false;
                needsRedraw = false;
                if(editing)
                    drawPopup(graphics);
            }
            // The sleep plus the unconditional repaint below make paint its own loop, about one
            // frame per 30 ms plus drawing time. It keeps going even after an exception.
            Thread.sleep(30L);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        repaint();
    }

    /**
     * Rebuilds the panel buffer only when redrawRequired is set, then moves the panel 4 px per
     * frame. Sliding out stops once past 320; sliding in stops exactly at 284.
     */
    public static final void updateSlide()
    {
        if(redrawRequired)
            try
            {
                setFullClip(bufferGraphics);
                bufferGraphics.drawImage(panelImage, 0, 0, 0);
                // The 23-px clip shows one frame of selectorImage. Drawing at menuX shows the
                // first frame; drawing 23 px further left shows the second.
                int i = cursorAnimating ? (int)menuX[menuIndex] : menuX[menuIndex] - 23;
                bufferGraphics.setClip(menuX[menuIndex], 8, 23, 23);
                bufferGraphics.drawImage(selectorImage, i, 8, 0);
                setFullClip(bufferGraphics);
                bufferGraphics.drawImage(iconImage, 29, 12, 0);
                drawSelector(bufferGraphics);
                setFullClip(bufferGraphics);
                // The bar scales resourceIndex against resourceCount - 7 to 236 px, e.g. index 3
                // with resourceCount 19 gives 3*236/12 = 59 px.
                int j = TransitionScreen.resourceIndex * 236 / (TransitionScreen.resourceCount - 7);
                bufferGraphics.setColor(13684747);
                bufferGraphics.fillRect(2, 3, j, 2);
                bufferGraphics.setColor(0xffff00);
                bufferGraphics.drawLine(2, 2, (2 + j) - 1, 2);
                bufferGraphics.drawLine(2, 5, (2 + j) - 1, 5);
                bufferGraphics.drawLine(1, 3, 1, 4);
                bufferGraphics.drawLine(2 + j, 3, 2 + j, 4);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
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
     * 6. Stage 6 ignores keys while a transition state is active, the panel is sliding, or phase1
     * is 2 or 5.
     */
    public final void keyPressed(int i)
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
                // While phase1 is 3, any key ends it. With a transition running, finishing lets
                // updatePhase1 close it; otherwise phase1 goes straight to 4.
                if(phase1 == 3)
                {
                    if(TransitionScreen.state >= 0)
                        finishing = true;
                    else
                    {
                        redrawRequired = true;
                        phase1 = 4;
                    }
                    needsRedraw = true;
                    return;
                }
                if(TransitionScreen.state >= 0 || slideSpeed != 0 || phase1 == 2 || phase1 == 5)
                    return;
                int j = mapKey(i);
                if(phase2 != 3)
                {
                    if(editing)
                    {
                        // 200 and 201 are the soft keys from mapKey. 201 restores the value saved
                        // when the popup opened; FIRE and 200 keep the edit.
                        switch(j)
                        {
                        case 8:
                        case 200:
                        case 201:
                            editing = false;
                            cursorAnimating = true;
                            redrawRequired = true;
                            needsRedraw = true;
                            if(j == 201)
                                TransitionScreen.initialMode = savedValue;
                            popupImage = null;
                            break;

                        case 2:
                            TransitionScreen.initialMode--;
                            if(TransitionScreen.initialMode < 1)
                                TransitionScreen.initialMode = 1;
                            break;

                        case 5:
                            TransitionScreen.initialMode++;
                            if(TransitionScreen.initialMode > TransitionScreen.slotTotal)
                                TransitionScreen.initialMode = TransitionScreen.slotTotal;
                            break;

                        case 1:
                            // Below the first row UP moves back by its length; above the last row
                            // DOWN moves forward by that row's length. Both clamp to 1..slotTotal.
                            if(TransitionScreen.initialMode > TransitionScreen.slotLayout[0])
                            {
                                TransitionScreen.initialMode -= TransitionScreen.slotLayout[0];
                                if(TransitionScreen.initialMode < 1)
                                    TransitionScreen.initialMode = 1;
                            }
                            break;

                        case 6:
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
                    // Raw key codes are tested here, so the soft keys act before game actions are
                    // considered.
                    if(i == -6)
                    {
                        if(slideY == 284)
                            slideSpeed = 1;
                        else
                            slideSpeed = -1;
                        return;
                    }
                    if(i == -7)
                    {
                        GameMidlet.instance.notifyDestroyed();
                        return;
                    }
                    switch(j)
                    {
                    case 2:
                        // A cursor move is ignored until the previous one has been drawn, since
                        // paint clears needsRedraw. The index wraps within 0..6.
                        if(!needsRedraw)
                        {
                            cursorAnimating = true;
                            menuIndex--;
                            if(menuIndex < 0)
                                menuIndex = 6;
                            redrawRequired = true;
                        }
                        break;

                    case 5:
                        if(!needsRedraw)
                        {
                            cursorAnimating = true;
                            menuIndex++;
                            if(menuIndex >= 7)
                                menuIndex = 0;
                            redrawRequired = true;
                        }
                        break;

                    case 8:
                        // Item 1 starts phase1 and item 5 starts phase2, both by sliding the panel
                        // away. Items 0 and 2 to 4 go to TransitionScreen.state. Item 6 opens the
                        // popup and saves initialMode for cancel.
                        if(menuIndex == 1)
                        {
                            phase1 = 1;
                            finishing = false;
                            cursorAnimating = false;
                            slideSpeed = 1;
                        } else
                        if(menuIndex <= 4)
                        {
                            TransitionScreen.state = menuIndex;
                            cursorAnimating = false;
                        } else
                        if(menuIndex == 5)
                        {
                            phase2 = 1;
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
                // keys are ignored while one is held; FIRE or a soft key leaves phase2.
                if(moveDirection == 0)
                {
                    switch(j)
                    {
                    case 1:
                        moveDirection = -2;
                        break;

                    case 5:
                        moveDirection = 1;
                        break;

                    case 2:
                        moveDirection = -1;
                        break;

                    case 6:
                        moveDirection = 2;
                        break;

                    case 8:
                    case 200:
                    case 201:
                        phase2 = 4;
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

    public final void keyReleased(int i)
    {
        if(phase2 == 3)
            moveDirection = 0;
    }

    public static final void setFullClip(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
    }

    public static final void requestRedraw()
    {
        redrawRequired = true;
        cursorAnimating = true;
    }

    /**
     * Phase 1 starts the slide, 2 waits for it to stop, and 3 sets TransitionScreen.state to 1
     * every 4 s until finishing. Phase 4 slides the panel back and returns to 0.
     */
    public static final void updatePhase1()
    {
        if(phase1 == 1)
        {
            slideSpeed = 1;
            phase1 = 2;
            phaseStartTime = System.currentTimeMillis();
            return;
        }
        if(phase1 == 2 && slideSpeed == 0)
        {
            phase1 = 3;
            return;
        }
        if(phase1 == 3)
        {
            if(System.currentTimeMillis() - phaseStartTime >= 4000L)
            {
                TransitionScreen.state = 1;
                phaseStartTime = System.currentTimeMillis();
            }
            if(finishing)
            {
                redrawRequired = true;
                phase1 = 4;
            }
        } else
        if(phase1 == 4)
        {
            slideSpeed = -1;
            phase1 = 2;
            phase1 = 0;
        }
    }

    /**
     * Same sequence as updatePhase1, except that phase 3 scrolls by moveDirection on every frame.
     */
    public static final void updatePhase2()
    {
        if(phase2 == 1)
        {
            slideSpeed = 1;
            phase2 = 2;
            return;
        }
        if(phase2 == 2 && slideSpeed == 0)
        {
            phase2 = 3;
            needsRedraw = true;
            return;
        }
        if(phase2 == 3)
        {
            if(moveDirection != 0)
                TransitionScreen.scrollScreen(moveDirection);
            if(finishing)
            {
                redrawRequired = true;
                phase2 = 4;
            }
        } else
        if(phase2 == 4)
        {
            slideSpeed = -1;
            phase2 = 0;
            phase1 = 0;
        }
    }

    /**
     * The popup is cut from fromImage at (panelOffset, 114) so it matches the background where
     * drawPopup places it. It then gets a 12-point outline with cut corners and one dot per slot
     * in two rows.
     */
    public static final void buildPopup()
    {
        popupImage = Image.createImage(TransitionScreen.panelSize + 1, 56);
        Graphics graphics;
        (graphics = popupImage.getGraphics()).drawImage(TransitionScreen.fromImage, -TransitionScreen.panelOffset, -114, 0);
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
        int ai[] = {
            0, 1, 2, TransitionScreen.panelSize - 2, TransitionScreen.panelSize - 1, TransitionScreen.panelSize, TransitionScreen.panelSize, TransitionScreen.panelSize - 1, TransitionScreen.panelSize - 2, 2, 
            1, 0
        };
        int ai1[] = {
            2, 1, 0, 0, 1, 2, 53, 54, 55, 55, 
            54, 53
        };
        directgraphics.fillPolygon(ai, 0, ai1, 0, 12, -1865674688);
        directgraphics.drawPolygon(ai, 0, ai1, 0, 12, -1442840576);
        graphics.setColor(-1);
        for(int k = 0; k < 2; k++)
        {
            byte byte0 = TransitionScreen.slotLayout[k];
            // Shorter rows are indented by half of 23 px per missing slot, e.g. halfSlots 5 with 4
            // dots gives (5-4)*23>>1 = 11.
            int k3 = (TransitionScreen.halfSlots - byte0) * 23 >> 1;
            for(int j3 = 0; j3 < byte0; j3++)
                drawDot(graphics, j3 + TransitionScreen.halfSlots * k + 1, 3 + j3 * 26 + k3, 3 + k * 26);

        }

    }

    public static final void drawPopup(Graphics graphics)
    {
        graphics.drawImage(popupImage, TransitionScreen.panelOffset, 114, 0);
        graphics.setColor(-1);
        // initialMode is 1-based. With halfSlots 5, value 7 lands in column 1 of row 1. Positions
        // repeat the buildPopup math plus the popup offset.
        int i = (TransitionScreen.initialMode - 1) % TransitionScreen.halfSlots;
        int j = (TransitionScreen.initialMode - 1) / TransitionScreen.halfSlots;
        byte byte0 = TransitionScreen.slotLayout[j];
        int k3 = (TransitionScreen.halfSlots - byte0) * 23 >> 1;
        int k = TransitionScreen.panelOffset + 3 + i * 26 + k3;
        int l = 117 + j * 26;
        graphics.setClip(k, l, 23, 23);
        graphics.drawImage(selectorImage, k - 46, l, 0);
        drawDot(graphics, i + TransitionScreen.halfSlots * j + 1, k, l);
    }

    /**
     * Eight fixed Newton steps from (i+1)/2, e.g. for 100: 50, 26, 14, 10. i must be positive
     * because each step divides by j.
     */
    public static final int isqrt(int i)
    {
        int j = i + 1 >> 1;
        for(int k = 0; k < 8; k++)
            j = j + i / j >> 1;

        return j;
    }

    /**
     * Returns the index of the i-th true slotMask entry, counting from 1, or 0 if there are fewer.
     * For example, mask F,T,T with i=2 gives 2.
     */
    public static final byte findEnabledIndex(int i)
    {
        int j = 0;
        byte byte0 = 0;
        for(int k = 0; k < TransitionScreen.slotMaskLength; k++)
            if(TransitionScreen.slotMask[k] && ++j >= i)
            {
                byte0 = (byte)k;
                break;
            }

        return byte0;
    }

    public static final int mapKey(int i)
    {
        if(i == -6)
            return 200;
        if(i == -7)
            return 201;
        return instance.getGameAction(i);
    }

    /**
     * Draws frame findEnabledIndex(i) of the dotImage strip of 10-px frames, 6 px inside the 23-px
     * cell at (j, k).
     */
    public static final void drawDot(Graphics graphics, int i, int j, int k)
    {
        byte byte0 = findEnabledIndex(i);
        graphics.setClip(j + 6, k + 6, 10, 10);
        graphics.drawImage(dotImage, j - byte0 * 10 + 6, k + 6, 0);
    }

    public static final void drawSelector(Graphics graphics)
    {
        drawDot(graphics, TransitionScreen.initialMode, menuX[menuX.length - 1], 9);
    }

    /**
     * tileImage is a grid of 10x10 tiles with the column chosen by i. The second row is used when
     * j equals i.
     */
    public static final void drawTile(Graphics graphics, int i, int j, int k, int l)
    {
        int i1 = j != i ? 0 : 10;
        graphics.setClip(k, l, 10, 10);
        graphics.drawImage(tileImage, k - i * 10, l - i1, 0);
    }

    public static byte stage = 1;
    public static byte nextStage;
    /**
     * Left edges of the seven 23-px menu cells, 29 px apart. The last one also places the
     * initialMode dot.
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
    public static boolean cursorAnimating = true;
    public static boolean needsRedraw = true;
    public static boolean redrawRequired = true;
    public static GameCanvas instance;
    private static byte slideSpeed;
    /**
     * 284 = 320 - 36, which puts the 36-px panel fully on screen.
     */
    private static short slideY = 284;
    public static byte phase1;
    private static long phaseStartTime;
    private static long stageStartTime;
    private static long startTime;
    private static boolean finishing;
    private static byte phase2;
    private static byte moveDirection;
    private static boolean editing;
    private static byte savedValue;
    private boolean skipRequested = false;

}
