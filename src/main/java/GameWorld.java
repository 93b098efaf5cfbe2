/*
 * Runs a play session on a 176 by 204 pixel view. The constructor loads the HUD graphics, fonts
 * and text banks into static fields, loadMap parses one binary map into tiles, background layers
 * and typed entities, and runGame drives the frame loop while the mode stays 0 or 2. Each frame,
 * runGame turns the key states into one input code, and tick updates the player, the entities in
 * updaters, the easing camera, the queued replics and the floating score popups; render then draws
 * the world layers and the HUD. Loaded entities are sorted into role arrays by their kind bits,
 * and clampMove and the hitTest methods query those arrays and the tile flags. All state is
 * static, so loadMap must run after construction and before tick or render, and unloadMap must run
 * before unload drops the shared arrays.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {
   public static GameWorld instance;
   public static GameMain canvas;
   public static boolean mapLoaded = false;
   public static Graphics graphics;
   public static FrameTimer frameTimer;
   /**
    * Main loop state: runGame keeps looping while it is 0 or 2, handles 1 by loading the map named
    * by stage, and ends on 3, 5 or 6 with game-over, save or final-stage handling; tick treats 2
    * as a countdown before a restart.
    */
   public static byte mode;
   public static int stage;
   /**
    * One flag byte per tile, row-major at index col + row * mapW; clampMove reads bits 8, 4, 2 and
    * 1 from it.
    */
   public static byte[] tiles;
   public static int mapW;
   public static int mapH;
   public static int worldW;
   public static int worldH;
   /**
    * 24-bit RGB colours read from the map header, filling the view above and below the repeated
    * background strip.
    */
   public static int bgTop = 0;
   public static int bgBottom = 0;
   /**
    * Camera position, the position it eases toward, and its per-tick velocity, which updateCamera
    * changes in steps of 3 up to a speed of 12.
    */
   public static int cameraX;
   public static int cameraY;
   public static int targetX;
   public static int targetY;
   public static int velX;
   public static int velY;
   public static int viewW;
   public static int viewH;
   public static int colW;
   public static int hudOffset;
   public static int hudTop;
   /**
    * 1 means the camera Y is clamped to the world; a value of zero or below is the fixed camera Y
    * that loadMap sets when the world is shorter than the view.
    */
   public static int scrollDir = 1;
   /**
    * shakeTime is the shake strength in pixels and drops by one each camera step; lastDir -1
    * shakes in random directions, otherwise along DIR_DX and DIR_DY at that index.
    */
   public static int lastDir = -1;
   public static int shakeTime = 0;
   /**
    * 3 freezes the camera; 0, 1 and 2 choose how updateCamera derives targetX from the player.
    */
   public static byte cameraMode;
   /**
    * Bit 1 draws the world and HUD, bit 2 draws the player; loadMap sets both.
    */
   public static byte drawLayers;
   /**
    * Unit steps for eight directions, starting straight up at index 0 and going clockwise, so
    * index 2 is right and index 4 is down.
    */
   public static final int[] DIR_DX = new int[]{0, 1, 1, 1, 0, -1, -1, -1};
   public static final int[] DIR_DY = new int[]{-1, -1, 0, 1, 1, 1, 0, -1};
   /**
    * bgOffsetX is the horizontal offset of the repeated background strip, kept between -tileW and
    * 0 by updateCamera; bgOffsetY centres the strip vertically.
    */
   public static int bgOffsetX;
   public static int bgOffsetY;
   public static int tileW;
   public static int tileH;
   /**
    * Map position of the exit marker, read from record type 254; exitW and exitH come from the
    * anchor values of uiSprites cell 0.
    */
   public static int exitX;
   public static int exitY;
   public static int exitW;
   public static int exitH;
   public static Image tileImage;
   public static Image hudBackground;
   public static Image lifeIcon;
   public static ResourceArchive spriteBank;
   /**
    * Layer counts; bgDims and fgDims hold four ints per image: map x, map y, width and height.
    */
   public static int bgCount;
   public static int fgCount;
   public static int[] bgDims;
   public static int[] fgDims;
   public static Image[] bgImages;
   public static Image[] fgImages;
   public static Player player;
   /**
    * Every loaded entity, with null slots for skipped records. The arrays below are filtered views
    * built by collectByFlag, each exactly as long as its matching count, or null when that count
    * is zero.
    */
   public static Entity[] mapObjects;
   public static Entity[] attackTargets;
   public static Entity[] bumpables;
   public static Entity[] updaters;
   public static Entity[] drawables;
   public static Entity[] overlayDrawers;
   public static Entity[] shotTargets;
   public static Entity[] frontDrawers;
   public static Entity[] pickups;
   public static Entity[] solidObjects;
   public static int attackTargetCount;
   public static int bumpCount;
   public static int updaterCount;
   public static int drawCount;
   public static int overlayDrawCount;
   public static int shotTargetCount;
   public static int frontDrawCount;
   public static int pickupCount;
   public static int solidCount;
   /**
    * Number of entries in solidObjects, the objects that clampMove consults; solidCount counts
    * kind bit 256, whose collected array is not kept.
    */
   public static int solidCountB;
   public static Image hudBar;
   public static Image digitImage;
   public static Image replicPanel;
   /**
    * Width of one cell in digitImage, a strip of 14 cells; digitHalf is the step that render uses
    * for a blank score cell.
    */
   public static int digitW;
   public static int digitHalf;
   public static int digitHeight;
   public static int score;
   public static int lives;
   public static int bombs;
   /**
    * Cell indices into digitImage for the HUD score, filled by updateScoreDigits; render draws
    * nothing for a value of 14 or more.
    */
   public static int[] scoreDigits = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
   public static int scoreDigitCount = scoreDigits.length;
   public static KeyedArrayTable replicBank;
   public static KeyedArrayTable hintBank;
   /**
    * Pending replic ids, oldest at index 0; replicLines holds the wrapped text shown on the panel,
    * or null while the panel is hidden.
    */
   public static int[] replicQueue;
   public static int replicQueueSize = 10;
   public static int replicQueueLen;
   public static int replicDelay = -2;
   public static int[][] replicLines = null;
   public static int replicLineCount = 0;
   public static FrameSet uiSprites;
   public static ImageFont replicFont;
   public static ImageFont fontText;
   public static int iconSpacing;
   /**
    * livesLeft is the number of HUD icons shown; takeHit removes one per call, and after a whole
    * life is lost adjustLives refills it from livesInit.
    */
   public static int livesInit = 3;
   public static int livesLeft = livesInit;
   /**
    * Position and frame of the icon vanish animation; tick raises pendingStep once per tick, and
    * the animation is hidden once it reaches pendingTotal.
    */
   public static int pendingY;
   public static int pendingStep;
   public static int pendingTotal;
   /**
    * Ticks left in mode 2 before tick chooses between a restart and game over.
    */
   public static int exitDelay;
   public static int statusX;
   public static int statusY;
   /**
    * Index into Config.pulseOffsets, advanced every frame, that shifts the idle prompt sideways.
    */
   public static int pulseIndex;
   public static int frameCount = 0;
   /**
    * -1 when idle. addScoreCounter adds 16 and updateEffects counts it down, and meanwhile render
    * blinks the score marker in 4-tick phases.
    */
   public static int flashTime = -1;
   /**
    * A byte from the map header. In mode 1 a positive value is shown as a one- or two-digit number
    * between bannerLine and clearLine, and runGame holds that screen for 2.5 seconds.
    */
   public static int pendingMsg;
   public static int rowY;
   /**
    * Ticks left for the start-of-map message; render shows the message while the value is 0 or
    * more.
    */
   public static int msgTimer;
   public static int bannerLineX;
   public static int numbersX;
   public static int clearLineX;
   public static boolean pauseRequested = false;
   public static boolean drawPaused = false;
   public static boolean skipLevel = false;
   /**
    * At a restart, tick resets runner only when this is 0; loadMap, unloadMap and each restart set
    * it back to -1.
    */
   public static byte doorState = -1;
   public static Runner runner = null;
   public static PlayerActor boss = null;
   public static boolean dialogMode = false;
   public static boolean finished = false;
   public static boolean cutscene = false;
   /**
    * Time of the last input or non-idle player state, compared with frameTimer.lastTime to decide
    * when the idle prompt appears.
    */
   public static long lastInputTime;
   /**
    * Ten floating score popups, each with two digit cells, a map position and a timer that is -1
    * while the slot is free.
    */
   public static int[][] scoreCounters;
   public static int[] scoreX;
   public static int[] scoreY;
   public static int[] scoreTimers;
   /**
    * Digit cells of the two header numbers shown under bannerLine at map start.
    */
   public static int[] numberDigits;
   public static int[] bannerLine;
   public static int[] clearLine;
   public static int[][] dialogRows;
   public static int[] dialogX;

   /**
    * Loads the resources that every map shares and lays out the centred HUD text. The static
    * instance, canvas and graphics fields are set here, so no other method in the class works
    * before one instance has been built.
    */
   public GameWorld() {
      cutscene = false;
      score = 0;
      // Starting values for a fresh session; runGame overwrites score, lives and bombs from the
      // saved parameters.
      bombs = 5;
      lives = 3;
      scoreCounters = new int[10][];
      scoreX = new int[10];
      scoreY = new int[10];
      scoreTimers = new int[10];

      // All ten popup slots start free (-1), and their two-cell digit arrays are allocated once
      // and reused.
      for(int slot = 0; slot < 10; ++slot) {
         scoreTimers[slot] = -1;
         scoreCounters[slot] = new int[2];
      }

      instance = this;
      canvas = NP.main;
      graphics = canvas.graphics;
      hudBar = GameScreen.loadImage("/extobj.002");
      // canvas.drawTitle is called between loading steps, both here and in loadMap.
      canvas.drawTitle();
      digitImage = GameMain.resources.readImage(12);
      // The digit strip holds 14 equal cells; for a 140-pixel-wide image, each cell is 10 pixels
      // wide and digitHalf is 5.
      digitW = digitImage.getWidth() / 14;
      digitHalf = digitW / 2;
      digitHeight = digitImage.getHeight();
      canvas.drawTitle();
      hudBackground = GameMain.resources.readImage(11);
      uiSprites = new FrameSet(GameMain.resources, 14, 13);
      exitW = uiSprites.getAnchorX(0);
      exitH = uiSprites.getAnchorY(0);
      iconSpacing = uiSprites.getAnchorX(1);
      pendingTotal = uiSprites.getColumnCount(2);
      canvas.drawTitle();
      replicPanel = GameScreen.loadImage("/extobj.003");
      canvas.drawTitle();
      replicFont = new ImageFont(GameMain.resources, 16, 15);
      replicFont.spacing = 1;
      System.gc();
      replicBank = new KeyedArrayTable(GameMain.resources, 17, null);
      System.gc();
      canvas.drawTitle();
      fontText = new ImageFont(GameMain.resources, 8, 7);
      System.gc();
      hintBank = new KeyedArrayTable(GameMain.resources, 9, null);
      System.gc();
      canvas.drawTitle();
      // A temporary table supplies only the two banner lines and is cleared right after they are
      // taken.
      KeyedArrayTable table = new KeyedArrayTable(GameMain.resources, 5, fontText);
      bannerLine = table.get(23);
      clearLine = table.get(24);
      table.clear();
      // rowY centres a block of two text lines plus one digit row in the 204-pixel height; each X
      // value centres its banner line in the 176-pixel width.
      rowY = (204 - digitHeight - 2 * fontText.charHeight) / 2;
      bannerLineX = (176 - fontText.measureWidth(bannerLine)) / 2;
      clearLineX = (176 - fontText.measureWidth(clearLine)) / 2;
      canvas.drawTitle();
      // statusX places the idle prompt so that its anchor width ends 3 pixels from the right edge;
      // statusY centres it vertically.
      statusX = 173 - uiSprites.getAnchorX(4);
      statusY = (204 - uiSprites.getAnchorY(4)) / 2;
      pulseIndex = 0;
      canvas.drawTitle();
      replicQueue = new int[replicQueueSize];
      replicQueueLen = 0;
      replicDelay = -2;
      replicLines = null;
      lifeIcon = GameMain.resources.readImage(10);
      spriteBank = new ResourceArchive("mapobjs");
      viewW = 176;
      viewH = 204;
      // One third of the view width (58 pixels), used by updateCamera to place the player
      // horizontally.
      colW = viewW / 3;
      // Height taken by the HUD bar, which is drawn at y 4; updateCamera subtracts this and
      // hudOffset from the player Y.
      hudTop = 4 + hudBar.getHeight();
      hudOffset = (viewH - Config.rowWidths[0]) / 2;
      player = new Player(this);
      // Map data stays null until loadMap fills it.
      bgDims = null;
      fgDims = null;
      bgImages = null;
      fgImages = null;
      tiles = null;
      mapLoaded = false;
      canvas.drawTitle();
      dialogMode = false;
      dialogRows = null;
      System.gc();
   }

   /**
    * Frees everything the constructor and loadMap created. unloadMap must run first, because it
    * writes to scoreTimers and scoreCounters and walks mapObjects, and this method sets those to
    * null later.
    */
   public static final void unload() {
      if(mapLoaded) {
         unloadMap();
      }

      Player.release();
      player = null;
      replicFont.clear();
      replicFont = null;
      fontText.clear();
      fontText = null;
      replicBank.clear();
      replicBank = null;
      hintBank.clear();
      hintBank = null;
      spriteBank.unload();
      spriteBank = null;
      uiSprites.release();
      uiSprites = null;
      replicQueue = null;
      replicLines = null;
      hudBar = null;
      digitImage = null;
      replicPanel = null;
      lifeIcon = null;
      runner = null;
      boss = null;
      scoreCounters = null;
      scoreX = null;
      scoreY = null;
      scoreTimers = null;
      numberDigits = null;
      hudBackground = null;
      dialogMode = false;
      dialogRows = null;
      bannerLine = null;
      clearLine = null;
      System.gc();
   }

   // Loads an image once per map; later requests for the same id reuse it.
   private static Image loadCachedImage(Hashtable cache, ResourceArchive archive, int id) {
      // Keys are the decimal string of the id, so background and foreground records naming the
      // same id share one entry.
      Image image = null;
      if(!cache.containsKey("" + id)) {
         image = archive.readImage(id);
         cache.put("" + id, image);
      } else {
         image = (Image)cache.get("" + id);
      }

      return image;
   }

   /**
    * For Integer.MIN_VALUE the negation overflows and the result stays negative.
    */
   public static final int abs(int value) {
      return value < 0?-value:value;
   }

   /**
    * Returns the flag byte of a tile, or 0 for any cell outside the map; it also returns 0 if the
    * tile access throws, for example while tiles is null.
    */
   private static int tileFlags(int col, int row) {
      try {
         return col > -1 && col < mapW && row > -1 && row < mapH?tiles[col + row * mapW]:0;
      } catch (Exception e) {
         return 0;
      }
   }

   // Shortens a move of dist pixels in direction dir (8 up, 4 down, 2 left, 1 right)
   // so the box stops at solid objects and at tiles carrying the matching flag.
   public static final int clampMove(int x, int y, int w, int h, int dir, int dist, boolean checkSolids) {
      // result only ever shrinks: each solid object may lower it, the tile test may lower it
      // again, and a value of 0 stops both stages.
      int result = dist;

      try {
         // Exceptions from solid objects are swallowed, and the distance reached so far is kept.
         if(checkSolids && solidCountB > 0 && solidObjects != null) {
            for(int index = 0; index < solidCountB; ++index) {
               result = solidObjects[index].adjustOffset(x, y, w, h, dir, result);
               if(result == 0) {
                  break;
               }
            }
         }
      } catch (Exception e) {
         ;
      }

      if(result == 0) {
         return result;
      } else {
         try {
            // Only the one tile row or column that the leading edge reaches after the full move is
            // tested, across every column or row the box spans; if that row or column lies off the
            // map, the distance is returned unchanged.
            if(dir == 8) {
               int row = (y - result) / 17;
               int colStart = x / 17;
               int colEnd = (x + w) / 17;
               if(row <= -1 || row >= mapH) {
                  return result;
               }

               // For upward moves, the top edge may go as far as (row + 1) * 17 - 1. Example: y 20
               // moving 5 reaches row 0, so the limit is 20 - 16 = 4.
               if(colStart == colEnd && (tileFlags(colStart, row) & 8) != 0) {
                  int limit = y - ((row + 1) * 17 - 1);
                  if(limit > result) {
                     return result;
                  }
                  return limit;
               }

               // Same limit as the single-column case; the first flagged column ends the scan.
               for(int col = colStart; col < colEnd + 1; ++col) {
                  if(col > -1 && col < mapW && (tileFlags(col, row) & 8) != 0) {
                     int limit = y - ((row + 1) * 17 - 1);
                     if(limit > result) {
                        return result;
                     }
                     return limit;
                  }
               }

               return result;
            }

            if(dir == 4) {
               // Example: a box at y 5 with h 10 moving 5 down reaches row 20 / 17 = 1. If that
               // row is flagged, the limit is 17 - 15 - 1 = 1, which leaves the bottom at pixel
               // 16, the last pixel of row 0.
               int row = (y + h + result) / 17;
               int colStart = x / 17;
               int colEnd = (x + w) / 17;
               if(row <= -1 || row >= mapH) {
                  return result;
               }

               if(colStart == colEnd && (tileFlags(colStart, row) & 4) != 0) {
                  int limit = row * 17 - (y + h) - 1;
                  if(limit > result) {
                     return result;
                  }
                  return limit;
               }

               for(int col = colStart; col < colEnd + 1; ++col) {
                  if(col > -1 && col < mapW && (tileFlags(col, row) & 4) != 0) {
                     int limit = row * 17 - (y + h) - 1;
                     if(limit > result) {
                        return result;
                     }
                     return limit;
                  }
               }

               return result;
            }

            if(dir == 2) {
               int col = (x - result) / 17;
               int rowStart = y / 17;
               int rowEnd = (y + h) / 17;
               if(col <= -1 || col >= mapW) {
                  return result;
               }

               if(rowStart == rowEnd && (tileFlags(col, rowStart) & 2) != 0) {
                  // The leftward limit is the distance from x to the left edge of its own tile.
                  // Example: x 20 moving 5 reaches column 15 / 17 = 0; if that column is flagged,
                  // the limit is 20 % 17 = 3. Negative values are raised to 0.
                  int limit = x % 17;
                  if(limit < 0) {
                     limit = 0;
                  }

                  if(limit > result) {
                     return result;
                  }
                  return limit;
               }

               for(int row = rowStart; row < rowEnd + 1; ++row) {
                  if(row > -1 && row < mapH && (tileFlags(col, row) & 2) != 0) {
                     int limit = x % 17;
                     if(limit < 0) {
                        limit = 0;
                     }

                     if(limit > result) {
                        return result;
                     }
                     return limit;
                  }
               }

               return result;
            }

            // Any dir other than 8, 4, 2 or 1 returns the distance unchanged.
            if(dir != 1) {
               return result;
            }

            int col = (x + w + result) / 17;
            int rowStart = y / 17;
            int rowEnd = (y + h) / 17;
            if(col <= -1 || col >= mapW) {
               return result;
            }

            if(rowStart == rowEnd && (tileFlags(col, rowStart) & 1) != 0) {
               // Example: x 10 with w 5 moving 5 right reaches column 20 / 17 = 1; if that column
               // is flagged, the limit is 17 - 15 - 1 = 1.
               int limit = col * 17 - (x + w) - 1;
               if(limit < 0) {
                  limit = 0;
               }

               if(limit > result) {
                  return result;
               }
               return limit;
            }

            for(int row = rowStart; row < rowEnd + 1; ++row) {
               if(row > -1 && row < mapH && (tileFlags(col, row) & 1) != 0) {
                  int limit = col * 17 - (x + w) - 1;
                  if(limit < 0) {
                     limit = 0;
                  }

                  if(limit > result) {
                     return result;
                  }
                  return limit;
               }
            }

            return result;
         } catch (Exception e) {
            return result;
         }
      }
   }

   /**
    * Returns the replic system to idle; queued ids are dropped by resetting the length, not by
    * clearing the array.
    */
   private static void clearReplicQueue() {
      replicQueueLen = 0;
      replicLines = null;
      replicDelay = -2;
   }

   /**
    * When the queue is full (replicQueueSize entries), further replics are dropped. A replicDelay of
    * -2 means idle, and 0 makes the next updateReplics show the first entry.
    */
   public static final void queueReplic(int replicId) {
      // A call made while a replic is showing, or during its gap, leaves replicDelay alone, so the
      // new entry waits its turn.
      if(replicQueueLen < replicQueueSize) {
         replicQueue[replicQueueLen] = replicId;
         ++replicQueueLen;
      }

      if(replicDelay == -2) {
         replicDelay = 0;
      }

   }

   /**
    * Shows a hint in a modal box drawn over the current game frame. It loops until key-state bit
    * 256 (fire in GameCanvas) is set or the canvas is hidden.
    */
   public static final void showHint(int textId) {
      int[][] lines = fontText.wrapLines(hintBank.get(textId), 168);
      int lineCount = lines.length;
      boolean scrollable = false;
      int iconW = lifeIcon.getWidth() / 2;
      int iconX = (176 - iconW) / 2;
      int iconH = lifeIcon.getHeight();
      int top = 0;
      int visible = lineCount;
      int iconY = 202 - iconH;
      int anim = 0;
      int boxH;
      // Text taller than 136 pixels becomes scrollable and shows as many whole lines as fit.
      // Example: 20 lines of 10 pixels give 200 > 136, so 13 lines show and the box is 130 + 4
      // pixels tall.
      if((boxH = lineCount * fontText.charHeight) > 136) {
         scrollable = true;
         visible = 136 / fontText.charHeight;
         boxH = visible * fontText.charHeight;
      }

      boxH += 4;
      // The box is centred in the space above the animated icon at the bottom of the view.
      int boxY = (iconY - boxH) / 2;
      canvas.waitKeyState(false);
      boolean done = false;
      drawPaused = true;

      while(!done) {
         int keyStates;
         if(((keyStates = canvas.getKeyStates()) & 256) != 0) {
            done = true;
         }

         if(scrollable) {
            // Key bit 2 scrolls up and bit 64 scrolls down, one line per frame, keeping top
            // between 0 and lineCount - visible.
            if((keyStates & 2) != 0 && top > 0) {
               --top;
            }

            if((keyStates & 64) != 0 && top + visible < lineCount) {
               ++top;
            }
         }

         render();
         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(0);
         graphics.fillRect(2, boxY, 168, boxH);
         graphics.setColor(10526880);
         graphics.drawRect(2, boxY, 168, boxH);
         // lifeIcon holds two frames side by side; the frame flips every 10 frames as anim cycles
         // from 0 to 19.
         int frame = anim / 10 % 2;
         graphics.setClip(iconX, iconY, iconW, iconH);
         graphics.drawImage(lifeIcon, iconX - frame * iconW, iconY, 0);
         anim = (anim + 1) % 20;
         int arrowX = (176 - GameMain.halfIconWidth) / 2;
         // Arrows appear only when lines are hidden above or below; the up arrow uses the left
         // half of GameMain.iconImage and the down arrow the right half.
         if(top > 0) {
            int arrowY = boxY - 2 - GameMain.iconHeight;
            graphics.setClip(arrowX, arrowY, GameMain.halfIconWidth, GameMain.iconHeight);
            graphics.drawImage(GameMain.iconImage, arrowX, arrowY, 0);
         }

         if(top + visible < lineCount) {
            int arrowY = boxY + boxH + 2;
            graphics.setClip(arrowX, arrowY, GameMain.halfIconWidth, GameMain.iconHeight);
            graphics.drawImage(GameMain.iconImage, arrowX - GameMain.halfIconWidth, arrowY, 0);
         }

         int lineY = boxY + 2;

         for(int line = 0; line < visible; ++line) {
            int lineX = (176 - fontText.measureWidth(lines[top + line])) / 2;
            fontText.drawString(graphics, lineX, lineY, 0, lines[top + line]);
            lineY += fontText.charHeight;
         }

         canvas.flushGraphics();
         GameScreen.pause();
         // If the canvas is hidden, the box closes and a pause is requested for the main loop.
         if(canvas.hidden) {
            pauseRequested = true;
            done = true;
         }
      }

      drawPaused = false;
      canvas.waitKeyState(false);
      // Restarts the frame timer's reference time, so the next frame measures elapsed time from
      // the moment the box closed.
      frameTimer.lastTime = System.currentTimeMillis();
   }

   // Skips a block whose length byte counts records of recordSize bytes.
   private static void skipBytes(DataInputStream stream, int recordSize) {
      // A read failure ends the skip silently, leaving the stream wherever it stopped.
      try {
         int count = stream.readUnsignedByte();
         int total = count * recordSize;

         for(int index = 0; index < total; ++index) {
            stream.readUnsignedByte();
         }

      } catch (Exception e) {
         ;
      }
   }

   /**
    * Flag bits: 1 attack target, 2 bump, 4 update, 8 overlay, 16 shot target, 32 front, 64 pickup,
    * 128 draw, 256 counted only, 512 solid.
    */
   private static void countFlags(Entity entity) {
      // A kind may set several bits, so one entity can be counted in several roles.
      int kind = entity.getKind();
      if((kind & 2) != 0) {
         ++bumpCount;
      }

      if((kind & 1) != 0) {
         ++attackTargetCount;
      }

      if((kind & 128) != 0) {
         ++drawCount;
      }

      if((kind & 8) != 0) {
         ++overlayDrawCount;
      }

      if((kind & 4) != 0) {
         ++updaterCount;
      }

      if((kind & 16) != 0) {
         ++shotTargetCount;
      }

      if((kind & 32) != 0) {
         ++frontDrawCount;
      }

      if((kind & 64) != 0) {
         ++pickupCount;
      }

      if((kind & 256) != 0) {
         ++solidCount;
      }

      if((kind & 512) != 0) {
         ++solidCountB;
      }

   }

   /**
    * Second pass over mapObjects that fills, in map order, an array sized by the count from
    * countFlags. It returns null for a zero count, which is why every user of these arrays checks
    * for null.
    */
   private static Entity[] collectByFlag(int flag, int count) {
      int total = mapObjects.length;
      int found = 0;
      Entity[] result = null;
      if(count > 0) {
         result = new Entity[count];

         try {
            for(int index = 0; index < total; ++index) {
               // Null slots left by skipped records are passed over.
               if(mapObjects[index] != null && (mapObjects[index].getKind() & flag) != 0) {
                  result[found] = mapObjects[index];
                  ++found;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return result;
   }

   /**
    * Replaces the current map with /map<mapId>.bin: stage keeps the id, the previous map is
    * unloaded, the file is read in order, and then the player, score display and camera are reset.
    * A parse failure prints the stack trace and leaves mapLoaded false, but the reset steps after
    * the try still run.
    */
   public static final void loadMap(int mapId) {
      stage = mapId;
      if(mapLoaded) {
         unloadMap();
      }

      cameraMode = 0;
      canvas.drawTitle();
      dialogMode = false;
      // Maps 50 to 53 show two text rows instead of the numbers under the banner; maps 50 and 51
      // share the same rows.
      if(mapId == 50 || mapId == 51 || mapId == 52 || mapId == 53) {
         dialogMode = true;
         dialogRows = new int[2][];
         dialogX = new int[2];
         int[] textIds = new int[2];
         switch(mapId) {
         case 50:
         case 51:
            textIds[0] = 510;
            textIds[1] = 511;
            break;
         case 52:
            textIds[0] = 530;
            textIds[1] = 531;
            break;
         case 53:
            textIds[0] = 520;
            textIds[1] = 521;
         }

         KeyedArrayTable table = new KeyedArrayTable(GameMain.resources, 5, fontText);

         for(int row = 0; row < 2; ++row) {
            dialogRows[row] = table.get(textIds[row]);
            dialogX[row] = (176 - fontText.measureWidth(dialogRows[row])) / 2;
         }

         table.clear();
         canvas.drawTitle();
      }

      // Header: one ignored byte, the width and height in tiles, a two-byte tile image id, two
      // 3-byte colours, two numbers and the message byte.
      DataInputStream stream = new DataInputStream(NP.np.getClass().getResourceAsStream("/map" + mapId + ".bin"));

      try {
         stream.readUnsignedByte();
         mapW = stream.readUnsignedByte();
         mapH = stream.readUnsignedByte();
         tileImage = spriteBank.readImage(stream.readUnsignedShort());
         tileW = tileImage.getWidth();
         tileH = tileImage.getHeight();
         bgOffsetY = (204 - tileImage.getHeight()) / 2;
         // Three bytes form one 24-bit colour; for example, 0x10, 0x20 and 0x30 give 0x102030.
         bgTop = stream.readUnsignedByte() * 65536 + stream.readUnsignedByte() * 256 + stream.readUnsignedByte();
         bgBottom = stream.readUnsignedByte() * 65536 + stream.readUnsignedByte() * 256 + stream.readUnsignedByte();
         int firstNumber = stream.readUnsignedByte();
         int secondNumber = stream.readUnsignedByte();
         // Digits of "first - second"; 14 is a blank cell and 13 the dash.
         numberDigits = new int[3 + (firstNumber > 9?2:1) + (secondNumber > 9?2:1)];
         // Example: the numbers 3 and 12 give six cells [3, 14, 13, 14, 1, 2], centred
         // horizontally by numbersX.
         numbersX = (176 - numberDigits.length * digitW) / 2;
         int digit = 0;
         if(firstNumber > 9) {
            numberDigits[digit++] = firstNumber / 10;
         }

         numberDigits[digit++] = firstNumber % 10;
         numberDigits[digit++] = 14;
         numberDigits[digit++] = 13;
         numberDigits[digit++] = 14;
         if(secondNumber > 9) {
            numberDigits[digit++] = secondNumber / 10;
         }

         numberDigits[digit] = secondNumber % 10;
         // The start message stays up for 45 ticks.
         msgTimer = 45;
         pendingMsg = stream.readUnsignedByte();
         worldW = mapW * 17;
         worldH = mapH * 17;
         // Example: a 10-row map is 170 pixels tall, so scrollDir becomes -17 and the camera Y
         // stays at -17, which centres the map in the 204-pixel view.
         if(worldH < viewH) {
            scrollDir = -((viewH - worldH) / 2);
         } else {
            scrollDir = 1;
         }

         canvas.drawTitle();
         tiles = new byte[mapW * mapH];
         // readFully throws on a short file, which ends the load through the catch.
         stream.readFully(tiles, 0, mapW * mapH);
         canvas.drawTitle();
         Hashtable cache = new Hashtable();
         // Each layer record is a two-byte image id followed by a two-byte map x and y; the width
         // and height come from the image.
         bgCount = stream.readUnsignedByte();
         if(bgCount > 0) {
            bgDims = new int[bgCount * 4];
            bgImages = new Image[bgCount];

            for(int index = 0; index < bgCount; ++index) {
               bgImages[index] = loadCachedImage(cache, spriteBank, stream.readUnsignedShort());
               bgDims[index * 4] = stream.readUnsignedShort();
               bgDims[index * 4 + 1] = stream.readUnsignedShort();
               bgDims[index * 4 + 2] = bgImages[index].getWidth();
               bgDims[index * 4 + 3] = bgImages[index].getHeight();
               canvas.drawTitle();
            }
         }

         fgCount = stream.readUnsignedByte();
         if(fgCount > 0) {
            fgDims = new int[fgCount * 4];
            fgImages = new Image[fgCount];

            for(int index = 0; index < fgCount; ++index) {
               fgImages[index] = loadCachedImage(cache, spriteBank, stream.readUnsignedShort());
               fgDims[index * 4] = stream.readUnsignedShort();
               fgDims[index * 4 + 1] = stream.readUnsignedShort();
               fgDims[index * 4 + 2] = fgImages[index].getWidth();
               fgDims[index * 4 + 3] = fgImages[index].getHeight();
               canvas.drawTitle();
            }
         }

         // The cache is dropped, so after this only the layer arrays hold the images.
         cache.clear();
         System.gc();
         // These counters must be zero before the object loop, because countFlags increments them
         // and collectByFlag sizes its arrays from them.
         attackTargetCount = 0;
         // attackTargetCount is reset on the line above, together with these.
         bumpCount = 0;
         drawCount = 0;
         overlayDrawCount = 0;
         updaterCount = 0;
         shotTargetCount = 0;
         frontDrawCount = 0;
         pickupCount = 0;
         solidCount = 0;
         solidCountB = 0;
         int objectCount = stream.readUnsignedByte();
         mapObjects = new Entity[objectCount - 1];

         for(int index = 0; index < objectCount; ++index) {
            int type;
            // Each record starts with a type byte, and the entity's load method reads the rest; an
            // unmatched type reads nothing more and leaves its slot null.
            if((type = stream.readUnsignedByte()) == 1) {
               Trap2 trap2;
               (trap2 = new Trap2()).load(stream);
               mapObjects[index] = trap2;
               countFlags(trap2);
            } else if(type == 11) {
               Monster monster;
               (monster = new Monster()).load(stream);
               mapObjects[index] = monster;
               countFlags(monster);
            } else if(type == 14) {
               Trap trap;
               (trap = new Trap()).load(stream);
               mapObjects[index] = trap;
               countFlags(trap);
            } else if(type == 15) {
               Enemy enemy;
               (enemy = new Enemy()).load(stream);
               mapObjects[index] = enemy;
               countFlags(enemy);
            } else if(type == 25) {
               Hotspot hotspot;
               (hotspot = new Hotspot()).load(stream);
               mapObjects[index] = hotspot;
               countFlags(hotspot);
            } else if(type == 26) {
               Crawler crawler;
               (crawler = new Crawler()).load(stream);
               mapObjects[index] = crawler;
               countFlags(crawler);
            } else if(type == 27) {
               // Types 27 and 28 are read past as a count byte plus 4-byte records, and their
               // slots stay null.
               skipBytes(stream, 4);
               mapObjects[index] = null;
            } else if(type == 28) {
               skipBytes(stream, 4);
               mapObjects[index] = null;
            } else if(type == 29) {
               DialogTriggers triggers;
               (triggers = new DialogTriggers()).load(stream);
               mapObjects[index] = triggers;
               countFlags(triggers);
            } else if(type == 30) {
               EnemyManager manager;
               (manager = new EnemyManager()).load(stream);
               mapObjects[index] = manager;
               countFlags(manager);
            } else if(type == 31) {
               Projectiles projectiles;
               (projectiles = new Projectiles()).load(stream);
               mapObjects[index] = projectiles;
               countFlags(projectiles);
            } else if(type == 32) {
               Pickup pickup;
               (pickup = new Pickup()).load(stream);
               mapObjects[index] = pickup;
               countFlags(pickup);
            } else if(type == 33) {
               Updatable updatable;
               (updatable = new Updatable()).load(stream);
               mapObjects[index] = updatable;
               countFlags(updatable);
            } else if(type == 34) {
               HitTestable hitTestable;
               (hitTestable = new HitTestable()).load(stream);
               mapObjects[index] = hitTestable;
               countFlags(hitTestable);
            } else if(type == 36) {
               Effect effect;
               (effect = new Effect()).load(stream);
               mapObjects[index] = effect;
               countFlags(effect);
            } else if(type == 37) {
               Spikes spikes;
               (spikes = new Spikes()).load(stream);
               mapObjects[index] = spikes;
               countFlags(spikes);
            } else if(type == 38) {
               Slider slider;
               (slider = new Slider()).load(stream);
               mapObjects[index] = slider;
               countFlags(slider);
            } else if(type == 40) {
               Walker walker;
               (walker = new Walker()).load(stream);
               mapObjects[index] = walker;
               countFlags(walker);
            } else if(type == 51) {
               // The type 51 and type 54 entities are also kept in runner and boss, which tick and
               // render use directly.
               runner = new Runner();
               runner.load(stream);
               mapObjects[index] = runner;
               countFlags(runner);
            } else if(type == 54) {
               boss = new PlayerActor();
               boss.load(stream);
               mapObjects[index] = boss;
               countFlags(boss);
            } else if(type == 254) {
               // Type 254 carries one ignored byte and the exit position; it creates no entity.
               stream.readUnsignedByte();
               exitX = stream.readUnsignedShort();
               exitY = stream.readUnsignedShort();
            }

            canvas.drawTitle();
         }

         // The filtered arrays are built only after all records are read, so the counts are final.
         attackTargets = collectByFlag(1, attackTargetCount);
         bumpables = collectByFlag(2, bumpCount);
         drawables = collectByFlag(128, drawCount);
         overlayDrawers = collectByFlag(8, overlayDrawCount);
         updaters = collectByFlag(4, updaterCount);
         shotTargets = collectByFlag(16, shotTargetCount);
         frontDrawers = collectByFlag(32, frontDrawCount);
         pickups = collectByFlag(64, pickupCount);
         collectByFlag(256, solidCount);
         solidObjects = collectByFlag(512, solidCountB);
         Player.reset();
         // Starting pendingStep at pendingTotal hides the vanish animation.
         pendingStep = pendingTotal;
         canvas.drawTitle();
         mapLoaded = true;
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // These steps run even after a failed parse: both draw layers are turned on, level skipping
      // and the door state are cleared, and the player is reset to state 0 before the camera
      // snaps.
      pauseRequested = false;
      drawLayers = 3;
      skipLevel = false;
      updateScoreDigits();
      doorState = -1;
      Player.state = 0;
      Player.frameIndex = 0;
      Player.reset();
      Player.timer = 0;
      // The first updateCamera call computes and clamps the target, and copying the target into
      // the camera skips the easing. The second call then runs a normal step from there, which
      // also sets bgOffsetX.
      updateCamera();
      cameraX = targetX;
      cameraY = targetY;
      updateCamera();
      drawLayers = 3;
   }

   /**
    * Drops every per-map resource and resets the popups and replics. It expects scoreTimers,
    * scoreCounters and mapObjects to be non-null, so it must not run after unload or before the
    * first loadMap.
    */
   public static final void unloadMap() {
      int index;
      for(index = 0; index < 10; ++index) {
         scoreTimers[index] = -1;
         scoreCounters[index][0] = 0;
         scoreCounters[index][1] = 0;
      }

      clearReplicQueue();
      if(bgImages != null && bgImages.length > 0) {
         for(index = 0; index < bgImages.length; ++index) {
            bgImages[index] = null;
         }
      }

      if(fgImages != null && fgImages.length > 0) {
         for(index = 0; index < fgImages.length; ++index) {
            fgImages[index] = null;
         }
      }

      bgDims = null;
      fgDims = null;
      bgImages = null;
      fgImages = null;
      tiles = null;
      tileImage = null;
      mapLoaded = false;

      // Each entity is released before its slot is cleared; the role arrays only refer to these
      // same objects.
      for(index = 0; index < mapObjects.length; ++index) {
         if(mapObjects[index] != null) {
            mapObjects[index].release();
            mapObjects[index] = null;
         }
      }

      mapObjects = null;
      bumpables = null;
      attackTargets = null;
      drawables = null;
      overlayDrawers = null;
      updaters = null;
      shotTargets = null;
      frontDrawers = null;
      pickups = null;
      solidObjects = null;
      doorState = -1;
      runner = null;
      boss = null;
      dialogMode = false;
      if(dialogRows != null && dialogRows.length > 1) {
         for(index = 0; index < dialogRows.length; ++index) {
            dialogRows[index] = null;
         }
      }

      dialogRows = null;
      dialogX = null;
   }

   // Fills the score cells; 14 leaves a cell blank.
   private static void updateScoreDigits() {
      // Example: score 1234 gives cells [1, 2, 10, 12, 3, 4, 11, 12]. Score 5 leaves cell 4 blank
      // and shows only 5, 11 and 12 at the right, and score 0 leaves every cell blank.
      int value;
      for(value = 0; value < scoreDigitCount; ++value) {
         scoreDigits[value] = 14;
      }

      if(score > 0) {
         value = score;
         // Values above 99 fill cells 0 to 3 from the thousands and hundreds; the cap of 9999 in
         // addScore keeps value / 1000 to a single digit.
         if(value > 99) {
            scoreDigits[3] = 12;
            scoreDigits[2] = 10;
            scoreDigits[1] = value / 100 % 10;
            scoreDigits[0] = value / 1000;
            value %= 100;
            if(scoreDigits[0] == 0) {
               scoreDigits[0] = 14;
            }
         }

         scoreDigits[7] = 12;
         scoreDigits[6] = 11;
         scoreDigits[5] = value % 10;
         scoreDigits[4] = value / 10;
         if(scoreDigits[4] == 0) {
            scoreDigits[4] = 14;
         }

      }
   }

   /**
    * Adds or subtracts the amount, clamps the score to the range 0 to 9999, and refreshes the HUD
    * cells.
    */
   public static final void addScore(int amount, boolean add) {
      if(add) {
         score += amount;
      } else {
         score -= amount;
      }

      if(score < 0) {
         score = 0;
      }

      if(score > 9999) {
         score = 9999;
      }

      updateScoreDigits();
   }

   /**
    * Starts a 20-tick popup at a map position showing the last two digits of points, and reuses
    * slot 0 when every slot is busy. A zero tens digit becomes the blank cell 14, so 5 shows as a
    * lone 5 and 120 shows as 20. Since 14 + ones is always positive, every call starts a popup.
    */
   public static final void addScoreCounter(int x, int y, int points) {
      int slot = 0;

      for(int index = 0; index < 10; ++index) {
         if(scoreTimers[index] == -1) {
            slot = index;
            break;
         }
      }

      int tens = points % 100 / 10;
      int ones = points % 10;
      if(tens == 0) {
         tens = 14;
      }

      if(tens + ones > 0) {
         scoreTimers[slot] = 20;
         scoreX[slot] = x;
         scoreY[slot] = y;
         scoreCounters[slot][0] = tens;
         scoreCounters[slot][1] = ones;
      }

      flashTime += 16;
   }

   /**
    * Gaining a life returns false only when lives is already 9, which keeps the single HUD digit
    * in range. Losing a life always returns true and refills the icon count to 3.
    */
   public static final boolean adjustLives(boolean gain) {
      if(gain) {
         ++lives;
         if(lives > 9) {
            lives = 9;
            return false;
         }
      } else {
         --lives;
         livesInit = 3;
         livesLeft = livesInit;
      }

      return true;
   }

   /**
    * Each call removes one HUD icon and plays the vanish animation at its position, 36 +
    * iconSpacing * livesLeft. When the count goes below zero, a whole life is lost.
    */
   public static final void takeHit() {
      --livesLeft;
      if(livesLeft > -1) {
         pendingY = 36 + iconSpacing * livesLeft;
         pendingStep = 0;
      }

      // Past the last icon a whole life is lost; Player.timer 31 and exitDelay 20 set up the
      // conditions that tick checks in mode 2 before it restarts the player.
      if(livesLeft < 0) {
         adjustLives(false);
         Player.timer = 31;
         exitDelay = 20;
         finished = true;
      }

   }

   /**
    * Draws each layer image at its map position minus the camera, skipping any image whose
    * rectangle does not overlap the 176 by 204 view.
    */
   public static final void drawSprites(int count, int[] dims, Image[] images) {
      for(int index = 0; index < count; ++index) {
         int x = dims[index * 4] - cameraX;
         int y = dims[index * 4 + 1] - cameraY;
         int w = dims[index * 4 + 2];
         int h = dims[index * 4 + 3];
         int right = x + w;
         if(x < 176 && 0 < right) {
            int bottom = y + h;
            if(y < 204 && 0 < bottom) {
               graphics.drawImage(images[index], x, y, 0);
            }
         }
      }

   }

   /**
    * Draws one frame back to front: background colours and strip, background images, drawables,
    * player, exit marker, overlays, foreground images, front drawers, score popups, and then the
    * HUD and any message text. When drawLayers bit 1 is clear, the view is filled black and only
    * the player can appear.
    */
   public static final void render() {
      graphics.setClip(0, 0, 176, 204);
      if((drawLayers & 1) != 0) {
         if(bgOffsetY > 0) {
            graphics.setColor(bgTop);
            graphics.fillRect(0, 0, 176, bgOffsetY);
         }

         // With bgOffsetX between -tileW and 0, the strip starts at or left of the view edge; a
         // positive offset is moved one tile left so that no gap shows.
         int tileX = bgOffsetX > 0?bgOffsetX - tileW:bgOffsetX;

         while(tileX < 176) {
            graphics.drawImage(tileImage, tileX, bgOffsetY, 0);
            tileX += tileW;
         }

         // The bottom colour fills whatever space the strip leaves below it.
         if(204 - bgOffsetY - tileH > 0) {
            graphics.setColor(bgBottom);
            graphics.fillRect(0, bgOffsetY + tileH, 176, 204 - bgOffsetY - tileH);
         }

         drawSprites(bgCount, bgDims, bgImages);
         if(drawables != null && drawables.length > 0) {
            for(int index = 0; index < drawCount; ++index) {
               drawables[index].render();
            }
         }
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 204);
      }

      if((drawLayers & 2) != 0) {
         Player.render();
      }

      if((drawLayers & 1) != 0) {
         // The exit marker is drawn when its rectangle overlaps the view.
         if(!cutscene && exitX < cameraX + viewW && cameraX < exitX + exitW && exitY < cameraY + viewH && cameraY < exitY + exitH) {
            uiSprites.drawCell(graphics, 0, 0, 0, exitX - cameraX, exitY - cameraY);
         }

         if(overlayDrawers != null && overlayDrawers.length > 0) {
            for(int index = 0; index < overlayDrawCount; ++index) {
               overlayDrawers[index].renderOverlay();
            }
         }

         graphics.setClip(0, 0, 176, 204);
         drawSprites(fgCount, fgDims, fgImages);
         if(frontDrawers != null && frontDrawers.length > 0) {
            for(int index = 0; index < frontDrawCount; ++index) {
               frontDrawers[index].renderFront();
            }
         }

         if(!cutscene) {
            for(int slot = 0; slot < 10; ++slot) {
               if(scoreTimers[slot] > -1) {
                  int popupX = scoreX[slot] - cameraX;
                  int popupY = scoreY[slot] - cameraY;
                  // Each popup cell is drawn by clipping to one cell and offsetting the whole
                  // strip; a blank tens cell (14) is skipped.
                  if(scoreCounters[slot][0] < 14) {
                     graphics.setClip(popupX, popupY, digitW, digitHeight);
                     graphics.drawImage(digitImage, popupX - scoreCounters[slot][0] * digitW, popupY, 0);
                  }

                  if(scoreCounters[slot][1] < 13) {
                     graphics.setClip(popupX + digitW, popupY, digitW, digitHeight);
                     graphics.drawImage(digitImage, popupX + digitW - scoreCounters[slot][1] * digitW, popupY, 0);
                  }
               }
            }
         }

         graphics.setClip(0, 0, 176, 204);
         graphics.drawImage(hudBar, 0, 4, 0);
         // Score cells are placed right to left, starting at 101 + 7 * digitW. A drawn cell steps
         // a full width and a blank cell half a width, and leftmostX keeps the last drawn
         // position.
         int digitX = 101 + (scoreDigitCount - 1) * digitW;
         int leftmostX = -1;

         for(int index = scoreDigitCount - 1; index > -1; --index) {
            if(scoreDigits[index] < 14) {
               graphics.setClip(digitX, 20, digitW, digitHeight);
               graphics.drawImage(digitImage, digitX - scoreDigits[index] * digitW, 20, 0);
               leftmostX = digitX;
               digitX -= digitW;
            } else {
               digitX -= digitHalf;
            }
         }

         // The score marker sits left of the leftmost digit and is hidden during alternate 4-tick
         // phases while flashTime counts down.
         if(!cutscene && (flashTime == -1 || flashTime / 4 % 2 == 0) && leftmostX > -1) {
            int markX = leftmostX - (uiSprites.getAnchorX(3) + digitHalf);
            uiSprites.drawCell(graphics, 3, 0, 0, markX, 16);
         }

         if(!finished) {
            int lifeX = 36;

            // Life icons are drawn 11 pixels apart starting at x 36, and are hidden once finished
            // is set.
            for(int index = 0; index < livesLeft; ++index) {
               uiSprites.drawCell(graphics, 1, 0, 0, lifeX, 6);
               lifeX += 11;
            }
         }

         if(pendingStep < pendingTotal) {
            uiSprites.drawCell(graphics, 2, 0, pendingStep, pendingY, 6);
         }

         // Lives and bombs each draw one digit cell, at x 46 and x 84 on the HUD row at y 20.
         graphics.setClip(46, 20, digitW, digitHeight);
         graphics.drawImage(digitImage, 46 - lives * digitW, 20, 0);
         graphics.setClip(84, 20, digitW, digitHeight);
         graphics.drawImage(digitImage, 84 - bombs * digitW, 20, 0);
         if(replicLines != null) {
            graphics.setClip(0, 0, 176, 204);
            graphics.drawImage(replicPanel, 20, 26, 0);

            for(int line = 0; line < replicLineCount; ++line) {
               replicFont.drawString(graphics, 25, 40 + line * (replicFont.charHeight + 1), 0, replicLines[line]);
            }
         }

         // After three seconds without input, show the idle prompt.
         if(frameTimer.lastTime - lastInputTime > 3000L && !cutscene && boss == null) {
            uiSprites.drawCell(graphics, 4, 0, 0, statusX + Config.pulseOffsets[pulseIndex], statusY);
            graphics.setClip(0, 0, 176, 204);
            graphics.drawImage(hudBackground, 2, 202 - hudBackground.getHeight(), 0);
         }

         // The message block shows in mode 1 or while msgTimer runs; otherwise it shows the dialog
         // rows on maps 50 to 53, or the banner over the header numbers on other maps.
         if(msgTimer > -1 || mode == 1) {
            if(mode == 1) {
               if(pendingMsg > 0) {
                  int lineH = fontText.charHeight;
                  int textY = (204 - digitHeight - lineH * 4) / 2;
                  fontText.drawString(graphics, bannerLineX, textY, 0, bannerLine);
                  int numberY = textY + lineH * 2;
                  // The number is one or two digits, centred; for example, 12 draws 1 and then 2
                  // one cell to the right.
                  int numberX = (176 - digitW * (pendingMsg > 9?2:1)) / 2;
                  if(pendingMsg > 9) {
                     graphics.setClip(numberX, numberY, digitW, digitHeight);
                     graphics.drawImage(digitImage, numberX - digitW * (pendingMsg / 10), numberY, 0);
                     numberX += digitW;
                  }

                  graphics.setClip(numberX, numberY, digitW, digitHeight);
                  graphics.drawImage(digitImage, numberX - digitW * (pendingMsg % 10), numberY, 0);
                  numberY += digitHeight + lineH;
                  fontText.drawString(graphics, clearLineX, numberY, 0, clearLine);
               }
            } else if(dialogMode) {
               graphics.setClip(0, 0, 176, 204);
               fontText.drawString(graphics, dialogX[0], rowY, 0, dialogRows[0]);
               fontText.drawString(graphics, dialogX[1], rowY + digitHeight * 2, 0, dialogRows[1]);
            } else {
               fontText.drawString(graphics, bannerLineX, rowY, 0, bannerLine);
               int count = numberDigits.length;
               int numberY = rowY + digitHeight * 2;

               for(int index = 0; index < count; ++index) {
                  if(numberDigits[index] < 14) {
                     int cellX = numbersX + index * digitW;
                     graphics.setClip(cellX, numberY, digitW, digitHeight);
                     graphics.drawImage(digitImage, cellX - numberDigits[index] * digitW, numberY, 0);
                  }
               }
            }
         }
      }

      // showHint sets drawPaused so it can draw its box over this frame before flushing.
      if(!drawPaused) {
         canvas.flushGraphics();
      }

   }

   /**
    * Moves the camera one step toward a target derived from the player and cameraMode. When the
    * camera is already on target, it only applies shake and refreshes the background offset;
    * otherwise it clamps the target, eases the velocity, moves, clamps the camera, and then
    * shakes.
    */
   public static final void updateCamera() {
      if(cameraMode == 3) {
         return;
      }

      if(cameraMode == 0) {
         // With facing 1, the player ends up 2 * colW (116) pixels from the left edge; with facing
         // 2, colW - 14 (44) pixels; any other facing keeps the previous targetX.
         if(Player.facing == 1) {
            targetX = Player.posX - colW * 2;
         } else if(Player.facing == 2) {
            targetX = Player.posX + 14 - colW;
         }
      } else if(cameraMode == 1) {
         targetX = Player.posX - colW * 2;
      } else if(cameraMode == 2) {
         targetX = Player.posX - 81;
      }

      targetY = Player.posY - hudOffset - hudTop;
      // When the camera is already on target, no easing or clamping is done in this call.
      if(cameraX == targetX && cameraY == targetY) {
         if(shakeTime > 0) {
            if(lastDir == -1) {
               int shakeBits = canvas.randomInt(4);
               if((shakeBits & 1) == 0) {
                  cameraX -= shakeTime;
               } else {
                  cameraX += shakeTime;
               }

               // Vertical shake always goes down on maps that use a fixed camera Y (scrollDir 0 or
               // less).
               if((shakeBits & 2) != 0 || scrollDir <= 0) {
                  cameraY += shakeTime;
               } else {
                  cameraY -= shakeTime;
               }
            } else {
               cameraX += DIR_DX[lastDir] * shakeTime;
               cameraY += DIR_DY[lastDir] * shakeTime;
            }

            --shakeTime;
         }

         // The strip scrolls at half the camera speed. Example: cameraX 300 with tileW 64 gives
         // -150, which wraps to -22.
         bgOffsetX = -(cameraX / 2);

         while(bgOffsetX < -tileW) {
            bgOffsetX += tileW;
         }

      } else {
         if(targetX < 0) {
            targetX = 0;
         } else if(targetX + viewW > worldW) {
            targetX = worldW - viewW;
         }

         // X snaps to the target when it is less than 3 pixels away and the speed is exactly 3.
         if(abs(targetX - cameraX) < 3 && abs(velX) == 3) {
            cameraX = targetX;
            velX = 0;
         }

         if(scrollDir > 0) {
            if(targetY < 0) {
               targetY = 0;
            } else if(targetY + viewH > worldH) {
               targetY = worldH - viewH;
            }
         } else {
            targetY = scrollDir;
         }

         // Velocity changes by 3 per tick toward the target, up to a speed of 12, and starts
         // braking once the distance falls below twice the velocity. Starting 30 pixels away at
         // rest, the first steps are 3, 6, 9, 6 and 3.
         if(targetY - cameraY < velY * 2 && velY > -12) {
            velY -= 3;
         } else if(targetY - cameraY > velY * 2 && velY < 12) {
            velY += 3;
         }

         if(targetX - cameraX < velX * 2 && velX > -12) {
            velX -= 3;
         } else if(targetX - cameraX > velX * 2 && velX < 12) {
            velX += 3;
         }

         if(abs(targetY - cameraY) < 3 && abs(velY) == 3) {
            cameraY = targetY;
            velY = 0;
         }

         cameraX += velX;
         cameraY += velY;
         if(cameraX < 0) {
            cameraX = 0;
         } else if(cameraX + viewW > worldW) {
            cameraX = worldW - viewW;
         }

         if(scrollDir > 0) {
            if(cameraY < 0) {
               cameraY = 0;
            } else if(cameraY + viewH > worldH) {
               cameraY = worldH - viewH;
            }
         }

         // Shake is applied after clamping, so it can move the camera past the world edges for
         // that frame.
         if(shakeTime > 0) {
            if(lastDir == -1) {
               int shakeBits = canvas.randomInt(4);
               if((shakeBits & 1) == 0) {
                  cameraX -= shakeTime;
               } else {
                  cameraX += shakeTime;
               }

               if((shakeBits & 2) != 0 || scrollDir <= 0) {
                  cameraY += shakeTime;
               } else {
                  cameraY -= shakeTime;
               }
            } else {
               cameraX += DIR_DX[lastDir] * shakeTime;
               cameraY += DIR_DY[lastDir] * shakeTime;
            }

            --shakeTime;
         }

         bgOffsetX = -(cameraX / 2);

         while(bgOffsetX < -tileW) {
            bgOffsetX += tileW;
         }

      }
   }

   /**
    * Asks attack targets in order and returns the first nonzero checkOverlap result; it returns 0
    * when none reports a hit or the array is null.
    */
   public static final int hitTestAttack(int x, int y, int w, int h, int dir) {
      int result = 0;
      if(attackTargets != null && attackTargets.length > 0) {
         for(int index = 0; index < attackTargetCount && (result = attackTargets[index].checkOverlap(x, y, w, h, dir)) == 0; ++index) {
            ;
         }
      }

      return result;
   }

   /**
    * Unlike the other hit tests, this asks every bumpable and ORs the results together; dir is not
    * used.
    */
   public static final int hitTestBump(int x, int y, int w, int h, int dir) {
      int result = 0;
      if(bumpables != null && bumpables.length > 0) {
         for(int index = 0; index < bumpCount; ++index) {
            result |= bumpables[index].checkHitBox(x, y, w, h);
         }
      }

      return result;
   }

   /**
    * Returns the first nonzero checkShotHit result in order, so an earlier shot target shadows
    * later ones.
    */
   public static final int hitTestShot(int x, int y, int w, int h, int dir) {
      int result = 0;
      if(shotTargets != null && shotTargets.length > 0) {
         for(int index = 0; index < shotTargetCount && (result = shotTargets[index].checkShotHit(x, y, w, h, dir)) == 0; ++index) {
            ;
         }
      }

      return result;
   }

   private static void updateReplics() {
      // Cycle: a replic shows for 30 frames, then the panel stays hidden for 8 frames before the
      // next one. When the queue is empty, the state returns to idle (-2).
      if(replicDelay > -2) {
         if(replicDelay > 0) {
            --replicDelay;
         } else {
            if(replicLines != null) {
               replicLines = null;
               replicDelay = 8;
               return;
            }

            if(replicQueueLen > 0) {
               replicDelay = 30;
               // The text wraps at 142 pixels to fit the panel that render draws.
               replicLines = replicFont.wrapLines(replicBank.get(replicQueue[0]), 142);
               replicLineCount = replicLines.length;
               --replicQueueLen;
               // The entries left in the queue shift down by one, so index 0 is always the next
               // replic.
               if(replicQueueLen > 0) {
                  for(int index = 0; index < replicQueueLen; ++index) {
                     replicQueue[index] = replicQueue[index + 1];
                  }

                  return;
               }
            } else {
               // Reached when a gap ends with nothing queued.
               replicLines = null;
               replicDelay = -2;
            }
         }

      }
   }

   /**
    * Blocking black screen shown between lives or at game over, using its own font and text table,
    * which are cleared before it returns. It ends on key-state bit 256 or when canvas.softLeftHeld
    * is set.
    */
   private static void showTitleScreen(boolean gameOver) {
      ImageFont font = new ImageFont(GameMain.resources, 8, 7);
      KeyedArrayTable table = new KeyedArrayTable(GameMain.resources, 67, null);
      int[][] lines;
      if(gameOver) {
         lines = font.wrapLines(table.get(42), 176);
      } else if(lives < 2) {
         lines = font.wrapLines(table.get(41), 176);
      } else {
         // Adding 48, the character code of '0', writes the digit; 3 lives write '3'.
         int[] text = table.get(40);
         // The last character of the text becomes the lives digit.
         text[text.length - 1] = 48 + lives;
         lines = font.wrapLines(text, 176);
      }

      int lineCount = lines.length;
      int[] footer = font.mapToIndices(table.get(2));
      int startY = (204 - font.charHeight * lineCount) / 2;
      canvas.waitKeyState(false);

      for(boolean done = false; !done; GameScreen.pause()) {
         if((canvas.getKeyStates() & 256) != 0) {
            done = true;
         }

         if(canvas.softLeftHeld) {
            done = true;
         }

         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 204);
         int lineY = startY;

         for(int line = 0; line < lineCount; ++line) {
            int lineX = (176 - font.measureWidth(lines[line])) / 2;
            font.drawString(graphics, lineX, lineY, 0, lines[line]);
            lineY += font.charHeight;
         }

         font.drawString(graphics, 2, 202 - font.charHeight, 0, footer);
         canvas.flushGraphics();
      }

      font.clear();
      table.clear();
      canvas.waitKeyState(false);
   }

   /**
    * Each active popup rises 2 pixels per tick and sways by 4 times a Config.driftTable entry
    * chosen by its timer; the slot becomes free when the timer passes from 0 to -1.
    */
   private static void updateEffects() {
      for(int slot = 0; slot < 10; ++slot) {
         if(scoreTimers[slot] > -1) {
            scoreY[slot] -= 2;
            scoreX[slot] += 4 * Config.driftTable[scoreTimers[slot] % Config.driftLength];
            --scoreTimers[slot];
         }
      }

      if(flashTime > -1) {
         --flashTime;
      }

   }

   /**
    * Advances one tick. In mode 2 it first counts exitDelay down, and once that is below 0 and
    * Player.timer exceeds 30, either restarts the player on the same map after the lives screen
    * or, when no lives remain, sets mode 3 and ends the tick there.
    */
   public static final void tick(int input) {
      if(mode == 2) {
         --exitDelay;
         if(exitDelay < 0 && Player.timer > 30) {
            if(lives >= 1) {
               mode = 0;
               // runner is reset only when doorState is 0.
               if(doorState == 0 && runner != null) {
                  runner.reset();
               }

               doorState = -1;
               Player.state = 0;
               Player.frameIndex = 0;
               Player.reset();
               Player.timer = 0;
               updateCamera();
               cameraX = targetX;
               cameraY = targetY;
               updateCamera();
               drawLayers = 3;
               showTitleScreen(false);
               frameTimer.tick();
               return;
            }

            mode = 3;
            return;
         }
      }

      // The player updates first, then the entities, then the camera, so the camera follows this
      // tick's positions.
      Player.update(input);
      if(updaters != null && updaters.length > 0) {
         for(int index = 0; index < updaterCount; ++index) {
            updaters[index].update();
         }
      }

      updateCamera();
      updateReplics();
      updateEffects();
      ++frameCount;
      // frameCount cycles through 0 to 60.
      if(frameCount > 60) {
         frameCount = 0;
      }

      if(pendingStep < pendingTotal) {
         ++pendingStep;
      }

      if(msgTimer > -1) {
         --msgTimer;
      }

   }

   /**
    * Runs the menu from GameScene.runMenu. Choices 2 and 3 end the session with a save (mode 5),
    * and 3 also sets GameMain.exitRequested; choice 0 shows the start message again for 45 ticks.
    */
   private static void handleQuit() {
      new GameScene();
      int choice = GameScene.runMenu();
      GameScene.release();
      if(choice == 2 || choice == 3) {
         mode = 5;
         GameMain.exitRequested = choice == 3;
      }

      if(choice == 0) {
         msgTimer = 45;
      }

      pauseRequested = false;
   }

   /**
    * Runs one session from the saved parameters until the mode leaves 0 and 2, then saves, resets
    * the save or continues to Stage.run according to the final mode.
    */
   public static final void runGame(int startMode) {
      frameTimer = new FrameTimer(15);
      boolean cancelled = false;
      // startMode 1 asks setup questions. When GameMain.level is above 0, refusing text 22 cancels
      // the session, and text 21 then sets NP.np.hints; the parameters are reset and saved only
      // when the start is not cancelled.
      if(startMode == 1) {
         KeyedArrayTable table = new KeyedArrayTable(GameMain.resources, 5, null);
         int[] firstOption = fontText.mapToIndices(table.get(11));
         int[] secondOption = fontText.mapToIndices(table.get(12));
         if(GameMain.level > 0) {
            int[][] question = fontText.wrapLines(table.get(22), 172);
            cancelled = !MainMenu.showChoice(fontText, question, firstOption, secondOption);
         }

         if(!cancelled) {
            int[][] question = fontText.wrapLines(table.get(21), 172);
            if(MainMenu.showChoice(fontText, question, firstOption, secondOption)) {
               NP.np.hints = 1;
            } else {
               NP.np.hints = 0;
            }
         }

         table.clear();
         System.gc();
         if(!cancelled) {
            GameMain.resetSaveParams();
            GameMain.saveParams();
         }
      }

      if(!cancelled) {
         // Session state comes from saved fields under other names: health goes to livesInit, ammo
         // to livesLeft, lastLevel to score, and bonus to bombs.
         livesInit = GameMain.health;
         livesLeft = GameMain.ammo;
         score = GameMain.lastLevel;
         lives = GameMain.lives;
         bombs = GameMain.bonus;
         loadMap(GameMain.level);

         // Ten idle player updates run before the first frame is drawn.
         for(int step = 0; step < 10; ++step) {
            Player.update(0);
         }

         render();
         lastInputTime = System.currentTimeMillis();
         mode = 0;

         do {
            frameTimer.tick();
            int keyStates = canvas.getKeyStates();
            int input = 0;
            // Only one input is taken per frame, by priority: key-state bits 2, 64, 4 and 32 (up,
            // down, left and right in GameCanvas) map to 8, 4, 2 and 1, the same direction codes
            // clampMove uses; then 256, key1 and key3 map to 16, 32 and 64.
            if((keyStates & 2) != 0) {
               input += 8;
            } else if((keyStates & 64) != 0) {
               input += 4;
            } else if((keyStates & 4) != 0) {
               input += 2;
            } else if((keyStates & 32) != 0) {
               ++input;
            } else if((keyStates & 256) != 0) {
               input += 16;
            } else if(canvas.key1Held) {
               input += 32;
            } else if(canvas.key3Held) {
               input += 64;
            } else if(canvas.starPressed && GameMain.running) {
               // The star key sets skipLevel only when GameMain.running is true and no
               // higher-priority input was found.
               skipLevel = true;
            }

            if(canvas.softLeftHeld) {
               pauseRequested = true;
            }

            // A non-idle player state also counts as activity for the idle prompt.
            if(input != 0 || Player.state != 0) {
               lastInputTime = frameTimer.lastTime;
            }

            pulseIndex = (pulseIndex + 1) % Config.pulseCount;

            // Exceptions thrown by a tick are swallowed, and the loop keeps going.
            try {
               tick(input);
            } catch (Exception e) {
               ;
            }

            // A frame is drawn only when frameTimer.isLagging() returns true.
            if(frameTimer.isLagging()) {
               render();
            }

            frameTimer.waitForFrame();
            if(canvas.hidden) {
               pauseRequested = true;
            }

            if(pauseRequested) {
               handleQuit();
            }

            // Mode 1 ends the map. On stage 54 the loop ends in mode 6; on any other stage,
            // progress is saved and the map named by stage is loaded.
            if(mode == 1) {
               if(stage == 54) {
                  mode = 6;
               } else {
                  // A positive pendingMsg is shown for 2.5 seconds before the map changes.
                  if(pendingMsg > 0) {
                     render();

                     try {
                        Thread.sleep(2500L);
                     } catch (Exception e) {
                        ;
                     }
                  }

                  unloadMap();
                  GameMain.bonus = bombs;
                  GameMain.level = stage;
                  GameMain.lives = lives;
                  GameMain.health = livesInit;
                  GameMain.ammo = livesLeft;
                  GameMain.lastLevel = score;
                  GameMain.saveParams();
                  loadMap(stage);

                  for(int step = 0; step < 10; ++step) {
                     Player.update(0);
                  }

                  lastInputTime = System.currentTimeMillis();
                  mode = 0;
                  updateCamera();
                  cameraX = targetX;
                  Player.pendingHit = false;
                  render();
               }
            }
         } while(mode == 0 || mode == 2);

         // After the loop, mode 3 clears the save after the game-over screen, mode 5 keeps the
         // progress, and mode 6 clears the save and runs Stage.run.
         unloadMap();
         if(mode == 3) {
            showTitleScreen(true);
            GameMain.resetSaveParams();
            GameMain.saveParams();
            GameMain.hasSave = false;
         } else if(mode == 5) {
            GameMain.bonus = bombs;
            GameMain.level = stage;
            GameMain.lives = lives;
            GameMain.health = livesInit;
            GameMain.ammo = livesLeft;
            GameMain.lastLevel = score;
            GameMain.saveParams();
         } else if(mode == 6) {
            GameMain.resetSaveParams();
            GameMain.saveParams();
            GameMain.hasSave = false;
            Stage.run();
         }

         frameTimer = null;
      }
   }
}
