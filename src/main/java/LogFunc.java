import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes one line per call, with the date-time and the level, on standard output.
 */
public class LogFunc
{
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static void log(String level, String msg)
    {
        System.out.println(LocalDateTime.now().format(FORMAT) + " [" + level + "] " + msg);
    }

    public static void loginfo(String msg)
    {
        log("INFO", msg);
    }

    public static void logwarn(String msg)
    {
        log("WARN", msg);
    }

    public static void logerror(String msg)
    {
        log("ERROR", msg);
    }
}
