/*
 * Covers the wizard's two pages as the user sees them: the window that main opens, Connect to a
 * reachable and an unreachable address, and moving between the pages with Next and Previous, which
 * must clear what the pages showed. Windows are found and driven through Wizard's helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

public class WCPUpgradeTest
{
	@Test
	public void startShowsPageOne() throws Exception
	{
		JFrame frame = Wizard.open();
		assertEquals("WCP Update", frame.getTitle());
		assertNotNull(Wizard.find(frame, JLabel.class).get(0).getIcon());
		assertEquals(1, Wizard.find(frame, JTextField.class).size());
		assertTrue(Wizard.button(frame, "Connect").isEnabled());
		assertFalse(Wizard.button(frame, "Next").isEnabled());
	}

	@Test
	public void connectShowsDeviceIdOrSaysSorry() throws Exception
	{
		Wizard.device();
		JFrame frame = Wizard.open();
		JTextArea info = Wizard.find(frame, JTextArea.class).get(0);

		Wizard.connect(frame, "127.0.0.2");
		assertEquals("Sorry not able to connect to display processor with IPAddress: 127.0.0.2", info.getText());
		assertTrue(Wizard.button(frame, "Connect").isEnabled());
		assertFalse(Wizard.button(frame, "Next").isEnabled());

		Wizard.connect(frame, "127.0.0.1");
		assertTrue(info.getText(), info.getText().startsWith("Display Processor stand-in, firmware "));
		assertFalse(Wizard.button(frame, "Connect").isEnabled());
		assertTrue(Wizard.button(frame, "Next").isEnabled());
	}

	@Test
	public void nextAndPreviousSwitchPages() throws Exception
	{
		JFrame frame = Wizard.pageTwo();
		JTextField file = Wizard.find(frame, JTextField.class).get(0);
		JTextArea progress = Wizard.find(frame, JTextArea.class).get(0);
		assertFalse(file.isEditable());
		assertTrue(Wizard.button(frame, "Open").isEnabled());
		assertFalse(Wizard.button(frame, "Update").isEnabled());
		assertEquals(1, Wizard.find(frame, JProgressBar.class).size());
		// The page is filled first so that the later checks can show that Previous and Next reset
		// it.
		file.setText("/tmp/fw/pkg.tgz");
		progress.setText("an earlier run");

		Wizard.click(frame, "Previous");
		assertTrue(Wizard.find(frame, JTextArea.class).get(0).getText().isEmpty());
		assertTrue(Wizard.button(frame, "Connect").isEnabled());
		assertFalse(Wizard.button(frame, "Next").isEnabled());

		Wizard.connect(frame, "127.0.0.1");
		Wizard.click(frame, "Next");
		// After a reconnect, page two comes back with the file field and the progress area both
		// empty.
		assertEquals("", file.getText());
		assertEquals("", progress.getText());
		assertFalse(Wizard.button(frame, "Update").isEnabled());
	}
}
