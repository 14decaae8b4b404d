import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start with no key during loading, on a boot of its own: each test class runs in a new JVM
 * (reuseForks is false).
 */
public class StartWithoutSkipTest
{
    @Test
    public void mainScreenWaitsForAKeyAfterLoading() throws Exception
    {
        PictureViewerTest.boot();
        long start = (Long)PictureViewerTest.get(GameCanvas.class, "startTime");
        // A key on the splash marks no skip.
        assertTrue(GameCanvas.stage < 4);
        PictureViewerTest.press(PictureViewerTest.fire);
        PictureViewerTest.waitFor(() -> System.currentTimeMillis() - start > 6500, 8000);
        assertEquals(5, GameCanvas.stage);
        PictureViewerTest.press(PictureViewerTest.fire);
        PictureViewerTest.waitFor(() -> GameCanvas.stage == 6, 2000);
        Thread.sleep(200);
        PictureViewerTest.assertPicture(1);
    }
}
