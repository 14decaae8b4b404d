import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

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
        // The rest of the pack comes through a stream that gives at most 64 bytes a read, as a
        // stream from a jar may.
        TransitionScreen.resourceStream = new DataInputStream(new FilterInputStream(TransitionScreen.resourceStream)
        {
            public int read(byte[] b, int off, int len) throws IOException
            {
                return super.read(b, off, Math.min(len, 64));
            }
        });
        PictureViewerTest.press(PictureViewerTest.fire);
        PictureViewerTest.waitFor(() -> System.currentTimeMillis() - start > 6500, 8000);
        assertEquals(5, GameCanvas.stage);
        // The loading bar: at 5 of the 8 resources it is 5 * 240 / 8 = 150 px long.
        TransitionScreen.loadProgress = 5;
        GameCanvas.stage = 4;
        PictureViewerTest.assertScreen(149, 318, 0x0000ff);
        PictureViewerTest.assertScreen(150, 318, PictureViewerTest.LOADING);
        TransitionScreen.loadProgress = 8;
        PictureViewerTest.waitFor(() -> GameCanvas.stage == 5, 2000);
        PictureViewerTest.press(PictureViewerTest.fire);
        PictureViewerTest.waitFor(() -> GameCanvas.stage == 6, 2000);
        Thread.sleep(200);
        PictureViewerTest.assertPicture(1);
    }
}
