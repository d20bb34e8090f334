/*
 * Builds the frame of a main application panel: a north area with a decorative banner above a menu
 * row, a center operation panel, and a bottom status area. Concrete subclasses supply the buttons,
 * labels, operation panel and panel-building logic through abstract methods. Colors, texts and
 * icons come from guide lookups keyed by resource strings. The constructor only reads colors and
 * creates the ID manager. initInstance must then assemble the layout and route ID-manager item
 * events to makePanel, and startUp afterwards selects the start tab. Nested classes give menus,
 * items and buttons a shared guide-driven setup, draw the banner, and draw translucent disabled
 * menu icons.
 */
package lanvivan.client.base;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.MediaTracker;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import lanvivan.client.applet.RJTitleApplet;
import lanvivan.client.com.RJCom;
import lanvivan.client.com.RJComFont;
import lanvivan.client.com.RJcConst;
import lanvivan.client.com.RJcFuncPanel;
import lanvivan.client.com.RJcGuide;
import lanvivan.client.com.RJcIDManager;
import lanvivan.client.com.RJcPanel;
import lanvivan.client.data.RJDataControl;
import lanvivan.client.data.RJDataStartParam;

/**
 * ベースとなるパネル抽象クラス<br>
 */

public abstract class RJbBasePanel extends RJcPanel implements RJbGuideConst {

	/**
	 * [メニュー]の前景色
	 */
  private Color menuFgClr;
	/**
	 * [メニュー]の背景色
	 */
  private Color menuBgClr;
	/**
	 * ベースパネル の背景色
	 */
  protected Color basePanelBgClr;
	/**
	 * IDManager
	 */
  protected RJcIDManager idManager;
	/**
	 * 装飾パネル
	 */
  protected JPanel decorationPanel;
	/**
	 * ベンダーダイヤログ
	 */
  protected JDialog venderDlg;
	/**
	 * バージョンダイヤログ
	 */
  protected JDialog versionDlg;
	/**
	 * 開始するタブ
	 */
  protected String startTab;
	/**
	 * バナーの名前
	 */
  String[] banner_Name;
	/**
	 * タイトルアプレット
	 */
  RJTitleApplet m_App;
	/**
	 * [操作]メニュー
	 */
  protected BaseMenu menuAction;
	/**
	 * [機能]メニュー
	 */
  protected JMenu menuFunction;
	/**
	 * ベースパネルの幅
	 */
  private static int basePanel_Width = 640;
	/**
	 * ベースパネルの高さ
	 */
  private static int basePanel_Height = 500;
	/**
	 * ステータスバーの高さ
	 */
  private static int statusBar_Height = 0;
	/**
	 * ステータスバーの横幅
	 */
  private static int ppStsBar_Width = 270;

	/**
	 * シミュレーションモードを通知するラベル
	 */
  protected JLabel ppSimLabel;

  /**
   * コンストラクタ
   */
  public RJbBasePanel() {

    // BorderLayout is needed because initInstance places the three sections by NORTH, CENTER and
    // SOUTH.
    super(new BorderLayout());

    // These colors are read once here, and the nested menu classes read menuBgClr directly, so
    // they must be set before any menu is built.
    menuFgClr = getGuideColor("MenuFgClr");
    menuBgClr = getGuideColor("MenuBgClr");
    this.basePanelBgClr = getGuideColor("BasePanelBgClr");

    // The manager is built from the function ID list with this panel as parent; initInstance later
    // attaches the listener that turns its selections into panels.
    idManager = RJcIDManager.createManager(RJbFuncIDList.getFuncIDList());
    idManager.setParent(this);
  }

	/**
	 * 制約付きでのコンポーネント追加は無視する。
	 * 内部のレイアウトは super.add() で行う。
	 */
	public void add(Component comp, Object constraints) {}

	/**
	 * コンポーネント生成後に初期化処理を実行する。
	 * 本メソッドをオーバーライドする場合は、super.initInstance()メソッドを実行すること。
	 */
  protected void initInstance() {

    // The layout is assembled here rather than in the constructor, so the abstract getters run
    // only after the subclass has finished constructing its own fields.
    this.setPreferredSize(new Dimension(basePanel_Width, basePanel_Height));
    // super.add is used because this class's two-argument add discards its component; add(comp,
    // BorderLayout.NORTH) here would place nothing.
    super.add(createNorthPanel(), BorderLayout.NORTH);
    super.add(getOperationPanel(), BorderLayout.CENTER);

    super.add(createBottomPanel(), BorderLayout.SOUTH);

    // Every event from the ID manager is cast to ItemEvent and handed to makePanelRun, which
    // builds the panel now or defers it.
    idManager.setItemListener(new RJbEventAdapter() {
      public void eventAction(AWTEvent e) {
        ItemEvent ev = (ItemEvent)e;
        makePanelRun(ev);
      }
    });
  }
  
  /**
   * Created lazily on the first deferred event and reused afterwards; each posting overwrites the
   * event it holds.
   */
  MakePanelRunnable makeRun = null;
  /**
   * パネル生成を実行する。
   * Windows以外の環境では、メインウィンドウ開始処理中はイベントキューに登録して後から生成させる。
   * Windows環境の場合は通常通り生成する。
   * @param e アイテムイベント
   */
  private void makePanelRun(ItemEvent e){
  	
  	// Only a non-Windows host with RJTitleApplet.startFlag set defers the event to the Swing event
  	// queue; every other case builds the panel at once.
  	if(!chkWin()){
  		if(RJTitleApplet.startFlag){  //メインウィンドウ開始処理中のみ後から実行。完了後は通常通り実行。
  			if(makeRun == null) makeRun = new MakePanelRunnable();
  			makeRun.setEvent(e);
  			SwingUtilities.invokeLater(makeRun);
  		}else{
  			makePanel(e);
  		}
  	}else{  //Windows環境の場合は無条件で実行。
  		makePanel(e);
  	}
  }

  /**
   * OSがWindows環境かをチェックする。
   * @return Windows環境の場合true
   */
  private boolean chkWin(){
  	// Any os.name that contains "windows" in any letter case gives true, while a missing property
  	// or a name such as "Linux" gives false.
  	String OS = System.getProperty("os.name");
  	boolean win = false;
  	if(OS != null) win = OS.toUpperCase().indexOf("WINDOWS") != -1;
  	return win;
  }
  /**
   * イベントスレット内で実行するRunnable
   */
  private class MakePanelRunnable implements Runnable{
  	ItemEvent e = null;
		/* (非 Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// This goes back through makePanelRun rather than straight to makePanel, so the start
			// flag is checked again and the event keeps being re-queued until the flag clears.
			makePanelRun(e);
		}
		public void setEvent(ItemEvent e){
			this.e = e;
		}
  }

  /**
   * 開始処理を実行する。本メソッドをオーバーライドする場合は、super.startUp()メソッドを<br>
   * 実行すること。
   */
  protected void startUp() {

    // startTab must be assigned before startUp runs, since equals is called on it, and an empty
    // string skips the initial selection.
    if (!startTab.equals("")) {
      idManager.initSelectedID(startTab);
    }
  }

  /**
   * ノースパネルを生成する。
   * @return ノースパネル
   */
  protected JPanel createNorthPanel() {

    // Two stacked rows: the banner at grid row 0 and the menu row at row 1, both stretched
    // horizontally with weightx 1.0.
    JPanel p1 = new JPanel(new GridBagLayout());

    // This is kept in the field because DecorationPanel.paintComponent reads its width and height
    // to scale and place the images.
    decorationPanel = createDecorationPanel();
    p1.setBackground(basePanelBgClr);
    p1.add(decorationPanel, new GridBagConstraints(
       0, 0, 1, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0
    ));
    p1.add(createMenuPanel(), new GridBagConstraints(
       0, 1, 1, 1, 1.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0
    ));

    return p1;
  }

  /**
   * 装飾パネルを生成する。
   * @return 装飾パネル
   */
  protected JPanel createDecorationPanel() {
    return new DecorationPanel(this, new BorderLayout());
  }

  /**
   * [メニュー]パネルを生成する。
   * @return [メニュー]パネル
   */
  protected JPanel createMenuPanel() {

    JPanel p1 = new JPanel(new GridBagLayout());
    // The same etched border colors are used for the menu row, the user-name box and the status
    // labels.
    Border border = BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 161));

    p1.setBackground(basePanelBgClr);
    p1.setBorder(border);
    // The menu bar sits in column 0, an empty label in column 2 takes the spare width through
    // weightx 0.1, and the status group in column 3 is pushed to the right edge.
    p1.add(createMenuBar(), new GridBagConstraints(
       0, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0
    ));
    p1.add(new JLabel(), new GridBagConstraints(
       2, 0, 1, 1, 0.1, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0
    ));
    p1.add(createMenuBar_L(), new GridBagConstraints(
       3, 0, 1, 1, 0.0, 0.0
       ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0
   ));
     return p1;
  }

  /**
   * [メニューバー]を生成する。
   * @return [メニューバー]
   */
  protected JMenuBar createMenuBar() {

    JMenuBar menuBar = new JMenuBar();
    menuBar.setBackground(menuBgClr);
    menuBar.setOpaque(true);
    menuBar.setBorderPainted(false);

    // The refresh and exit items share the ButtonModel of the subclass's buttons, so choosing an
    // item fires that button's action listeners and follows its enabled state.
    menuAction = new BaseMenu(this, "Base/MenuAction");
    BaseMenuItem mi = new BaseMenuItem(this, "Base/MenuRefresh");
    mi.setModel(getRefreshButton().getModel());
    mi.setIcon(getMenuIcon(RJBasePanel.REFRESH_IMG));
    menuAction.add(mi);

    menuAction.addSeparator();

    mi = new BaseMenuItem(this, "Base/MenuExit");
    // In combination mode 1 the exit item is rebuilt under the Base/MenuExit_HI text key, and the
    // first item is dropped unused.
    if (RJDataControl.getDataControl().getStartParamClass().getCombinationMode() == 1) {
      mi = new BaseMenuItem(this, "Base/MenuExit_HI");
    }
    mi.setModel(getExitButton().getModel());
    mi.setIcon(getMenuIcon(RJBasePanel.EXIT_IMG));
    menuAction.add(mi);

    menuBar.add(menuAction);

    // The function menu comes from the shared ID manager and must be a JMenu; only its title is
    // replaced from guide text.
    menuFunction = (JMenu)RJcIDManager.getManager().getMenuItem();
    menuFunction.setText(getGuideText("Base/MenuFunction"));
    menuBar.add(menuFunction);

    return menuBar;
  }

  /**
   * [メニューパーネル(左)]を生成する。
   * @return [メニューパーネル(左)]
   */
  protected JPanel createMenuBar_L() {

    JPanel p1 = new JPanel(new GridBagLayout());

    p1.setBackground(basePanelBgClr);
    // Columns 1 to 6 order the group as status lamp, lock icon, modify toggle, audit button,
    // user-name box and exit button, each with a 1- or 2-pixel right inset.
    p1.add(getStatusLamp(), new GridBagConstraints(
       1, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0
    ));
    p1.add(getLockIcon(), new GridBagConstraints(
        2, 0, 1, 1, 0.0, 0.0
       ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0
    ));
    p1.add(getModifyButton(), new GridBagConstraints(
        3, 0, 1, 1, 0.0, 0.0
       ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0
    ));
    p1.add(getAuditoButton(), new GridBagConstraints(
        4, 0, 1, 1, 0.0, 0.0
       ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 2), 0, 0
    ));
    p1.add(createUsrNamePanel(), new GridBagConstraints(
        5, 0, 1, 1, 0.0, 0.0
       ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 2), 0, 0
    ));
    p1.add(getExitButton(), new GridBagConstraints(
        6, 0, 1, 1, 0.0, 0.0
       ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 1), 0, 0
    ));

    return p1;
  }

  /**
   * ユーザ名パネルを生成する。
   * @return ユーザ名パネル
   */
  protected JPanel createUsrNamePanel() {

    JPanel p1 = new JPanel(new GridBagLayout());
    Border border = BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 161));

    p1.setBackground(basePanelBgClr);
    p1.setBorder(border);
    // Insets of 8 pixels on the outer sides pad the caption and the user name inside the etched
    // border.
    p1.add(getUserLabel(), new GridBagConstraints(
       0, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 8, 0, 1), 0, 0
    ));
    p1.add(getUser(), new GridBagConstraints(
       1, 0, 1, 1, 0.0, 0.0
      ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 2, 0, 8), 0, 0
    ));

    return p1;
  }

  /**
   * ボトムパネルを生成する。
   * @return ボトムパネル
   */
  protected JPanel createBottomPanel() {

  	JPanel ppPanel = new RJcPanel(new GridBagLayout());
  	int x = 0;
  	int y = 0;

  	ppPanel.setBackground(basePanelBgClr);
  	// The preferred height comes from statusBar_Height; the width is whatever getWidth reports
  	// before layout, and BorderLayout stretches a SOUTH component across the width anyway.
  	ppPanel.setPreferredSize(new Dimension(ppPanel.getWidth(), statusBar_Height));

  	RJDataControl dataControl = RJDataControl.getDataControl();
  	RJDataStartParam startParam = dataControl.getStartParamClass();
  	boolean isAdmin = dataControl.getRMIObject().isAdministrator();
  	boolean isSimulationOption = startParam.getTABOption(18, 1);
  	boolean isSimVender = startParam.getVenderID() == 99;

  	// A filler label with weight 0.1 in column 0 absorbs spare width, so the simulation label,
  	// when present, sits at the right.
  	ppPanel.add(new JLabel(),
  				new GridBagConstraints(x++, y, 1, 1, 0.1, 0.1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  	//シミュレーションモードを通知するラベル
  	if ((isSimulationOption && isAdmin) || isSimVender) {
	  	// This is created only when TAB option (18, 1) is on for an administrator or the vendor ID
	  	// is 99; otherwise ppSimLabel stays null and users of it must check.
	  	ppSimLabel = createStatusComp(JLabel.CENTER);
	  	ppPanel.add(ppSimLabel, new GridBagConstraints(x++, y, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.VERTICAL, new Insets(2, 0, 0, 0), 0, 0));
  	}



    return ppPanel;
  }

  /**
   * ステータスバーコンポーネントを生成する。
   * @param aln 水平方向の位置づけ
   * @return ステータスバーコンポーネント
   */
  protected JLabel createStatusComp(final int aln) {

    JLabel label = new JLabel("", aln);
    label.setBackground(basePanelBgClr);
    // The label is transparent, so the background color set above shows only if opacity is
    // switched on later.
    label.setOpaque(false);
    label.setFont(RJComFont.BOLD_FONT);
    label.setBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 161)));
    // The width is fixed at ppStsBar_Width, 270 pixels; the height term is 0 because a label that
    // has not been laid out reports no height.
    label.setPreferredSize(new Dimension(ppStsBar_Width, label.getHeight()));

    return label;
  }

  /**
   * メニューアイコンを取得する。
   * @param key リソースのキー
   * @return メニューアイコン
   */
  protected Icon getMenuIcon(String key) {
    // This delegates with enable true, so the icon is drawn fully opaque.
    return getMenuIcon(key, true);
  }

  /**
   * メニューアイコンを取得する。
   * @param key リソースのキー
   * @param enable 有効
   * @return メニューアイコン
   */
  protected Icon getMenuIcon(String key, boolean enable) {

    // The resource is cast to ImageIcon, and its image is rewrapped in an 18-by-18 MenuIcon that
    // is translucent when enable is false.
    ImageIcon icon = (ImageIcon)RJCom.createImgIcon(RJDataControl.getDataControl(), key);
    return new MenuIcon(this, icon.getImage(), enable);
  }

  /**
   * パネルを生成する。
   * @param e ItemEvent
   */
  protected abstract void makePanel(ItemEvent e);

  /**
   * [状態]ランプ　ボタンを取得する。
   * @return [状態]ランプ　ボタン
   */
  protected abstract JLabel getStatusLamp();

  /**
   * [ログインユーザ]ラベル　ボタンを取得する。
   * @return [ログインユーザ]ラベル　ボタン
   */
  protected abstract JLabel getUserLabel();

  /**
   * [ログインユーザ]　ボタンを取得する。
   * @return [ログインユーザ]　ボタン
   */
  protected abstract JLabel getUser();

  /**
   * [基本情報]　ボタンを取得する。
   * @return [基本情報]　ボタン
   */
  protected abstract JButton getBasicInfoButton();

  /**
   * [更新]　ボタンを取得する。
   * @return [更新]　ボタン
   */
  protected abstract JButton getRefreshButton();

  /**
   * [修正モード]　ボタンを取得する。
   * @return [修正モード]　ボタン
   */
  protected abstract JToggleButton getModifyButton();

  /**
   * [終了]　ボタンを取得する。
   * @return [終了]　ボタン
   */
  protected abstract JButton getExitButton();

  /**
   * [オペレーションパネル]を取得する。
   * @return [オペレーションパネル]
   */
  protected abstract JPanel getOperationPanel();

  /**
   * ロックアイコンを取得する。
   * @return ロックアイコン
   */
  protected abstract JLabel getLockIcon();

  /**
   * [監査モード]ボタンを取得する。
   * @return [監査モード]ボタン
   */
  protected abstract JButton getAuditoButton();

  /**
   * 機器のOEM種別詳細を取得する。
   * @return 機器のOEM種別詳細
   */
  protected abstract int getOEMTypeDetail();

  /**
   * ベンダIDを取得する
   * @return ベンダID
   */
  protected abstract int getVenderID();

  /**
   * Shows the version dialog.
   */
  protected abstract void showVesionDlg();

  /**
   * 新しいインスタンスを取得する。
   * @param classID クラスID
   * @return RJcFuncPanel
   */
  protected RJcFuncPanel newInstance(String classID) {

    RJcFuncPanel temp = null;
    try {
      // Loads the class by its fully qualified name, calls its public no-argument constructor, and
      // casts the result to RJcFuncPanel.
      temp = (RJcFuncPanel)Class.forName(classID).getConstructor().newInstance();
    } catch (ClassNotFoundException cne) {
      // Most reflection failures are only logged and leave temp null, so callers receive null.
      putLog("[BasePanel]", "[reflect]", "[" + classID + "] " + cne);
    } catch (NoSuchMethodException ne) {
      putLog("[BasePanel]", "[reflect]", "[" + classID + "] " + ne);
    } catch (InvocationTargetException ie) {
      putLog("[BasePanel]", "[reflect]", "[" + classID + "] " + ie);
      // An exception thrown inside the constructor is rethrown unchecked, with the constructor's
      // own exception as the cause.
      throw (RuntimeException)new RuntimeException().initCause(ie.getCause());
    } catch (IllegalAccessException ae) {
      putLog("[BasePanel]", "[reflect]", "[" + classID + "] " + ae);
    } catch (IllegalArgumentException iae) {
      putLog("[BasePanel]", "[reflect]", "[" + classID + "] " + iae);
    } catch (InstantiationException ie) {
      putLog("[BasePanel]", "[reflect]", "[" + classID + "] " + ie);
    }

  	return temp;
  }

  /**
   * ログを出力する。
   * @param str1 オブジェクト名
   * @param str2 タイトルテキスト
   * @param str3 メッセージ
   */
  public void putLog(String str1, String str2, String str3) {
    // Every log call from this panel passes a trailing argument of 0.
    RJCom.putLog(str1, str2, str3, 0);
  }

  /**
   * ガイドテキストを取得する。
   * @param str テキストのキー
   * @return ガイドテキスト
   * @see RJcGuide#text(String)
   */
  protected String getGuideText(String str) {

    // 定義されていなければキーを返す
    String temp = RJcGuide.text(str);
    // For a non-null key the result is never null, because an undefined key such as
    // "Base/MenuXSel" comes back as the key string itself.
    if (temp == null) {
      temp = str;
    }

    return temp;
  }

  /**
   * ガイドカラーを取得する。
   * @param str カラーのキー
   * @return ガイドカラー
   * @see RJcGuide#color(String)
   */
  protected Color getGuideColor(String str) {
    // Unlike getGuideText there is no fallback, so an unknown key yields whatever RJcGuide.color
    // returns.
    return RJcGuide.color(str);
  }

  /**
   * ガイドアイコンを取得する。
   * @param str アイコンのキー
   * @return ガイドアイコン
   */
  protected Icon getGuideIcon(String str) {

    // The key gets an "Icon" suffix and is resolved through guide text to the image name, so
    // "Base/MenuExit" looks up "Base/MenuExitIcon"; the image is then wrapped in a new ImageIcon.
    Icon icon = (ImageIcon)RJCom.createImgIcon(getGuideText(str + "Icon"));
    return new ImageIcon(((ImageIcon)icon).getImage());
  }

  /**
   * urlを開く。
   * @param urlAddress urlのアドレス
   * @return (開く)成功の有無
   */
  public boolean goURL(String urlAddress) {

    boolean result = true;
    try {
      // The address goes to the Windows rundll32 URL handler in a new process. true means only
      // that the process started, and any exception, such as the command being absent off Windows,
      // gives false.
      Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + urlAddress);
    } catch (Exception e) {
      result = false;
    }

    return result;
  }

  /**
   * [操作]メニュー
   */
  static class BaseMenu extends JMenu {

    /**
     * 親パネル
     */
    private final RJbBasePanel owner;

    /**
     * コンストラクタ
     * @param owner 親パネル
     * @param key リソースのキー
     */
    BaseMenu(RJbBasePanel owner, String key) {

      // The action command keeps the resource key, and the text and the foreground color are both
      // looked up with that same key.
      this.owner = owner;
      setFont(RJcConst.normalFont);
      setActionCommand(key);
      setText(owner.getGuideText(key));
      setForeground(owner.getGuideColor(key));
      setBackground(owner.menuBgClr);
    }

    /**
     * セパレータを追加する。
     */
    public void addSeparator() {
      // This appends a plain JSeparator component to the menu instead of JMenu's own separator.
      super.add(new JSeparator());
    }
  }

  /**
   * アイテムメニュー。
   */
  static class BaseMenuItem extends JMenuItem {

    /**
     * 親パネル
     */
    private final RJbBasePanel owner;

    /**
     * コンストラクタ
     * @param owner 親パネル
     * @param key リソースのキー
     */
    BaseMenuItem(RJbBasePanel owner, String key) {

      // Same setup as BaseMenu: the key is both the action command and the lookup key for text and
      // color, on the panel's menu background.
      this.owner = owner;
      setFont(RJcConst.normalFont);
      setActionCommand(key);
      setText(owner.getGuideText(key));
      setForeground(owner.getGuideColor(key));
      setBackground(owner.menuBgClr);
    }

    /**
     * コンストラクタ
     * @param owner 親パネル
     * @param key リソースのキー
     * @param icon アイコン
     */
    BaseMenuItem(RJbBasePanel owner, String key, Icon icon) {

      // Builds the item through the two-argument constructor, then sets the given icon.
      this(owner, key);
      setIcon(icon);
    }
  }

  /**
   * アイテムメニュー。
   */
  static class BaseCheckBoxMenuItem extends JCheckBoxMenuItem {

    /**
     * 通常時のテキスト
     */
    String normalText;

    /**
     * 選択時のテキスト
     */
    String selectText;

    /**
     * 親パネル
     */
    private final RJbBasePanel owner;

    /**
     * コンストラクタ
     * @param owner 親パネル
     * @param key リソースのキー名
     * @see #normalText
     * @see #selectText
     */
    BaseCheckBoxMenuItem(RJbBasePanel owner, String key) {

      this.owner = owner;
      setFont(RJcConst.normalFont);
      setActionCommand(key);

      // The two texts come from the key and the key plus "Sel", for example "Base/MenuX" and
      // "Base/MenuXSel", and the label starts with the unselected one.
      normalText = owner.getGuideText(key);
      selectText = owner.getGuideText(key + "Sel");

      setText(normalText);
      setForeground(owner.getGuideColor(key));
      setBackground(owner.menuBgClr);

      if (selectText != null) {
        this.addItemListener(new ItemListener(){

          /* (非 Javadoc)
           * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
           */
          public void itemStateChanged(ItemEvent e) {
            // The label switches to selectText when checked and back to normalText when cleared.
            String text = e.getStateChange() == ItemEvent.SELECTED ? selectText : normalText;
            setText(text);
          }
        });
      }
    }
  }

  /**
   * ボタンのデフォルトクラス。
   */
  static class BaseButton extends JButton {

    /**
     * マウスを乗せているかどうかのフラグ
     */
    private boolean mouseIn;

    /**
     * 親パネル
     */
    private final RJbBasePanel owner;

    /**
     * コンストラクタ
     * @param owner 親パネル
     * @param key リソースのキー名
     */
    BaseButton(RJbBasePanel owner, String key) {

      // The owner's guide lookups supply the icon, tooltip and background, on a fixed 24-by-24
      // button with no margin around the icon.
      this.owner = owner;
      mouseIn = false;
      setFont(RJcConst.normalFont);
      setActionCommand(key);
      setMargin(new Insets(0, 0, 0, 0));
      setPreferredSize(new Dimension(24, 24));
      setIcon(owner.getGuideIcon(key));
      setToolTipText(owner.getGuideText(key));
      // The background is looked up again by the same key that filled the owner's basePanelBgClr.
      setBackground(owner.getGuideColor("BasePanelBgClr"));
    }
  }

  /**
   * ボタンのデフォルトクラス。
   */
  static class BaseToggleButton extends JToggleButton {

    /**
     * マウスを乗せているかどうかのフラグ
     */
    private boolean mouseIn;

    /**
     * ツールチップテキスト
     */
    String tipText;

    /**
     * 選択時のツールチップテキスト
     */
    String tipSelText;

    /**
     * 親パネル
     */
    private final RJbBasePanel owner;

    /**
     * コンストラクタ
     * @param owner 親パネル
     * @param key リソースのキー名
     */
    BaseToggleButton(RJbBasePanel owner, String key) {

      this.owner = owner;
      mouseIn = false;
      setFont(RJcConst.normalFont);
      setActionCommand(key);
      setMargin(new Insets(0, 0, 0, 0));
      setPreferredSize(new Dimension(24, 24));
      setIcon(owner.getGuideIcon(key));
      // The selected icon and the selected tooltip come from the key plus "Sel", so the pressed
      // state shows its own picture and tip.
      setSelectedIcon(owner.getGuideIcon(key + "Sel"));
      tipText = owner.getGuideText(key);
      tipSelText = owner.getGuideText(key + "Sel");
      setToolTipText(tipText);
      setBackground(owner.getGuideColor("BasePanelBgClr"));

      if (tipSelText != null) {
        this.addItemListener(new ItemListener(){

          /* (非 Javadoc)
           * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
           */
          public void itemStateChanged(ItemEvent e) {
            // The tooltip follows the toggle state: tipSelText while selected and tipText
            // otherwise.
            String text = e.getStateChange() == ItemEvent.SELECTED ? tipSelText : tipText;
            setToolTipText(text);
          }
        });
      }
    }
  }

	/**
	 * 装飾パネル
	 */
  static class DecorationPanel extends JPanel{

		/**
		 * 背景画像
		 */
		Image bg;
		/**
		 * ベンダーアイコン
		 */
		Image pd;
		/**
		 * コンバージェンスログ
		 */
		Image cp;
    /**
     * 画像の幅
     */
    int imageWidth;
    /**
     * 画像の高さ
     */
    int imageHeight;
    
    /**
     * 親パネル
     */
    private final RJbBasePanel owner;

		/**
		 * コンストラクタ
		 * @param owner 親パネル
		 * @param layout レイアウトマネージャ
		 */
		public DecorationPanel(RJbBasePanel owner, LayoutManager layout) {

			super(layout);

			this.owner = owner;
			bg = null;
			pd = null;
			cp = null;
			imageWidth = 0;
			imageHeight = 0;

			// The preferred size is 200 by 36, and the north panel's horizontal fill widens it to
			// the full panel width.
			this.setPreferredSize(new Dimension(200, 36));

			// 背景画像
			int oemTypeDetail = owner.getOEMTypeDetail();
			// OEM type detail 2, 3 or 4 picks its own default image set, and any other value keeps
			// Image_HIJ. Each array shares banner_Name's index order: 0 vendor icon, 1 background,
			// 2 logo.
			String[] image = RJbConst.Image_HIJ;
			if (oemTypeDetail == 2) {
				 image = RJbConst.Image_HIE;
			} else if (oemTypeDetail == 3) {
				image = RJbConst.Image_HPJ;
			} else if (oemTypeDetail == 4) {
				image = RJbConst.Image_HPE;
			}
			// banner_Name must hold at least three entries before initInstance builds this panel,
			// and each entry is tried as a URL before the bundled default.
			bg = getPicture(owner.banner_Name[1],image[1]);
		    // Only the background's size is kept, and a width or height that is not positive turns
		    // off all painting in paintComponent.
		    imageWidth = bg.getWidth(this);
		    imageHeight = bg.getHeight(this);

			// ベンダーアイコン
			pd = getPicture(owner.banner_Name[0],image[0]);
			// コンバージェンスログ
			cp = getPicture(owner.banner_Name[2],image[2]);
		}

		/**
	     * パネルを描画する。
	     * @param g 描画オブジェクト
	     * @see javax.swing.JComponent#paintComponent(Graphics)
		 */
		public void paintComponent(Graphics g) {
			// Painting is skipped unless both stored sizes are positive. The logo is
			// right-aligned, so on a panel 640 wide a logo 120 wide is drawn at x = 520, while the
			// vendor icon sits at 0,0.
			if( imageWidth > 0 && imageHeight > 0 ) {
				// The background is rescaled to the panel's current size on every paint.
				Image bg2 = bg.getScaledInstance(owner.decorationPanel.getWidth(), owner.decorationPanel.getHeight(), Image.SCALE_SMOOTH);
				// Waits until the scaled background and both icons are loaded, so each drawImage
				// draws a complete image; an interrupt just ends the wait.
				MediaTracker mt = new MediaTracker(this);
				mt.addImage(bg2, 1);
				mt.addImage(pd, 1);
				mt.addImage(cp, 1);
				try {
					mt.waitForAll();
				} catch (InterruptedException ie) {}

				//背景
				g.drawImage(bg2,0,0,this);
				//ベンダーアイコン
				g.drawImage(pd, 0, 0, this);
				//コンバージェンスロゴ。
				g.drawImage(cp, owner.decorationPanel.getWidth() - cp.getWidth(this), 0, this);
			}

		}

		/**
		 * 画像を取得する。
		 * @param name	画像url
		 * @param defFile	既定の画像
		 * @return 画像
		 */
		private Image getPicture(String name, String defFile){

			Image getImage = null;

			try{
				// A null or empty name skips the URL and goes straight to the bundled default.
				if(name != null && name.length() > 0){
					//デバグ文字列
					System.out.println("[Base] [getImage] [" + name + "]");
					// The URL image is loaded through ImageIcon, and if it cannot be read its size
					// stays non-positive, so the check below switches to the default.
					URL url = new URL(name);
					getImage = new ImageIcon(url).getImage();
				}
				// Falls back to the bundled image under "image/" beside this class when no URL
				// image exists or its width or height is 0 or less.
				if(getImage == null || checkPicSize(getImage)) {
					//デバグ文字列
					System.out.println("[Base] [getImage(Failure)] ");
					URL url = getClass().getResource("image/" + defFile);
					getImage = new ImageIcon(url).getImage();
				}
			}catch(MalformedURLException e){
				// A malformed name falls back to the default image.
				e.printStackTrace();
				getImage = new ImageIcon(getClass().getResource("image/" + defFile)).getImage();
			}
			return getImage;
		}

		/**
		 * 画像サイズが異常かを判定する。
		 * @param getImage　チェック対象画像
		 * @return 幅または高さが0以下の場合true
		 */
		private boolean  checkPicSize(Image getImage) {
			// Returns true for a bad size; an image whose size is unknown reports -1, so a failed
			// load counts as bad.
			return (getImage.getWidth(this) <= 0 || getImage.getHeight(this) <= 0);
		}
  }

  /**
   * メニュー用アイコン。
   */
  protected static class MenuIcon extends ImageIcon {

    /**
     * アイコン幅
     */
    private static final int w = 18;

    /**
     * アイコン高
     */
    private static final int h = 18;

    /**
     * 有効の場合はtrue。無効の場合は半透明で描画する。
     */
    private boolean enable = true;

    /**
     * 親パネル
     */
    private final RJbBasePanel owner;

    /**
     * コンストラクタ
     * @param owner 親パネル
     * @param image イメージ
     * @see #MenuIcon(RJbBasePanel, Image, boolean)
     */
    public MenuIcon(RJbBasePanel owner, Image image) {
      // This defaults to enabled, which draws at full opacity.
      this(owner, image, true);
    }

    /**
     * コンストラクタ<br>
     * @param owner 親パネル
     * @param image イメージ
     * @param enable 有効
     */
    public MenuIcon(RJbBasePanel owner, Image image, boolean enable) {

      super(image);
      this.owner = owner;
      this.enable = enable;
    }

    /**
     * アイコンを描画する。<br>
     * @param c コンポーネント
     * @param g グラフィックオブジェクト
     * @param x X座標
     * @param y Y座標
     * @see javax.swing.Icon#paintIcon(Component, Graphics, int, int)
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {

      // Opacity is 1.0 for enabled icons and 0.4 for disabled ones, applied with SRC_OVER
      // blending.
      float extent = 1.0f;

      if (!enable) {
        extent = 0.4f;
      }

      AlphaComposite comp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, extent);
      Graphics2D g2 = (Graphics2D)g;
      g2.setComposite(comp);
      // The image is drawn scaled to 18 by 18 pixels whatever its source size, matching
      // getIconWidth and getIconHeight.
      g2.drawImage(this.getImage(), x, y, w, h, c);
      // Resets the composite to opaque so later painting on the same Graphics is not left
      // translucent.
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
    }

    /**
     * アイコンの幅を取得する。
     * @return アイコンの幅
     * @see javax.swing.Icon#getIconWidth()
     */
    public int getIconWidth() {
      // This reports the fixed 18-pixel size, so layouts reserve the same space for every menu
      // icon.
      return w;
    }

    /**
     * アイコンの高さを取得する。
     * @return アイコンの高さ
     * @see javax.swing.Icon#getIconHeight()
     */
    public int getIconHeight() {
      return h;
    }
  }
}
