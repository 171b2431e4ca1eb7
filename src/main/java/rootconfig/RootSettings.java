package rootconfig;

/**
 * Settings shared by every RootDetector.
 */
public final class RootSettings
{
    private RootSettings() {}

    /** How long the deep scan may wait for the shell command that looks for su. */
    public static int timeoutSeconds = 10;
}
