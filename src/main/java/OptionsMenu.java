/*
 * Options screen built on MenuView: style-2 headings alternate with choice rows, placing choices
 * at items 1, 3, 5, 7 and, when MainMenu.continueEnabled is set, 9. The choice indices live in
 * slot 4 of layout. loadOptions copies them in from the "Game_Options" record, saveOptions copies
 * them out, and the getters read slot 4 directly. onBack saves, passes the settings to the board
 * and SoundManager, then starts a game or returns to returnScreen.
 */
import javax.microedition.lcdui.Image;

final class OptionsMenu extends MenuView {
    MainMenu menu;

    Screen returnScreen;

    /**
     * Defaults used when no valid record exists: music level 2, which SoundManager maps to volume
     * 60, and choice 2 for item 7, matching the initial choice given to addChoices.
     */
    byte[] optionValues = { 0, 2, 0, 2, 0 };

    static Image blueButton = AppCanvas.loadImage("blue_b");

    static Image redButton = AppCanvas.loadImage("red_b");

    /**
     * Shared by every instance; the first addChoices call replaces these Strings with BitmapText
     * in place.
     */
    static Object[] menuLabels = {
        Strings.text[42],
        Strings.text[43],
        Strings.text[44],
        Strings.text[45]
    };

    OptionsMenu(AppCanvas host, MainMenu menu) {
        super(host);
        addText(Strings.text[47], 2);
        addChoices(new Object[] { blueButton, redButton }, 0);

        addText(Strings.text[48], 2);
        addChoices(new Object[] {
            Strings.text[49],
            Strings.text[50],
            Strings.text[51],
            Strings.text[52]
        }, 0);

        addText(Strings.text[53], 2);
        addChoices(new Object[] { Strings.text[54], Strings.text[55] }, 0);

        addText(Strings.text[41], 2);
        addChoices(menuLabels, 2);
        if (MainMenu.continueEnabled) {
            addText(Strings.text[87], 2);
            addChoices(MainMenu.continueScreen, 0);
        }

        this.menu = menu;

        setSoftKeys(Strings.text[14], Strings.text[15]);

        loadOptions();
    }

    /**
     * Reloads the saved values, dropping changes made on this visit, before returning to menu.
     */
    protected final void onEnter() {
        loadOptions();
        host.setScreen(menu);
    }

    /**
     * The music level 0..3 from item 3 becomes the SoundManager volume. A level above 0 starts
     * sound 0 and level 0 pauses, but only once SoundManager.init has created the instance.
     */
    protected final void onBack() {
        saveOptions();
        menu.board.loadSettings();
        SoundManager.setVolumeLevel(getMusicLevel());
        if (SoundManager.instance != null) {
            SoundManager.instance.applyVolume();
            if (SoundManager.getVolumeLevel() > 0) {
                SoundManager.play(0);
            } else {
                SoundManager.pause();
            }
        }
        if (returnScreen == null) {
            menu.startGame();
        } else {
            host.setScreen(returnScreen);
        }
    }

    // each choice row follows its heading, so the choices sit at odd item indices
    public final void loadOptions() {
        byte[] values;
        // A record is used only if it holds exactly five bytes; the read array then becomes
        // optionValues, so later saves write into it.
        if ((values = RecordStorage.read("Game_Options")) != null && values.length == 5) {
            optionValues = values;
        } else {
            values = optionValues;
        }

        layout[1 * 6 + 4] = values[0];
        layout[3 * 6 + 4] = values[1];
        layout[5 * 6 + 4] = values[2];
        layout[7 * 6 + 4] = values[3];

        if (count > 8) {
            // Reduced modulo the number of choices on item 9, so a stored byte larger than that
            // still maps to one of them.
            layout[9 * 6 + 4] = values[4] % ((Object[]) items[9]).length;
        }
    }

    public final void saveOptions() {
        optionValues[0] = (byte) layout[1 * 6 + 4];
        optionValues[1] = (byte) layout[3 * 6 + 4];
        optionValues[2] = (byte) layout[5 * 6 + 4];
        optionValues[3] = (byte) layout[7 * 6 + 4];
        // Without the optional row, 0 fills the fifth byte so the record stays five bytes long.
        optionValues[4] = count > 8 ? (byte) layout[9 * 6 + 4] : (byte) 0;
        RecordStorage.write("Game_Options", optionValues);
    }

    public final int getMusicLevel() {
        return layout[3 * 6 + 4];
    }

    public final boolean isMusicOn() {
        return layout[3 * 6 + 4] > 0;
    }

    public final boolean isPlayerFirst() {
        return layout[1 * 6 + 4] == 0;
    }

    public final boolean isPlayerWhite() {
        return layout[5 * 6 + 4] == 0;
    }

    public final int getDifficulty() {
        return layout[7 * 6 + 4];
    }

    public final int getLanguage() {
        return count > 8 ? layout[9 * 6 + 4] : 0;
    }

    /**
     * Choice 0 on item 1 means the player moves first; the setter saves at once.
     */
    public final void setPlayerFirst(boolean first) {
        layout[1 * 6 + 4] = first ? 0 : 1;
        saveOptions();
    }

    public final void setPlayerWhite(boolean white) {
        layout[5 * 6 + 4] = white ? 0 : 1;
        saveOptions();
    }
}
