import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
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
			// Assigned only after start succeeds, so a failed start is tried again on the next
			// call.
			DeviceFolder = folder;
		}
		return DeviceFolder;
	}

	public static JFrame open() throws Exception
	{
		// Windows from earlier tests stay open, so the new frame is the one not listed before
		// main.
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

	/** Connects to the stand-in and goes on to page two. */
	public static JFrame pageTwo() throws Exception
	{
		device();
		JFrame frame = open();
		connect(frame, "127.0.0.1");
		click(frame, "Next");
		return frame;
	}

	/** Presses Open and picks the file in the chooser, or cancels it when file is null. */
	public static void choose(JFrame frame, File file) throws Exception
	{
		// Clicked later because the chooser is modal; invokeAndWait would block here until it
		// closed.
		clickLater(frame, "Open");
		JFileChooser chooser = find(dialog(), JFileChooser.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			if (file == null)
				chooser.cancelSelection();
			else
			{
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		// This empty task runs only after the Open handler has returned, so the field and buttons
		// are updated by then.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** The modal dialog showing now, waiting for it up to 30 s. */
	public static JDialog dialog() throws Exception
	{
		// 300 × 100 ms gives the 30 s limit.
		for (int i = 0; i < 300; i++)
		{
			// Takes the first showing dialog, so only one may be open at a time.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return (JDialog) w;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	/** Presses a button of a modal dialog and waits until the handler that opened it returns. */
	public static void answer(JDialog dialog, String text) throws Exception
	{
		click(dialog.getContentPane(), text);
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Clicks without waiting, for a button whose handler opens a modal dialog. */
	public static void clickLater(Container root, String text)
	{
		SwingUtilities.invokeLater(button(root, text)::doClick);
	}

	/** Showing components of a type, in the order they were added. */
	public static <T> List<T> find(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents())
		{
			// Hidden components are skipped, so the inactive page's fields and buttons are not
			// found.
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
