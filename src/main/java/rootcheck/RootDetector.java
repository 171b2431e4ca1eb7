package rootcheck;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import rootconfig.RootSettings;

/**
 * Tells whether the device is rooted: a build signed with test keys, or an "su" binary on one of
 * the usual paths. With deepScan it also asks the shell where "su" is, waiting at most
 * RootSettings.timeoutSeconds.
 */
public class RootDetector {
    private static final String[] SU_PATHS = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/su/bin/"};

    public final Context context;
    public boolean deepScan;

    public RootDetector(Context context) {
        this.context = context;
    }

    public boolean detect() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) return true;
        for (String path : SU_PATHS) {
            if (new File(path + "su").exists()) return true;
        }
        return deepScan && shellFindsSu();
    }

    private boolean shellFindsSu() {
        Process process = null;
        try {
            process = new ProcessBuilder("which", "su").redirectErrorStream(true).start();
            if (!process.waitFor(RootSettings.timeoutSeconds, TimeUnit.SECONDS)) return false;
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            return process.exitValue() == 0 && line != null && line.trim().length() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }
}
