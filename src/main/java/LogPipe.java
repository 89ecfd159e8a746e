/**
 * Log sink of WCPFTPClient. Whole lines go to System.out, as WCPHttpClient logs there; progress
 * text returns to the start of the line so each update overwrites the last.
 */
public class LogPipe
{
	public void AddLogLine(String line)
	{
		System.out.println(line);
	}

	/**
	 * No newline follows, so a later AddLogLine continues on this line.
	 */
	public void AddLogText(String text)
	{
		System.out.print("\r" + text);
	}
} // LogPipe
