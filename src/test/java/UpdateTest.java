import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class UpdateTest
{
	/**
	 * The content is random, so a truncated or altered upload cannot pass the byte comparison with
	 * the device's copy.
	 */
	private static File LocalFile(String suffix) throws Exception
	{
		byte[] data = new byte[700000];
		new Random().nextBytes(data);
		File file = File.createTempFile("pkg", suffix);
		Files.write(file.toPath(), data);
		return file;
	}

	@Test
	public void openFillsTheFieldAndCancelLeavesIt() throws Exception
	{
		JFrame frame = Wizard.pageTwo();
		JTextField field = Wizard.find(frame, JTextField.class).get(0);
		File pkg = LocalFile(".tgz");

		// Cancelling before any pick leaves the field empty and Update disabled. Cancelling after
		// a pick must keep the earlier path and leave Update enabled.
		Wizard.choose(frame, null);
		assertEquals("", field.getText());
		assertFalse(Wizard.button(frame, "Update").isEnabled());

		Wizard.choose(frame, pkg);
		assertEquals(pkg.getAbsolutePath(), field.getText());
		assertTrue(Wizard.button(frame, "Update").isEnabled());

		Wizard.choose(frame, null);
		assertEquals(pkg.getAbsolutePath(), field.getText());
		assertTrue(Wizard.button(frame, "Update").isEnabled());
	}

	@Test
	public void updateRefusesAFileThatIsNoTgz() throws Exception
	{
		JFrame frame = Wizard.pageTwo();
		File notes = LocalFile(".txt");
		Wizard.choose(frame, notes);

		// A waiting click would block the test thread until the modal dialog closed, so the click
		// is only queued and dialog() polls for the window.
		Wizard.clickLater(frame, "Update");
		JDialog dialog = Wizard.dialog();
		assertEquals("Please upload a valid file", Wizard.find(dialog, JOptionPane.class).get(0).getMessage());
		Wizard.answer(dialog, "OK");
		assertFalse(new File(Wizard.device(), notes.getName()).exists());
	}

	@Test
	public void updateUploadsTheTgzAndNoClearsTheLog() throws Exception
	{
		JFrame frame = Wizard.pageTwo();
		JTextArea progress = Wizard.find(frame, JTextArea.class).get(0);
		File pkg = LocalFile(".tgz");
		Wizard.choose(frame, pkg);

		Wizard.clickLater(frame, "Update");
		JDialog confirm = Wizard.dialog();
		assertArrayEquals(Files.readAllBytes(pkg.toPath()), Files.readAllBytes(new File(Wizard.device(), pkg.getName()).toPath()));
		assertTrue(progress.getText(), progress.getText().contains("File " + pkg + " has been moved to the display processor"));
		Wizard.answer(confirm, "No");
		assertEquals("", progress.getText());
	}

	/**
	 * The poll loop below has no limit of its own, so the 180000 ms timeout ends the test if the
	 * success line never appears.
	 */
	@Test(timeout = 180000)
	public void yesRunsTheUpdate() throws Exception
	{
		JFrame frame = Wizard.pageTwo();
		JTextArea progress = Wizard.find(frame, JTextArea.class).get(0);
		File pkg = LocalFile(".tgz");
		Wizard.choose(frame, pkg);
		// notes each repaint that the update's worker thread asks for itself, off the event thread
		List<String> offEventThread = Collections.synchronizedList(new ArrayList<>());
		RepaintManager.setCurrentManager(new RepaintManager()
		{
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h)
			{
				// Only threads named like SwingWorker's pool count here, so repaints from the
				// event thread or the test thread are ignored.
				if (!SwingUtilities.isEventDispatchThread() && Thread.currentThread().getName().startsWith("SwingWorker"))
					offEventThread.add(c.getClass().getSimpleName());
				super.addDirtyRegion(c, x, y, w, h);
			}
		});

		Wizard.clickLater(frame, "Update");
		Wizard.answer(Wizard.dialog(), "Yes");
		while (!progress.getText().contains("Update successful and the display processor is ready to access now!!"))
			Thread.sleep(500);
		String log = progress.getText();
		assertTrue(log, log.contains("Settings Exported !!"));
		assertTrue(log, log.contains("Settings imported !!"));
		assertEquals(100, Wizard.find(frame, JProgressBar.class).get(0).getValue());
		RepaintManager.setCurrentManager(null);
		assertEquals(Collections.emptyList(), offEventThread);

		// The device reports the newest .tgz in its folder as firmware only after confirmufw, so
		// the package's name here shows the update took it.
		String id = new WCPHttpClient("127.0.0.1", "/goform/MiloGoForm/MiloGoForm").DoPostCmd("id");
		assertTrue(id, id.endsWith("firmware " + pkg.getName()));
		File copy = new File(System.getProperty("java.io.tmpdir"), "export.txt");
		// Waits up to 50 × 100 ms = 5 s for export.txt in java.io.tmpdir to disappear, so a delete
		// that runs just after the success line still passes.
		for (int i = 0; i < 50 && copy.exists(); i++)
			Thread.sleep(100);
		assertFalse(copy.exists());
	}
}
