import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Sends form-encoded POSTs over a raw socket, binding each request to a local port taken in turn
 * from a small pool.
 */
public class WCPHttpClient
{
	protected String HttpHeaderStr;
	protected int ConTimeout;
	protected int PortIndex;
	protected InetSocketAddress HostAddress;
	protected InetSocketAddress LocalAddressBuf[];
	protected String HostAddressStr, HostPathStr;
	public static final int DEFAULT_PORT_NUMBER = 80;
	protected int PortNumber;
	
	/**
	 * Constructor.
	 * Initializes HTTP header string but does not perform sending post
	 * @param ip - IP address string
	 * @param path - content path in HTTP request
	 */
	public WCPHttpClient(String ip, String path)
	{
		HostAddressStr = ip;
		HostPathStr = path;
		PortNumber = DEFAULT_PORT_NUMBER;
		ConstructHttpHeader();
			
		// Pool of 3 local addresses, used in rotation by GetNextAddress.
		LocalAddressBuf = new InetSocketAddress[3];
		GetLocalPort();
		HostAddress = new InetSocketAddress(HostAddressStr, PortNumber);
		ConTimeout = 5000; // default socket connect timeout is 5 sec
	}
	
	/**
	 * Constructor.
	 * Specifies connection timeout in msec.
	 * @param ip
	 * @param path
	 * @param ConTimeout in msec
	 * @throws Exception
	 */
	public WCPHttpClient(String ip, String path, int ConTimeout) throws Exception
	{
		this(ip, path);
		this.ConTimeout = ConTimeout;
	}

	public void SetPort(int port)
	{
		if (PortNumber != port)
			{
			PortNumber = port;
			ConstructHttpHeader();
			HostAddress = new InetSocketAddress(HostAddressStr, PortNumber);
		}
	}
	
	public void SetHost(String host)
	{
		HostAddressStr = host;
		ConstructHttpHeader();
		HostAddress = new InetSocketAddress(HostAddressStr, PortNumber);
	}
	
	public void SetPath(String path)
	{
		HostPathStr = path;
		ConstructHttpHeader();
		HostAddress = new InetSocketAddress(HostAddressStr, PortNumber);
	}
	
	public void ConstructHttpHeader()
	{
		HttpHeaderStr = "POST ";
		
		if (HostPathStr != null)
			HttpHeaderStr += HostPathStr;

		HttpHeaderStr += " HTTP/1.1\r\n" + 
			"Cache-Control: no-cache\r\n" +
			"Pragma: no-cache\r\n" +
			"User-Agent: WCP HTTP Client\r\n";

		HttpHeaderStr += "Host: " + HostAddressStr + "\r\n" ;
			
		HttpHeaderStr += "Accept: text/html\r\n";
		
		HttpHeaderStr += "Connection: close\r\n";
		
		HttpHeaderStr += "Content-type: application/x-www-form-urlencoded\r\n";
		
		// The header ends on "Content-Length: "; DoPostCmd appends the body length, a blank line
		// and the body.
		HttpHeaderStr += "Content-Length: ";
	}
		
	/** 
	 * Returns the next local address from the buffer, wrapping around at the end.
	 */
	public InetSocketAddress GetNextAddress()
	{
		// PortIndex is reset to 0 by GetLocalPort and wraps at the pool size, so the index always
		// stays in range.
		InetSocketAddress address = this.LocalAddressBuf[PortIndex];
		PortIndex++;
		if (PortIndex >= this.LocalAddressBuf.length) PortIndex = 0;
			
		return address;
	}
		
	/**
	 * Open and close sockets to replenish local addresses buffer.
	 */
	public void GetLocalPort()
	{
		System.out.print("Local ports obtained: ");
		try {
			Socket localSocket;
			PortIndex = 0;
			for (int i=0; i<LocalAddressBuf.length; i++)
				{
				localSocket = new Socket();
				// Bind to any free port, note its number and release it so a later request can
				// bind to it again.
				localSocket.setReuseAddress(true);
				localSocket.bind(null);
				LocalAddressBuf[i] = new InetSocketAddress(localSocket.getLocalPort());
				// Port 80 is skipped and that slot filled again; that socket is not closed.
				if (LocalAddressBuf[i].getPort() == DEFAULT_PORT_NUMBER)
					i--;
				else
					{
					System.out.print(LocalAddressBuf[i].getPort() + "  ");
					localSocket.close();
					}
				}
			System.out.println();
			}
		catch(Exception e) {
			System.out.print("Failed to obtain local ports: ");
			}
	}
	
	public int GetConnectTimeout()
	{
		return this.ConTimeout;
	}
	
	public void SetConnectTimeout(int conTimeout)
	{
		if (conTimeout >= 0)
			this.ConTimeout = conTimeout;
		else
			this.ConTimeout = 0;
	}
		
	/**
	 * Posts/sends command to flash HTML form page
	 * @param cmdStr - command string
	 * @return response from the flash program or null on error
	 */
	public String DoPostCmd(String cmdStr)
	{
		String responseStr = null;
		
		if (cmdStr != null && cmdStr.length() > 0)
		{
			Properties props = new Properties();
			props.put("SREQ1", cmdStr);
			responseStr = DoPostCmd(props);
			
			try
			{
				// Response is expected as fields split by ';' with the value in the second field.
				// If there is no ';' the whole text is returned, and a null response throws and
				// becomes null.
				String[] array = responseStr.split(";");
				if (array != null && array.length >= 2)
					responseStr = array[1];
			}
			catch (Exception e)
			{
				// response not received, return null
				responseStr = null;
			}
		}
		
		return responseStr;
	}
		
	/**
	 * POST string of arbitrary size using POST command and sockets directly
	 * TBD - send string with size exceeding certain limit in chunks
	 */
	public String DoPostCmd(Properties props)
	{
		String reqString; // request string
		Socket HttpSocket = null;
			
		while(true) 
		{
		try {
			
			reqString = "";
			@SuppressWarnings("rawtypes")
			Enumeration enumerator = props.keys();
			while(enumerator.hasMoreElements())
			{
				String key = (String)enumerator.nextElement();
				String value = props.getProperty(key);
				// Body length is counted in characters, which equals the byte count because URL
				// encoding yields ASCII.
				reqString += key + '=' +  URLEncoder.encode(value, "UTF-8");
				if(enumerator.hasMoreElements())
					reqString += '&';
			}
			
			int len = reqString.length();
			if (len == 0) return null;
			// Each attempt rebuilds reqString from empty, so a retry sends the pairs only once.
			byte buf[] = (HttpHeaderStr + len + "\r\n\r\n" + reqString).getBytes();
										
			HttpSocket = new Socket();
			HttpSocket.setReuseAddress(true);
			HttpSocket.setSoTimeout(ConTimeout);
			// Binding to a pooled port rather than any port is why a BindException refreshes the
			// pool and retries.
			HttpSocket.bind(GetNextAddress());
			HttpSocket.connect(HostAddress, ConTimeout);
			OutputStream os = HttpSocket.getOutputStream();
			os.write(buf, 0, buf.length);
			os.flush(); 
			
			StringBuffer response = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(HttpSocket.getInputStream()));
			String line = "";
			while((line = reader.readLine()) != null) 
				{
				response.append(line + "\n");
				}
			HttpSocket.close();	
			
			// Only text from the first "<html>" on is returned; if the marker is missing this
			// throws and null is returned.
			return response.substring(response.indexOf("<html>"));
			}

		catch(Exception e) 
			{
			System.out.println(" Exception in communication handler: " + e.toString());
			try
				{
				HttpSocket.close();
				// After a timeout the pool is refreshed, but null is still returned with no retry.
				if (e instanceof SocketTimeoutException)
					// bind to a next local port
					GetLocalPort();
				else {
					HttpSocket.close();
					if (e instanceof BindException)
						{ 
						// previous socket close possibly did not go through -bind exception
						GetLocalPort();
						// Only a BindException retries, with no limit on attempts.
						continue;
						}
					}
				}
			catch(Exception ex)
				{
				System.out.println("Exception in communication handler - local address can not be obtained: " + ex.toString());
				return null;
				}
			return null;
			}
			} // while			
		} // DoPostCmd
	} // class WCPHttpClient
