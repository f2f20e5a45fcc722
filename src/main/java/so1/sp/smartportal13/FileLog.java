package so1.sp.smartportal13;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log file, files/log/SmartPortal.log. The constructor touches nothing, because Utils
 * makes the one instance when it loads; initialize opens the file and records the start.
 */
public class FileLog {
    File file;

    public void initialize(Context context) {
        file = new File(context.getFilesDir(), "log" + File.separator + Constant.TAG + ".log");
        file.getParentFile().mkdirs();
        write("start " + context.getPackageName() + " " + Constant.versionName);
    }

    /**
     * Appends one time-stamped line; before initialize there is no file and nothing is written.
     */
    void write(String line) {
        if (file == null) return;
        try {
            FileWriter w = new FileWriter(file, true);
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + line + "\n");
            w.close();
        } catch (IOException e) {
            Log.e(Constant.TAG, "FileLog, write failed:" + e);
        }
    }
}
