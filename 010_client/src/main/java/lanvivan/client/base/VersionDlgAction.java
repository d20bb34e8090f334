package lanvivan.client.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * バージョンダイヤログ アクション
 */
class VersionDlgAction implements ActionListener {

  /**
   * 親パネル
   */
  private final RJbBasePanel owner;

  /**
   * コンストラクタ
   * @param owner 親パネル
   */
  VersionDlgAction(RJbBasePanel owner) {
    this.owner = owner;
  }

  /**
   * イベントアクション
   * @param ev イベント
   */
  public void actionPerformed(ActionEvent ev) {
    // The same action as VersionDlgMenuAction; both show the version dialog.
    owner.showVesionDlg();
  }
}
