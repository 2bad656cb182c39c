/*
 * Runs a pair-matching tile game on a full-screen canvas, where a worker thread calls update and
 * then repaints about every 150 ms, and update advances a state machine held in state. Key presses
 * move a wrapping cursor and pick two tiles. tryConnect accepts the pair only when both have the
 * same kind and findPath finds a route of one to three straight segments through empty cells or
 * the empty border; isValidPath stores that route so it can be drawn. generateBoard fills a
 * centred tile area with pairs of kinds and retries until some pair connects, and after each
 * removal update reshuffles the board when no pair connects. Scores, the time bar and the midlet's
 * best score change as pairs go and levels end; generateBoard, tryConnect, selectFirst and
 * startSelection are synchronized on the canvas, the same monitor the run loop waits on.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the board, the game state and all drawing, and is its own Runnable so startThread can
 * drive it from a separate thread.
 */
class PuzzleCanvas extends FullCanvas implements Runnable {
    /**
     * Size of the tile area in cells for each level. Widths 6, 8 and 10 combine with heights 4, 5
     * and 6 into nine levels, and every product is even, so the cells can be filled with whole
     * pairs.
     */
    private final int[] levelWidths = new int[]{6, 6, 6, 8, 8, 8, 10, 10, 10};
    private final int[] levelHeights = new int[]{4, 5, 6, 4, 5, 6, 4, 5, 6};
    /**
     * Time per level counted in update frames. run spaces frames about 150 ms apart, so level 0's
     * 600 frames last roughly 90 seconds.
     */
    private final int[] timeLimits = new int[]{600, 600, 550, 550, 550, 500, 450, 400, 400};
    /**
     * Copied into maxMoves by generateBoard.
     */
    private final int[] levelMoves = new int[]{4, 3, 2, 4, 3, 2, 4, 3, 2};
    /**
     * Frames added to timeLeft for each matched pair; tryConnect caps the result at timeMax.
     */
    private final int[] timeBonuses = new int[]{30, 20, 20, 30, 20, 20, 30, 20, 20};
    /**
     * When level + 1 reaches this count, a cleared board leads to state 8 instead of state 6.
     */
    public int levelCount = 9;

    private final GameMIDlet midlet;
    /**
     * Read by update, paint and keyPressed: 2 is the level-0 intro with the clock stopped, 4 is
     * play, 1 is pick feedback, 5 is time up, 6 is level cleared and 8 is all levels cleared; 7
     * shows the no-more-moves message and then rebuilds the same level.
     */
    public int state;
    /**
     * Indexed [col][row], with null for an empty cell. At 12x8 the grid leaves at least a one-cell
     * empty border around even the largest 10x6 tile area, and findPath routes through that
     * border.
     */
    public Tile[][] grid = new Tile[12][8];
    /**
     * Every tile still on the board. It must stay in step with grid: placeTile adds to both, and
     * the removal in update and shuffleTiles change both together.
     */
    public Vector tiles = new Vector();
    /**
     * Copies of each of the 28 kinds still to be placed while generateBoard fills the board.
     */
    public int[] tileCounts = new int[28];
    /**
     * Indexed by tile kind 0 to 27; loadImages fills it from four sprite sheets.
     */
    public Image[] tileImages;
    public Image cellImage;
    public Image selectedImage;
    public Image selectingImage;
    public Image emptyImage;
    public Image[] bubbleImages;
    public Image timeBarImage;
    public Image[] timeImages;
    public Image background;
    public Image numberBase;
    public Image[] numberImages;
    public int level;
    /**
     * Cursor cell. keyPressed keeps it inside firstCol..lastCol and firstRow..lastRow.
     */
    public int cursorCol;
    public int cursorRow;
    /**
     * Inclusive bounds of the tile area inside grid, centred by generateBoard.
     */
    public int firstCol;
    public int lastCol;
    public int firstRow;
    public int lastRow;
    public int combo;
    /**
     * Selection phase: 0 means nothing is picked, 1 means the first tile is picked, 2 is a matched
     * pair waiting for removal, 3 is a refused second pick and -1 is a first pick on an empty
     * cell. Value 4 is drawn like 2, but update only clears it and removes no tiles.
     */
    public int pickMode;
    /**
     * First picked cell. clearSelection sets it to -1 so that paint matches no cell.
     */
    public int selCol;
    public int selRow;
    public int selectedKind;
    /**
     * Second picked cell, taken from the cursor by tryConnect.
     */
    public int pairCol;
    public int pairRow;
    public int pairKind;
    /**
     * Frames left on the clock, drawn as a bar of up to 16 segments.
     */
    public int timeLeft;
    public int timeMax;
    public int maxMoves;
    /**
     * Counts 0 to 9 during the intro and drives the blinking prompt.
     */
    public int animFrame;
    /**
     * Countdown in frames before the end-of-level and game-over states act.
     */
    public int timer;
    /**
     * Frames of pick feedback left in state 1 before update applies the pick.
     */
    public int pickDelay;
    /**
     * The state that a refused pick returns to, so that it leaves the level-0 intro running.
     */
    private int returnState;
    /**
     * The run loop continues only while this field holds its own thread, so replacing or clearing
     * the field stops the loop. It is volatile so that thread sees the change.
     */
    private volatile Thread thread;
    private boolean running = true;
    /**
     * Cycles 0 to 5 and makes the tile under the cursor blink.
     */
    public int frame = 0;
    /**
     * Set by updateScore; it decides between the submit screen and the title when the game ends.
     */
    private boolean needSubmit;
    /**
     * Last route accepted by isValidPath, as grid cells. The arrays are the route arrays of that
     * findPath call, held by reference; drawPath and drawSelection read them.
     */
    int pathLength;
    int[] pathCols = new int[4];
    int[] pathRows = new int[4];

    int width;
    int height;
    int titleOffset;
    int spacing;
    int margin;
    /**
     * Tile image size in pixels, also used as the frame size when slicing the tile sheets. A
     * cell's pitch is 4 pixels larger in each direction.
     */
    int cellWidth;
    int cellHeight;
    /**
     * Translation applied while the board is drawn.
     */
    int gridOffsetX;
    int gridOffsetY;
    int padding;

    /**
     * Points the next match earns. It is reset to 100 after each match and lowered by 1 each play
     * frame, so a pair found 40 frames after the previous one earns 60.
     */
    int pairBonus;
    /**
     * levelScore is earned on the current board. updateScore adds it to totalScore when a level
     * ends, and the play screen shows their sum.
     */
    int levelScore;
    int totalScore;
    /**
     * Frames left to show the "+bonusValue" message over the board.
     */
    int bonusFlash;
    int bonusValue;

    public PuzzleCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        this.thread = null;
        // initLayout must run before loadImages, because the tile sheets are sliced with cellWidth
        // and cellHeight.
        this.initLayout();
        this.loadImages();
    }

    private void loadImages() {
        background = ImageUtils.loadImage("/bg.png");
        numberBase = ImageUtils.loadImage("/numberbase.png");
        // Ten digit frames, which ImageUtils.drawDigits uses for the score.
        numberImages = ImageUtils.loadImageFrames("/numbers.png", 3, 5, 10);
        cellImage = ImageUtils.loadImage("/mj01.png");
        selectingImage = ImageUtils.loadImage("/selecting.png");
        emptyImage = ImageUtils.loadImage("/empty.png");
        selectedImage = ImageUtils.loadImage("/selected.png");
        bubbleImages = new Image[2];
        bubbleImages[0] = ImageUtils.loadImage("/bubble1.png");
        bubbleImages[1] = ImageUtils.loadImage("/bubble2.png");

        timeBarImage = ImageUtils.loadImage("/timebar.png");
        timeImages = new Image[3];
        timeImages[0] = ImageUtils.loadImage("/time_green.png");
        timeImages[1] = ImageUtils.loadImage("/time_yellow.png");
        timeImages[2] = ImageUtils.loadImage("/time_red.png");

        // The sheets hold 8, 7, 8 and 5 frames, copied in turn to indexes 0-7, 8-14, 15-22 and
        // 23-27, so a tile's kind is its image index.
        tileImages = new Image[28];
        Image[] tmpImages = ImageUtils.loadImageFrames("/top1.png", this.cellWidth, this.cellHeight, 8);

        for(int i = 0; i < 8; ++i) {
            tileImages[i] = tmpImages[i];
        }

        tmpImages = ImageUtils.loadImageFrames("/top2.png", this.cellWidth, this.cellHeight, 7);

        for(int i = 0; i < 7; ++i) {
            tileImages[i + 8] = tmpImages[i];
        }

        tmpImages = ImageUtils.loadImageFrames("/top3.png", this.cellWidth, this.cellHeight, 8);

        for(int i = 0; i < 8; ++i) {
            tileImages[i + 15] = tmpImages[i];
        }

        tmpImages = ImageUtils.loadImageFrames("/top4.png", this.cellWidth, this.cellHeight, 5);

        for(int i = 0; i < 5; ++i) {
            tileImages[i + 23] = tmpImages[i];
        }
    }

    /**
     * Starts a new game at levelIndex. totalScore is reset only here, so it carries across the
     * generateBoard calls made each time a level is cleared.
     */
    public void startLevel(int levelIndex) {
        this.combo = 0;
        this.totalScore = 0;
        this.generateBoard(levelIndex);
        this.running = true;
        this.startThread();
    }

    /**
     * Restarts the run loop without touching the board, after pauseThread or stopThread has
     * cleared the thread field.
     */
    public void resume() {
        this.running = true;
        this.startThread();
    }

    public synchronized void generateBoard(int levelIndex) {
        // Resets the per-level values. The cursor starts at column 5, row 4, which lies inside the
        // tile area at every level size.
        this.level = levelIndex;
        this.maxMoves = this.levelMoves[this.level];
        this.timeMax = this.timeLimits[this.level];
        this.timer = 6;
        this.timeLeft = this.timeMax;
        this.pickMode = 0;
        this.cursorCol = 5;
        this.cursorRow = 4;
        this.tiles.removeAllElements();
        this.combo = 0;
        this.levelScore = 0;
        this.pairBonus = 100;

        // Rebuilds the whole board until it has tiles and at least one pair can be connected, so
        // play never starts with no possible move.
        while(this.tiles.size() <= 0 || !this.hasMatchingPair()) {
            this.tiles.removeAllElements();

            // 28 kinds with two copies each give 56 tiles to start from.
            for(int kind = 0; kind < 28; ++kind) {
                this.tileCounts[kind] = 2;
            }

            // A positive empty is the number of kinds to drop, and a negative one is the number of
            // extra pairs to add, so the tile count matches the area. For 6x4, 28 - 12 = 16 kinds
            // are dropped, leaving 24 tiles. For 10x6, 28 - 30 = -2, so two random kinds each get
            // another pair, giving 60.
            int empty = 28 - this.levelHeights[this.level] * this.levelWidths[this.level] / 2;
            int index;
            int total;
            if (empty > 0) {
                // Drops whole kinds, choosing only kinds that have not been dropped yet.
                while(empty > 0) {
                    index = Math.abs(ImageUtils.random.nextInt() % 28);
                    if (this.tileCounts[index] > 0) {
                        this.tileCounts[index] = 0;
                        --empty;
                    }
                }
            } else {
                // The same kind may be chosen twice here, which gives it six copies.
                while(empty < 0) {
                    index = Math.abs(ImageUtils.random.nextInt() % 28);
                    if (this.tileCounts[index] > 0) {
                        this.tileCounts[index] += 2;
                        ++empty;
                    }
                }
            }

            // The counts now add up to width times height, the number of cells to fill; the total
            // is only printed.
            total = 0;

            for(index = 0; index < 28; ++index) {
                total += this.tileCounts[index];
            }

            System.out.println(total);

            // Clears the whole grid, border included, before the new tiles go in.
            for(int col = 0; col < 12; ++col) {
                for(int row = 0; row < 8; ++row) {
                    this.grid[col][row] = null;
                }
            }

            // Centres the area in the 10x6 region that starts at column 1, row 1. Width 6 gives
            // columns 3 to 8; height 5 gives rows 1 to 5, because (6 - 5) / 2 rounds down to 0.
            this.firstCol = 1 + (10 - this.levelWidths[this.level]) / 2;
            this.lastCol = this.firstCol + this.levelWidths[this.level] - 1;
            this.firstRow = 1 + (6 - this.levelHeights[this.level]) / 2;
            this.lastRow = this.firstRow + this.levelHeights[this.level] - 1;
            System.out.println(this.firstRow + "," + this.lastRow);

            // Fills every cell of the area. Because the counts add up to the cell count,
            // randomTileType always finds a kind here.
            for(int x = this.firstCol; x <= this.lastCol; ++x) {
                for(int y = this.firstRow; y <= this.lastRow; ++y) {
                    this.placeTile(x, y, this.randomTileType());
                }
            }

            System.out.println(this.tiles.size());
        }

        // Level 0 starts in the intro state, where the clock stands still until the first match;
        // other levels go straight to play.
        if (this.level == 0) {
            this.state = 2;
        } else {
            this.state = 4;
        }

    }

    /**
     * Picks a random starting kind and scans forward, wrapping after 27, to the first kind with
     * copies left, then takes one copy. It returns -1 once a full lap finds none. Example:
     * starting at 26 with kinds 26 and 27 used up returns kind 0 after wrapping.
     */
    public synchronized int randomTileType() {
        int index = Math.abs(ImageUtils.random.nextInt()) % 28;
        int start = index;
        int result = -1;

        boolean wrapped = false;
        boolean done = false;
        while(!done) {
            if (this.tileCounts[index] > 0) {
                --this.tileCounts[index];
                done = true;
                result = index;
                continue;
            }

            if (++index >= 28) {
                index = 0;
                wrapped = true;
            }

            // After the wrap, reaching the starting index again means every kind has been checked.
            if (index >= start && wrapped) {
                result = -1;
                done = true;
            }
        }

        return result;
    }

    /**
     * Registers the new tile in both tiles and grid.
     */
    public synchronized void placeTile(int col, int row, int type) {
        Tile tile = new Tile(type, col, row);
        this.tiles.addElement(tile);
        this.grid[col][row] = tile;
    }

    /**
     * Advances the state machine by one frame; run calls it once per loop, before repainting.
     */
    public void update() {
        // The bonus message fades in every state.
        if(bonusFlash > 0) {
            --bonusFlash;
        }
        if (state == 4) {
            // The clock runs only in state 4. Once timeLeft is down to 1, play ends in state 5
            // with a 6-frame countdown, and the level score is added to the total.
            if (this.timeLeft > 1) {
                --this.timeLeft;
                // Each play frame lowers the next match's bonus, but never below 0.
                this.pairBonus = Math.max(0, this.pairBonus - 1);
            } else {
                this.timer = 6;
                this.state = 5;
                this.updateScore();
            }

            this.frame = (this.frame + 1) % 6;
        } else if (this.state == 2) {
            this.frame = (this.frame + 1) % 6;
            // The intro prompt is drawn while animFrame is above 4, which is half of each 10-frame
            // cycle.
            this.animFrame = (this.animFrame + 1) % 10;
        } else if (this.state == 1) {
            // Waits out pickDelay before applying the pick. With pickDelay 3, a matched pair is
            // removed on the fourth update.
            if (this.pickDelay > 0) {
                --this.pickDelay;
            } else if (this.pickMode != 3 && this.pickMode != -1) {
                if (this.pickMode == 2) {
                    // Removal from the list uses the grid references, so it must come before those
                    // cells are set to null.
                    this.tiles.removeElement(this.grid[this.selCol][this.selRow]);
                    this.tiles.removeElement(this.grid[this.pairCol][this.pairRow]);
                    this.grid[this.selCol][this.selRow] = null;
                    this.grid[this.pairCol][this.pairRow] = null;
                    this.clearSelection();
                    this.state = 4;
                    this.pickMode = 0;
                    // The board is cleared: after a 6-frame countdown the game goes to the next
                    // level, or to the all-passed state after the last level.
                    if (this.tiles.size() == 0) {
                        this.vibrate();
                        this.timer = 6;
                        if(this.level + 1 >= this.levelCount) {
                            this.state = 8;
                        } else {
                            this.state = 6;
                        }
                        this.updateScore();
                    } else if (!this.hasMatchingPair()) {
                        this.vibrate();

                        do {
                            this.shuffleTiles();
                        } while(!this.hasMatchingPair());

                        return;
                    }
                } else if (this.pickMode == 4) {
                    this.clearSelection();
                    this.pickMode = 0;
                    this.state = 4;
                }
            } else {
                this.clearSelection();
                // pickMode goes back to 0, so after a refused second pick the first tile must be
                // picked again.
                this.pickMode = 0;
                this.state = this.returnState;
            }
        } else if (this.state == 7) {
            // Counts timer down to -1, then rebuilds the current level, which sets state 2 or 4
            // again.
            if (this.timer >= 0) {
                --this.timer;
            } else {
                this.generateBoard(this.level);
            }
        } else if (this.state == 5) {
            // timer runs from 6 down to -1 over seven frames. On the eighth frame the loop stops
            // and the game goes to the submit screen if updateScore set needSubmit, otherwise to
            // the title.
            if (this.timer >= 0) {
                --this.timer;
            } else {
                // Clearing the thread field makes run exit after this frame's repaint.
                this.pauseThread();
                if(this.midlet.soundEnabled) {
                    this.midlet.feedbackPlayer.resume();
                    this.midlet.feedbackPlayer.playFirstSound();
                }
                if(needSubmit) {
                    midlet.showSubmitScreen();
                } else {
                    midlet.returnToTitle();
                }
            }
        } else if (this.state == 6) {
            // After the countdown, the next level is built with the total score kept.
            if (this.timer >= 0) {
                --this.timer;
            } else if(this.level + 1 >= this.levelCount) {
                this.generateBoard(0);
            } else {
                this.generateBoard(this.level + 1);
            }
        } else if (this.state == 8) {
            // Same ending as state 5, reached when every level has been cleared.
            if (this.timer >= 0) {
                --this.timer;
            } else {
                this.pauseThread();
                if(this.midlet.soundEnabled) {
                    this.midlet.feedbackPlayer.resume();
                    this.midlet.feedbackPlayer.playFirstSound();
                }
                if(needSubmit) {
                    midlet.showSubmitScreen();
                } else {
                    midlet.returnToTitle();
                }
            }
        }

    }

    private void initLayout() {
        // Only the 128x128 layout is active.
        if(0 == 0) {
            width = 128;
            height = 128;
            titleOffset = 13;
            spacing = 5;
            margin = 4;

            // With 4 added by paint, these give a cell pitch of 11 by 16 pixels.
            cellWidth = 7;
            cellHeight = 12;
            // Shifts the board up and left. paint adds one row pitch to every y, so row r sits at
            // (r + 1) * 16 - 23 pixels, which puts row 1 at 9.
            gridOffsetX = -4;
            gridOffsetY = -23;
            padding = 10;
        } else {
            width = 176;
            height = 208;

            titleOffset = 17;
            spacing = 3;
            margin = 4;

            cellWidth = 11;
            cellHeight = 15;
            gridOffsetX = 18;
            gridOffsetY = 26;
            padding = 10;
        }
    }

    /**
     * Adds levelScore to totalScore and compares the result with the midlet's best. A new best is
     * saved and sets needSubmit; an equal, non-zero total also sets it; anything lower clears it.
     * Example: with a best of 500, a total of 500 sets needSubmit without saving. The score
     * screens drawn afterwards show a total that already includes this level.
     */
    private void updateScore() { 
        this.totalScore += this.levelScore;
        if(this.totalScore > this.midlet.score) {
            this.midlet.score = this.totalScore;
            this.midlet.saveSettings();
            this.needSubmit = true;
            System.out.println("needSubmit = true");
        } else if(this.totalScore == this.midlet.score && this.totalScore > 0) {
            this.needSubmit = true;
            System.out.println("needSubmit = true");
        } else {
            this.needSubmit = false;
            System.out.println("needSubmit = false");
        }
    }

    public void paint(Graphics g) {
        // States other than 1, 2 and 4 draw only a centred message and, except for state 7, the
        // scores, then return without drawing the background or board.
        if (this.state != 4 && this.state != 1) {
            if(this.state != 2)
            {
                if (this.state == 7) {
                    this.drawMessage(GameMIDlet.strNoMoreMove[0], g);
                } else if (this.state == 5) {
                    this.drawMessage(GameMIDlet.strGameOver[0], g);
                    this.drawScore(g);
                } else if (this.state == 6) {
                    drawMessage(GameMIDlet.strNextLevel[0], g);
                    this.drawScore(g);
                } else if (this.state == 8) {
                    this.drawMessage(GameMIDlet.strAllPassed[0], g);
                    this.drawScore(g);
                }
                return;
            }
        }

        g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(this.state != 2)
        {
            g.drawImage(this.timeBarImage, this.width / 2, this.height - 4, Graphics.BOTTOM | Graphics.HCENTER);
            // Bar length in 16 segments, rounded down: timeLeft 300 of 600 gives 8.
            int segments = 16 * this.timeLeft / this.timeMax;

            for(int segment = 0; segment < segments; ++segment) {
                // Segments run right to left from x 112 in 5-pixel steps. The first five are red,
                // the next five yellow and the rest green, so as the bar shortens from the left
                // only red remains.
                int segmentX = 107 - segment * 5 + 5;
                if (segment < 5) {
                    g.drawImage(this.timeImages[2], segmentX, this.height - 10, Graphics.TOP | Graphics.LEFT);
                } else if (segment < 10) {
                    g.drawImage(this.timeImages[1], segmentX, this.height - 10, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.timeImages[0], segmentX, this.height - 10, Graphics.TOP | Graphics.LEFT);
                }
            }

            g.drawImage(this.numberBase, 20, this.height - 5, Graphics.BOTTOM | Graphics.HCENTER);
            // Shows the running total: the banked score plus the current level's score.
            ImageUtils.drawDigits(this.levelScore + this.totalScore, 10, this.height - 10, this.numberImages, g, 5);
        } else {
            // The intro prompt blinks. A black copy drawn one pixel down and right, under the
            // white text, acts as a shadow.
            if(this.animFrame > 4) {
                g.setFont(ImageUtils.defaultFont);
                g.setColor(0x000000);
                g.drawString(GameMIDlet.strPressFive1[0], this.width / 2 + 1, this.height - 4 + 1 - 15, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString(GameMIDlet.strPressFive2[0], this.width / 2 + 1, this.height - 4 + 1, Graphics.BOTTOM | Graphics.HCENTER);
                g.setColor(0xFFFFFF);
                g.drawString(GameMIDlet.strPressFive1[0], this.width / 2, this.height - 4 - 15, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString(GameMIDlet.strPressFive2[0], this.width / 2, this.height - 4, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // The board is drawn in translated coordinates, and the translation is undone at the end
        // of paint.
        g.translate(gridOffsetX, gridOffsetY);

        for(int col = 0; col < 12; ++col) {
            for(int row = 0; row < 8; ++row) {
                if (this.grid[col][row] != null) {
                    int x = col * (this.cellWidth + 4);
                    // Row r is drawn one pitch lower, at (r + 1) pitches. With cellWidth 7 and
                    // cellHeight 12, column 3, row 2 lands at 33, 48 before translation.
                    int y = (row + 1) * (this.cellHeight + 4);
                    g.drawImage(this.cellImage, x, y, Graphics.TOP | Graphics.LEFT);
                    this.drawTile(x, y, this.grid[col][row].kind, g);
                    // Each cell gets at most one overlay, in this order of priority: the second
                    // pick, then the first pick, then the cursor.
                    if (this.pairRow == row && this.pairCol == col) {
                        this.drawHighlight(g);
                    } else if (this.selRow == row && this.selCol == col) {
                        this.drawSelection(g);
                    } else if (this.cursorRow == row && this.cursorCol == col) {
                        this.drawCursor(g);
                    }
                } else if (this.cursorRow == row && this.cursorCol == col) {
                    this.drawCursor(g);
                }
            }
        }
        drawPath(g);
        if(bonusFlash > 0) {
            drawMessage("+" + bonusValue, g);
        }

        g.translate(-gridOffsetX, -gridOffsetY);
    }

    /**
     * Both lines sit at fixed offsets below the screen centre, under the message that drawMessage
     * places just above it.
     */
    private void drawScore(Graphics g) {
        g.setFont(ImageUtils.defaultFont);
        g.setColor(0xFFFFFF);
        // Four white copies offset by one pixel, then black on top, give an outlined text.
        g.drawString(GameMIDlet.strLevelScore[0] + this.levelScore, this.width / 2 + 1, this.height / 2 + 20, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(GameMIDlet.strLevelScore[0] + this.levelScore, this.width / 2 - 1, this.height / 2 + 20, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(GameMIDlet.strLevelScore[0] + this.levelScore, this.width / 2, this.height / 2 + 20 + 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(GameMIDlet.strLevelScore[0] + this.levelScore, this.width / 2, this.height / 2 + 20 - 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0x000000);
        g.drawString(GameMIDlet.strLevelScore[0] + this.levelScore, this.width / 2, this.height / 2 + 20, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString(GameMIDlet.strTotalScore[0] + this.totalScore, this.width / 2 + 1, this.height / 2 + 40, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(GameMIDlet.strTotalScore[0] + this.totalScore, this.width / 2 - 1, this.height / 2 + 40, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(GameMIDlet.strTotalScore[0] + this.totalScore, this.width / 2, this.height / 2 + 40 + 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(GameMIDlet.strTotalScore[0] + this.totalScore, this.width / 2, this.height / 2 + 40 - 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0x000000);
        g.drawString(GameMIDlet.strTotalScore[0] + this.totalScore, this.width / 2, this.height / 2 + 40, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Draws the stored route as 2-pixel red lines between cell centres. A centre is the cell's
     * pitch origin plus cellWidth / 2 + 2, which is 5 pixels with cellWidth 7 and matches the
     * 2-pixel tile inset. The route is drawn only while a match is displayed.
     */
    private void drawPath(Graphics g) {
        if(pickMode == 2 || pickMode == 4) {
            int prevX, prevY, curX, curY;
            g.setColor(0xFF0000);
            for(int i = 1; i < pathLength; i++) {
                prevX = pathCols[i - 1] * (cellWidth + 4) + cellWidth / 2 + 2;
                prevY = (pathRows[i - 1] + 1) * (cellHeight + 4) + cellHeight / 2 + 2;
                curX = pathCols[i] * (cellWidth + 4) + cellWidth / 2 + 2;
                curY = (pathRows[i] + 1) * (cellHeight + 4) + cellHeight / 2 + 2;
                // Each segment is straight. Its ends are ordered low to high, and a second line
                // one pixel across the segment makes it thicker.
                if(prevX == curX) {
                    int x1, y1, x2, y2;
                    if(prevY < curY) {
                        x1 = prevX;
                        y1 = prevY;
                        x2 = curX;
                        y2 = curY;
                    } else {
                        x1 = curX;
                        y1 = curY;
                        x2 = prevX;
                        y2 = prevY;
                    }
                    g.drawLine(x1, y1, x2, y2);
                    g.drawLine(x1 + 1, y1, x2 + 1, y2);
                } else if(prevY == curY) {
                    int x1, y1, x2, y2;
                    if(prevX < curX) {
                        x1 = prevX;
                        y1 = prevY;
                        x2 = curX;
                        y2 = curY;
                    } else {
                        x1 = curX;
                        y1 = curY;
                        x2 = prevX;
                        y2 = prevY;
                    }
                    g.drawLine(x1, y1, x2, y2);
                    g.drawLine(x1, y1 + 1, x2, y2 + 1);
                } else {
                    System.out.println("DrawLine Error");
                }
            }
        }
    }

    /**
     * The tile sits 2 pixels inside the cell frame, leaving the 4-pixel pitch margin around it.
     */
    private void drawTile(int x, int y, int kind, Graphics g) {
        g.drawImage(this.tileImages[kind], x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Uses the same outline drawing as drawScore, but with the small font and a bottom edge 4
     * pixels above the screen centre.
     */
    private void drawMessage(String msg, Graphics g) {
        g.setFont(ImageUtils.smallFont);

        g.setColor(0xFFFFFF);
        g.drawString(msg, this.width / 2 + 1, this.height / 2 - 4, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(msg, this.width / 2 - 1, this.height / 2 - 4, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(msg, this.width / 2, this.height / 2 - 4 + 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(msg, this.width / 2, this.height / 2 - 4 - 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0x000000);
        g.drawString(msg, this.width / 2, this.height / 2 - 4, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * On a tile, the tile is drawn over the selecting frame only while frame is 3 to 5, so it
     * blinks at half the 6-frame cycle. On an empty cell, the empty frame is drawn instead.
     */
    private void drawCursor(Graphics g) {
        int baseX = this.cursorCol * (this.cellWidth + 4);
        int baseY = (this.cursorRow + 1) * (this.cellHeight + 4);
        if (this.grid[this.cursorCol][this.cursorRow] != null) {
            g.drawImage(this.selectingImage, baseX, baseY, Graphics.TOP | Graphics.LEFT);
            if (this.frame > 2) {
                this.drawTile(baseX, baseY, this.grid[this.cursorCol][this.cursorRow].kind, g);
            }
        } else {
            g.drawImage(this.emptyImage, baseX, baseY, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * pickMode 1 marks the picked tile. Modes 2 and 4 draw the route again and show a bubble; 3
     * and -1 fill the cell black. paint calls this only for occupied cells.
     */
    private void drawSelection(Graphics g) {
        int baseX = this.selCol * (this.cellWidth + 4);
        int baseY = (this.selRow + 1) * (this.cellHeight + 4);
        if(pickMode == 1) {
            g.drawImage(this.selectedImage, baseX, baseY, Graphics.TOP | Graphics.LEFT);
            this.drawTile(baseX, baseY, this.grid[this.selCol][this.selRow].kind, g);
        } else {
            if (pickMode == 2 || pickMode == 4) { 
                g.setColor(0xFF0000);
                for(int i = 1; i < pathLength; i++) {
                    g.drawLine(pathCols[i -1 ] * (cellWidth + 4) + cellWidth/2 + 2, (pathRows[i - 1] + 1) * (cellHeight + 4) + cellHeight/2 + 2,
                        pathCols[i] * (cellWidth + 4) + cellWidth/2 + 2, (pathRows[i] + 1) * (cellHeight + 4) + cellHeight/2 + 2);
                }
                // The bubble switches image when pickDelay drops below 2, so each match shows both
                // frames.
                if(this.pickDelay >= 2) {
                    g.drawImage(this.bubbleImages[1], baseX + cellWidth / 2 + 2, baseY + cellHeight / 2 + 2, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(this.bubbleImages[0], baseX + cellWidth / 2 + 2, baseY + cellHeight / 2 + 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                g.setColor(0xFFFF00);
            } else {
                if (pickMode == 3 || pickMode == -1) {
                    g.setColor(0x000000);
                    g.fillRect(baseX, baseY, cellWidth + 4, cellHeight + 4);
                }
            }
        }
    }

    /**
     * A match shows a bubble on the second cell, and a refused pick (3) fills it with a dark
     * colour.
     */
    private void drawHighlight(Graphics g) {
        int baseX = this.pairCol * (this.cellWidth + 4);
        int baseY = (this.pairRow + 1) * (this.cellHeight + 4);
        if (pickMode == 2 || pickMode == 4) {
            if(this.pickDelay >= 2) {
                g.drawImage(this.bubbleImages[1], baseX + cellWidth / 2 + 2, baseY + cellHeight / 2 + 2, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.drawImage(this.bubbleImages[0], baseX + cellWidth / 2 + 2, baseY + cellHeight / 2 + 2, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            if (pickMode == 3) {
                g.setColor(80, 50, 50);
                g.fillRect(baseX, baseY, cellWidth + 4, cellHeight + 4);
            }
        }
    }

    /**
     * Enters state 1, keeping the state to return to, and sets how long the feedback lasts: 3
     * frames for a match so the path and bubbles stay visible, otherwise 1.
     */
    public synchronized void startSelection() {
        // Any exception thrown inside is swallowed, and by then state has already moved to 1.
        try {
            this.returnState = this.state;
            this.state = 1;
            if(pickMode == 2 || pickMode == 4) {
                if(midlet.soundEnabled) {
                    midlet.feedbackPlayer.playSecondSound();
                }
                pickDelay =  3;
            } else if(pickMode == 3) {
                if(midlet.soundEnabled) {
                    midlet.feedbackPlayer.playThirdSound();
                }
                pickDelay = 1;
            } else if (this.pickMode == -1) { 
                this.pickDelay = 1;
            } else {
                pickDelay = 1;
            }
        } catch(Exception e) {
        }

    }

    /**
     * -1 matches no grid cell, so paint draws neither the selection overlay nor the pair overlay.
     */
    private void clearSelection() {
        this.selCol = -1;
        this.selRow = -1;
        this.pairCol = -1;
        this.pairRow = -1;
    }

    /**
     * Tries each unordered pair of remaining tiles once and stops at the first pair with equal
     * kinds and a route. An empty board returns false. As a side effect, findPath stores the route
     * it found in pathCols and pathRows. The cost grows with the square of the tile count.
     */
    public boolean hasMatchingPair() {
        Tile t1 = null;
        Tile t2 = null;

        for(int i = 0; i < this.tiles.size(); ++i) {
            t1 = (Tile)this.tiles.elementAt(i);
            if (this.hasTile(t1.col, t1.row)) {
                for(int j = i + 1; j < this.tiles.size(); ++j) {
                    t2 = (Tile)this.tiles.elementAt(j);
                    if (this.hasTile(t2.col, t2.row) && this.sameKind(t1.kind, t2.kind) && this.findPath(t1.col, t1.row, t2.col, t2.row)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean sameKind(int kind1, int kind2) {
        return kind1 == kind2;
    }

    /**
     * Checks only the cells strictly between fromRow and toRow, so neighbouring rows always pass
     * and the endpoints are never checked. fromRow must not exceed toRow, or the method returns
     * false.
     */
    private boolean canPassVertical(int col, int fromRow, int toRow) {
        if (fromRow > toRow) {
            System.out.println("canPassY error :" + fromRow + ">" + toRow);
            return false;
        } else {
            for(int y = fromRow + 1; y < toRow; ++y) {
                if (grid[col][y] != null) return false;
            }

            return true;
        }
    }

    /**
     * Same rule as canPassVertical, applied along a row.
     */
    private boolean canPassHorizontal(int row, int fromCol, int toCol) {
        if (fromCol > toCol) {
            System.out.println("canPassX error :" + fromCol + ">" + toCol);
            return false;
        } else {
            for(int x = fromCol + 1; x < toCol; ++x) {
                if (grid[x][row] != null) return false;
            }

            return true;
        }
    }

    private boolean isValidPath(int pointCount, int[] routeCols, int[] routeRows) {
        // Checks every segment of the route against occupied cells; a valid
        // route is kept as the path to draw.
        for(int i = 1; i < pointCount; ++i) {
            // The first and last points are the picked tiles and may be occupied, but every bend
            // point must be empty. Example: the route (3,2), (2,2), (2,5), (3,5) needs cells (2,2)
            // and (2,5) empty, plus (2,3) and (2,4) between them.
            if(i - 1 > 0 && grid[routeCols[i - 1]][routeRows[i - 1]] != null) {
                return false;
            }
            if(i < pointCount - 1 && grid[routeCols[i]][routeRows[i]] != null) {
                return false;
            }
            // Orders each straight segment low to high before checking the cells between its ends.
            if(routeCols[i - 1] == routeCols[i]) {
                if(routeRows[i - 1] < routeRows[i]) {
                    if(!canPassVertical(routeCols[i - 1], routeRows[i - 1], routeRows[i])) {
                        return false;
                    }
                } else if(!canPassVertical(routeCols[i - 1], routeRows[i], routeRows[i - 1])) {
                    return false;
                }
            } else if(routeRows[i - 1] == routeRows[i]) {
                if(routeCols[i - 1] < routeCols[i]) {
                    if(!canPassHorizontal(routeRows[i - 1], routeCols[i - 1], routeCols[i])) {
                        return false;
                    }
                } else if(!canPassHorizontal(routeRows[i - 1], routeCols[i], routeCols[i - 1])) {
                    return false;
                }
            } else {
                System.out.println("Error : (" + routeCols[i + 1] + "," + routeCols[i] + "), (" + routeRows[i + 1] + "," + routeRows[i] + ")");
            }
        }

        // Keeps references to the caller's arrays. findPath creates new arrays on each call, so a
        // later failing search leaves the stored route as it was.
        pathLength = pointCount;
        pathCols = routeCols;
        pathRows = routeRows;
        return true;
    }

    /**
     * Returns whether two cells can be joined by one, two or three straight segments whose inner
     * cells are empty. The search stays within one cell around the tile area, and the first route
     * found is stored by isValidPath.
     */
    private boolean findPath(int x1, int y1, int x2, int y2) {
        // Routes may run through the empty border around the tile area.
        int[] routeCols = new int[4];
        int[] routeRows = new int[4];
        // The bounds reach one cell past the tile area. For the largest 10x6 area they are columns
        // 0 and 11 and rows 0 and 7, the edges of grid.
        int leftBound = firstCol - 1;
        int rightBound = lastCol + 1;
        int topBound = firstRow - 1;
        int bottomBound = lastRow + 1;

        if (x1 == x2) {
            // Same column.
            int pointCount = 4;
            routeCols[0] = x1;
            routeRows[0] = y1;
            routeCols[3] = x2;
            routeRows[3] = y2;

            // Tries two-bend detours through a column to the left, scanning outward, then to the
            // right, and only then the direct vertical segment. So even neighbouring tiles get a
            // U-shaped route when one is open.
            for(int sideX = x1 - 1; sideX >= leftBound; sideX--) {
                routeCols[1] = sideX;
                routeRows[1] = y1;
                routeCols[2] = sideX;
                routeRows[2] = y2;
                if(isValidPath(pointCount, routeCols, routeRows)) {
                    System.out.println("Case 1a");
                    return true;
                }
            }

            for(int sideX = x1 + 1; sideX <= rightBound; sideX++) {
                routeCols[1] = sideX;
                routeRows[1] = y1;
                routeCols[2] = sideX;
                routeRows[2] = y2;
                if(isValidPath(pointCount, routeCols, routeRows)) {
                    System.out.println("Case 1b");
                    return true;
                }
            }

            pointCount = 2;
            routeCols[0] = x1;
            routeRows[0] = y1;
            routeCols[1] = x2;
            routeRows[1] = y2;
            if(isValidPath(pointCount, routeCols, routeRows)) {
                System.out.println("Case 1c");
                return true;
            }
            return false;
        }

        if (y1 == y2) {
            // Same row.
            int pointCount = 4;
            routeCols[0] = x1;
            routeRows[0] = y1;
            routeCols[3] = x2;
            routeRows[3] = y2;

            // Tries detours through a row above, scanning outward, then below, and last the direct
            // horizontal segment.
            for(int gapY = y1 - 1; gapY >= topBound; gapY--) {
                routeCols[1] = x1;
                routeRows[1] = gapY;
                routeCols[2] = x2;
                routeRows[2] = gapY;
                if(isValidPath(pointCount, routeCols, routeRows)) {
                    System.out.println("Case 2a");
                    return true;
                }
            }

            for(int gapY = y1 + 1; gapY <= bottomBound; gapY++) {
                routeCols[1] = x1;
                routeRows[1] = gapY;
                routeCols[2] = x2;
                routeRows[2] = gapY;
                if(isValidPath(pointCount, routeCols, routeRows)) {
                    System.out.println("Case 2b");
                    return true;
                }
            }

            pointCount = 2;
            routeCols[0] = x1;
            routeRows[0] = y1;
            routeCols[1] = x2;
            routeRows[1] = y2;
            if(isValidPath(pointCount, routeCols, routeRows)) {
                System.out.println("Case 2c");
                return true;
            }
            return false;
        }

        // Different column and row: order the pair by column, then try
        // one-bend routes followed by two-bend routes.
        int lowX;
        int lowY;
        int highX;
        int highY;
        // After ordering, lowX is always less than highX; equal columns and equal rows have
        // already returned.
        if(x1 < x2) {
            lowX = x1;
            lowY = y1;
            highX = x2;
            highY = y2;
        } else {
            lowX = x2;
            lowY = y2;
            highX = x1;
            highY = y1;
        }

        // Here the second tile is below and to the right of the first, since higher rows are drawn
        // lower on screen.
        if (lowY < highY) {
            //case 3a
            int pointCount = 3;
            // Tries one-bend routes through the bounding rectangle's two corners: first (highX,
            // lowY), then (lowX, highY).
            routeCols[0] = lowX;
            routeRows[0] = lowY;
            routeCols[1] = highX;
            routeRows[1] = lowY;
            routeCols[2] = highX;
            routeRows[2] = highY;

            if (isValidPath(pointCount, routeCols, routeRows)) {
                System.out.println("Case 3a");
                return true;
            }

            pointCount = 3;
            routeCols[0] = lowX;
            routeRows[0] = lowY;
            routeCols[1] = lowX;
            routeRows[1] = highY;
            routeCols[2] = highX;
            routeRows[2] = highY;
            if (isValidPath(pointCount, routeCols, routeRows)) {
                System.out.println("Case 3b");
                return true;
            }

            // Tries two-bend routes with a horizontal middle above both tiles, then below both,
            // then a vertical middle to the left and to the right, and last through the rows and
            // columns between the tiles. Example: tiles at (3,2) and (5,4) first try corners (5,2)
            // and (3,4), then rows 1 and above.
            pointCount = 4;
            routeCols[0] = lowX;
            routeRows[0] = lowY;
            routeCols[3] = highX;
            routeRows[3] = highY;

            int detour;
            for(detour = lowY - 1; detour >= topBound; detour--) {
                routeCols[1] = lowX;
                routeRows[1] = detour;
                routeCols[2] = highX;
                routeRows[2] = detour;
                if(isValidPath(pointCount, routeCols, routeRows)) {
                    System.out.println("Case 3c");
                    return true;
                }
            }

            for(detour = highY + 1; detour <= bottomBound; detour++) {
                routeCols[1] = lowX;
                routeRows[1] = detour;
                routeCols[2] = highX;
                routeRows[2] = detour;
                if(isValidPath(pointCount, routeCols, routeRows)) {
                    System.out.println("Case 3d");
                    return true;
                }
            }

            for(detour = lowX - 1; detour >= leftBound; detour--) {
                routeCols[1] = detour;
                routeRows[1] = lowY;
                routeCols[2] = detour;
                routeRows[2] = highY;
                if(isValidPath(pointCount, routeCols, routeRows)) {
                    System.out.println("Case 3e");
                    return true;
                }
            }

            for(detour = highX + 1; detour <= rightBound; detour++) {
                routeCols[1] = detour;
                routeRows[1] = lowY;
                routeCols[2] = detour;
                routeRows[2] = highY;
                if(isValidPath(pointCount, routeCols, routeRows)) {
                    System.out.println("Case 3f");
                    return true;
                }
            }

            for(detour = lowY + 1; detour < highY; detour++) {
                routeCols[1] = lowX;
                routeRows[1] = detour;
                routeCols[2] = highX;
                routeRows[2] = detour;
                if(isValidPath(pointCount, routeCols, routeRows)) {
                    System.out.println("Case 3g");
                    return true;
                }
            }

            for(detour = lowX + 1; detour < highX; detour++) {
                routeCols[1] = detour;
                routeRows[1] = lowY;
                routeCols[2] = detour;
                routeRows[2] = highY;
                if(isValidPath(pointCount, routeCols, routeRows)) {
                    System.out.println("Case 3h");
                    return true;
                }
            }

            return false;
        }

        //case 4a
        int pointCount = 3;
        routeCols[0] = lowX;
        routeRows[0] = lowY;
        routeCols[1] = highX;
        routeRows[1] = lowY;
        routeCols[2] = highX;
        routeRows[2] = highY;

        if (isValidPath(pointCount, routeCols, routeRows)) {
            System.out.println("Case 4a");
            return true;
        }

        pointCount = 3;
        routeCols[0] = lowX;
        routeRows[0] = lowY;
        routeCols[1] = lowX;
        routeRows[1] = highY;
        routeCols[2] = highX;
        routeRows[2] = highY;

        if (isValidPath(pointCount, routeCols, routeRows)) {
            System.out.println("Case 4b");
            return true;
        }

        pointCount = 4;
        routeCols[0] = lowX;
        routeRows[0] = lowY;
        routeCols[3] = highX;
        routeRows[3] = highY;

        int detour;
        for(detour = highY - 1; detour >= topBound; detour--) {
            routeCols[1] = lowX;
            routeRows[1] = detour;
            routeCols[2] = highX;
            routeRows[2] = detour;
            if(isValidPath(pointCount, routeCols, routeRows)) {
                System.out.println("Case 4c");
                return true;
            }
        }

        for(detour = lowY + 1; detour <= bottomBound; detour++) {
            routeCols[1] = lowX;
            routeRows[1] = detour;
            routeCols[2] = highX;
            routeRows[2] = detour;
            if(isValidPath(pointCount, routeCols, routeRows)) {
                System.out.println("Case 4d");
                return true;
            }
        }

        for(detour = lowX - 1; detour >= leftBound; detour--) {
            routeCols[1] = detour;
            routeRows[1] = lowY;
            routeCols[2] = detour;
            routeRows[2] = highY;
            if(isValidPath(pointCount, routeCols, routeRows)) {
                System.out.println("Case 4e");
                return true;
            }
        }

        for(detour = highX + 1; detour <= rightBound; detour++) {
            routeCols[1] = detour;
            routeRows[1] = lowY;
            routeCols[2] = detour;
            routeRows[2] = highY;
            if(isValidPath(pointCount, routeCols, routeRows)) {
                System.out.println("Case 4f");
                return true;
            }
        }

        for(detour = highY + 1; detour < lowY; detour++) {
            routeCols[1] = lowX;
            routeRows[1] = detour;
            routeCols[2] = highX;
            routeRows[2] = detour;
            if(isValidPath(pointCount, routeCols, routeRows)) {
                System.out.println("Case 4g");
                return true;
            }
        }

        for(detour = lowX + 1; detour < highX; detour++) {
            routeCols[1] = detour;
            routeRows[1] = lowY;
            routeCols[2] = detour;
            routeRows[2] = highY;
            if(isValidPath(pointCount, routeCols, routeRows)) {
                System.out.println("Case 4h");
                return true;
            }
        }

        return false;
    }

    /**
     * Second pick, at the cursor. Picking the first tile's cell again, an empty cell, a different
     * kind or an unreachable pair each give pickMode 3. A match sets pickMode 2 and pays the
     * bonus, and startSelection then runs the feedback.
     */
    public synchronized void tryConnect() {
        this.pairCol = this.cursorCol;
        this.pairRow = this.cursorRow;
        if (this.selCol == this.pairCol && this.selRow == this.pairRow) {
            this.pickMode = 3;
            this.startSelection();
        } else if (this.hasTile(this.pairCol, this.pairRow)) {
            // The first cell is occupied, because pickMode 1 is set only when selectFirst finds a
            // tile there.
            this.selectedKind = this.grid[this.selCol][this.selRow].kind;
            this.pairKind = this.grid[this.pairCol][this.pairRow].kind;
            if (this.sameKind(this.selectedKind, this.pairKind) && this.findPath(this.selCol, this.selRow, this.pairCol, this.pairRow)) {
                // A match ends the intro and starts the clock. state changes before
                // startSelection, so returnState becomes 4.
                if (this.state == 2) {
                    this.state = 4;
                }

                this.pickMode = 2;
                // Example: a pairBonus of 70 adds 70 to levelScore and flashes +70 for 6 frames,
                // while a bonus of 0 adds nothing and shows no flash.
                levelScore += pairBonus;
                if(pairBonus > 0) {
                    bonusFlash = 6;
                    bonusValue = pairBonus;
                }
                pairBonus = 100;
                // Example: on level 0, a timeLeft of 590 gains 30 to reach 620, then is capped at
                // timeMax 600.
                this.timeLeft += this.timeBonuses[this.level];
                if (this.timeLeft >= this.timeMax) {
                    this.timeLeft = this.timeMax;
                }

                this.startSelection();
            } else {
                this.pickMode = 3;
                this.startSelection();
            }
        } else {
            this.pickMode = 3;
            this.startSelection();
        }

    }

    /**
     * Swaps each tile's cell with that of a random tile, possibly itself, and rewrites both grid
     * cells, so the set of occupied cells stays the same. Each swap is repainted at once, so the
     * shuffle is visible.
     */
    private void shuffleTiles() {
        Tile t1;
        Tile t2;
        if (this.tiles.size() != 2) {
            for(int i = 0; i < this.tiles.size(); ++i) {
                t1 = (Tile)this.tiles.elementAt(i);
                int j = Math.abs(ImageUtils.random.nextInt()) % this.tiles.size();
                t2 = (Tile)this.tiles.elementAt(j);
                int tmp = t1.col;
                int tmp2 = t1.row;
                t1.col = t2.col;
                t1.row = t2.row;
                t2.col = tmp;
                t2.row = tmp2;
                this.grid[t1.col][t1.row] = t1;
                this.grid[t2.col][t2.row] = t2;
                this.repaint();
                this.serviceRepaints();
            }
        } else {
            // With two tiles, swaps would keep the same two cells occupied. So the tiles are moved
            // side by side to columns 5 and 6 of row 5, which are inside the tile area at every
            // level. The direct row route between neighbours has no inner cells, so the caller's
            // loop ends.
            t1 = (Tile)this.tiles.elementAt(0);
            t2 = (Tile)this.tiles.elementAt(1);
            this.grid[t1.col][t1.row] = null;
            this.grid[t2.col][t2.row] = null;
            t1.col = 5;
            t1.row = 5;
            t2.col = 6;
            t2.row = 5;
            this.grid[t1.col][t1.row] = t1;
            this.grid[t2.col][t2.row] = t2;
            this.repaint();
            this.serviceRepaints();
        }

    }

    /**
     * col must be 0 to 11 and row 0 to 7, the bounds of grid; values outside these throw.
     */
    public synchronized boolean hasTile(int col, int row) {
        if (this.grid[col][row] == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * First pick, at the cursor. A tile sets pickMode 1 and the game waits in the same state for a
     * second pick. An empty cell gives pickMode -1 and a brief state 1, which then returns to the
     * previous state.
     */
    public synchronized void selectFirst() {
        this.selCol = this.cursorCol;
        this.selRow = this.cursorRow;
        if (this.hasTile(this.selCol, this.selRow)) {
            this.selectedKind = this.grid[this.selCol][this.selRow].kind;
            this.pickMode = 1;
        } else {
            this.pickMode = -1;
            this.startSelection();
        }

    }

    /**
     * * and # pause in any state. Movement wraps inside the tile area. direction is the MIDP
     * game action of the key. Fire or 5 picks the first or second tile depending on pickMode.
     */
    public void keyPressed(int key) {
        if (key == '*' || key == '#') {
            this.midlet.pauseGame();
            return;
        }

        int direction = this.getGameAction(key);
        // Keys other than * and # are ignored in every other state, including pick feedback and
        // the end screens.
        if (this.state == 4 || this.state == 2) {
            if (direction != FIRE && key != '5') {
                if (direction == UP || key == '2') {
                    --this.cursorRow;
                    // Wraps to the opposite edge of the tile area rather than of the grid, so the
                    // cursor never enters the border.
                    if (this.cursorRow < this.firstRow) {
                        this.cursorRow = this.lastRow;
                    }
                } else if (direction == DOWN || key == '8') {
                    ++this.cursorRow;
                    if (this.cursorRow > this.lastRow) {
                        this.cursorRow = this.firstRow;
                    }
                } else if (direction == LEFT || key == '4') {
                    --this.cursorCol;
                    if (this.cursorCol < this.firstCol) {
                        this.cursorCol = this.lastCol;
                    }
                } else if (direction == RIGHT || key == '6') {
                    ++this.cursorCol;
                    if (this.cursorCol > this.lastCol) {
                        this.cursorCol = this.firstCol;
                    }
                }
            } else if (this.pickMode == 0) {
                this.selectFirst();
            } else if (this.pickMode == 1) {
                this.tryConnect();
            }
        }

    }

    private void vibrate() {
        if(this.midlet.vibrationEnabled) {
            this.midlet.feedbackPlayer.vibrate();
        }
    }

    /**
     * Called when the canvas leaves the screen. It pauses except in states 5 and 8, whose own
     * countdown already leaves the game.
     */
    protected void hideNotify() {
        if(this.state != 5 && this.state != 8) {
            this.midlet.pauseGame();
        }

    }

    /**
     * Each call starts a new thread and makes it the current one. An older loop sees the field
     * change and exits after its current frame.
     */
    synchronized void startThread() {
        this.thread = new Thread(this);
        this.thread.start();
        this.midlet.feedbackPlayer.stopAll();
        this.midlet.feedbackPlayer.resume();
    }

    /**
     * Clearing the field ends the run loop at its next check. The board is kept, so resume can
     * continue it.
     */
    synchronized void stopThread() {
        this.thread = null;
        this.midlet.feedbackPlayer.stopAll();
    }

    synchronized void pauseThread() {
        this.thread = null;
        this.midlet.feedbackPlayer.stopAll();
    }

    /**
     * Each frame updates, repaints synchronously and ticks the sound player, then waits out the
     * rest of 150 ms. Frames are therefore about 150 ms apart whenever the work takes less time.
     */
    public void run() {
        long delay = 150L;
        Thread current = Thread.currentThread();

        try {
            // Runs until the thread field is replaced or cleared.
            while (current == this.thread) {
                long frameStart = System.currentTimeMillis();
                this.update();
                this.repaint();
                this.serviceRepaints();
                this.midlet.feedbackPlayer.update();
                System.gc();
                long elapsed = System.currentTimeMillis() - frameStart;

                // Check if we need to sleep to maintain a consistent frame rate
                if (elapsed < delay) {
                    // wait must hold the canvas monitor. Unlike sleep, it releases that monitor
                    // while waiting, so the synchronized methods that key handlers call can run.
                    synchronized (this) {
                        this.wait(delay - elapsed);
                    }
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

}
