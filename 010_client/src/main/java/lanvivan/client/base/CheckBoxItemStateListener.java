/*
 * Keeps a BaseCheckBoxMenuItem's label in step with its check state, reading the item's two text
 * fields on every state change.
 */
package lanvivan.client.base;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * チェックボックスメニュー　項目ステートリスナ<br>
 */
class CheckBoxItemStateListener implements ItemListener {

  /**
   * 親チェックボックスメニュー
   */
  private final RJbBasePanel.BaseCheckBoxMenuItem item;

  /**
   * コンストラクタ
   * @param item 親チェックボックスメニュー
   */
  CheckBoxItemStateListener(RJbBasePanel.BaseCheckBoxMenuItem item) {
    this.item = item;
  }

  /**
   * 項目ステート変更イベント
   * @param ev イベント
   */
  public void itemStateChanged(ItemEvent ev) {
    // A SELECTED event shows selectText, and deselection restores normalText.
    String text = ev.getStateChange() == ItemEvent.SELECTED
        ? item.selectText
        : item.normalText;
    item.setText(text);
  }
}
