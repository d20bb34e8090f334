/*
 * Runs the console as a standalone window around an applet. main registers an uncaught-exception
 * printer, then starts a thread in a custom thread group. That thread copies key=value arguments
 * into system properties, converts the listed keys, builds the applet, installs a forced-exit key
 * and calls startup. startup loads the saved settings, calls init, places the applet in a JFrame
 * sized from the properties and calls start. Closing the window saves the frame's bounds, calls
 * destroy and exits the VM. Lookups check system properties first, then the file-backed
 * properties, which fall back to Defaults.
 */
package lanvivan.client.applet;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import lanvivan.client.com.RJcEventQueue;
import lanvivan.client.com.utility.RJcAsciiToString;
import lanvivan.client.openldevguard.utility.RuntimeUtilities;
import lanvivan.serverux.data.RmiClassLibVersionSx;

/**
 * WebConsoleの起動と初期化、そして終了とその後始末を行う。
 */
public final class RJStartupController {

	public static final String DEFAULT_WINDOW_TITLE = "WebConsole";

	/**
	 * アプリケーションのプロパティを保存するためのプロパティファイル名。
	 * ホームディレクトリ配下の .webconsole/webconsole.properties を使用する。
	 */
	static public final String PROPERTY_NAME =
		    System.getProperty("user.home") + File.separator
		    + ".webconsole" + File.separator + "webconsole.properties";

	/**
	 * Group whose uncaughtException forwards to the registered handlers; the startup thread is
	 * created in it, and threads created from that thread join the same group by default.
	 */
	private static ApplicationThreadGroup threadGroup;

	/**
	 * アプリケーション（WebConsole）が使用するプロパティ。
	 */
	private static Properties properties;
	static {
		ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();
		// UncaughtExceptionHandler を備えた ThreadGroup のインスタンスを生成する
		threadGroup = new ApplicationThreadGroup(currentGroup);
		
		// Passing Defaults as the fallback table means location and size always resolve, even when
		// the file is missing or lacks them, because load fills only the main table.
		Defaults defaults = new Defaults();
		properties = new Properties(defaults);
	}

	transient Applet applet;

    /**
     * All three of Shift, Ctrl and Alt must be held; extra modifiers such as Meta do not block the
     * match, since the test only checks that these bits are set.
     */
    private final static int shutdownKey = InputEvent.SHIFT_DOWN_MASK |
                                           InputEvent.CTRL_DOWN_MASK  |
                                           InputEvent.ALT_DOWN_MASK;
    private final static int shutdownkey2 = KeyEvent.VK_D;
	/**
	 * applicationを開始するmainメソッド
	 * @param args	起動パラメータ
	 */
	public static void main(final String[] args) {

		//何も捕まえられなかった unchecked exception のハンドラを定義
		addUncatchedExceptionHandler(new UncaughtExceptionHandler() {
			public void foundUncaughtException(UncaughtExceptionEvent ev) {
				Thread thread = ev.getThread();
				Throwable throwable = ev.getThrowable();
				
				// とるものをとっといてあとは闇に葬る
				System.err.println("*** found uncaught exception ***");
				System.err.println("thread : " + thread);
				throwable.printStackTrace(System.err);
			}
		});

		// Argument properties are set first so that the conversion step and every later lookup see
		// them; the event queue is pushed before the applet is created.
		Thread shutdownkikk = new Thread(threadGroup, "WebConsole main") {
			public void run() {
			    convertSystemPropertyFrom(args); 
			    convertSYSPRM_ASCII2String(CNV_A2SList);
				RJcEventQueue.pushEventQueue();
			    
				RJTitleApplet applet = new RJTitleApplet();
				//強制終了キーのセット
			    setShutDownSystem(applet);
				applet.isStandalone = true;
				
				controller = new RJStartupController(applet);
				controller.startup();
			}
		};
		shutdownkikk.start();
	}
	/**
	 * Set by the startup thread; keeps the running instance reachable.
	 */
	static RJStartupController controller;
	
	// 変換対象
	static String[] CNV_A2SList = {
		"PRD",
	};
	// プロパティ変換処理
	static void convertSYSPRM_ASCII2String(String[] idargs) {
		// Any exception stops the remaining keys and is only printed.
		try {
			//変換処理
			if(idargs != null && idargs.length > 0) {
				for (int ii = 0; ii < idargs.length; ++ii) {
					String strValue = null;
					// 指定キーのプロパティ値を取り出す
					strValue = System.getProperty(idargs[ii], null);
					// A key present with an empty value is skipped without trying the jnlp
					// variant; only an absent key falls back, e.g. with PRD unset and jnlp.PRD
					// set, the jnlp value is converted and stored under PRD.
					if (strValue != null && strValue.length() <= 0) continue;
					// JNLP変換対応
					if (strValue == null)
						strValue = System.getProperty("jnlp." + idargs[ii], null);
					if (strValue == null || strValue.length() <= 0) continue;
					
					// プロパティ値を変換する
					strValue = RJcAsciiToString.change(strValue);
					// 変換後の値を設定する
					System.setProperty(idargs[ii], strValue);
					// Logs only the key name, never the value.
					System.out.println("[Applet] [ConvertSYSPRM] [" + idargs[ii] + "]");
				}
			}
		} catch (Exception exx) {exx.printStackTrace();}
	}
	
	/**
	 * Shift + Ctrl + Alt + D の押下で VM を強制終了するキー・イベントのリスナを登録する。
	 *
	 * @param comp
	 */
	static void setShutDownSystem(Component comp) {
		
		System.out.println("[Applet] [ForceShutdown] [SystemSet]");
		
		// The listener is on the toolkit, so it sees key events from every window of the
		// application, not just comp.
		comp.getToolkit().addAWTEventListener(
			new AWTEventListener() {
				public void eventDispatched(AWTEvent event) {
					if(event instanceof KeyEvent) {
						KeyEvent e = (KeyEvent)event;
						if((e.getModifiersEx() & shutdownKey) == shutdownKey) {
							if(e.getKeyCode() == shutdownkey2) {
								System.out.println("[Applet] [ForceShutdown] [Doing]!!");
								// Exits at once with status 0, skipping saveSettings and destroy.
								System.exit(0);
							}
						}
					}
				}
			}
			, AWTEvent.KEY_EVENT_MASK
		);
	}

	/**
	 * コンストラクタ
	 * @param applet	アプレット
	 */
	RJStartupController(Applet applet) {
		this.applet = applet;
	}


	/**
	 * ウィンドウリスナを生成する。WebConsole が表示されているウィンドウに登録する
	 * 
	 * @return WindowAdapter
	 */
	protected WindowListener createApplicationWindowListener() {
		WindowAdapter listener = new WindowAdapter(){
			@Override
			public void windowOpened(WindowEvent e){
			}
			@Override
			public void windowClosing(WindowEvent e){
				// Because the frame uses DO_NOTHING_ON_CLOSE, the close button does nothing by
				// itself; appExit is called only when the closing window is active.
				Window window = e.getWindow();
				if (window.isActive()) {
					((RJTitleApplet)applet).appExit();
				}
			}
			@Override
			public void windowClosed(WindowEvent e){
				// windowClosed follows disposal of the frame. The exit in finally ends the VM even
				// if saving or destroy fails, with status -1 when either throws; saveSettings
				// already swallows its own file errors.
				int exitStatus = 0;
				try {
					saveSettings();
					invokeDestroy();
				} catch (Exception ex) {
					ex.printStackTrace(System.err);
					exitStatus = -1;
				} finally {
					System.exit(exitStatus);
				}
			}
		};
		return listener;
	}


	/**
	 * アプレットに対し、ライフ・サイクルの 「init」通知を通知する。
	 *
	 */
	protected void invokeInit() {
		// The caller waits in join until init returns. If init throws, that exception ends only
		// the helper thread, and startup continues. An interrupt is printed and the wait is
		// abandoned.
		Thread thread = new Thread("init call thread") {
			public void run() {
				applet.init();
			}
		};
		synchronized(thread) {
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException ex) {
				ex.printStackTrace(System.err);
			}
		}
	}


	/**
	 * アプレットに対し、ライフ・サイクルの 「start」通知を通知する。
	 *
	 */
	protected void invokeStart() {
		// Not joined: startup continues while start runs, and the applet is revalidated and
		// repainted after start returns.
		new Thread("start call thread") {
			public void run() {
				applet.start();
				applet.invalidate();
				applet.validate();
				applet.repaint();
			}
		}.start();
	}


	/**
	 * アプレットに対し、ライフ・サイクルの 「stop」通知を通知する。
	 *
	 */
	protected void invokeStop() {
		// Same blocking pattern as invokeInit: returns only after stop has finished.
		Thread thread = new Thread("stop call thread") {
			public void run() {
				applet.stop();
			}
		};
		synchronized(thread) {
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException ex) {
				ex.printStackTrace(System.err);
			}
		}
	}


	/**
	 * アプレットに対し、ライフ・サイクルの 「destroy」通知を通知する。
	 *
	 */
	protected void invokeDestroy() {
		Thread thread = new Thread("destroy call thread") {
			public void run() {
				applet.destroy();
			}
		};
		synchronized(thread) {
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException ex) {
				ex.printStackTrace(System.err);
			}
		}
	}


	protected void loadSettings() {
		// The WebConsole.properties system property overrides the default path under the home
		// directory.
		String propName = System.getProperty("WebConsole.properties", PROPERTY_NAME);
		System.out.println("load properties... [" + propName + "]");
		File propFile = new File(propName);
		synchronized(properties) {
			FileInputStream fistrm = null;
			try {
				// A missing or unreadable file only logs a message; the Defaults values stay in
				// effect.
				fistrm = new FileInputStream(propFile);
				properties.load(fistrm);
			} catch (Exception ex) {
				System.err.println("" +
						"load properties failure [" + propFile + "].");
			} finally {
				if (fistrm != null) {
					try {
						fistrm.close();
					} catch (Exception exx) {
						exx.printStackTrace(System.err);
					}
				}
			}
		}
	}


	protected void saveSettings() {
		// null when the applet is not inside a window, in which case only the file write below
		// happens.
		JFrame frame =
			(javax.swing.JFrame)SwingUtilities.getWindowAncestor(applet);
		if (frame != null) {
			// Returns the frame to the normal state first, so the recorded bounds are those of a
			// normal window rather than a maximized or iconified one.
			frame.setExtendedState(Frame.NORMAL);
			Point location = frame.getLocation();
			// Stored as "x,y", e.g. "100,50", the format getInitializeWindowLocation splits.
			setProperty("WebConsole.location",
				"" + String.valueOf(location.x) + "," + String.valueOf(location.y) + ""
			    );

			Dimension size = frame.getSize();
			setProperty("WebConsole.size",
				"" + String.valueOf(size.width) + "," + String.valueOf(size.height) + ""
			    );
		}

		String propName = System.getProperty("WebConsole.properties", PROPERTY_NAME);
		System.out.println("save properties... [" + propName + "]");
		File propFile = new File(propName);

		synchronized(properties) {
			FileOutputStream fostrm = null;
			try {
				// On first save the parent directories and an empty file are created.
				if (! propFile.exists()) {
					File parentDir = propFile.getParentFile();
					if (parentDir != null) {
						parentDir.mkdirs();
					}
					propFile.createNewFile();
				}
    	    	// The version text becomes the header comment written by store.
    	    	RmiClassLibVersionSx rmiVerSx = new RmiClassLibVersionSx();
        	  	String strVersion = "" +
                  	"WebConsole version : " + rmiVerSx.strRmiClassVersion
               		+ "(" + rmiVerSx.strIRev + ")" + ""
                   ;
				fostrm = new FileOutputStream(propFile);
				// store writes only the main table, so Defaults entries are never written unless
				// they were set explicitly.
				properties.store(fostrm, strVersion);
			} catch (Exception ex) {
				// Failure is only logged; the window still closes.
				System.err.println("" +
						"save properties failure [" + propFile +"].");
			} finally {
				if (fostrm != null) {
					try {
						fostrm.flush();
						fostrm.close();
					} catch (Exception exx) {
						exx.printStackTrace(System.err);
					}
				}
			}
		}
	}


	final void startup() {

		// Settings must load before the geometry getters read them, and init runs before the frame
		// exists.
		loadSettings();
		invokeInit();
		WindowListener listener = createApplicationWindowListener();
		String title  = getApplicationWindowTitle();
		boolean resizable = isApplicationWindowResizable();
		Point location = getInitializeWindowLocation();
		Dimension size    = getInitializeWindowSize();
		JFrame frm = new javax.swing.JFrame(title);
		frm.setName("WebConsoleMainWindow");
		RJcEventQueue.addTopWindow(frm);
		
		// Pulls the window back onto the screen, e.g. screen width 1024, x 600, width 820 gives x
		// 204. A window wider than the screen ends up with a negative x.
		Dimension sd = applet.getToolkit().getScreenSize();
		// 画面外にウィンドウが出てしまうのを抑止
		if(sd.width < location.x + size.width)
			location.x = sd.width - size.width;
		if(sd.height < location.y + size.height)
			location.y = sd.height - size.height;
		
		((RJTitleApplet) applet).setParent(frm);
		frm.getContentPane().add(applet);
		// Leaves closing to the listener, which decides whether appExit runs.
		frm.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frm.setLocation(location);
		frm.setSize(size);
		frm.setResizable(resizable);
		frm.addWindowListener(listener);

		invokeStart();
		
		// Read through getProperty, so either a system property or the file can enable the heap
		// window; any value other than "true", ignoring case, leaves it off.
		boolean isOk = Boolean.valueOf(getProperty("WebConsole.show_heapmemory", "false"));
		if (isOk) {
			JFrame parentFrame = (JFrame) SwingUtilities.getWindowAncestor(applet);
			if (parentFrame != null)
				RuntimeUtilities.showHeapSizeWindow(parentFrame);
		}
		
	}


	/**
	 * プロパティに指定してあるかどうかでアプリケーションのウィンドウのサイズを変更できるかどうかを判断する。
	 * 明示的に true が指定されている場合に限り変更可能とする。このメソッドは上書きできない。
	 * @return ウィンドウサイズを変更可能かどうか
	 */
	private boolean isApplicationWindowResizable() {
		// An unset property gives false; only "true", ignoring case, makes the window resizable.
		return Boolean.valueOf(System.getProperty("WebConsole.resizable"));
	}


	/**
	 * アプリケーションのウィンドウのタイトルを返す。
	 * @return アプリケーションのウィンドウのタイトル
	 */
	private String getApplicationWindowTitle() {
		return System.getProperty("WebConsole.title", DEFAULT_WINDOW_TITLE);
	}


	/**
	 * アプリケーションのウィンドウの位置を設定する。プロパティファイルで指定されている場合は、その値を使用する。
	 * @return アプリケーションのウィンドウの位置
	 */
	private Point getInitializeWindowLocation() {
		int x;
		int y;
		// A value without a comma throws out of locations[1] into the outer catch, so both
		// coordinates reset even if x parsed. A bad single part resets only that coordinate, e.g.
		// "abc,40" gives (0,40). Negative results are also reset.
		String location = getProperty("WebConsole.location");
		try {
			String[] locations = location.split(",");
			try {
				x = Integer.parseInt(locations[0]);
				} catch (NumberFormatException ex) {
				x = Defaults.WINDOW_X;
			}
			try {
				y = Integer.parseInt(locations[1]);
				} catch (NumberFormatException ex) {
				y = Defaults.WINDOW_Y;
			}
		} catch (Exception ex) {
			x = Defaults.WINDOW_X;
			y = Defaults.WINDOW_Y;
		}
		if (x < 0) x = Defaults.WINDOW_X;
		if (y < 0) y = Defaults.WINDOW_Y;
		return new Point(x, y);
	}


	/**
	 * アプリケーション・ウィンドウのサイズを設定する。プロパティファイルで指定されている場合は、その値を使用する。
	 * @return アプリケーションのウィンドウのサイズ
	 */
	private Dimension getInitializeWindowSize() {
		int width;
		int height;
		// Same parsing as the location, but without the negative check, e.g. "900" alone gives the
		// default 820 by 718.
		String size = getProperty("WebConsole.size");
		try {
			String[] sizes = size.split(",");
			try {
				width = Integer.parseInt(sizes[0]);
			} catch (NumberFormatException ex) {
				width = Defaults.WINDOW_WIDTH;
			}
			try {
				height = Integer.parseInt(sizes[1]);
			} catch (NumberFormatException ex) {
				height = Defaults.WINDOW_HEIGHT;
			}
		} catch (Exception ex) {
			width = Defaults.WINDOW_WIDTH;
			height = Defaults.WINDOW_HEIGHT;
		}
		return new Dimension(width, height);
	}


	public static void addUncatchedExceptionHandler(UncaughtExceptionHandler handler) {
		threadGroup.addUncatchedExceptionHandler(handler);
	}

	public static void removeUncatchedExceptionHandler(UncaughtExceptionHandler handler) {
		threadGroup.removeUncatchedExceptionHandler(handler);
	}


	public static String getProperty(String key) {
		return getProperty(key, null);
	}

	/**
	 * システムプロパティに指定があればその値を、なければアプリケーションのプロパティの値を返す。
	 */
	public static String getProperty(String key, String defaultValue) {
		// A system property wins whenever its key exists, even if the file holds a different
		// value; the default applies only when neither table has the key.
		Properties sysProps = System.getProperties();
		String value;
		if (sysProps.containsKey(key)) {
			value = sysProps.getProperty(key, defaultValue);
		} else {
			synchronized(properties) {
				value = properties.getProperty(key, defaultValue);
			}
		}
		return value;
	}

	public static Object setProperty(String key, String value) {
		Object old;
		synchronized(properties) {
			// Changes memory only; the value reaches disk when saveSettings runs. Returns the
			// previous value or null.
			old = properties.setProperty(key, value);
		}
		return old;
	}

	public static Object removeProperty(String key) {
		// Removing a key leaves the Defaults entry, so location and size still resolve afterwards.
		return properties.remove(key);
	}


	/**
	 * 「キー=値」形式の起動パラメータをシステムプロパティに設定する。
	 */
	static void convertSystemPropertyFrom(String[] args) {
		for (int ii = 0; ii < args.length; ii++) {
			// Only the first two parts are used: "a=b=c" gives value "b", "key" or "key=" gives
			// "", and "=v" or "=" gives an empty key, which is skipped.
			String[] pair = args[ii].split("=");
			String key;
			try {
				key = pair[0];
			} catch (ArrayIndexOutOfBoundsException ex) {
				key = "";
			}
			String value;
			try {
				value = pair[1];
			} catch (ArrayIndexOutOfBoundsException ex) {
				value = "";
			}
			if (!key.equals("")) {
				System.setProperty(key, value);
			}
		}
	}


	public static interface UncaughtExceptionHandler extends EventListener {
		public void foundUncaughtException(UncaughtExceptionEvent ev);
	}

	/**
	 * Carries the failing thread and its throwable; the source is the thread group.
	 */
	public static class UncaughtExceptionEvent extends EventObject {
		private transient Thread     thread;
		private Throwable throwable;

		protected UncaughtExceptionEvent(Object source,
										Thread thread, Throwable throwable) {
			super(source);
			this.thread = thread;
			this.throwable = throwable;
		}

		public Thread getThread() {
			return thread;
		}

		public Throwable getThrowable() {
			return throwable;
		}
	}

	private static final class ApplicationThreadGroup extends ThreadGroup {
		private transient Set handlers;

		protected ApplicationThreadGroup(ThreadGroup parent) {
			super(parent, "WebConsole threads");
			handlers = new HashSet();
		}

		/**
		 * Overriding this replaces ThreadGroup's default stack-trace printing, so with no handlers
		 * registered an uncaught exception prints nothing.
		 */
		public void uncaughtException(Thread thread, Throwable ex) {
			fireFoundUncatchedException(thread, ex);
		}

		public void addUncatchedExceptionHandler(UncaughtExceptionHandler handler) {
			if (handler != null) {
				synchronized(handlers) {
					handlers.add(handler);
				}
			}
		}

		public void removeUncatchedExceptionHandler(UncaughtExceptionHandler handler) {
			if (handlers.contains(handler)) {
				synchronized(handlers) {
					handlers.remove(handler);
				}
			}
		}

		private void fireFoundUncatchedException(Thread thread, Throwable ex) {
			Set handlers2;
			synchronized(handlers) {
				// The handlers are copied under the lock, so they run outside it and may add or
				// remove handlers during dispatch. HashSet gives no call order.
				handlers2 = new HashSet(handlers);
			}
			if (! handlers2.isEmpty()) {
				UncaughtExceptionEvent ev = new UncaughtExceptionEvent(this,
						thread, ex);
				for (Iterator it = handlers2.iterator(); it.hasNext(); ) {
					UncaughtExceptionHandler handler =
							(UncaughtExceptionHandler)it.next();
					handler.foundUncaughtException(ev);
				}
			}
		}
	}

	/**
	 * アプリケーション既定の値を持つプロパティクラス。
	 */
	public static final class Defaults extends Properties {

		/**
		 * These values also serve as fallbacks when stored location or size values fail to parse.
		 */
		public static final int WINDOW_X      =    0;
		public static final int WINDOW_Y      =    0;
		public static final int WINDOW_WIDTH  =  820;
		public static final int WINDOW_HEIGHT =  718;


		public Defaults() {
			setProperty("WebConsole.location",
					"" + String.valueOf(WINDOW_X) + "," + String.valueOf(WINDOW_Y) + "");
			setProperty("WebConsole.size",
					"" + String.valueOf(WINDOW_WIDTH) + "," + String.valueOf(WINDOW_HEIGHT) + "");
		}
	}

}
