package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NameEntry {

    // Letters for keys 0-9, as on a phone keypad
    // keyLetters[key][multiTap]
    public static String[][] keyLetters = {
        {""},                   // key 0
        {""},                   // key 1
        {"A", "B", "C"},        // key 2
        {"D", "E", "F"},        // key 3
        {"G", "H", "I"},        // key 4
        {"J", "K", "L"},        // key 5
        {"M", "N", "O"},        // key 6
        {"P", "Q", "R", "S"},   // key 7
        {"T", "U", "V"},        // key 8
        {"W", "X", "Y", "Z"}    // key 9
    };

    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int textColor;
    public int fillColor;
    public int borderColor;

    public String name;                     // entered name text
    public String prompt = "Xin chúc mừng để có được một điểm số cao, nhập tên：";

    public int state;                        // 0 = idle, 1 = choosing a letter
    public int selectedIndex;               // currently selected key for multi-tap mode

    /**
     * @param boxX        X position of the name display box
     * @param boxY        Y position of the name display box
     * @param boxWidth    width of the name display box
     * @param boxHeight   height of the name display box
     * @param textColor   color of the entered name text
     * @param fillColor   fill color of the box
     * @param borderColor border (and prompt text) color
     */
    public final void setup(int boxX, int boxY, int boxWidth, int boxHeight, int textColor, int fillColor, int borderColor) {
        this.boxX = boxX;
        this.boxY = boxY;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        this.textColor = textColor;
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        // setup must run before update or draw, since name is otherwise null and updateIdle calls
        // name.length() without a null check.
        state = 0;
        selectedIndex = -1;
        name = "";
    }

    /**
     * Update the name entry.
     * Uses Input for multi-tap key input.
     */
    public final void update() {
        switch (state) {
            case 0:
                updateIdle();
                break;
            case 1:
                updateSelect();
                break;
        }
    }

    public final void updateIdle() {
        // Clear the entered name
        if (Input.isPressed(8192)) {
            if (name != null && name.length() > 0) {
                name = "";
            }
        }

        // The clear key is read above this check, so a full name of 8 letters can still be cleared
        // while all row keys are ignored.
        if (name.length() >= 8) {
            state = 0;
            return;
        }

        // Each key selects a row of keyLetters
        if (Input.isPressed(16)) {
            // These two keys select no row, so rows 0 and 1 are never chosen and only rows 2 to 9
            // reach state 1.
            return;
        } else if (Input.isPressed(32)) {
            return;
        } else if (Input.isPressed(1)) {
            selectedIndex = 2;
            state = 1;
        } else if (Input.isPressed(64)) {
            selectedIndex = 3;
            state = 1;
        } else if (Input.isPressed(4)) {
            selectedIndex = 4;
            state = 1;
        } else if (Input.isPressed(16384)) {
            selectedIndex = 5;
            state = 1;
        } else if (Input.isPressed(8)) {
            selectedIndex = 6;
            state = 1;
        } else if (Input.isPressed(256)) {
            selectedIndex = 7;
            state = 1;
        } else if (Input.isPressed(2)) {
            selectedIndex = 8;
            state = 1;
        } else if (Input.isPressed(512)) {
            selectedIndex = 9;
            state = 1;
        }
    }

    public final void updateSelect() {
        // Cancel selection
        if (Input.isPressed(8192) && state == 1) {
            state = 0;
        }

        // Each key appends the letter at its position in the selected row
        if (Input.isPressed(16)) {
            // Keys 16 and 32 both take the first letter of the row; each branch checks the row
            // length, so a key past the row's end is ignored and state stays 1.
            if (keyLetters[selectedIndex].length > 0) {
                state = 0;
                name = name + keyLetters[selectedIndex][0];
                // Resetting to -1 always goes with state 0, so draw never indexes keyLetters with
                // -1.
                selectedIndex = -1;
            }
        }
        else if (Input.isPressed(32)) {
            if (keyLetters[selectedIndex].length > 0) {
                state = 0;
                name = name + keyLetters[selectedIndex][0];
                selectedIndex = -1;
            }
        }
        else if (Input.isPressed(1)) {
            if (keyLetters[selectedIndex].length > 1) {
                state = 0;
                name = name + keyLetters[selectedIndex][1];
                selectedIndex = -1;
            }
        }
        else if (Input.isPressed(64)) {
            if (keyLetters[selectedIndex].length > 2) {
                state = 0;
                name = name + keyLetters[selectedIndex][2];
                selectedIndex = -1;
            }
        }
        else if (Input.isPressed(4)) {
            if (keyLetters[selectedIndex].length > 3) {
                state = 0;
                name = name + keyLetters[selectedIndex][3];
                selectedIndex = -1;
            }
        }
        else if (Input.isPressed(128)) {
            if (keyLetters[selectedIndex].length > 4) {
                state = 0;
                name = name + keyLetters[selectedIndex][4];
                selectedIndex = -1;
            }
        }
    }

    /**
     * Draw the name entry box and prompt.
     *
     * @param g Graphics context
     */
    public final void draw(Graphics g) {
        g.setFont(Config.font);

        // Draw prompt text
        g.setColor(borderColor);
        // Anchor 0 is taken as TOP|LEFT, so the prompt's corner sits 10 pixels left of the box and
        // 25 above it.
        g.drawString(prompt, boxX - 10, boxY - 25, 0);

        // Fill the name box background
        g.setColor(fillColor);
        // Inset by one pixel on each side so the fill leaves the border drawn next untouched.
        g.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);

        // Draw the name box border
        g.setColor(borderColor);
        g.drawRect(boxX, boxY, boxWidth, boxHeight);

        // Draw the entered name text
        g.setColor(textColor);
        g.drawString(name, boxX + 2, boxY + 2, 0);

        // Draw multi-tap options when a key is selected
        switch (state) {
            case 1:
                // Options are labelled from 1 and placed 35 pixels apart just under the box; row 7
                // gives 1:P at boxX, 2:Q at boxX+35, 3:R at +70 and 4:S at +105.
                for (int i = 0; i < keyLetters[selectedIndex].length; i++) {
                    g.drawString((i + 1) + ":" + keyLetters[selectedIndex][i],
                            boxX + 35 * i,
                            boxY + boxHeight,
                            0);
                }
                break;
        }
    }
}
