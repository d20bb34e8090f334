/*
 * Keeps a BaseToggleButton's tooltip in step with its selection, reading the button's two tooltip
 * fields each time the item state changes.
 */
package lanvivan.client.base;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * ボタン項目ステートリスナ<br>
 */
class ToggleButtonItemStateListener implements ItemListener {

  /**
   * 親トグルボタン
   */
  private final RJbBasePanel.BaseToggleButton button;

  /**
   * コンストラクタ
   * @param button 親トグルボタン
   */
  ToggleButtonItemStateListener(RJbBasePanel.BaseToggleButton button) {
    this.button = button;
  }

  /**
   * 項目ステート変更イベント
   * @param ev イベント
   */
  public void itemStateChanged(ItemEvent ev) {
    // A SELECTED event shows tipSelText, and deselection restores tipText.
    String text = ev.getStateChange() == ItemEvent.SELECTED
        ? button.tipSelText
        : button.tipText;
    button.setToolTipText(text);
  }
}
