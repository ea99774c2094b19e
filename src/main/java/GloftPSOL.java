import javax.microedition.midlet.MIDlet;

public class GloftPSOL extends MIDlet
{
    public static GloftPSOL instance;
    public static GameCore game = null;
    public static boolean started = false;
    
    public GloftPSOL()
    {
        instance = this;
        game = new GameCore();
    }
    
    public final void startApp()
    {
        game.onStartApp();
    }
    
    public final void pauseApp()
    {
        // A pause caused by a platform request sets resumeState to -1 and clears the flag, so a
        // later destroyApp runs its shutdown steps again.
        if (UrlLauncher.platformRequestPending)
        {
            GameCore.resumeState = -1;
            UrlLauncher.platformRequestPending = false;
        }
        game.onPauseApp();
    }
    
    public final void destroyApp(boolean unconditional)
    {
        // Skipped while the MIDlet is being closed for a platform request
        if (!UrlLauncher.platformRequestPending) 
        {
            // Only a conditional destroy closes the record store; an unconditional one calls
            // handleExit, and only while gameState is 2.
            if (!unconditional)
            {
                try
                {
                    GameCore.recordStore.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
            else if (GameCore.gameState == 2)
            {
                if (GameCore.subState == 0)
                {
                    if ((GameCore.flags & 8) != 0)
                    {
                        GameCore.handleExit(5);
                    }
                    else
                    {
                        GameCore.handleExit(9);
                    }
                }
                else
                {
                    GameCore.handleExit(1);
                }
            }
        }
        notifyDestroyed();
    }
}
