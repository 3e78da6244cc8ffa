import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu state machine for the front end. render() draws the current state and handleKey() moves
 * between states.
 */
public class GameScreen   {
    
    /**
     * Slots 3 to 9 are menu entry labels selected through menuItems; slot 2 is the arrow drawn on
     * both sides of the current label.
     */
    Image[] menuImages;
    Image logoImage;
    Image musicOnImage;
    Image musicOffImage;
    Image footerImage;
    
    /**
     * Counts finished splash periods; drawSplash stays on the logo only while this is 0.
     */
    private byte splashTimer;
    
    private final boolean started = false;
    
    /**
     * Position within menuItems, not an index into menuImages; handleMainMenuKey keeps it in
     * 0..menuItems.length-1 by wrapping.
     */
    public byte selectedIndex;
    /**
     * Entry ids in menu order; each id both picks a label in menuImages and selects the action in
     * handleMainMenuKey.
     */
    private byte[] menuItems;
    /**
     * The direction flag and offset form a triangle wave between 0 and -3, stepped by
     * updateScroll.
     */
    private boolean scrollReverse;
    public int scrollOffset;
    private boolean blinkReverse;
    public int blinkOffset;
    
    /**
     * Pending sound choice from the intro; it reaches GameContext.soundOn only when render sees
     * the player finish.
     */
    boolean soundOn = false;
    
    /**
     * Holds one of the STATE_ constants below; a value with no case in render or handleKey draws
     * nothing and ignores keys.
     */
    private byte state;
    /**
     * Incremented once per render call; drawSplash also increments it and resets it after 45.
     */
    private int frameCount;
    
    private final byte STATE_LOGO = 0;
    private final byte STATE_TITLE = 1;
    private final byte STATE_PRESS_KEY = 2;
    private final byte STATE_MAIN_MENU = 3;
    private final byte STATE_SOUND = 4;
    private final byte STATE_HELP = 5;
    private final byte STATE_ABOUT = 6;
    private final byte STATE_MORE_GAMES = 7;
    private final byte STATE_EMPTY = 8;
    private final byte STATE_NO_ARCHIVE = 9;
    private final byte STATE_RESTART_PROMPT = 10;
    private final byte STATE_EXIT_CONFIRM = 11;
    private final byte STATE_EXIT_SCREEN = 12;
    private final byte STATE_BLANK = 13;
    private final byte STATE_COPYRIGHT = 14;
    
    private GameContext game;
    private CMidlet midlet;
    private IntroPlayer player;
    
    /**
     * Static, so it is shared by every instance: only the first GameScreen created in the process
     * starts at STATE_LOGO.
     */
    private static boolean firstLaunch = true;

    public GameScreen() {
        if (firstLaunch) {
            state = STATE_LOGO;
            firstLaunch = false;
        } else {
            state = STATE_MAIN_MENU;
        }
    }

    /**
     * Must be called before render or handleKey; the set of menu entries depends on
     * game.moreGamesEnabled at this moment.
     */
    public void init(GameContext game, CMidlet midlet, IntroPlayer player) {
        this.game = game;
        this.midlet = midlet;
        this.player = player;
        
        menuImages = new Image[10];
        menuImages[0] = RandomUtil.loadImage("img/menu");
        menuImages[1] = RandomUtil.loadImage("img/main");
        menuImages[2] = RandomUtil.loadImage("img/j");
        menuImages[3] = RandomUtil.loadImage("img/0");
        menuImages[4] = RandomUtil.loadImage("img/1");
        menuImages[5] = RandomUtil.loadImage("img/more");
        menuImages[6] = RandomUtil.loadImage("img/3");
        menuImages[7] = RandomUtil.loadImage("img/4");
        menuImages[8] = RandomUtil.loadImage("img/5");
        menuImages[9] = RandomUtil.loadImage("img/6");
        footerImage = RandomUtil.loadImage("img/main2");
        
        // Menu entries are indices into menuImages; entry 5 is only offered when enabled
        if (game.moreGamesEnabled) {
            menuItems = new byte[7];
            menuItems[0] = 3;
            menuItems[1] = 4;
            menuItems[2] = 5;
            menuItems[3] = 6;
            menuItems[4] = 7;
            menuItems[5] = 8;
            menuItems[6] = 9;
        } else {
            // Without more games, positions shift: position 2 holds entry 6 (sound) instead of
            // entry 5.
            menuItems = new byte[6];
            menuItems[0] = 3;
            menuItems[1] = 4;
            menuItems[2] = 6;
            menuItems[3] = 7;
            menuItems[4] = 8;
            menuItems[5] = 9;
        }
    }

    /**
     * Drops the references so they can be collected; render or handleKey must not be called again
     * until init runs.
     */
    public void release() {
        game = null;
        midlet = null;
        player = null;
        menuImages = null;
        menuItems = null;
        footerImage = null;
    }

    /**
     * Once frameCount passes 45, the logo is released, the counter restarts and splashTimer
     * becomes nonzero, so the same call then switches to STATE_TITLE instead of drawing.
     */
    private void drawSplash(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        if (++frameCount > 45) {
            logoImage = null;
            frameCount = 0;
            splashTimer++;
        }
        
        g.setColor(0x000000);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        
        if (splashTimer == 0) {
            // The logo is loaded lazily, so it is reloaded only if the period above has cleared
            // it; anchor 3 centers it both ways.
            if (logoImage == null) {
                logoImage = RandomUtil.loadImage("img/sphinx");
            }
            g.drawImage(logoImage, GameContext.screenWidth / 2, GameContext.screenHeight / 2, 3);
        } else {
            state = STATE_TITLE;
        }
    }

    /**
     * Steps the offset 0, -1, -2, -3, -2, -1, 0 and repeats, flipping direction at each end, so
     * one full cycle takes six calls.
     */
    public void updateScroll() {
        if (scrollReverse) {
            if (++scrollOffset >= 0) {
                scrollReverse = false;
            }
        } else if (--scrollOffset <= -3) {
            scrollReverse = true;
        }
    }

    private void drawMusicScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        
        // Each image is loaded on first use and kept for later frames.
        if (musicOnImage == null) {
            musicOnImage = RandomUtil.loadImage("img/music0");
        }
        if (musicOffImage == null) {
            musicOffImage = RandomUtil.loadImage("img/music1");
        }
        
        // Anchor 33 is HCENTER|BOTTOM and 17 is HCENTER|TOP, so the two images stack and meet at
        // the screen's center line.
        g.drawImage(musicOnImage, GameContext.screenWidth / 2, GameContext.screenHeight / 2, 33);
        g.drawImage(musicOffImage, GameContext.screenWidth / 2, GameContext.screenHeight / 2, 17);
        
        g.setColor(0xFFFFFF);
        GameContext.drawSoftKeys(g, (byte) 2, (byte) 3, 0xFFFFFF);
    }

    /**
     * Same six-call triangle wave as updateScroll, on its own state, used to bob the continue
     * prompt.
     */
    private void updateBlink() {
        if (blinkReverse) {
            if (++blinkOffset >= 0) {
                blinkReverse = false;
            }
        } else if (--blinkOffset <= -3) {
            blinkReverse = true;
        }
    }

    private void drawContinuePrompt(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        
        // Advanced once per drawn frame, so the bobbing speed follows the frame rate.
        updateBlink();
        g.setColor(0xFFFC00);
        // Bottom-anchored at screenHeight - 20 plus the offset; on a 320-pixel screen the text's
        // bottom moves between y 297 and 300.
        g.drawString("请按任意键继续", GameContext.screenWidth / 2, (GameContext.screenHeight - 20) + blinkOffset, 33);
        
        g.setColor(255, 255, 255);
        // Title sits one text line above the vertical center, bottom-anchored.
        g.drawString("战神之锤 2 灭绝", GameContext.screenWidth / 2, GameContext.screenHeight / 2 - game.textBox.lineHeight(), 33);
        
        updateScroll();
        g.drawImage(footerImage, GameContext.screenWidth / 2, GameContext.screenHeight - 2, 33);
    }

    private void drawMainMenu(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        
        g.setColor(255, 255, 255);
        g.drawString("战神之锤 2 灭绝", GameContext.screenWidth / 2, GameContext.screenHeight / 2 - game.textBox.lineHeight(), 33);
        
        // Two lookups: selectedIndex picks an entry id from menuItems, and that id picks the label
        // image, drawn top-anchored 40 pixels above the bottom.
        g.drawImage(menuImages[menuItems[selectedIndex]], GameContext.screenWidth / 2, GameContext.screenHeight - 40, 17);
        // Anchor 24 is RIGHT|TOP, so the left arrow ends 40 pixels left of center; the right arrow
        // is the same image mirrored (transform 2 is TRANS_MIRROR) starting 40 pixels right of
        // center.
        g.drawImage(menuImages[2], GameContext.screenWidth / 2 - 40, GameContext.screenHeight - 40, 24);
        drawImageRegion(menuImages[2], g, 2, GameContext.screenWidth / 2 + 40, GameContext.screenHeight - 40);
        
        g.drawImage(footerImage, GameContext.screenWidth / 2, GameContext.screenHeight - 2, 33);
    }

    /**
     * Anchor 0 places the region's top-left corner at (x, y).
     */
    public static void drawImageRegion(Image img, Graphics g, int transform, int x, int y) {
        int h = img.getHeight();
        int w = img.getWidth();
        // The region is the whole image, so the transform applies to all of it.
        g.drawRegion(img, 0, 0, w, h, transform, x, y, 0);
    }

    /**
     * Title, an 80-pixel rule centered under it, and the second entry of GameContext.addresses at
     * mid-height; >> 1 halves the non-negative screen size.
     */
    private void drawMoreGames(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        
        g.setColor(0xFFFFFF);
        g.drawString("更多游戏", GameContext.screenWidth >> 1, 10, 17);
        g.fillRect((GameContext.screenWidth >> 1) - 40, 40, 80, 2);
        g.drawString("请访问：" + GameContext.addresses[1], GameContext.screenWidth >> 1, GameContext.screenHeight >> 1, 17);
        
        GameContext.drawSoftKeys(g, (byte) 2, (byte) 3, 0xFFFFFF);
    }

    /**
     * STATE_SOUND rendering is done by game.gameScreen; the toggle itself happens in handleKey.
     */
    private void drawSoundScreen(Graphics g) {
        game.gameScreen.paintSoundMenu(g);
    }

    private void drawHelpScreen(Graphics g) {
        game.gameScreen.paintHelp(g);
    }

    private void drawAbout(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        
        g.setColor(255, 255, 255);
        g.drawString("游戏关于", GameContext.screenWidth >> 1, 10, 17);
        
        // Text is laid out only when the box is empty, so the menu's reset on entry is what makes
        // this text replace earlier content; afterwards the page position persists across frames.
        if (game.textBox.isEmpty()) {
            String aboutText = "内容提供:星河游戏工作室#r远帆代理发行#r客服联系人:张明#r电话:4000000000 #r email: service@publisher.example";
            // Wrap width leaves 8 pixels a side; the height reserves room for the title and page
            // line, e.g. 320 - 30 - 16 - 10 = 264 pixels with a 16-pixel font.
            game.textBox.setText(aboutText, GameContext.screenWidth - 16,
                    (GameContext.screenHeight - 30) - GameContext.font.getHeight() - 10, false, 0, 0xFFFFFF);
        }
        
        game.textBox.paint(g, 8, 10 + GameContext.font.getHeight());
        
        // The page counter appears only when the text needs more than one page.
        if (game.textBox.pageCount() > 1) {
            String pageInfo = game.textBox.currentPage() + " / " + game.textBox.pageCount();
            g.drawString(pageInfo, GameContext.screenWidth / 2, GameContext.screenHeight - 25, 17);
        }
        
        GameContext.drawSoftKeys(g, (byte) -1, (byte) 1, 0xFFFFFF);
    }

    private void drawEmpty(Graphics g) {
    }

    private void drawRestartPrompt(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        
        g.setColor(0xFFFFFF);
        // The first line is bottom-anchored and the second top-anchored at the same point, so they
        // sit just above and below the center line.
        g.drawString("重新开始游戏将", GameContext.screenWidth / 2, GameContext.screenHeight / 2, 33);
        g.drawString("覆盖存档是否继续", GameContext.screenWidth / 2, GameContext.screenHeight / 2, 17);
        
        GameContext.drawSoftKeys(g, (byte) 2, (byte) 3, 0xFFFFFF);
    }

    private void drawBlank(Graphics g) {
    }

    public void drawExitConfirm(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        
        g.setColor(0xFFFFFF);
        g.drawString("是否退出游戏", GameContext.screenWidth / 2, GameContext.screenHeight / 2, 33);
        
        GameContext.drawSoftKeys(g, (byte) 2, (byte) 3, 0xFFFFFF);
    }

    private void drawNoArchive(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        
        g.setColor(0xFFFFFF);
        g.drawString("无存档", GameContext.screenWidth / 2, GameContext.screenHeight / 2, 33);
        
        GameContext.drawSoftKeys(g, (byte) -1, (byte) 1, 0xFFFFFF);
    }

    /**
     * Left ('4' or the LEFT game action 2) and right ('6' or RIGHT 5) move the cursor with
     * wraparound: with seven entries, left from 0 gives 6 and right from 6 gives 0. Confirm ('5',
     * FIRE 8 or -6) acts on the entry id at the cursor, not on the position.
     */
    private void handleMainMenuKey(int key) {
        if (key == '4' || key == 2) {
            if (--selectedIndex < 0) {
                selectedIndex = (byte) (menuItems.length - 1);
            }
        } else if (key == '6' || key == 5) {
            if (++selectedIndex >= menuItems.length) {
                selectedIndex = 0;
            }
        } else if (key == '5' || key == 8 || key == -6) {
            switch (menuItems[selectedIndex]) {
                case 0:
                    state = STATE_MORE_GAMES;
                    break;
                case 3:
                    // A first byte of -1 is how these records signal that nothing is stored.
                    byte[] gameData = RecordReader.readRecord((byte) 1, 1);
                    byte[] musicData = RecordReader.readRecord((byte) 2, 1);
                    // With no saved records the game starts at once; otherwise the restart prompt is shown
                    if (gameData[0] == -1 && musicData[0] == -1) {
                        game.textBox.reset();
                        game.gameScreen.resumeFlag = false;
                        GameContext.goToState((byte) 3);
                    }
                    state = STATE_RESTART_PROMPT;
                    game.textBox.reset();
                    game.gameScreen.resumeFlag = false;
                    break;
                case 4:
                    gameData = RecordReader.readRecord((byte) 1, 1);
                    // Without a save the player stays in the menu on the no-archive screen; with
                    // one, resumeFlag is set before leaving so the next state resumes.
                    if (gameData[0] == -1) {
                        state = STATE_NO_ARCHIVE;
                    } else {
                        game.gameScreen.resumeFlag = true;
                        game.textBox.reset();
                        GameContext.goToState((byte) 3);
                    }
                    gameData = null;
                    break;
                case 5:
                    state = STATE_MORE_GAMES;
                    break;
                case 6:
                    state = STATE_SOUND;
                    break;
                case 7:
                    state = STATE_HELP;
                    game.textBox.reset();
                    break;
                case 8:
                    state = STATE_ABOUT;
                    game.textBox.reset();
                    break;
                case 9:
                    state = STATE_EXIT_CONFIRM;
                    break;
            }
        }
    }

    /**
     * States without a case here (title, empty, blank) ignore every key.
     */
    public void handleKey(int key) {
        switch (state) {
            case STATE_LOGO:
                // pollKey returns the sound choice the player makes during the intro. That choice
                // is only applied to GameContext.soundOn when render() sees player.finished.
                soundOn = player.pollKey(key, -6, -7, 53, -6, soundOn);
                break;
            // Any key leaves the prompt; the cursor starts on position 1 when a save exists, which
            // is entry 4 in both menu layouts.
            case STATE_PRESS_KEY:
                state = STATE_MAIN_MENU;
                byte[] saveData = RecordReader.readRecord((byte) 1, 1);
                if (saveData[0] == -1) {
                    selectedIndex = 0;
                } else {
                    selectedIndex = 1;
                }
                saveData = null;
                break;
            case STATE_MAIN_MENU:
                handleMainMenuKey(key);
                break;
            case STATE_SOUND:
                if (key == -7) {
                    state = STATE_MAIN_MENU;
                } else if (key == -6) {
                    // Unlike the intro, this changes GameContext.soundOn at once.
                    GameContext.soundOn = !GameContext.soundOn;
                }
                break;
            case STATE_HELP:
                if (key == -7) {
                    state = STATE_MAIN_MENU;
                } else if (key == '2' || key == 1) {
                    game.textBox.previousPage();
                } else if (key == '8' || key == 6) {
                    game.textBox.nextPage();
                }
                break;
            case STATE_ABOUT:
                if (key == -7) {
                    state = STATE_MAIN_MENU;
                } else if (key == '2' || key == 1) {
                    game.textBox.previousPage();
                } else if (key == '8' || key == 6) {
                    game.textBox.nextPage();
                }
                break;
            case STATE_MORE_GAMES:
                if (key == -7) {
                    state = STATE_MAIN_MENU;
                } else if (key == -6) {
                    IntroPlayer.dispatchKey(key, -6, -7, -6, 53, midlet);
                    midlet.exit();
                }
                break;
            case STATE_NO_ARCHIVE:
                if (key == -7) {
                    state = STATE_MAIN_MENU;
                }
                break;
            case STATE_RESTART_PROMPT:
                if (key == -6) {
                    // Confirming the restart repeats the no-save start path: clear the text box,
                    // clear resumeFlag, then leave the menu.
                    game.textBox.reset();
                    game.gameScreen.resumeFlag = false;
                    GameContext.goToState((byte) 3);
                } else if (key == -7) {
                    state = STATE_MAIN_MENU;
                    game.textBox.reset();
                }
                break;
            case STATE_EXIT_CONFIRM:
                if (key == -6) {
                    // The exit phase is set before the state switch, so the first renderExitScreen
                    // in STATE_EXIT_SCREEN already sees phase 1.
                    IntroPlayer.exitPhase = 1;
                    state = STATE_EXIT_SCREEN;
                } else if (key == -7) {
                    state = STATE_MAIN_MENU;
                }
                break;
            case STATE_EXIT_SCREEN:
                // The midlet exits only when IntroPlayer.handleKey returns 1; any other result
                // keeps the exit screen.
                if (IntroPlayer.handleKey(key, -6, -7, -6, 53, midlet) == 1) {
                    GameContext.running = false;
                    midlet.exit();
                }
                break;
            case STATE_COPYRIGHT:
                handleCopyrightKey(key);
                break;
        }
    }

    public void onKeyRelease(int key) {
    }

    /**
     * Some cases change state while drawing, so a transition can happen during a frame; frameCount
     * advances on every call whatever the state.
     */
    public void render(Graphics g) {
        switch (state) {
            case STATE_LOGO:
                player.paint(g);
                // On finish, the pending sound choice is committed and the player is released, so
                // STATE_LOGO cannot be shown again by this instance.
                if (player.finished) {
                    GameContext.soundOn = soundOn;
                    player.finish();
                    player = null;
                    state = STATE_PRESS_KEY;
                }
                break;
            case STATE_PRESS_KEY:
                drawContinuePrompt(g);
                break;
            case STATE_MAIN_MENU:
                drawMainMenu(g);
                break;
            case STATE_SOUND:
                drawSoundScreen(g);
                break;
            case STATE_HELP:
                drawHelpScreen(g);
                break;
            case STATE_ABOUT:
                drawAbout(g);
                break;
            case STATE_MORE_GAMES:
                drawMoreGames(g);
                break;
            case STATE_EMPTY:
                drawEmpty(g);
                break;
            case STATE_NO_ARCHIVE:
                drawNoArchive(g);
                break;
            case STATE_RESTART_PROMPT:
                drawRestartPrompt(g);
                break;
            case STATE_EXIT_CONFIRM:
                drawExitConfirm(g);
                break;
            case STATE_EXIT_SCREEN:
                IntroPlayer.renderExitScreen(g);
                break;
            case STATE_BLANK:
                drawBlank(g);
                break;
            case STATE_COPYRIGHT:
                drawCopyright(g);
                break;
        }
        frameCount++;
    }

    public void drawCopyright(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        
        g.setColor(0xFFFFFF);
        g.drawString("版权声明", GameContext.screenWidth >> 1, 10, 17);
        
        String copyrightText = "您正在使用的应用程序由星河游戏工作室开发，并拥有其全部知识产权和版权。"
                + "此应用程序为演示版本，只提供于合作伙伴演示使用，任何未经本公司授权的传播和使用行为，本公司都将追究其相关的法律责任。";
        
        if (game.textBox.isEmpty()) {
            // The page height is rounded down to a multiple of 25, e.g. a 320-pixel screen gives
            // (270 / 25) * 25 = 250.
            game.textBox.setText(copyrightText, GameContext.screenWidth - 20, 
                    ((GameContext.screenHeight - 50) / 25) * 25, false, 0, 0xFFFFFF);
        }
        
        // Drawn at x 10 to match the 20-pixel width reduction above, below the 10-pixel title.
        game.textBox.paint(g, 10, 30);
        
        if (game.textBox.pageCount() > 1) {
            String pageInfo = game.textBox.currentPage() + " / " + game.textBox.pageCount();
            g.drawString(pageInfo, GameContext.screenWidth / 2, GameContext.screenHeight - 25, 17);
        }
        
        GameContext.drawSoftKeys(g, (byte) 2, (byte) 3, 0xFFFFFF);
    }

    /**
     * Key handling for STATE_COPYRIGHT. Up/down page through the text (1 and 6 match the Canvas UP
     * and DOWN game actions). Confirm returns to STATE_TITLE with the text box reset, and -7 calls
     * midlet.exit().
     */
    public void handleCopyrightKey(int key) {
        if (key == '2' || key == 1) {
            game.textBox.previousPage();
        } else if (key == '8' || key == 6) {
            game.textBox.nextPage();
        } else if (key == -6 || key == 8 || key == '5') {
            state = STATE_TITLE;
            game.textBox.reset();
        } else if (key == -7) {
            midlet.exit();
        }
    }
}
