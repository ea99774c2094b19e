/*
 * Reads an operator URL from the application property and, when asked to open a link, hands that
 * URL to the platform on a new thread and then destroys the MIDlet. init must run first to store
 * the MIDlet and decide hasOperatorUrl. The platformRequestPending flag it sets is read by
 * GloftPSOL's pauseApp and destroyApp.
 */
import javax.microedition.midlet.MIDlet;

public final class UrlLauncher
{

    public static boolean hasOperatorUrl = false;
    private static String operatorUrl = "";
    private static MIDlet midlet = null;
    public static boolean platformRequestPending = false;
    public static String pendingUrl = null;

    public static final void init(MIDlet midlet)
    {
        UrlLauncher.midlet = midlet;
        try
        {
            // If this throws, operatorUrl keeps its initial empty value, so the check below turns
            // the URL off.
            operatorUrl = midlet.getAppProperty("URL-OPERATOR");
        }
        catch (Exception ex)
        {
        }
        // Values are trimmed and upper-cased first, so " no " or "del" also count as no URL.
        if (operatorUrl == null || operatorUrl.trim().equals("") || operatorUrl.trim().toUpperCase().equals("DEL") || operatorUrl.trim().toUpperCase().equals("NO") || operatorUrl.trim().toUpperCase().equals("0"))
        {
            hasOperatorUrl = false;
        }
        else
        {
            hasOperatorUrl = true;
            operatorUrl = operatorUrl.trim();
        }
    }

    public static final boolean isSupported(int flags)
    {
    	return true;
        
    }

    /**
     * Both arguments are ignored; only the operator URL is ever opened.
     */
    public static final void openUrl(String url, int flags)
    {
        prepareUrl();
    }

    public static final void prepareUrl()
    {
        if (hasOperatorUrl)
        {
            pendingUrl = operatorUrl;
            launchPlatformRequest();
        }
    }

    private static final void launchPlatformRequest()
    {
        if (pendingUrl != null)
        {
            try
            {
                Thread t = new Thread()
                {
                    public final void run()
                    {
                        try
                        {
                            String url = UrlLauncher.pendingUrl;
                            UrlLauncher.pendingUrl = null;
                            GameCore.prepareForExit();
                            // Set before platformRequest so the destroyApp calls below skip their
                            // shutdown steps.
                            UrlLauncher.platformRequestPending = true;
                            GameCore.exiting = true;
                            UrlLauncher.getMidlet().platformRequest(url);
                            GloftPSOL.instance.destroyApp(true);
                        }
                        catch (Throwable t)
                        {
                        	// A failed request still ends the MIDlet.
                        	GloftPSOL.instance.destroyApp(true);
                        }
                    }
                };
                t.start();
            }
            catch (Exception e)
            {
                
            }
        }
    }

    public static final MIDlet getMidlet() {
        return midlet;
    }
}
