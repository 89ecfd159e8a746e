import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JFrame;
import javax.swing.JLabel;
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
}
