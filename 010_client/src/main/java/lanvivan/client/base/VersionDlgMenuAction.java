package lanvivan.client.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * メニューバーのバージョン情報アクション
 */
class VersionDlgMenuAction implements ActionListener {

  /**
   * 親パネル
   */
  private final RJbBasePanel owner;

  /**
   * コンストラクタ
   * @param owner 親パネル
   */
  VersionDlgMenuAction(RJbBasePanel owner) {
    this.owner = owner;
  }

  /**
   * イベントアクション
   * @param ev イベント
   */
  public void actionPerformed(ActionEvent ev) {
    // Shows the same dialog as VersionDlgAction; this one is for the menu bar.
    owner.showVesionDlg();
  }
}
