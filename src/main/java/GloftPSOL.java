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
        game.showLogo();
    }
    
    public final void pauseApp()
    {
        // A pause caused by a platform request sets pendingScene (the track to resume) to -1 and clears the flag, so a
        // later destroyApp runs its shutdown steps again.
        if (UrlLauncher.platformRequestPending)
        {
            game.pendingScene = -1;
            UrlLauncher.platformRequestPending = false;
        }
        game.hideNotify();
    }
    
    public final void destroyApp(boolean unconditional)
    {
        // Skipped while the MIDlet is being closed for a platform request
        if (!UrlLauncher.platformRequestPending) 
        {
            // Only a conditional destroy closes the record store; an unconditional one calls
            // saveGameRecords, and only while screenState is 2.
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
            else if (GameCore.screenState == 2)
            {
                if (GameCore.subState == 0)
                {
                    if ((GameCore.optionFlags & 8) != 0)
                    {
                        GameCore.saveGameRecords((byte) 5);
                    }
                    else
                    {
                        GameCore.saveGameRecords((byte) 9);
                    }
                }
                else
                {
                    GameCore.saveGameRecords((byte) 1);
                }
            }
        }
        notifyDestroyed();
    }
}
