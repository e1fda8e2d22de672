/*
 * Shows a block of wrapped text and edits it on a separate screen. show replaces the display with
 * a form holding one text field filled with the text; commandAction, registered as the form's
 * listener, copies the field back and rewraps it on the OK command, sets slot 50 to 2 for that
 * command and 3 for any other, and returns to the saved screen. paint draws nothing while slot 50
 * is 1.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class TextInput extends Node implements CommandListener {
    private String text = "";
    private Form form = null;
    private boolean formOpen = false;
    private int maxLength = 0;
    /**
     * Null until setText or a confirmed edit, so a new instance draws no text; wrapped to the
     * content width at that moment, and later size changes do not rewrap it.
     */
    private String[] lines;

    public TextInput(ScriptLayer host, int[] values, String title) {
        super(host, values);
        super.state[2] = 23;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
        getContentBounds(tmpRect);
        lines = StringUtil.wrapLines(this.text, tmpRect.width, DrawUtil.font);
    }

    public final void paint(Graphics graphics) {
        if (state[50] != 1) {
            super.paint(graphics);

            if (lines != null) {
                computeAbsolutePosition(tmpPoint);
                getContentBounds(tmpRect);
                tmpRect.left += tmpPoint.x;
                tmpRect.top += tmpPoint.y;

                for (int i = 0; i < lines.length; i++) {
                    DrawUtil.drawRichText(graphics, lines[i], tmpRect.left, tmpRect.top, state[26], 0, false, 20);
                    tmpRect.top += DrawUtil.getFontHeight();
                }
            }
        }
    }

    public final void show() {
        // formOpen keeps a second form from being built before commandAction has closed the first.
        if (!formOpen) {
            cancelPointer();
            formOpen = true;

            form = new Form("输入框");
            Command confirmCommand = new Command("确认", 4, 0);
            Command backCommand = new Command("返回", 3, 0);
            // The field starts with capacity 1000 and constraint 0, TextField.ANY; a maxLength set
            // before show narrows it, and 0 keeps 1000.
            TextField textField = new TextField("请在下面输入", "", 1000, 0);

            form.append(textField);
            textField.setString(text);
            if (maxLength > 0) {
                textField.setMaxSize(maxLength);
            }

            form.addCommand(confirmCommand);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            GameMidlet.display.setCurrent(form);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Type 4 is Command.OK, the confirm command, and the back command is Command.CANCEL;
        // form.get(0) needs the form built by show.
        if (command.getCommandType() == 4) {
            TextField textField = (TextField) form.get(0);
            text = textField.getString();
            getContentBounds(tmpRect);
            lines = StringUtil.wrapLines(text, tmpRect.width, DrawUtil.font);
            state[50] = 2;
        } else {
            state[50] = 3;
        }

        // Returns to the screen saved in GameCanvas.previousScreen whichever command was chosen.
        GameMidlet.display.setCurrent(GameCanvas.previousScreen);
        formOpen = false;
    }

    public final void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
