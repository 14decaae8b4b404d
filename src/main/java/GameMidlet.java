/*
 * MIDlet entry point. The constructor creates the GameCanvas, which loads resources and registers
 * itself as GameCanvas.instance, and sets light 0 to level 100. startApp then creates a
 * StartupTask and shows that canvas.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet
{
    public GameMidlet()
    {
        instance = this;
        new GameCanvas();
        DeviceControl.setLights(0, 100);
    }

    public final void startApp()
        throws MIDletStateChangeException
    {
        new StartupTask(this);
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    public void pauseApp()
    {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        notifyDestroyed();
    }

    public final void startAppBackup(GameMidlet midlet)
        throws MIDletStateChangeException
    {
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    public static GameMidlet instance;

}
