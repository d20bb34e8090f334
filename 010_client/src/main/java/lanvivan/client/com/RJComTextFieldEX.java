/*
 * A single-line text field that filters inserted text through its own document and can mark user
 * edits visually. Each insert without attributes is cut at the first character that is outside
 * Basic Latin, fails the bitmask or forbidden-character check, or would reach the maximum length.
 * When edit checking is on, a key listener and the document flag the field as updated and switch
 * to blue bold-italic text, and putText clears that state after setting text from code. The
 * document reads the field's settings at each insert, so setters affect later input.
 */
package lanvivan.client.com;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class RJComTextFieldEX extends JTextField {
    public static final boolean ON = true;
    public static final boolean OFF = false;

    /**
     * Bit flags for setChkStr, combined with |; a character passes if any set flag accepts it.
     */
    public static final short ALPHABETIC  		 = 0x01;
    public static final short NUMERIC     		 = 0x02;
    public static final short HEXADECIMAL 		 = 0x04;
    public static final short SPACE_UBAR  		 = 0x08;
    public static final short SPACE       		 = 0x10;
    public static final short UNDERBAR    		 = 0x20;
    public static final short HYPHEN      		 = 0x40;
    public static final short PERIOD      		 = 0x80;

    /**
     * Upper bound enforced by setMaxLen and the starting maximum length.
     */
    final static int MAX_LEN = 65536;

    /**
     * When true, kept inserts and Backspace or Delete edits mark the field as updated.
     */
    private boolean editChk = false;
    /**
     * Set when the user edits, cleared by putText, read through getUpdFlg.
     */
    private boolean updFlg  = false;

    private Toolkit toolkit;
    /**
     * Lower length limit; setMaxLen will not go below it.
     */
    private int  min = 0;
    private int  max = MAX_LEN;
    /**
     * Bitmask of the flag constants; a non-zero value takes precedence over the
     * forbidden-character check.
     */
    private short chkStr = 0;
    /**
     * Back reference for the nested static document, assigned in every constructor after the
     * document is installed.
     */
    private RJComTextFieldEX textField;
    private KeyListener keyListener=null;

    /**
     * Characters rejected when the default check is on and no bitmask is set.
     */
    private char[] DefaultNGCharacters={'\\', ',', '/', ':', ';', '*', '?', '"', '<', '>', '|'};
    private boolean bDefaultNGCheckFlag = false;

    private boolean bUseBlueFont = true;
    
    /**
     * With no bitmask and no default check, every Basic Latin character is accepted up to the
     * length limit.
     */
    public RJComTextFieldEX() {
        this.setDocument(new WholeNumberDocument(this));
        this.textField = this;
    }

    public RJComTextFieldEX(short inStr) {
        this.setChkStr(inStr);
        this.setDocument(new WholeNumberDocument(this));
        this.textField = this;
    }

    /**
     * Choosing this overload turns the default forbidden-character check on; the argument's value
     * is not read.
     */
    public RJComTextFieldEX(boolean check) {
        this.bDefaultNGCheckFlag=true;
        this.setDocument(new WholeNumberDocument(this));
        this.textField = this;
    }

    /**
     * setEditChk runs last, once the document and back reference are in place.
     */
    public RJComTextFieldEX(short inStr,boolean inf) {
        this.setChkStr(inStr);
        this.setDocument(new WholeNumberDocument(this));
        this.textField = this;
        this.setEditChk(inf);
    }

    public RJComTextFieldEX(boolean check,boolean inf) {
        this.bDefaultNGCheckFlag=true;
        this.setDocument(new WholeNumberDocument(this));
        this.textField = this;
        this.setEditChk(inf);
    }

    /**
     * Every key is swallowed while the field is not editable.
     */
    final void textField_keyPressed(KeyEvent e) {
    	if (!this.isEditable()) {
    		e.consume();
    		return;
    	}
        int keyCode = e.getKeyCode();

        if (keyCode == KeyEvent.VK_BACK_SPACE) {
            // Backspace marks an edit only when a character lies before the caret.
            if (this.getCaretPosition() - 1 >= 0) {
                if(bUseBlueFont) this.setForeground(Color.blue);
                this.setUpdFlg(true);
            }
        }
        else if (keyCode == KeyEvent.VK_DELETE) {
            // Delete at the end of the text with no selection would remove nothing, so it is
            // consumed without marking an edit.
            if (this.getCaretPosition() == this.getText().length()
                    && this.getSelectionStart() == this.getSelectionEnd()) {
                e.consume();
                return;
            }
            else {
                if(bUseBlueFont) this.setForeground(Color.blue);
                this.setUpdFlg(true);
            }
        }
        else if (keyCode == KeyEvent.VK_ENTER) {
            e.consume();//ENTERを消費する。
            return;
        }
    }

    /**
     * setText passes through the filtering document, which can itself mark the field as updated
     * when edit checking is on, so the flag and colour are reset afterwards. The caret goes to 0
     * so long text shows from its start.
     */
    public void putText(String set) {
        this.setText(set);
        this.setCaretPosition(0);
        this.setUpdFlg(false);
        if(bUseBlueFont) this.textField.setForeground(Color.black);
    }

    /**
     * Setting the flag switches to bold italic only in blue-font mode; clearing it always restores
     * a plain font of the same name and size.
     */
    public void setUpdFlg(boolean inFlg) {
        if (inFlg == true) {
        	if(bUseBlueFont) this.setFont(new Font(this.getFont().getName(),Font.BOLD | Font.ITALIC,
                    this.getFont().getSize()));
        }
        else {
            this.setFont(new Font(this.getFont().getName(),Font.PLAIN,
                    this.getFont().getSize()));
        }
        this.updFlg = inFlg;
    }

    public boolean getUpdFlg() {
        return this.updFlg;
    }

    /**
     * Enforces the owning field's character and length rules; being static, it holds that field
     * and reads its settings on every insert.
     */
    protected static class WholeNumberDocument extends PlainDocument {
        private final RJComTextFieldEX outer;
        protected WholeNumberDocument(RJComTextFieldEX outer) {
            super();
            this.outer = outer;
        }

        public void insertString(int offs, String str, AttributeSet a)
        throws BadLocationException {
            // Count of characters kept; stays 0 when attributes are given, so those inserts skip
            // filtering and never mark an edit.
            int actionFlag=0;
            if(str==null || str.equals("")){
            	return;
            }
            if(a == null){
                // While the current length is above max, filtered inserts are
                // dropped.
                if (this.getLength() > outer.max) {
                    return;
                }
                int i;
                // Stops at the first rejected character and keeps only what precedes it. With max
                // 5, current length 3 and insert "abcd", i=2 makes 3+2 reach 5, so "ab" is
                // inserted and the length becomes 5.
                for(i=0;i<str.length();i++){
                    char ci = str.charAt(i);
                    if(Character.UnicodeBlock.of(ci) != Character.UnicodeBlock.BASIC_LATIN){
                        str=str.substring(0, i);
                        break;
                    }
                    if(this.checkCharacter(ci)!=0 || !checkLengthOver(i)){
                        str=str.substring(0, i);
                        break;
                    }
                }
                // After a full pass i equals the insert length, so this is the number of
                // characters kept.
                actionFlag=i;
            }

            if(outer.editChk && actionFlag > 0){
            	if(outer.bUseBlueFont) outer.textField.setForeground(Color.blue);
                outer.textField.setUpdFlg(true);
            }

            super.insertString(offs, str, a);
        }

        /**
         * Returns 0 to accept and -1 to reject; while a bitmask is set, the forbidden list is
         * ignored.
         */
        public int checkCharacter(char ci) {
        	int ret=-1;
        	if(outer.chkStr!=0){
        		ret=customCharCheck(ci);
        	}
            else if(outer.bDefaultNGCheckFlag){
            	ret=defaultCharCheck(ci);
            }
            else{
            	ret=0;
            }
            return ret;
        }
        
        /**
         * Starts rejected and each set flag may accept, so with NUMERIC|PERIOD the characters of
         * "3.14" pass and '-' fails. SPACE_UBAR accepts the same characters as SPACE and UNDERBAR
         * together.
         */
        public int customCharCheck(char ci) {
            int ret=-1;

            if((outer.chkStr & ALPHABETIC)==ALPHABETIC){
                if( (ci >='a' && ci <='z') || (ci >='A' && ci <='Z')){
                	ret=0;
                }
            }

            if((outer.chkStr & NUMERIC)==NUMERIC){
                if(ci >='0' && ci <='9'){
                	ret=0;
                }
            }

            if((outer.chkStr & HEXADECIMAL)==HEXADECIMAL){
                if( (ci >='a' && ci <='f') || (ci >='A' && ci <='F') ||
                    (ci >='0' && ci <='9')){
                	ret=0;
                }
            }

            if((outer.chkStr & SPACE_UBAR)==SPACE_UBAR){
                if( ci ==' ' || ci =='_'){
                	ret=0;
                }
            }

            if((outer.chkStr & SPACE)==SPACE){
                if(ci ==' '){
                	ret=0;
                }
            }

            if((outer.chkStr & UNDERBAR)==UNDERBAR){
                if(ci =='_'){
                	ret=0;
                }
            }

            if((outer.chkStr & HYPHEN)==HYPHEN){
                if(ci =='-'){
                	ret=0;
                }
            }

            if((outer.chkStr & PERIOD)==PERIOD){
                if(ci =='.'){
                	ret=0;
                }
            }
            return ret;
        }
        
        public int defaultCharCheck(char ci) {
        	int ret=-1;
        	boolean isNGChar = false;
        	for (int i=0;outer.DefaultNGCharacters.length>i;i++)
        		if (outer.DefaultNGCharacters[i]==ci)
        			isNGChar=true;
        	if (isNGChar!=true)
        		ret=0;
        	return ret;
        }

        /**
         * Adds the count already accepted in this insert to the current text length and returns
         * false once the sum reaches max, so filtered inserts keep the text at most max
         * characters.
         */
        public boolean checkLengthOver(int i) {
            boolean ret=true;
            if (outer.textField.getText().length() + i >= outer.max){
            	ret=false;
            }
            return ret;
        }
    }

    /**
     * One listener is created on first use and reused; removing it before it exists does nothing.
     */
    public void setEditChk(boolean flg){
    	this.editChk = flg;
    	if(editChk){
            if(keyListener==null){
                keyListener = makeLister();
            }
            this.addKeyListener(keyListener);
        }
        else{
            this.removeKeyListener(keyListener);
        }
    }

    /**
     * Clamps into min..MAX_LEN: with min 2, setMaxLen(1) stores 2 and setMaxLen(100000) stores
     * 65536. Set max before raising min, as setMinLen clamps to the current max.
     */
    public void setMaxLen(int max){
        if (max > MAX_LEN) {
            this.max = MAX_LEN;
        }
        else if(max < min){
            this.max = min;
        }
        else{
            this.max = max;
        }
    }

    /**
     * Clamps into 0..max; a negative value becomes 0.
     */
    public void setMinLen(int min){
        if(min < 0){
            this.min = 0;
        }
        else if(min > max){
            this.min = max;
        }
        else{
            this.min = min;
        }
    }


    public void setChkStr(short chk){
        this.chkStr=chk;
    }

    /**
     * Only key presses are forwarded; typed and released events are ignored.
     */
    private KeyListener makeLister(){
        KeyListener ret = new KeyListener() {
            public void keyPressed(KeyEvent ex) {
                textField_keyPressed(ex);
            }
            public void keyReleased(KeyEvent ex){}
            public void keyTyped(KeyEvent ex){}
        };
        return ret;
    }
    
    /**
     * DefaultNGCheckerの設定。
     * Windowsにおいてファイル名、ディレクトリ名に使用できない文字(「\ , / : ; * ? " < > |」)
     * が入力されると、入力を受け付けないようにする。
     * 標準で無効
     */
    public void setDefaultNGChecker(boolean flag){
		this.bDefaultNGCheckFlag=flag;
	}
    
    /**
     * DefaultNGCheckerの状態を返す。
     */
    public boolean isEnableDefaultNGChecker(){
		return this.bDefaultNGCheckFlag;
	}
    
    /**
     * DefaultNGCheckerのNG文字を変更する
     */
    public void setDefaultNGCharacters(char[] ng){
		// The array is stored as given, so later changes to the caller's array change which
		// characters are rejected.
		this.DefaultNGCharacters=ng;
	}
    
    /**
     * DefaultNGCheckerの現在のNG文字を取得する
     */
    public char[] getDefaultNGCharacters(){
		// Returns the stored array itself, so changes to it affect the check.
		return DefaultNGCharacters;
	}
    
    /**
     * When off, edits stop changing colour and font style, but clearing the update flag still
     * restores a plain font.
     */
    public void setUseBlueFont(boolean flag){
    	bUseBlueFont=flag;
    	
    }
    
    public boolean isUseBlueFont(){
    	return bUseBlueFont;
    }
    
}
