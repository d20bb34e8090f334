/*
 * Clears a URLLabel's hover state and cursor when the mouse leaves it, and opens the label's url
 * on any press without checking isOnURL, so a press anywhere on the label launches the browser.
 */
package lanvivan.client.base;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

class RJbVenderInfoDialogMouseListener extends MouseAdapter {
    private final RJbVenderInfoDialog.URLLabel label;

    RJbVenderInfoDialogMouseListener(RJbVenderInfoDialog.URLLabel urlLabel) {
        this.label = urlLabel;
    }

    public void mouseExited(MouseEvent e) {
        JComponent c = (JComponent)e.getSource();
        c.setCursor(label.defaultCursor);
        label.hovering=false;
        c.repaint();
    }

    public void mousePressed(MouseEvent e) {
        RJbVenderInfoDialog.openURL(label.url);
    }
}
