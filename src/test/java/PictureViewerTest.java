import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet once, headless in MicroEmulator, and drives it through its keys. The program's
 * state is static, so the tests run in name order and each one reaches its own starting point.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PictureViewerTest
{
    // Colours of the placeholder pack: splash, loading screen, panel, pan arrows, pictures 1 to 3.
    static final int SPLASH = 0x141e5a, LOADING = 0x3c3c3c, PANEL = 0x1e2832, ARROW = 0xffffff;
    static final int[] PICTURE = {0, 0xc03030, 0x30a040, 0x3050c0};
    static final long FULL_W = 240L << 16, FULL_H = 320L << 16;

    static int fire, up, down, left, right;

    @BeforeClass
    public static void boot() throws Exception
    {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMidlet"});
        waitFor(() -> GameCanvas.instance != null, 5000);
        fire = GameCanvas.instance.getKeyCode(Canvas.FIRE);
        up = GameCanvas.instance.getKeyCode(Canvas.UP);
        down = GameCanvas.instance.getKeyCode(Canvas.DOWN);
        left = GameCanvas.instance.getKeyCode(Canvas.LEFT);
        right = GameCanvas.instance.getKeyCode(Canvas.RIGHT);
    }

    // ---- helpers ----

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while(!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static Object get(Class<?> c, String name)
    {
        try
        {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static int canvas(String name)
    {
        return ((Number)get(GameCanvas.class, name)).intValue();
    }

    static void press(int key)
    {
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
    }

    /** Waits until no effect runs and the panel is still, then one more frame. */
    static void idle() throws InterruptedException
    {
        waitFor(() -> TransitionScreen.state < 0 && canvas("slideSpeed") == 0 && GameCanvas.slideshowPhase == 0
            && canvas("panPhase") == 0, 15000);
        Thread.sleep(100);
    }

    static void select(int item) throws InterruptedException
    {
        idle();
        for(int i = 0; i < 14 && GameCanvas.menuIndex != item; i++)
        {
            int was = GameCanvas.menuIndex;
            press(right);
            waitFor(() -> GameCanvas.menuIndex != was || !GameCanvas.needsRedraw, 1000);
            Thread.sleep(40);
        }
        assertEquals(item, GameCanvas.menuIndex);
    }

    static void choose(int item) throws InterruptedException
    {
        select(item);
        press(fire);
        Thread.sleep(60);
        idle();
    }

    static void pressGives(int key, int effect)
    {
        press(key);
        assertEquals(effect, TransitionScreen.initialMode);
    }

    static int rgb(Image image, int x, int y)
    {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    /** The emulator's screen, as the last frame painted it. */
    static int screen(int x, int y) throws Exception
    {
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        EmulatorContext context = (EmulatorContext)f.get(MIDletBridge.getMicroEmulator());
        return rgb(context.getDisplayComponent().getDisplayImage(), x, y);
    }

    static void assertScreen(int x, int y, int colour) throws Exception
    {
        long end = System.currentTimeMillis() + 2000;
        while(screen(x, y) != colour && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals(Integer.toHexString(colour), Integer.toHexString(screen(x, y)));
    }

    /** fromImage, the picture on screen, is one colour everywhere. */
    static void assertWhole(int colour)
    {
        int[] all = new int[240 * 320];
        TransitionScreen.fromImage.getRGB(all, 0, 240, 0, 0, 240, 320);
        for(int i = 0; i < all.length; i++)
            assertEquals("pixel " + i % 240 + "," + i / 240, Integer.toHexString(colour),
                Integer.toHexString(all[i] & 0xffffff));
    }

    static void assertPicture(int index)
    {
        assertEquals(index, TransitionScreen.resourceIndex);
        assertWhole(PICTURE[index]);
    }

    static void assertView(long x, long y, long w, long h)
    {
        assertEquals(x, TransitionScreen.offsetX);
        assertEquals(y, TransitionScreen.offsetY);
        assertEquals(w, TransitionScreen.viewWidth);
        assertEquals(h, TransitionScreen.viewHeight);
    }

    static void goTo(int index) throws InterruptedException
    {
        for(int i = 0; i < 3 && TransitionScreen.resourceIndex != index; i++)
            choose(2);
        assertEquals(index, TransitionScreen.resourceIndex);
    }

    // ---- the jobs ----

    /** Job 1, with the rule that a key before 5.5 s only marks a skip, taken at 5.5 s. */
    @Test
    public void job01Start() throws Exception
    {
        long start = (Long)get(GameCanvas.class, "startTime");
        assertEquals(Integer.toHexString(SPLASH), Integer.toHexString(rgb(TransitionScreen.transitionImage, 120, 160)));
        waitFor(() -> GameCanvas.stage >= 4, 6000);
        assertTrue(System.currentTimeMillis() - start >= 2500);
        assertEquals(LOADING, rgb(TransitionScreen.transitionImage, 120, 160));
        assertTrue("test came too late for the skip", System.currentTimeMillis() - start < 5000);
        press(fire);
        assertTrue(GameCanvas.stage < 6);
        waitFor(() -> GameCanvas.stage == 6, 8000);
        assertTrue(System.currentTimeMillis() - start >= 5500);
        Thread.sleep(200);
        assertPicture(1);
        assertEquals(1, GameCanvas.menuIndex);
        assertScreen(10, 316, PANEL);
    }

    /** Job 2: next picture, and its position on the panel's bar. */
    @Test
    public void job02Next() throws Exception
    {
        goTo(1);
        choose(2);
        assertPicture(2);
        // The bar is 2 * 236 / 3 = 157 px long at index 2 of 3.
        Image panel = (Image)get(GameCanvas.class, "slideImage");
        assertEquals(13684747, rgb(panel, 2 + 156, 3));
        assertFalse(13684747 == rgb(panel, 2 + 160, 3));
    }

    /** Job 3: previous picture. */
    @Test
    public void job03Previous() throws Exception
    {
        goTo(2);
        choose(0);
        assertPicture(1);
    }

    /** Next from the last picture gives the first, previous from the first the last. */
    @Test
    public void job04Wrapping() throws Exception
    {
        goTo(3);
        choose(2);
        assertPicture(1);
        choose(0);
        assertPicture(3);
    }

    /** Job 4: zoom in and out by 20 %, centred. */
    @Test
    public void job05Zoom() throws Exception
    {
        choose(3);
        assertView(FULL_W / 10, FULL_H / 10, FULL_W * 4 / 5, FULL_H * 4 / 5);
        assertWhole(PICTURE[TransitionScreen.resourceIndex]);
        choose(4);
        long w = FULL_W * 4 / 5 + FULL_W * 4 / 5 / 5;
        assertEquals(w, TransitionScreen.viewWidth);
        assertEquals((FULL_W - w) / 2, TransitionScreen.offsetX);
        choose(4);
        assertView(0, 0, FULL_W, FULL_H);
    }

    /** Zoom in is refused at its limit; zoom out stops at the whole picture. */
    @Test
    public void job06ZoomLimits() throws Exception
    {
        for(int i = 0; i < 3; i++)
            choose(3);
        long w = TransitionScreen.viewWidth, x = TransitionScreen.offsetX;
        assertTrue(w >= 120L << 16 && w < 130L << 16);
        choose(3);
        assertEquals(w, TransitionScreen.viewWidth);
        assertEquals(x, TransitionScreen.offsetX);
        for(int i = 0; i < 5; i++)
            choose(4);
        assertView(0, 0, FULL_W, FULL_H);
    }

    /** Job 5: pan a zoomed view with a held arrow; arrows show where it can move. */
    @Test
    public void job07Pan() throws Exception
    {
        choose(3);
        int picture = PICTURE[TransitionScreen.resourceIndex];
        select(5);
        press(fire);
        waitFor(() -> canvas("panPhase") == 3, 3000);
        assertTrue(canvas("slideY") > 320);
        assertScreen(235, 160, ARROW);
        assertScreen(5, 160, ARROW);
        GameCanvas.instance.keyPressed(right);
        waitFor(() -> TransitionScreen.offsetX + TransitionScreen.viewWidth > FULL_W - (1L << 16), 3000);
        GameCanvas.instance.keyReleased(right);
        assertScreen(235, 160, picture);
        assertScreen(5, 160, ARROW);
        assertWhole(picture);
        press(fire);
        idle();
        assertEquals(284, canvas("slideY"));
        choose(4);
        choose(4);
    }

    /** Pan does nothing at the whole picture. */
    @Test
    public void job08PanAtWholePicture() throws Exception
    {
        assertView(0, 0, FULL_W, FULL_H);
        select(5);
        press(fire);
        waitFor(() -> canvas("panPhase") == 3, 3000);
        for(int key : new int[] {up, down, left, right})
        {
            GameCanvas.instance.keyPressed(key);
            Thread.sleep(100);
            GameCanvas.instance.keyReleased(key);
        }
        assertView(0, 0, FULL_W, FULL_H);
        assertScreen(5, 160, PICTURE[TransitionScreen.resourceIndex]);
        press(-6);
        idle();
        assertEquals(284, canvas("slideY"));
    }

    /** Job 6: slideshow, with a random effect other than the chosen one, until a key. */
    @Test
    public void job09Slideshow() throws Exception
    {
        int index = TransitionScreen.resourceIndex;
        select(1);
        press(fire);
        waitFor(() -> GameCanvas.slideshowPhase == 3, 3000);
        assertTrue(canvas("slideY") > 320);
        long shown = System.currentTimeMillis();
        waitFor(() -> TransitionScreen.state >= 0, 6000);
        assertTrue(System.currentTimeMillis() - shown > 3000);
        assertFalse(TransitionScreen.initialMode == ((Integer)get(TransitionScreen.class, "effectType")).intValue());
        waitFor(() -> TransitionScreen.state < 0, 6000);
        assertPicture(index % 3 + 1);
        press(fire);
        idle();
        assertEquals(284, canvas("slideY"));
        assertPicture(index % 3 + 1);
    }

    /** Job 7: choose an effect in the popup; FIRE keeps it. */
    @Test
    public void job10ChooseEffect() throws Exception
    {
        TransitionScreen.initialMode = 3;
        choose(6);
        assertTrue((Boolean)get(GameCanvas.class, "editing"));
        pressGives(right, 4);
        press(fire);
        assertFalse((Boolean)get(GameCanvas.class, "editing"));
        assertEquals(4, TransitionScreen.initialMode);
    }

    /**
     * The chooser clamps at 1 and 10, UP/DOWN move a row and UP stays on the top row, the right
     * soft key restores.
     */
    @Test
    public void job11ChooserRules() throws Exception
    {
        TransitionScreen.initialMode = 2;
        choose(6);
        pressGives(left, 1);
        pressGives(left, 1);
        pressGives(down, 6);
        pressGives(up, 1);
        for(int i = 0; i < 12; i++)
            press(right);
        pressGives(down, 10);
        pressGives(up, 5);
        pressGives(up, 5);
        press(-7);
        assertFalse((Boolean)get(GameCanvas.class, "editing"));
        assertEquals(2, TransitionScreen.initialMode);
    }

    /** Job 8: each of the ten effects ends on the whole new picture, both ways. */
    @Test
    public void job12Effects() throws Exception
    {
        for(int effect = 1; effect <= 10; effect++)
        {
            TransitionScreen.initialMode = (byte)effect;
            int index = TransitionScreen.resourceIndex;
            choose(2);
            assertEquals(effect, ((Integer)get(TransitionScreen.class, "effectType")).intValue());
            assertPicture(index % 3 + 1);
            choose(0);
            assertPicture(index);
        }
        TransitionScreen.initialMode = 3;
    }

    /** Keys are ignored while an effect runs or the panel slides. */
    @Test
    public void job13KeysIgnoredWhileBusy() throws Exception
    {
        TransitionScreen.initialMode = 7;
        int index = TransitionScreen.resourceIndex;
        select(2);
        press(fire);
        waitFor(() -> TransitionScreen.state >= 0, 1000);
        press(right);
        press(-6);
        press(fire);
        assertEquals(2, GameCanvas.menuIndex);
        idle();
        assertPicture(index % 3 + 1);
        assertEquals(284, canvas("slideY"));
        press(-6);
        press(right);
        assertEquals(2, GameCanvas.menuIndex);
        idle();
        press(-6);
        idle();
        TransitionScreen.initialMode = 3;
    }

    /** Job 9: the left soft key hides the panel and shows it again. */
    @Test
    public void job14HidePanel() throws Exception
    {
        idle();
        press(-6);
        idle();
        assertTrue(canvas("slideY") > 320);
        assertScreen(10, 316, PICTURE[TransitionScreen.resourceIndex]);
        press(-6);
        idle();
        assertEquals(284, canvas("slideY"));
        assertScreen(10, 316, PANEL);
    }

    /** Job 10: the right soft key ends the MIDlet. */
    @Test
    public void job15Exit() throws Exception
    {
        idle();
        assertTrue(MIDletBridge.getMIDletContext(GameMidlet.instance) != null);
        press(-7);
        waitFor(() -> MIDletBridge.getMIDletContext(GameMidlet.instance) == null, 3000);
    }
}
