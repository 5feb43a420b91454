import java.io.File;

import org.json.simple.JSONObject;

/**
 * Small helpers shared by the parsing and database code.
 */
public class Utils
{
    /**
     * Returns the value under key, or def when the key is absent or its value is null.
     */
    public static Object JsonObjectGet(JSONObject obj, String key, Object def)
    {
        Object value = obj.get(key);
        return value == null ? def : value;
    }

    /**
     * The folder that holds the running jar, or the classes folder itself when the classes run
     * from a folder.
     */
    public static String GetJarPath()
    {
        try
        {
            File location = new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return location.isFile() ? location.getParent() : location.getPath();
        }
        catch (Exception e)
        {
            LogFunc.logerror("GetJarPath failed: " + e.getMessage());
            return ".";
        }
    }

    /**
     * Sleeps ms milliseconds; an interrupt ends the sleep quietly.
     */
    public static void Sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }
}
