package rootcheck;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import rootconfig.RootSettings;

/**
 * Tells whether the device looks rooted: a build signed with test keys, an su binary in one of
 * the usual places, or a root manager app installed. With deepScan it also asks the shell where
 * su is, waiting at most RootSettings.timeoutSeconds.
 */
public class RootDetector
{
    private static final String[] SU_PATHS = {
            "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/system/bin/failsafe/",
            "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/su/bin/"};

    private static final String[] ROOT_APPS = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser",
            "com.noshufou.android.su", "com.thirdparty.superuser", "com.yellowes.su"};

    private final Context context;
    public boolean deepScan;

    public RootDetector(Context context)
    {
        this.context = context;
    }

    public boolean detect()
    {
        return hasTestKeys() || hasSuBinary() || hasRootApp() || (deepScan && shellFindsSu());
    }

    private boolean hasTestKeys()
    {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    private boolean hasSuBinary()
    {
        for (String path : SU_PATHS)
        {
            if (new File(path, "su").exists()) return true;
        }
        return false;
    }

    private boolean hasRootApp()
    {
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : ROOT_APPS)
        {
            try
            {
                packageManager.getPackageInfo(packageName, 0);
                return true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // not installed
            }
        }
        return false;
    }

    private boolean shellFindsSu()
    {
        Process process = null;
        try
        {
            process = new ProcessBuilder("which", "su").redirectErrorStream(true).start();
            if (!process.waitFor(RootSettings.timeoutSeconds, TimeUnit.SECONDS)) return false;
            InputStream output = process.getInputStream();
            return process.exitValue() == 0 && output.read() != -1;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            if (process != null) process.destroy();
        }
    }
}
