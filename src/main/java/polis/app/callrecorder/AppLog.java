/*
 * Static logging entry points, one per level, each taking a tag and a message string.
 */
package polis.app.callrecorder;

public class AppLog
{
	public static void info(String tag, String message)
	{
	}

	public static void error(String tag, String message)
	{
	}

	public static void log(String tag, String message)
	{
	}

	public static void debug(String tag, String message)
	{
	}
}
