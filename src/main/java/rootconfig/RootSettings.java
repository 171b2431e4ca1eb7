package rootconfig;

/**
 * Settings of the root check (rootcheck.RootDetector), shared by every detector.
 */
public final class RootSettings {
    /** How long the deep scan may wait for the shell to answer, in seconds. */
    public static int timeoutSeconds = 10;
}
