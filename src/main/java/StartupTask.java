import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The startup task of the MIDlet: shows the canvas through startAppBackup for the MIDlet it is
 * given.
 */
public final class StartupTask
{
    public StartupTask(GameMidlet midlet)
        throws MIDletStateChangeException
    {
        midlet.startAppBackup(midlet);
    }

}
