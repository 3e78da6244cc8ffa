/*
 * A townsperson's talk as a small state machine: open puts it in the choosing state (1) with a
 * starting selection, the select methods move the highlight with wraparound, advance records the
 * choice and moves to the chosen state, and close ends it. paint draws the choice list only in
 * state 1 and the farewell line in any other state.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A townsperson's talk: its text, then a choice of save (action 0), heal (action 1) or leave.
 * States: 1 choosing, 4 chosen (the game carries out selectedAction), 5 over, waiting for a key.
 */
public class Dialog {

    private static final String[] TEXTS = {
        "勇士，你终于来了！#r恶魔的爪牙遍布大陆，路上多加小心。#r我能为你记下旅程，也能为你治好伤口。"
    };
    private static final String[] CHOICES = { "保存游戏", "恢复生命", "离开" };

    /**
     * Static, so it is shared by every Dialog and kept between talks until open or dismiss sets it
     * again.
     */
    static int selection;
    static final int cancelIndex = 2;

    final int doneState = 4;
    final int idleState = 5;
    /**
     * Has the same value as idleState, so a closed talk and an idle one look the same to any code
     * that checks state.
     */
    final int closingState = 5;

    int state;
    int selectedAction;

    String getText(int talk) {
        return TEXTS[talk];
    }

    void open(int talk, int choice) {
        selection = choice;
        state = 1;
    }

    void advance() {
        selectedAction = selection;
        state = doneState;
    }

    void close() {
        state = closingState;
    }

    void selectNext() {
        selection = (selection + 1) % CHOICES.length;
    }

    void selectPrevious() {
        // Adding the length first keeps the value non-negative: from 0 it gives (0 + 3 - 1) % 3 =
        // 2, the last choice.
        selection = (selection + CHOICES.length - 1) % CHOICES.length;
    }

    static void dismiss() {
        selection = 0;
    }

    void paint(Graphics g) {
        int middle = GameContext.screenWidth / 2;
        int line = GameContext.font.getHeight() + 6;
        if (state == 1) {
            int top = (GameContext.screenHeight - line * CHOICES.length) / 2;
            for (int i = 0; i < CHOICES.length; i++) {
                if (i == selection) {
                    g.setColor(0x8A5FD0);
                    // The bar starts 3 pixels above the text and is one line tall, so it frames
                    // the highlighted choice.
                    g.fillRect(0, top + i * line - 3, GameContext.screenWidth, line);
                }
                g.setColor(0xFFFFFF);
                g.drawString(CHOICES[i], middle, top + i * line, Graphics.HCENTER | Graphics.TOP);
            }
            GameContext.drawSoftKeys(g, (byte) 0, (byte) 1, 0xFFFFFF);
        } else {
            g.setColor(0xFFFFFF);
            g.drawString("一路保重", middle, GameContext.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
            GameContext.drawSoftKeys(g, (byte) 0, (byte) -1, 0xFFFFFF);
        }
    }
}
