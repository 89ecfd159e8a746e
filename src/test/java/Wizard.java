import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test helper: opens the wizard as its main does and finds components in its window.
 */
public class Wizard
{
	private static File DeviceFolder;

	/** Starts the display processor stand-in once for the whole run; returns its FTP folder. */
	public static synchronized File device() throws Exception
	{
		if (DeviceFolder == null)
		{
			File folder = Files.createTempDirectory("device").toFile();
			new DisplayProcessorStub(folder).start();
			DeviceFolder = folder;
		}
		return DeviceFolder;
	}

	public static JFrame open() throws Exception
	{
		List<Frame> before = Arrays.asList(Frame.getFrames());
		WCPUpgrade.main(new String[0]);
		for (Frame f : Frame.getFrames())
			if (!before.contains(f) && f instanceof JFrame)
				return (JFrame) f;
		throw new AssertionError("no window opened");
	}

	/** Types the address on page one and presses Connect. */
	public static void connect(JFrame frame, String address) throws Exception
	{
		find(frame, JTextField.class).get(0).setText(address);
		click(frame, "Connect");
	}

	/** Showing components of a type, in the order they were added. */
	public static <T> List<T> find(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents())
		{
			if (!c.isShowing())
				continue;
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	public static AbstractButton button(Container root, String text)
	{
		for (AbstractButton b : find(root, AbstractButton.class))
			if (text.equals(b.getText().trim()))
				return b;
		throw new AssertionError("no button " + text);
	}

	public static void click(Container root, String text) throws Exception
	{
		AbstractButton b = button(root, text);
		SwingUtilities.invokeAndWait(b::doClick);
	}
}
