/*
 * Shows a fixed-size dialog with a vendor name and two clickable web addresses, each added as a
 * row of an RJcListPanel under an internationalisation key. showPanel fills the rows from RJcGuide
 * texts, and setURL sizes each URLLabel and attaches the resize, motion and mouse listeners once.
 * Those listeners share the label's pos, width, height and hovering fields. A press hands the
 * label's url to openURL, which picks how to launch a browser from the operating system name.
 */
package lanvivan.client.base;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lanvivan.client.com.RJcBaseDialog;
import lanvivan.client.com.RJcGuide;
import lanvivan.client.com.RJcListPanel;
import lanvivan.client.com.RJcSouthPanel;

public class RJbVenderInfoDialog
        extends RJcBaseDialog
        implements RJbGuideConst {


    // レイアウトに有用なコンポーネント群
    protected JLabel venderName = new JLabel();
    protected URLLabel helpPG = new URLLabel(this);
    protected URLLabel webPG = new URLLabel(this);

    RJcListPanel listPanel = new RJcListPanel();

    // String
    private static final String errMsg = "Error attempting to launch web browser";

    // Class
    static Class stringClass;


    /**
     * コンストラクタ
     */
    public RJbVenderInfoDialog(Frame p_parent) {
        super(p_parent);

        this.setResizable(false);
        super.initInstance();
        this.pack();
    }

    /**
     * ダイアログの名前を渡す
     * 国際化のファイルのセクション名と同じにして下さい
     */
    public String getDialogName() {
        return "Base/MenuVender";
    }

    /**
     * パネルを作成して返す
     */
    protected JPanel createCenterComponent() {
        // 固定パネル
        venderName.setPreferredSize(new Dimension(250, venderName.getHeight()));

        listPanel.addEntry("Base/MenuVenderVenderL", venderName);
        listPanel.addEntry("Base/MenuVenderWebL", webPG);
        listPanel.addEntry("Base/MenuVenderHelpPageL", helpPG);
        listPanel.completed();

        return listPanel;
    }

    protected JPanel createSouthComponent() {
        // 固定パネル
        RJcSouthPanel south = (RJcSouthPanel)super.createSouthComponent();
        JButton comButton = newButton("Base/MenuVersionButton");

        // Clicking this button only runs windowClosing(), and the button is added at index 0 of
        // the south panel.
        comButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                windowClosing();
            }
        });

        south.addComponent(comButton, 0);

        return south;
    }

    public boolean showPanel() {
        boolean result = true;

        // コンポーネントにデータをセット
        venderName.setText(RJcGuide.text("Base/MenuVenderVender"));
        // This runs on each showPanel call: setURL re-measures the text every time but attaches
        // listeners only on the first call, and the result is always true.
        webPG.setURL(RJcGuide.text("Base/MenuVenderWeb"));
        helpPG.setURL(RJcGuide.text("Base/MenuVenderHelpPage"));

        return result;
    }

    public static void openURL(String url) {
        String osName = System.getProperty("os.name");
        try {
            // FileManager is reached by reflection, so nothing here depends on it at compile time;
            // invoking with a null target calls openURL as a static method.
            if (osName.startsWith("Mac OS")) {
                Class fileMgr = Class.forName("com.apple.eio.FileManager");
                // stringClass is filled on first use, and a missing class surfaces as
                // NoClassDefFoundError, an Error that the catch below does not handle.
                Method openURL = fileMgr.getDeclaredMethod("openURL",
                        new Class[] { stringClass == null ?
                        (stringClass = classForName("java.lang.String")) : stringClass });
                openURL.invoke(null, new Object[] { url });
            }
            else if (osName.startsWith("Windows"))
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            else { //assume Unix or Linux
                String[] browsers = {
                    "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
                String browser = null;
                // Candidates are probed in order with which, and the loop stops at the first exit
                // status 0; if firefox is absent but opera exists, opera is launched and the rest
                // are not probed.
                for (int count = 0; count < browsers.length && browser == null; count++) {
                    if (Runtime.getRuntime().exec(
                            new String[] {"which", browsers[count]}).waitFor() == 0)
                        browser = browsers[count];
                }
                if (browser == null) {
                    throw new Exception("Could not find web browser");
                }else{
                    Runtime.getRuntime().exec(new String[] {browser, url});
                }
            }
        }
        catch (Exception e) {
            // Every Exception, including the one thrown above when no browser is found, ends in
            // this message dialog rather than reaching the caller.
            JOptionPane.showMessageDialog(null, errMsg + ":\n" + e.getLocalizedMessage());
        }
    }

    static Class classForName(String p_s) {
        try {
            return Class.forName(p_s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static class URLLabel extends JLabel {

        String url;
        Point pos;
        private Color orgColor;
        Cursor defaultCursor;
        Cursor handCursor;
        /**
         * Written by the motion and mouse listeners; paintComponent reads it to choose blue or
         * black text.
         */
        boolean hovering;
        private int width;
        int height;
        private final RJbVenderInfoDialog dialog;
        /**
         * Keeps repeated setURL calls from stacking listeners, which would make a single press
         * open the browser more than once.
         */
        private boolean listenersAdded;

        URLLabel(RJbVenderInfoDialog dialog) {
            this.dialog = dialog;
            pos = new Point();
            orgColor = this.getForeground();
            defaultCursor = this.getCursor();
            handCursor = new Cursor(Cursor.HAND_CURSOR);
            hovering = false;
        }

        public void setURL(String url) {
            Font font = getFont();
            this.url = url;
            setText(this.url);
            setOpaque(false);
            // Text width in pixels is capped at 200, so a 260-pixel address gets width 200, and
            // isOnURL uses the same capped width for its hit area.
            width = SwingUtilities.computeStringWidth(getFontMetrics(font), this.url);
            height = getHeight();
            if (width > 200) width = 200;
            this.setPreferredSize(new Dimension(width, height));
            if (!listenersAdded) {
                listenersAdded = true;
                this.addComponentListener(new RJbVenderInfoDialogResizeListener(this));
                this.addMouseMotionListener(new RJbVenderInfoDialogMotionListener(this));
                this.addMouseListener(new RJbVenderInfoDialogMouseListener(this));
            }
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D)g;
            if (hovering) {
                this.setForeground(Color.BLUE);
            }else{
                this.setForeground(Color.BLACK);
            }
        }

        final boolean isOnURL(Point p) {
            // The hit area starts at the left inset and is height tall, centred on pos.y; with
            // height 20 and pos.y 20 it spans y 10 to 30.
            return new Rectangle2D.Float(getInsets().left, pos.y - height/2, width, height).contains(p.x, p.y);
        }
    }
}
