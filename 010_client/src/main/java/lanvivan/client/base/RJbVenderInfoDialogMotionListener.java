/*
 * Updates a URLLabel's hover state on each mouse move: hovering is true only inside isOnURL's hit
 * area, the cursor switches between hand and default to match, and the repaint lets paintComponent
 * recolour the text.
 */
package lanvivan.client.base;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;

class RJbVenderInfoDialogMotionListener extends MouseMotionAdapter {
    private final RJbVenderInfoDialog.URLLabel label;

    RJbVenderInfoDialogMotionListener(RJbVenderInfoDialog.URLLabel urlLabel) {
        this.label = urlLabel;
    }

    public void mouseMoved(MouseEvent e) {
        JComponent c = (JComponent)e.getSource();
        label.hovering = label.isOnURL(e.getPoint());
        if(label.hovering) {
            c.setCursor(label.handCursor);
        }else {
            c.setCursor(label.defaultCursor);
        }
        c.repaint();
    }
}
