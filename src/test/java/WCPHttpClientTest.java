import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

public class WCPHttpClientTest
{
	@Test
	public void aRetryAfterABindFailureSendsTheFormOnce() throws Exception
	{
		Wizard.device();
		WCPHttpClient http = new WCPHttpClient("127.0.0.1", "/goform/MiloGoForm/MiloGoForm");
		// a listener on the first pooled local port makes the first attempt's bind fail
		try (ServerSocket taken = new ServerSocket(http.LocalAddressBuf[0].getPort()))
		{
			String id = http.DoPostCmd("id");
			assertTrue(id, id.startsWith("Display Processor stand-in"));
		}
	}
}
