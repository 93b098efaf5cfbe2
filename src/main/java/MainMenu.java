/*
 * Runs the title menu and its sub-screens on a 176 by 204 pixel screen. The constructor loads the
 * background, the logo, two image fonts and the label and text arrays into static fields, and the
 * screen methods read those fields, so the constructor must run before them and releaseAll after
 * them. Each interactive screen loops on the shared frameTimer: it reads keys, advances animFrame
 * for the wave effect, redraws only when isLagging returns true, waits for the frame and pauses
 * while the game is hidden. runMainMenu returns the chosen item index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainMenu {
    public static Image background;
    public static int[] menuX;
    public static int[] menuY;
    public static ImageFont font;
    public static ImageFont smallFont;
    public static int[] helpItems;
    public static int[] optionsItems;
    public static int[] infoItems;
    public static int[] backLabel;
    public static int[] okLabel;
    public static int okLabelX;
    public static int[] exitItems;
    public static int[] quitItems;
    public static int[][] quitLabels;
    public static int[] onLabel;
    public static int[] offLabel;
    public static Image logo;
    public static KeyedArrayTable spriteData;
    public static int[][] menuItems;
    public static int selected = 0;
    public static Graphics graphics;
    public static GameMain game;
    public static int animFrame;
    public static FrameTimer frameTimer;
    public static int[] versionGlyphs;
    public static int[] extraLabel;
    public static int[] replicsLabel;
    public static int[] hintsLabel;
    public static int cheatStep;
    public static int firstItem;

    public MainMenu() {
        game = NP.main;
        graphics = game.graphics;
        background = GameScreen.loadImage("/extobj.001");
        // Table 5 supplies every label by key; it is cleared once they are copied out, and
        // System.gc runs between the larger loads.
        KeyedArrayTable keyedArrayTable = new KeyedArrayTable(GameMain.resources, 5, null);
        optionsItems = keyedArrayTable.get(1);
        helpItems = keyedArrayTable.get(2);
        infoItems = keyedArrayTable.get(4);
        backLabel = keyedArrayTable.get(5);
        okLabel = keyedArrayTable.get(6);
        MainMenu.quitLabels = new int[1][];
        MainMenu.quitLabels[0] = keyedArrayTable.get(20);
        onLabel = keyedArrayTable.get(13);
        offLabel = keyedArrayTable.get(14);
        exitItems = keyedArrayTable.get(11);
        quitItems = keyedArrayTable.get(12);
        extraLabel = keyedArrayTable.get(30);
        replicsLabel = keyedArrayTable.get(31);
        hintsLabel = keyedArrayTable.get(32);
        keyedArrayTable.clear();
        System.gc();
        font = new ImageFont(GameMain.resources, 8, 7);
        System.gc();
        spriteData = new KeyedArrayTable(GameMain.resources, 6, font);
        System.gc();
        smallFont = new ImageFont(GameMain.resources, 8, 7);
        System.gc();
        logo = GameMain.resources.readImage(2);
        // Labels drawn with smallFont are first passed through its mapToIndices; quitLabels,
        // versionGlyphs and the on, off and extra labels get the same treatment.
        backLabel = smallFont.mapToIndices(backLabel);
        okLabel = smallFont.mapToIndices(okLabel);
        // Right-aligns the OK label with a 2-pixel margin, so a 30-pixel label starts at x 144.
        okLabelX = 174 - smallFont.measureWidth(okLabel);
        MainMenu.replicsLabel = smallFont.mapToIndices(replicsLabel);
        hintsLabel = smallFont.mapToIndices(hintsLabel);
        extraLabel = smallFont.mapToIndices(extraLabel);
        exitItems = smallFont.mapToIndices(exitItems);
        quitItems = smallFont.mapToIndices(quitItems);
        offLabel = smallFont.mapToIndices(offLabel);
        onLabel = smallFont.mapToIndices(onLabel);
        MainMenu.quitLabels[0] = smallFont.mapToIndices(MainMenu.quitLabels[0]);
        menuX = new int[6];
        menuY = new int[6];
        menuItems = new int[6][];
        // Items are centred horizontally and stacked 17 pixels apart from y 60, so the six rows
        // sit at 60, 77, 94, 111, 128 and 145.
        int y = 60;
        for (int i = 0; i < 6; ++i) {
            MainMenu.menuItems[i] = MainMenu.spriteData.get(1 + i);
            MainMenu.menuX[i] = (176 - MainMenu.font.measureWidth(MainMenu.menuItems[i])) / 2;
            MainMenu.menuY[i] = y;
            y += 17;
        }
        animFrame = 0;
        // Each character's position in the string of space, digits and dot picks an entry of
        // Config.digitValues, and these become the version line that runList puts in place of a
        // marked line.
        String property = ((MIDlet)NP.np).getAppProperty("MIDlet-Version");
        versionGlyphs = new int[property.length()];
        int j = 0;
        while (j < property.length()) {
            MainMenu.versionGlyphs[j] = Config.digitValues[" 0123456789.".indexOf(property.charAt(j))];
            ++j;
        }
        versionGlyphs = MainMenu.smallFont.mapToIndices(MainMenu.versionGlyphs);
    }

    /**
     * font.clear and smallFont.clear run without null checks, so this requires the constructor to
     * have run since the last release.
     */
    public static void releaseAll() {
        logo = null;
        for (int i = 0; i < menuItems.length; ++i) {
            menuItems[i] = null;
        }
        menuItems = null;
        menuX = null;
        menuY = null;
        spriteData = null;
        font.clear();
        font = null;
        smallFont.clear();
        smallFont = null;
        background = null;
        backLabel = null;
        okLabel = null;
        helpItems = null;
        optionsItems = null;
        infoItems = null;
        quitItems = null;
        exitItems = null;
        onLabel = null;
        offLabel = null;
        quitLabels = null;
        extraLabel = null;
        replicsLabel = null;
        hintsLabel = null;
        versionGlyphs = null;
        System.gc();
    }

    /**
     * Shows the items centred, with yesLabel at bottom left and noLabel at bottom right, until a
     * soft key is held whose label is not null. Right soft returns false and left soft returns
     * true. If both options are null the loop never ends.
     */
    public static boolean showChoice(ImageFont font, int[][] items, int[] noLabel, int[] yesLabel) {
        GameMain main = NP.main;
        Graphics graphics = main.graphics;
        boolean result = false;
        main.waitKeyState(false);
        int rightLabelX = 0;
        boolean done = false;
        if (noLabel != null) {
            rightLabelX = 176 - font.measureWidth(noLabel) - 2;
        }
        int length = items.length;
        // Centres the block with charHeight + 2 pixels per line: one line of a 7-pixel font starts
        // at (204 - 9) / 2 = 97.
        int top = (204 - (2 + font.charHeight) * length) / 2;
        while (!done) {
            // Right soft is checked first, so with both soft keys held and both labels present the
            // result is false.
            if (main.softRightHeld && noLabel != null) {
                done = true;
                result = false;
            } else if (main.softLeftHeld && yesLabel != null) {
                done = true;
                result = true;
            }
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 204);
            for (int j = 0; j < length; ++j) {
                font.drawString(graphics, (176 - font.measureWidth(items[j])) / 2, top + j * (font.charHeight + 2), 0, items[j]);
            }
            if (noLabel != null) {
                font.drawString(graphics, rightLabelX, 202 - font.charHeight, 0, noLabel);
            }
            font.drawString(graphics, 2, 202 - font.charHeight, 0, yesLabel);
            main.flushGraphics();
            GameScreen.pause();
        }
        main.waitKeyState(false);
        return result;
    }

    private static void showSplash() {
        // runMainMenu shows the splash only while ready is true, so clearing it stops a repeat on
        // later menu calls.
        GameMain.ready = false;
        Image image = GameMain.resources.readImage(3);
        int imageX = (176 - image.getWidth()) / 2;
        int imageY = (204 - image.getHeight()) / 2;
        Image secondImage = GameMain.resources.readImage(4);
        int secondX = (176 - secondImage.getWidth()) / 2;
        int secondY = (204 - secondImage.getHeight()) / 2;
        graphics.setClip(0, 0, 176, 204);
        try {
            graphics.setColor(12508390);
            graphics.fillRect(0, 0, 176, 204);
            graphics.drawImage(image, imageX, imageY, 0);
            game.flushGraphics();
            // Each of the two images is shown centred for 3 seconds; an exception while drawing or
            // sleeping ends the splash early.
            Thread.sleep(3000L);
            graphics.setColor(12508390);
            graphics.fillRect(0, 0, 176, 204);
            graphics.drawImage(secondImage, secondX, secondY, 0);
            game.flushGraphics();
            Thread.sleep(3000L);
        }
        catch (Exception ex) {
        }
        System.gc();
        game.waitKeyState(false);
    }

    private static void drawBackground() {
        graphics.setClip(0, 0, 176, 204);
        graphics.drawImage(background, 0, 0, 0);
    }

    private static void drawMenu() {
        MainMenu.drawBackground();
        // Drawing starts at firstItem, so item 0 is hidden when there is no save, and the selected
        // item is drawn with the wave effect at animFrame.
        for (int i = firstItem; i < 6; ++i) {
            if (i == selected) {
                font.drawWave(graphics, menuX[i], menuY[i], 0, menuItems[i], animFrame);
                continue;
            }
            font.drawString(graphics, menuX[i], menuY[i], 0, menuItems[i]);
        }
        graphics.setClip(0, 0, 176, 204);
        graphics.drawImage(logo, 16, 10, 0);
        // runMainMenu sets GameMain.running when the cheat sequence completes; the CHEAT mark at
        // the bottom right then replaces the progress stars.
        if (GameMain.running) {
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(16646398);
            graphics.drawString("CHEAT", 174 - graphics.getFont().stringWidth("CHEAT"), 202 - graphics.getFont().getHeight(), 0);
        } else if (cheatStep > 0) {
            // one star per cheat key entered so far
            int starX = 2;
            int starY = 202 - graphics.getFont().getHeight();
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(254);
            for (int i = 0; i < cheatStep; ++i) {
                graphics.drawString("*", starX, starY, 0);
                starX += 1 + graphics.getFont().stringWidth("*");
            }
        }
        game.flushGraphics();
    }

    private static void runList(int[] items, int[] text, boolean centered) {
        int titleX = (176 - font.measureWidth(items)) / 2;
        int footerY = 202 - smallFont.charHeight;
        int textTop = 4 + font.charHeight;
        // Number of text lines that fit between the title and the footer: if both fonts are 7
        // pixels tall, footerY is 195, textTop is 11, and (195 - 2 - 11) / 7 gives 26.
        int visibleLines = (footerY - 2 - textTop) / smallFont.charHeight;
        int[][] wrappedLines = smallFont.wrapLines(text, 172);
        // Text that is too long is rewrapped at the narrower width of 155 and scrolled, while text
        // that fits is centred vertically instead.
        if (wrappedLines.length > visibleLines) {
            wrappedLines = smallFont.wrapLines(text, 155);
        } else {
            textTop += (footerY - 2 - textTop - wrappedLines.length * smallFont.charHeight) / 2;
        }
        // a line starting with three zero glyphs is replaced by the version string
        for (int i = 0; i < wrappedLines.length; ++i) {
            if (wrappedLines[i].length > 2 && wrappedLines[i][0] == 0 && wrappedLines[i][1] == 0 && wrappedLines[i][2] == 0) {
                wrappedLines[i] = versionGlyphs;
            }
        }
        int length;
        // Cutting visibleLines down to the line count keeps k + scroll inside wrappedLines in the
        // draw loop.
        if (visibleLines > (length = wrappedLines.length)) {
            visibleLines = length;
        }
        final int[] lineX = new int[length];
        for (int j = 0; j < length; ++j) {
            lineX[j] = centered ? (176 - smallFont.measureWidth(wrappedLines[j])) / 2 : 2;
        }
        int scroll = 0;
        boolean done = false;
        final int okX = 174 - smallFont.measureWidth(okLabel);
        game.waitKeyState(false);
        do {
            MainMenu.frameTimer.tick();
            int keyStates;
            // Keys are read on every pass, not only on change, so holding bit 2 or 64 scrolls one
            // line per frame; scroll stays between 0 and length - visibleLines.
            if (((keyStates = game.getKeyStates()) & 2) != 0) {
                if (scroll > 0) {
                    --scroll;
                }
            } else if ((keyStates & 64) != 0) {
                if (scroll + visibleLines < wrappedLines.length) {
                    ++scroll;
                }
            } else if ((keyStates & 256) != 0 || game.softRightHeld) {
                done = true;
            }
            int nextFrame = animFrame;
            ++nextFrame;
            animFrame = nextFrame % ImageFont.waveLength;
            if (MainMenu.frameTimer.isLagging()) {
                drawBackground();
                int lineY = textTop;
                for (int k = 0; k < visibleLines; ++k) {
                    smallFont.drawString(graphics, lineX[k + scroll], lineY, 0, wrappedLines[k + scroll]);
                    lineY += smallFont.charHeight;
                }
                font.drawString(graphics, titleX, 2, 0, items);
                smallFont.drawString(graphics, okX, 204 - smallFont.charHeight - 2, 0, okLabel);
                game.flushGraphics();
            }
            MainMenu.frameTimer.waitForFrame();
            if (game.hidden) {
                do {
                    GameScreen.pause();
                } while (game.hidden);
            }
        } while (!done);
        System.gc();
        game.waitKeyState(false);
    }

    private static void showText(int[] text) {
        int[][] wrappedLines = smallFont.wrapLines(text, 172);
        // Draws a single frame and returns without waiting for keys; runMainMenu calls it just
        // before it returns item 0 or 1.
        int y = (204 - wrappedLines.length * smallFont.charHeight) / 2;
        graphics.setClip(0, 0, 176, 204);
        graphics.drawImage(background, 0, 0, 0);
        for (int i = 0; i < wrappedLines.length; ++i) {
            smallFont.drawString(graphics, (172 - smallFont.measureWidth(wrappedLines[i])) / 2, y, 0, wrappedLines[i]);
            y += smallFont.charHeight;
        }
        game.flushGraphics();
    }

    private static void runOptions() {
        int[] title = menuItems[2];
        int titleX = (176 - font.measureWidth(title)) / 2;
        // Vertical start computed from a block of six smallFont rows; the two option rows are
        // placed two rows apart from there.
        int top = 2 + (204 - smallFont.charHeight * 6 - 2 - 2) / 2;
        final int[][] labels = new int[2][];
        labels[0] = replicsLabel;
        labels[1] = hintsLabel;
        // Edits act on copies of NP.np.replics and hints; left soft writes them back and right
        // soft leaves them unchanged. If both soft keys are held in one pass, both set done and
        // the write still happens.
        final byte[] values = new byte[2];
        values[0] = NP.np.replics;
        values[1] = NP.np.hints;
        final int[][] valueLabels = new int[2][];
        valueLabels[0] = offLabel;
        valueLabels[1] = onLabel;
        boolean done = false;
        int cursor = 0;
        int lastKeys = 0;
        game.waitKeyState(false);
        while (!done) {
            frameTimer.tick();
            int keyStates = game.getKeyStates();
            if (game.softRightHeld) {
                done = true;
            }
            if (game.softLeftHeld) {
                NP.np.replics = values[0];
                NP.np.hints = values[1];
                done = true;
            }
            // Keys act only when the state differs from the previous pass, so a held key moves the
            // cursor or toggles a value once.
            if (lastKeys != keyStates) {
                if ((keyStates & 2) != 0) {
                    --cursor;
                    if (cursor < 0) {
                        cursor = labels.length - 1;
                    }
                } else if ((keyStates & 64) != 0) {
                    ++cursor;
                    if (cursor > labels.length - 1) {
                        cursor = 0;
                    }
                } else if ((keyStates & 256) != 0) {
                    // Values are 0 or 1 and index valueLabels, so 0 shows offLabel and 1 shows
                    // onLabel.
                    values[cursor] = (byte)(1 - values[cursor]);
                }
            }
            lastKeys = keyStates;
            animFrame = (animFrame + 1) % ImageFont.waveLength;
            if (frameTimer.isLagging()) {
                MainMenu.drawBackground();
                font.drawString(graphics, titleX, 2, 0, title);
                int y = top;
                for (int i = 0; i < labels.length; ++i) {
                    // Centres the label, a 2-pixel gap and the value label as one unit.
                    int x = (176 - smallFont.measureWidth(labels[i]) - 2 - smallFont.measureWidth(valueLabels[values[i]])) / 2;
                    if (cursor == i) {
                        smallFont.drawWave(graphics, x, y, 0, labels[i], animFrame);
                        smallFont.drawWave(graphics, x + smallFont.measureWidth(labels[i]) + 2, y, 0, valueLabels[values[i]], animFrame);
                    } else {
                        smallFont.drawString(graphics, x, y, 0, labels[i]);
                        smallFont.drawString(graphics, x + smallFont.measureWidth(labels[i]) + 2, y, 0, valueLabels[values[i]]);
                    }
                    y += smallFont.charHeight * 2;
                }
                smallFont.drawString(graphics, okLabelX, 204 - smallFont.charHeight - 2, 0, okLabel);
                smallFont.drawString(graphics, 2, 204 - smallFont.charHeight - 2, 0, backLabel);
                game.flushGraphics();
            }
            frameTimer.waitForFrame();
            if (game.hidden) {
                do {
                    GameScreen.pause();
                } while (game.hidden);
            }
        }
        game.waitKeyState(false);
    }

    public static int runMainMenu() {
        int lastKeys = 0;
        if (GameMain.ready) {
            MainMenu.showSplash();
        }
        // Without a save, the selection and firstItem start at 1, so item 0 can be neither drawn
        // nor reached by navigation.
        selected = GameMain.hasSave ? 0 : 1;
        System.err.println("hasSave = " + GameMain.hasSave);
        firstItem = selected;
        frameTimer = new FrameTimer(20);
        boolean done = false;
        cheatStep = 0;
        do {
            frameTimer.tick();
            boolean cheatKeyHandled = false;
            // Each new press (lastKey not -1) is compared with the next entry of Config.cheatKeys.
            // A match advances cheatStep and the last match sets GameMain.running, while a
            // mismatch resets cheatStep to 0. Setting lastKey back to -1 makes each press count
            // once, and after running is set no cheat input is read.
            if (!GameMain.running && game.lastKey != -1) {
                if (game.lastKey == Config.cheatKeys[cheatStep]) {
                    cheatKeyHandled = true;
                    ++cheatStep;
                    if (cheatStep > Config.cheatKeys.length - 1) {
                        GameMain.running = true;
                        cheatStep = 0;
                    }
                } else {
                    cheatStep = 0;
                }
                game.lastKey = -1;
            }
            // Navigation is skipped on a pass that used a cheat key and while a sequence is
            // part-way through; a mismatch resets cheatStep and lets navigation run in the same
            // pass.
            if (!cheatKeyHandled && cheatStep == 0) {
                int keyStates = game.getKeyStates();
                // Navigation runs only when the key state changes; up from firstItem wraps to item
                // 5, and down from item 5 wraps to firstItem.
                if (keyStates != lastKeys) {
                    if ((keyStates & 2) != 0) {
                        --selected;
                        if (selected < firstItem) {
                            selected = menuItems.length - 1;
                        }
                        animFrame = 0;
                    } else if ((keyStates & 64) != 0) {
                        ++selected;
                        if (selected > menuItems.length - 1) {
                            selected = firstItem;
                        }
                        animFrame = 0;
                    } else if ((keyStates & 256) != 0) {
                        // Items 2 to 4 open sub-screens and come back to this loop. Item 5 ends
                        // the menu only when showChoice returns true from the left soft key under
                        // quitItems, and items 0 and 1 end it at once.
                        if (selected == 3) {
                            MainMenu.runList(MainMenu.menuItems[3], MainMenu.optionsItems, true);
                        } else if (selected == 4) {
                            MainMenu.runList(MainMenu.menuItems[4], MainMenu.helpItems, true);
                        } else if (selected == 2) {
                            MainMenu.runOptions();
                        } else if (selected != 5 || MainMenu.showChoice(smallFont, quitLabels, exitItems, quitItems)) {
                            done = true;
                        }
                    }
                    lastKeys = keyStates;
                }
            }
            animFrame = (animFrame + 1) % ImageFont.waveLength;
            // The menu is not redrawn once done is set.
            if (frameTimer.isLagging() && !done) {
                drawMenu();
            }
            frameTimer.waitForFrame();
            if (game.hidden) {
                do {
                    GameScreen.pause();
                } while (game.hidden);
            }
        } while (!done);
        // For items 0 and 1 the infoItems text is drawn over the background before the index is
        // returned.
        if (selected == 1 || selected == 0) {
            showText(infoItems);
        }
        return selected;
    }
}
