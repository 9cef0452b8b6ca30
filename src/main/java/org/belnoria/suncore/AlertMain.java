/*
 * Shows a blocking error dialog for a failed verification, using the first command-line argument
 * as the reason or a default when none is given. The message is copied to the system clipboard
 * first. The dialog is then built on the Swing event thread as an always-on-top modal error box.
 */
package org.belnoria.suncore;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class AlertMain {
	public static void main(String[] args) {
		String reason = args != null && args.length > 0 ? args[0] : "Verification failed.";
		
		// Copy message to clipboard
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(reason), null);
		} catch (Throwable ignored) {}
		
		SwingUtilities.invokeLater(() -> {
			try {
				// If the system look and feel can't be set, the dialog keeps the default one.
				try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Throwable ignored) {}
				JOptionPane pane = new JOptionPane(
						"Launcher Verification Failed\n" + reason +
						"\nThe game will now close.",
						JOptionPane.ERROR_MESSAGE);
				JDialog dlg = pane.createDialog("Verifiq - Access Denied");
				dlg.setAlwaysOnTop(true);
				dlg.setModal(true);
				dlg.setVisible(true);
				dlg.dispose();
			} catch (Throwable ignored) {}
		});
	}
}
