/*
 * Starts the console in this JVM with every argument but the first, then polls every 200 ms for
 * the shown main window and a shown dialog owned by it. It prints the window's title, menus, tabs
 * and the dialog's message, and answers the dialog with its first option. Then it ends the console
 * by clicking Action > Exit ("exit") or by a mouse click followed by a window-closing event
 * ("close"). The console must end the JVM itself; otherwise the driver exits with 3 after 10 s.
 */
package lanvivan.client.applet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Starts the web console as its README command does, prints what the main window shows, answers
 * the refusal and ends the console by Action > Exit ("exit") or by closing the window ("close").
 */
public class RJStartupDriver {

	public static void main(String[] args) throws Exception {
		RJStartupController.main(Arrays.copyOfRange(args, 1, args.length));
		JFrame frame = null;
		JOptionPane pane = null;
		while (pane == null) {
			Thread.sleep(200);
			for (Window w : Window.getWindows()) {
				if (w instanceof JFrame && "WebConsoleMainWindow".equals(w.getName()) && w.isShowing()) {
					frame = (JFrame) w;
				} else if (w instanceof JDialog && w.isShowing() && w.getOwner() == frame && frame != null) {
					// Takes the dialog's first content component to be its JOptionPane.
					pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
		}
		List<String> menus = new ArrayList<String>();
		List<String> tabs = new ArrayList<String>();
		List<JMenuItem> exits = new ArrayList<JMenuItem>();
		collect(frame, menus, tabs);
		// Collects every item of the Action menu whose text is "Exit"; the first one is clicked
		// later.
		for (Component c : ((JMenu) find(frame, "Action")).getMenuComponents()) {
			if (c instanceof JMenuItem && "Exit".equals(((JMenuItem) c).getText())) {
				exits.add((JMenuItem) c);
			}
		}
		System.out.println("title: " + frame.getTitle());
		System.out.println("menus: " + menus);
		System.out.println("tabs: " + tabs);
		System.out.println("message: " + pane.getMessage());
		final JOptionPane answer = pane;
		// Answers with the first option, on the event thread, and waits until that is done.
		SwingUtilities.invokeAndWait(() -> answer.setValue(answer.getOptions()[0]));
		// Gives the console time to react to the answer before it is ended.
		Thread.sleep(500);
		final Frame main = frame;
		if (args[0].equals("exit")) {
			SwingUtilities.invokeLater(() -> exits.get(0).doClick());
		} else {
			// a click in the window makes it the active one, whose close request counts
			Robot robot = new Robot();
			robot.mouseMove(main.getX() + main.getWidth() / 2, main.getY() + main.getHeight() / 2);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			Thread.sleep(500);
			SwingUtilities.invokeLater(() -> main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSING)));
		}
		// Gives the console 10 s to end the JVM; reaching exit(3) means it did not.
		Thread.sleep(10000);
		System.exit(3);
	}

	private static void collect(Container container, List<String> menus, List<String> tabs) {
		for (Component c : container.getComponents()) {
			if (c instanceof JMenu) {
				menus.add(((JMenu) c).getText());
			} else if (c instanceof JToggleButton && !((JToggleButton) c).getText().isEmpty()) {
				tabs.add(((JToggleButton) c).getText());
			}
			if (c instanceof Container) {
				// Every container is searched depth-first, so menus and tabs are listed in
				// component order.
				collect((Container) c, menus, tabs);
			}
		}
	}

	private static Component find(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof JMenu && text.equals(((JMenu) c).getText())) {
				return c;
			}
			// Returns the first matching JMenu depth-first, searching the subtree a second time to
			// return the match.
			if (c instanceof Container && find((Container) c, text) != null) {
				return find((Container) c, text);
			}
		}
		return null;
	}
}
