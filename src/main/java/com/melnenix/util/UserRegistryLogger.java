/*
 * Appends timestamped lines to a log file through one shared instance, filtering messages by a
 * static level that defaults to error. The constructor runs after the other static fields are set,
 * so it sees no stream yet and opens the file once in append mode.
 */
package com.melnenix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserRegistryLogger
{
    public static final int LEVEL_DEBUG = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARN = 2;
    public static final int LEVEL_ERROR = 3;

    public static final String UTF8 = "UTF-8";

    private static FileOutputStream fileOutputStream = null;
    private static int loggingLevel = LEVEL_ERROR;
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static UserRegistryLogger logger = new UserRegistryLogger("SSMUserRegistry");

    private UserRegistryLogger(String name)
    {
        if (fileOutputStream == null)
        {
            // The path is relative to the working directory; if the file cannot be created or
            // opened, the exception is dropped and the stream stays null, so later log calls do
            // nothing.
            File logFile = new File("logs/" + name + ".log");

            try
            {
                if (!logFile.exists()) logFile.createNewFile();
                final boolean APPEND = true;
                fileOutputStream = new FileOutputStream(logFile, APPEND);
            }
            catch (IOException e)
            {
            }
        }
    }

    public static UserRegistryLogger getLogger()
    {
        return logger;
    }

    public static void setLoggingLevel(String level)
    {
        // Only the first character counts: "Info" gives info, "2" gives warn, and anything
        // unmatched, such as "Error" or "x", gives error; null or empty keeps the current level.
        if (level == null || level.length() == 0) return;

        switch (level.charAt(0))
        {
            case '1':
            case 'I':
            case 'i':
                loggingLevel = LEVEL_INFO;
                break;
            case '2':
            case 'W':
            case 'w':
                loggingLevel = LEVEL_WARN;
                break;
            case '0':
            case 'D':
            case 'd':
                loggingLevel = LEVEL_DEBUG;
                break;
            default:
                loggingLevel = LEVEL_ERROR;
        }
    }

    /**
     * Synchronized because the date formatter and stream are shared; each line is timestamp,
     * space, message and newline in UTF-8, flushed at once.
     */
    private synchronized void log(String s)
    {
        if (fileOutputStream == null) return;

        try
        {
            StringBuilder sb = new StringBuilder(sdf.format(new Date()));
            sb.append(' ').append(s).append('\n');
            fileOutputStream.write(sb.toString().getBytes(UTF8));
            fileOutputStream.flush();
        }
        catch (IOException ignore)
        {
        }
    }

    public void debug(String s)
    {
        // A message passes when the set level is at or below its own, so at warn only warn and
        // error reach the file.
        if (loggingLevel == LEVEL_DEBUG) log(s);
    }

    public void info(String s)
    {
        if (loggingLevel <= LEVEL_INFO) log(s);
    }

    public void warn(String s)
    {
        if (loggingLevel <= LEVEL_WARN) log(s);
    }

    public void error(String s)
    {
        if (loggingLevel <= LEVEL_ERROR) log(s);
    }
}
