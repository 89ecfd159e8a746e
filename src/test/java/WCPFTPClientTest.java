import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class WCPFTPClientTest
{
	/**
	 * Scripted FTP peer on 127.0.0.2:21 for one connection. It sends the first reply at once and
	 * each further one after a command line; the lines of a reply go out 300 ms apart, and "227"
	 * opens a data port and names it. Then it notes whether the client closed the data and the
	 * control connection within 2 s.
	 */
	private static class Peer extends Thread
	{
		private final ServerSocket Ctrl = new ServerSocket(21, 1, InetAddress.getByName("127.0.0.2"));
		private final ServerSocket Data = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"));
		private final String[] Replies;
		boolean DataClosed, CtrlClosed;

		Peer(String... replies) throws Exception
		{
			Replies = replies;
			start();
		}

		@Override
		public void run()
		{
			try (ServerSocket ctrl = Ctrl; ServerSocket data = Data; Socket c = ctrl.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
				Writer out = new OutputStreamWriter(c.getOutputStream());
				Socket d = null;
				// The data port is split into high and low bytes. For port 50000 that is 50000 >>
				// 8 = 195 and 50000 & 255 = 80, giving (127,0,0,2,195,80).
				String passive = "227 Passive (127,0,0,2," + (data.getLocalPort() >> 8) + "," + (data.getLocalPort() & 255) + ")";
				for (int i = 0; i < Replies.length; i++)
				{
					// The greeting goes out without a prompt. Each later reply waits for one
					// command line, and the text of that line is ignored.
					if (i > 0)
						in.readLine();
					String[] lines = (Replies[i].equals("227") ? passive : Replies[i]).split("\n");
					for (int j = 0; j < lines.length; j++)
					{
						if (j > 0)
							Thread.sleep(300);
						out.write(lines[j] + "\r\n");
						out.flush();
					}
					if (Replies[i].equals("227"))
						d = data.accept();
				}
				DataClosed = d != null && Closed(d);
				CtrlClosed = Closed(c);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		/**
		 * Reads and discards until end of stream. The 2 s timeout applies to each read, so a
		 * client that keeps sending counts as open, and one that stays silent for 2 s gives false.
		 */
		private static boolean Closed(Socket s) throws Exception
		{
			s.setSoTimeout(2000);
			try
			{
				while (s.getInputStream().read() != -1)
					;
				return true;
			}
			catch (SocketTimeoutException ex)
			{
				return false;
			}
		}
	}

	@Test(timeout = 20000)
	public void anUnexpectedReplyCodeFailsSaysWhyAndCloses() throws Exception
	{
		Peer peer = new Peer("220 Ready", "331 Password", "530 Authentication failed");
		WCPFTPClient ftpc = new WCPFTPClient();
		assertFalse(ftpc.connect("127.0.0.2", "USERNAME", "WRONG"));
		peer.join();
		assertTrue(ftpc.GetLastError(), ftpc.GetLastError().contains("Unexpected return code received - 530"));
		assertTrue(peer.CtrlClosed);
	}

	@Test(timeout = 20000)
	public void aReplyOfSeveralLinesIsReadWhole() throws Exception
	{
		Peer peer = new Peer("220-Welcome\n220 Ready", "331 Password", "230 In", "200 Binary");
		WCPFTPClient ftpc = new WCPFTPClient();
		assertTrue(ftpc.GetLastError(), ftpc.connect("127.0.0.2", "USERNAME", "PASSWORD"));
		ftpc.disconnect();
		peer.join();
	}

	@Test
	public void downloadOfAMissingFileFails() throws Exception
	{
		Wizard.device();
		WCPFTPClient ftpc = new WCPFTPClient();
		assertTrue(ftpc.connect("127.0.0.1", "USERNAME", "PASSWORD"));
		File dest = File.createTempFile("missing", ".txt");
		assertEquals(WCPFTPClient.STATUS_FAILED, ftpc.GetRemoteFile("missing.txt", dest.getPath()));
	}

	@Test(timeout = 20000)
	public void aRefusedDownloadClosesItsDataConnectionAndDisconnectTheControl() throws Exception
	{
		Peer peer = new Peer("220 Ready", "331 Password", "230 In", "200 Binary", "213 5", "227", "550 Refused");
		WCPFTPClient ftpc = new WCPFTPClient();
		assertTrue(ftpc.connect("127.0.0.2", "USERNAME", "PASSWORD"));
		assertEquals(WCPFTPClient.STATUS_FAILED, ftpc.GetRemoteFile("export.txt", File.createTempFile("export", ".txt").getPath()));
		ftpc.disconnect();
		peer.join();
		assertTrue(peer.DataClosed);
		assertTrue(peer.CtrlClosed);
	}

	@Test(timeout = 20000)
	public void aRefusedUploadClosesItsDataConnection() throws Exception
	{
		Peer peer = new Peer("220 Ready", "331 Password", "230 In", "200 Binary", "227", "550 Refused");
		WCPFTPClient ftpc = new WCPFTPClient();
		assertTrue(ftpc.connect("127.0.0.2", "USERNAME", "PASSWORD"));
		assertEquals(WCPFTPClient.STATUS_FAILED, ftpc.SetRemoteFile("pkg.tgz", File.createTempFile("pkg", ".tgz").getPath()));
		// Disconnect comes after the join, so the peer's control check times out after 2 s and
		// records the control connection as not closed. That is why only DataClosed is asserted
		// here.
		peer.join();
		assertTrue(peer.DataClosed);
		ftpc.disconnect();
	}
}
