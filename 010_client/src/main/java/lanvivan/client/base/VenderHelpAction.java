package lanvivan.client.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import lanvivan.client.com.RJcGuide;

/**
 * MenuVerderHelp　アクション
 */
class VenderHelpAction implements ActionListener {

  /**
   * 親パネル
   */
  private final RJbBasePanel owner;

  /**
   * コンストラクタ
   * @param owner 親パネル
   */
  VenderHelpAction(RJbBasePanel owner) {
    this.owner = owner;
  }

  /**
   * イベントアクション
   * @param ev イベント
   */
  public void actionPerformed(ActionEvent ev) {
    // The page address comes straight from the guide key, and the open result is ignored.
    owner.goURL(RJcGuide.text("Base/MenuVenderHelpPage"));
  }
}
