/*
 * Recomputes a URLLabel's pos whenever the label is resized, so the hit area used by isOnURL
 * follows the laid-out size.
 */
package lanvivan.client.base;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

class RJbVenderInfoDialogResizeListener extends ComponentAdapter {
    private final RJbVenderInfoDialog.URLLabel label;

    RJbVenderInfoDialogResizeListener(RJbVenderInfoDialog.URLLabel urlLabel) {
        this.label = urlLabel;
    }

    public void componentResized(ComponentEvent e) {
        JComponent c = (JComponent)e.getSource();
        // pos.y is half the sum of the component height and label.height; a component 20 high with
        // height 20 gives 20.
        label.pos.setLocation(c.getInsets().left,
                (c.getSize().height + label.height)/2);
        c.repaint();
    }
}
