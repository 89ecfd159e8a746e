import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class WCPFTPClientTest
{
	@Test
	public void anUnexpectedReplyCodeFailsAndSaysWhy() throws Exception
	{
		Wizard.device();
		WCPFTPClient ftpc = new WCPFTPClient();
		assertFalse(ftpc.connect("127.0.0.1", "USERNAME", "WRONG"));
		assertTrue(ftpc.GetLastError(), ftpc.GetLastError().contains("Unexpected return code received - 530"));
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
}
