/*
 * Stand-in for the display processor: a plain replacement for the device, which is not here, so
 * that the wizard can run on this machine. It listens on 127.0.0.1 only: HTTP on port 80 answers
 * the commands posted to /goform/MiloGoForm/MiloGoForm, and FTP on port 21 (Apache FtpServer,
 * user USERNAME, password PASSWORD) serves its folder with write permission.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DisplayProcessorStub
{
	private static final String ADDRESS = "127.0.0.1";
	private static final String PATH = "/goform/MiloGoForm/MiloGoForm";
	private static final String EXPORT_FILE = "export.txt";
	private static final int RESTART_MSEC = 3000;

	private final File Folder;
	private final Properties Settings = new Properties();
	private String Firmware = "factory.tgz";
	private HttpServer Http;

	public DisplayProcessorStub(File folder)
	{
		Folder = folder;
		Settings.setProperty("name", "Display Processor");
		Settings.setProperty("brightness", "50");
	}

	public void start() throws Exception
	{
		StartHttp();

		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(ADDRESS);
		listener.setPort(21);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress(ADDRESS);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		ftpFactory.addListener("default", listener.createListener());

		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("USERNAME");
		user.setPassword("PASSWORD");
		user.setHomeDirectory(Folder.getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		users.save(user);
		ftpFactory.setUserManager(users);
		ftpFactory.createServer().start();
	}

	private void StartHttp() throws Exception
	{
		Http = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 0);
		Http.createContext(PATH, this::Handle);
		Http.start();
	}

	/**
	 * Replies "<html>;VALUE;</html>". After confirmufw the listener is closed before the reply goes
	 * out, so the wizard's first poll already finds the device restarting.
	 */
	private void Handle(HttpExchange exchange)
	{
		try
		{
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
			String cmd = "";
			for (String pair : body.split("&"))
				if (pair.startsWith("SREQ1="))
					cmd = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
			String value = Answer(cmd);
			if ("confirmufw".equals(cmd) && "".equals(value))
			{
				new Thread(this::Restart).start();
				Thread.sleep(500);
			}
			byte[] reply = ("<html>;" + value + ";</html>").getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
		}
		catch (Exception ex)
		{
			System.out.println("Display processor stand-in: " + ex);
		}
		exchange.close();
	}

	private String Answer(String cmd) throws Exception
	{
		File export = new File(Folder, EXPORT_FILE);
		switch (cmd)
		{
		case "id":
			return "Display Processor stand-in, firmware " + Firmware;
		case "settingsexport":
			try (OutputStream out = new FileOutputStream(export))
			{
				Settings.store(out, null);
			}
			return "";
		case "settingsimport":
			if (!export.exists())
				return "Error: " + EXPORT_FILE + " not found";
			try (InputStream in = new FileInputStream(export))
			{
				Settings.clear();
				Settings.load(in);
			}
			return "";
		case "confirmufw":
			File newest = null;
			for (File f : Folder.listFiles())
				if (f.getName().endsWith(".tgz") && (newest == null || f.lastModified() >= newest.lastModified()))
					newest = f;
			if (newest == null)
				return "Error: no firmware uploaded";
			Firmware = newest.getName();
			return "";
		default:
			return "Error: unknown command " + cmd;
		}
	}

	private void Restart()
	{
		// stop closes the listener at once, then waits for the pending reply to be sent
		Http.stop(5);
		try
		{
			Thread.sleep(RESTART_MSEC);
			StartHttp();
		}
		catch (Exception ex)
		{
			System.out.println("Display processor stand-in restart failed: " + ex);
		}
	}

	public static void main(String[] args) throws Exception
	{
		File folder = new File(args.length > 0 ? args[0] : "target/device");
		folder.mkdirs();
		new DisplayProcessorStub(folder).start();
		System.out.println("Display processor stand-in on " + ADDRESS + " (HTTP 80, FTP 21), folder " + folder.getAbsolutePath());
	}
} // DisplayProcessorStub
