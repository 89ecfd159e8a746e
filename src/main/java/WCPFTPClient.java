/*
 * A minimal FTP client that logs in over a control connection on port 21 and moves whole files in
 * binary mode through passive-mode data connections. connect must succeed first: it sets
 * fFTPStatus, and every later control read, write and reply check does nothing or fails once that
 * flag is false. Each transfer sends PASV, opens the data socket from the address in the 227
 * reply, streams the file through a fixed buffer while logging progress, then closes the data
 * streams and checks the final reply. The transfer methods share DataSocket, FileSize,
 * TotalByteCnt and fTransfer, so two transfers must not run at once on one instance.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class WCPFTPClient
{
	private static final int DEFAULT_FTP_PORT = 21;
	private static final int DNWL_BUF_SIZE	= 65536;
	private static final int UPWL_BUF_SIZE	= 524288;
	/**
	 * Bytes per megabyte for the progress rate: 2,097,152 bytes sent in 2.0 s gives 1,048,576
	 * bytes/s, shown as 1.0 MB/s.
	 */
	private static final double C1MB = 1024.0*1024.0;
	
	public static final int STATUS_OK				= 0;
	public static final int STATUS_USER_ABORT_CURRENT = 1;
	public static final int STATUS_USER_ABORT_ALL	= 2;
	public static final int STATUS_FAILED			= 3;
	/**
	 * Reset to STATUS_OK at the start of each transfer and set to STATUS_FAILED when fFTPStatus
	 * ends up false.
	 */
	private int TransferStatus							= STATUS_OK;
	
	/**
	 * Set true just before a copy loop; if it is cleared while the loop runs, the loop stops and
	 * the cleanup sends ABOR and expects the abort replies.
	 */
	private boolean		fTransfer;		// download or upload in progress flag
	
	private Socket CtrlSocket			= null;		
	private Socket DataSocket			= null;		

	private BufferedReader				CtrlIn = null;
	private BufferedWriter				CtrlOut = null;
	
	/**
	 * Gates all control-channel traffic: CtrlReadLine returns "" and CtrlWriteLine sends nothing
	 * while it is false, and CtrlRespParser rewrites it on every call.
	 */
	private boolean		fFTPStatus;
	private long		FileSize;
	private long		TotalByteCnt = 0;
	
	private static final String FTP_CMD_USER = "USER ";
	private static final String FTP_CMD_PASS = "PASS ";
	private static final String FTP_CMD_CWD = "CWD ";		// not used
	private static final String FTP_CMD_BINTYPE = "TYPE I";
	private static final String FTP_CMD_PASSIVEMODE = "PASV";
	private static final String FTP_CMD_GETFILE	= "RETR ";
	private static final String FTP_CMD_SETFILE	= "STOR ";
	private static final String FTP_CMD_GETSIZE	= "SIZE ";
	private static final String FTP_CMD_TRANSFER_ABORT = "ABOR";
	private static final String FTP_CMD_BYE = "QUIT";
		
	private String		LastErrorMsg;
	private static final String MSG_CTRLREAD_ERROR = "Error reading from server - ";
	private static final String MSG_CTRLWRITE_ERROR = "Error writing to server - ";
	private static final String MSG_CTRLRESP_ERROR = "Unexpected return code received - ";
	private static final String MSG_DATACONNECT_ERROR = "Error establishing data socket connection - ";
	private static final String MSG_GETFILE_ERROR = "Error downloading file - ";
	private static final String MSG_SETFILE_ERROR = "Error uploading file - ";
	
	
	private static final String LBL_TRANSFER_ABORT = " Transfer Abort ";
	private static final String LBL_ABORT_CURRENT = "Are you sure you want to abort current transfer?";
	private static final String LBL_ABORT_ALL = "Are you sure you want to abort all transfers?";
	
	private LogPipe	pMsgLogger = null;
		
	public boolean connect(String Address, String User, String Pw) {
		
		try	{
			if (pMsgLogger != null)
				pMsgLogger.AddLogLine("Connecting to: " + Address + " User: " + User);
			
			CtrlSocket = new Socket(Address, DEFAULT_FTP_PORT);
			CtrlIn = new BufferedReader(new InputStreamReader(CtrlSocket.getInputStream()));
			CtrlOut = new BufferedWriter(new OutputStreamWriter(CtrlSocket.getOutputStream()));
			fFTPStatus = true;
			
			// Expected codes in order are 220 greeting, 331 password needed, 230 logged in and 200
			// type accepted; the first mismatch throws and ends the sequence in the catch.
			CtrlRespParser(CtrlReadLine(), 220);
			CtrlWriteLine(FTP_CMD_USER + User);
			CtrlRespParser(CtrlReadLine(), 331);
			CtrlWriteLine(FTP_CMD_PASS + Pw);
			CtrlRespParser(CtrlReadLine(), 230);
			CtrlWriteLine(FTP_CMD_BINTYPE);
			CtrlRespParser(CtrlReadLine(), 200);
		}
		catch (Exception ex)
		{
			fFTPStatus = false;
			// Whichever step failed, the message carries the write-error prefix.
			LastErrorMsg = MSG_CTRLWRITE_ERROR + ex.getMessage();
			if (pMsgLogger != null)
				pMsgLogger.AddLogLine("Exception thrown in connect: " + LastErrorMsg);
			// The control socket, if it was opened, is closed again with its streams.
			CloseAll(CtrlSocket);
		}
		
		return fFTPStatus;
	}
	
	public String GetLastError()
	{
		return LastErrorMsg;
	}
	
	public void disconnect()
	{
		try
		{
			CtrlWriteLine(FTP_CMD_BYE);
			// 221 is the closing reply; any other reply, or an already failed status, throws and
			// sends control to the catch.
			CtrlRespParser(CtrlReadLine(), 221);	// Bye
			CtrlIn.close();
			CtrlOut.close();
			CtrlSocket.close();
		}
		catch (Exception ex)
		{
			fFTPStatus = false;
			if (pMsgLogger != null)
				pMsgLogger.AddLogLine("Exception in disconnect: " + LastErrorMsg);
			// The closes above were skipped, so the socket, and with it its streams, is closed here.
			CloseAll(CtrlSocket);
		}
	}
	
	public int SetRemoteFile(String DestFfname, String OrigPath)
	{
		FileInputStream in = null;
		OutputStream out = null;
		long start = 0;	// start time
		
		TransferStatus = STATUS_OK;
		if (fFTPStatus)
			{
		try	
		{
			CtrlWriteLine(FTP_CMD_PASSIVEMODE);
			String Line = CtrlReadLine();
			// The 227 line is kept because GetDataSocket reads the server's data address and port
			// from it.
			CtrlRespParser(Line, 227);
										
			DataSocket = GetDataSocket(Line);
			if (DataSocket != null) 
				{
				out = DataSocket.getOutputStream();
				in = new FileInputStream(OrigPath);
				// Taken from the local file and compared with TotalByteCnt after the loop.
				FileSize = in.getChannel().size();
																
				CtrlWriteLine(FTP_CMD_SETFILE + DestFfname);
				// 150 means the server accepted STOR and is using the data connection already
				// opened.
				CtrlRespParser(CtrlReadLine(), 150);
				
				int size = -1;
				byte[] b = new byte[UPWL_BUF_SIZE];	
				TotalByteCnt = 0;
				
				fTransfer = true;
				start = System.currentTimeMillis();
				while (fTransfer && (size = in.read(b)) != -1)
				{
					out.write(b, 0, size);
					TotalByteCnt += size;
					
					// If less than a millisecond has passed, time is 0 and the rate comes out
					// infinite.
					double time = (System.currentTimeMillis() - start) / 1000.0;
					double rate = (TotalByteCnt / time) / C1MB;
					DecimalFormat oneDigit = new DecimalFormat("0.0");
					if (pMsgLogger != null)
						pMsgLogger.AddLogText("Bytes sent: " + TotalByteCnt + " out of: " + FileSize + " Rate: " + oneDigit.format(rate) + " MB/s        ");
				}
			}
		}
		catch (Exception e) 
			{
			fFTPStatus = false;
			LastErrorMsg = MSG_SETFILE_ERROR + e.getMessage();
			if (pMsgLogger != null)
				pMsgLogger.AddLogLine("Exception in SetRemoteFile: " + LastErrorMsg);
			// Returning here skips the cleanup block, so the file and data socket opened above are
			// closed first.
			CloseAll(in, DataSocket);
			return STATUS_FAILED; 
			}
			}
		
		try {
			// Only a loop that ran to end of file is checked; an aborted one is expected to fall
			// short.
			if (fTransfer && FileSize != TotalByteCnt)
			{
				fFTPStatus = false;
				LastErrorMsg = MSG_SETFILE_ERROR + "file size mismatch";
			}
			if (!fTransfer)
			{ // send FTP abort command
				CtrlWriteLine(FTP_CMD_TRANSFER_ABORT);
				// Waits two seconds before closing the data socket and reading the abort replies.
				TDelay(2000);
			}
			
			// In stream mode the server sees the end of the upload only when the data connection
			// closes, so the closes must come before waiting for 226.
			if (out != null) out.close();
			if (in != null) in.close();
			DataSocket.close();
			if (fTransfer) CtrlRespParser(CtrlReadLine(), 226);
			else
				{ // if transfer aborted
				// After ABOR, 426 is expected first and then 225.
				CtrlRespParser(CtrlReadLine(), 426);
				CtrlRespParser(CtrlReadLine(), 225);
				}
			
		}
		catch (Exception ex)
		{
			// no 226 was read, so the upload is not confirmed
			fFTPStatus = false;
		}
		
		// Any failure during the copy or the cleanup checks ends in STATUS_FAILED.
		if (!fFTPStatus)
			TransferStatus = STATUS_FAILED;
		
		return TransferStatus;
	}
	
	public int GetRemoteFile(String SourceFfname, String DestPath)
	{
		FileOutputStream out = null;
		InputStream in = null;
		long start = 0;	// start time
		
		TransferStatus = STATUS_OK;
		if (fFTPStatus)
			{
			try	
				{
				// get file size
				CtrlWriteLine(FTP_CMD_GETSIZE + SourceFfname);
				// The SIZE reply gives the byte count the finished download must match.
				String Line = CtrlReadLine();
				CtrlRespParser(Line, 213 );
				StringTokenizer tok = new StringTokenizer(Line);
				// Leaves only the last token, so "213 1048576" yields FileSize 1048576.
				while (tok.countTokens() > 1)
					tok.nextToken();
				FileSize = Long.parseLong(tok.nextToken());
										
				CtrlWriteLine(FTP_CMD_PASSIVEMODE);
				Line = CtrlReadLine();
				CtrlRespParser(Line, 227);
										
				DataSocket = GetDataSocket(Line);
				// A read that waits more than 20 seconds throws and the transfer fails.
				DataSocket.setSoTimeout(20000);
				if (DataSocket != null) 
					{
					in = DataSocket.getInputStream();
					out = new FileOutputStream(DestPath);
					
					// RETR is sent only after the local file opens, so a bad DestPath fails before
					// the server starts sending.
					CtrlWriteLine(FTP_CMD_GETFILE + SourceFfname);
					CtrlRespParser(CtrlReadLine(), 150);
					
					int size = -1;
					byte[] b = new byte[DNWL_BUF_SIZE];	
					TotalByteCnt = 0;
					
					fTransfer = true;
					start = System.currentTimeMillis();
					// read returns -1 once the server closes the data connection at the end of the
					// file.
					while (fTransfer && (size = in.read(b)) != -1)
					{
						out.write(b, 0, size);
						TotalByteCnt += size;
						
						double time = (System.currentTimeMillis() - start) / 1000.0;
						double rate = (TotalByteCnt / time) / C1MB;
						DecimalFormat oneDigit = new DecimalFormat("0.0");
						if (pMsgLogger != null)
							pMsgLogger.AddLogText("Bytes received: " + TotalByteCnt + " out of: " + FileSize + " Rate: " + oneDigit.format(rate) + " MB/s        ");
					}
				}
			}
			catch (Exception e) 
				{
				fFTPStatus = false;
				LastErrorMsg = MSG_GETFILE_ERROR + e.getMessage();
				if (pMsgLogger != null)
					pMsgLogger.AddLogLine("Exception in GetRemoteFile: " + LastErrorMsg);
				CloseAll(out, DataSocket);
				return STATUS_FAILED; 
				}
			}
		
		try	{	
			// Compares received bytes with the size from SIZE; a short file is reported as a
			// mismatch.
			if (fTransfer && FileSize != TotalByteCnt)
			{
				fFTPStatus = false;
				LastErrorMsg = MSG_GETFILE_ERROR + "file size mismatch";
			}
			if (!fTransfer)
			{ // send FTP abort command
				CtrlWriteLine(FTP_CMD_TRANSFER_ABORT);
				TDelay(2000);
			}
			
			if (out != null) out.close();
			if (in != null) in.close();
			DataSocket.close();
			if (fTransfer)	CtrlRespParser(CtrlReadLine(), 226);
			else // if transfer aborted
				{ 
				CtrlRespParser(CtrlReadLine(), 426);
				CtrlRespParser(CtrlReadLine(), 225);
				}
		}
		catch (Exception ex)
		{
			// no 226 was read, so the download is not confirmed
			fFTPStatus = false;
			if (pMsgLogger != null)
			pMsgLogger.AddLogLine("Exception in GetRemoteFile: " + LastErrorMsg);
		}
	
		if (!fFTPStatus)
			TransferStatus = STATUS_FAILED;
		
		return TransferStatus;
	}
	
	/**
	 * Requires the first token, split on space or dash, to equal code. "230-Welcome" and "230 OK"
	 * both match 230. Any other case sets fFTPStatus false and throws. A non-numeric first token
	 * throws NumberFormatException.
	 */
	protected boolean CtrlRespParser(String Line, int code) throws Exception
	{
		boolean fValid = false;
		
		// A null line or an already failed status skips parsing and throws with the earlier
		// LastErrorMsg.
		if (Line != null)
			if (fFTPStatus)
			{
				StringTokenizer tok = new StringTokenizer(Line, " -");
				if (tok.hasMoreTokens() && Integer.parseInt(tok.nextToken()) == code)
					fValid =  true;
				else
					LastErrorMsg = MSG_CTRLRESP_ERROR + Line;
			}
		fFTPStatus = fValid;
		if (!fValid)
			throw new Exception(LastErrorMsg);
		return fValid;
	}
		
	public boolean CtrlWriteLine(String cmd)
	{
		// Stays true when fFTPStatus is false, even though nothing is sent.
		boolean fValid = true;
		if (pMsgLogger != null)
			// keep the password out of the log
			pMsgLogger.AddLogLine(cmd != null && cmd.startsWith(FTP_CMD_PASS) ? FTP_CMD_PASS + "****" : cmd);
		if (fFTPStatus)
			try {
				// FTP commands end with CRLF, and the flush is needed because the buffered writer
				// would otherwise hold the command.
				CtrlOut.write(cmd + "\r\n");
				CtrlOut.flush();
			} catch (Exception ex) {
				LastErrorMsg = MSG_CTRLWRITE_ERROR + ex.getMessage();
				if (pMsgLogger != null)
					pMsgLogger.AddLogLine("Exception in CtrlWriteLine: " + LastErrorMsg);
				fValid = false;
			}
			
		return fValid;
	}

	public String CtrlReadLine()
	{
		// An empty result, on a failed status or a read error, has no tokens, so CtrlRespParser
		// rejects it.
		String Buff = "";
		
		if (fFTPStatus)
			try {
				// A reply of several lines opens with "nnn-" and ends on the line that opens "nnn ".
				// Its lines are joined into one string with no separator, and only its first code
				// is then checked.
				String Line;
				do
					Buff += (Line = CtrlIn.readLine());
				while(Buff.length() > 3 && Buff.charAt(3) == '-' && !Line.startsWith(Buff.substring(0, 3) + " "));
				} 
			catch (Exception ex) {
				LastErrorMsg = MSG_CTRLREAD_ERROR + ex.getMessage();
				if (pMsgLogger != null)
					pMsgLogger.AddLogLine("Exception in CtrReadLine: " + LastErrorMsg);
				}
		if (pMsgLogger != null)
			pMsgLogger.AddLogLine(Buff);
		return Buff;
	}

	private Socket GetDataSocket(String addr_str) {
			
		Socket sock = null;

		String addr;
		int port;
		// For "227 Entering Passive Mode (192,168,1,10,19,137)" the tokens are "227 Entering
		// Passive Mode (192", "168", "1", "10", "19" and "137)".
		StringTokenizer tkzr = new StringTokenizer(addr_str, ",");
		String[] addr_byte = new String[6];
		int i = 0;

		while (tkzr.hasMoreElements()) {
			try
				{
			addr_byte[i] = tkzr.nextToken();
			i++;
				}        
			catch (NoSuchElementException ex) 
				{
				fFTPStatus = false;
				LastErrorMsg = MSG_DATACONNECT_ERROR + ex.getMessage();
				}
		}
				
		String[] s0 = new String[3];
		// Keeps the digits among the last three characters of the first token: "(192" gives "192",
		// "(10" gives "10".
		for (i = 0; i < 3; i++)
			{
			s0[i] = addr_byte[0].substring(addr_byte[0].length() - (i+1), 
											addr_byte[0].length() - i);
			if (!Character.isDigit(s0[i].charAt(0))) 
				s0[i] = "";

		}
		addr_byte[0] = s0[2] + s0[1] + s0[0];
					
		String[] s5 = new String[3];
		// Keeps the digits among the first three characters of the last token: "137)" gives "137";
		// past the end of a short token the filler "FOOBAR" fails the digit test and adds nothing.
		for (i = 0; i < 3; i++) 
			{
			if ( i + 1 <= addr_byte[5].length())
				s5[i] = addr_byte[5].substring(i, i+1);
			else
				s5[i] = "FOOBAR";
			if (!Character.isDigit(s5[i].charAt(0))) 
				s5[i] = "";
			}		    
		addr_byte[5] = s5[0] + s5[1] + s5[2];
		
		addr = 	addr_byte[0] + "." + addr_byte[1] + "." +
				addr_byte[2] + "." + addr_byte[3];
		
		port = -1;
		try
			{
			// The port is the high byte times 256 plus the low byte: 19 and 137 give 4864 + 137 =
			// 5001.
			port = (Integer.parseInt(addr_byte[4]) << 8) + 
				Integer.parseInt(addr_byte[5]);
			}        
		catch (NumberFormatException ex) 
			{
			fFTPStatus = false;
			LastErrorMsg = MSG_DATACONNECT_ERROR + ex.getMessage();
			if (pMsgLogger != null)
				pMsgLogger.AddLogLine("Exception in GetDataSocket: " + LastErrorMsg);
			}
		
		if (addr != null && port != -1)
			try {
				sock = new Socket(addr, port);
				}
			catch (Exception ex) {
				fFTPStatus = false;
				LastErrorMsg = MSG_DATACONNECT_ERROR + ex.getMessage();
				if (pMsgLogger != null)
					pMsgLogger.AddLogLine("Exception in GetDataSocket: " + LastErrorMsg);
			}

		// Null when the address could not be parsed or the connection failed.
		return sock;
	}

	/**
	 * Closes what a failed step left open; null entries are skipped and close errors ignored.
	 */
	private static void CloseAll(Closeable... items)
	{
		for (Closeable item : items)
			try {
				if (item != null)
					item.close();
			} catch (Exception ex) {
			}
	}

	// this ping method is not used
	public static boolean DoPing(String Address) {
		boolean bresult = false;
		try {
			// Runs the system ping for one echo request with a 2000 ms wait.
			Process p =Runtime.getRuntime().exec(new String[] {"ping", "-n", "1", "-w", "2000", Address});
			InputStream ins = p.getInputStream();
			// Waits three seconds, then reads only the output already available.
			TDelay(3000);
			byte[] data = new byte[ins.available()];
			ins.read(data);
			String s = new String(data);
			// The text before the first "%" ends with the loss figure, so "(100" means every
			// packet was lost and the result is false.
			StringTokenizer tok = new StringTokenizer(s, "%");
			String res = tok.nextToken().trim();
			if (res.endsWith("100"))
				bresult  = false;
			else
				bresult = true;
		} catch (Exception ex) {
			bresult = false;
		} 

		return (bresult);
	}
	
	
	public static void TDelay(int msec) {
		try 
		{
			Thread.sleep(msec);
		} catch (InterruptedException e) 
		{
			// Restores the interrupt flag so callers can still see the interrupt; the delay simply
			// ends early.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Get FTP port number from flash FTP Port command
	 */
	private static int getPortNumber()
	{
		// Stays 21 when the device gives no answer; a non-numeric answer makes parseInt throw.
		int port = DEFAULT_FTP_PORT;
		
		// Posts to the form path on the host held in WCPUpgrade.IPAddress, with a 2000 ms connect
		// timeout on port 80.
		WCPHttpClient http = new WCPHttpClient(WCPUpgrade.IPAddress, "/goform/MiloGoForm/MiloGoForm");
		http.SetConnectTimeout(2000);
		http.SetPort(WCPHttpClient.DEFAULT_PORT_NUMBER);
		
		// DoPostCmd returns the part of the response after the first ";" or null when nothing was
		// received.
		String portStr = http.DoPostCmd("FTPP");
		if (portStr != null)
			port = Integer.parseInt(portStr);
		
		return port;
	}

} // WCPFTPClient
