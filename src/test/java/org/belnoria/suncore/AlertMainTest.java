/*
 * Runs AlertMain with one reason and finds the dialog it shows. It checks the dialog's title and
 * that the reason reached the system clipboard, then presses OK and waits for the dialog to be
 * disposed. The test is skipped where there is no display.
 */
package org.belnoria.suncore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class AlertMainTest {
	@Test
	void copiesTheReasonShowsTheDialogAndLetsGoOfItOnceClosed() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		AlertMain.main(new String[] {"Bad launcher"});
		JDialog dialog = null;
		// The dialog appears on another thread, so this polls up to 100 times, 100 ms apart, and
		// gives it about ten seconds; if none shows, dialog stays null.
		for (int i = 0; dialog == null && i < 100; i++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) dialog = (JDialog) window;
			}
		}
		assertEquals("Verifiq - Access Denied", dialog.getTitle());
		assertEquals("Bad launcher", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		// Setting the pane's value on the event thread closes it as a click on OK would.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		// Gives disposal up to five seconds before the check below.
		for (int i = 0; dialog.isDisplayable() && i < 50; i++) Thread.sleep(100);
		assertFalse(dialog.isDisplayable());
	}
}
