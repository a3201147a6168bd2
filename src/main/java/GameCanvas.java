/*
 * Runs a grid game on a MIDP canvas: runGame loads the level and text tables and the saved level
 * and high score, then calls step and repaint every 100 ms until the exit command sets finished.
 * Key events only record the latest game action, which step consumes; step moves the runner, moves
 * guards on every second tick, counts down dug holes and handles gold, deaths and level changes.
 * The board is a char grid plus a parallel grid of hole timers, and wall, ladder, held and canMove
 * read both to decide what blocks, supports or lets a figure climb. step and paint are
 * synchronized on the canvas, so a frame never shows a half-done tick.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game: a runner takes the gold on a board of cells read from levels.txt,
 * digs holes in bricks, and keeps away from the guards.
 */

public class GameCanvas extends Canvas implements CommandListener {

  static final int LIVES = 3;
  static final int HOLE_TICKS = 50;  // a dug hole fills again after five seconds
  static final int TRAP_STEPS = 12; // guard steps a trapped guard stays in its hole

  MIDlet midlet;
  boolean finished = false;

  StringTable levels;
  StringTable texts;
  RecordStoreWrapper store;

  /**
   * Cells: '@' solid edge, '#' brick, 'H' ladder, 'S' ladder that only counts once gold is 0, '-'
   * bar to hang from, '$' gold, '.' empty; setBoard clears the runner and guard marks to '.'.
   */
  char[][] board;
  /**
   * Ticks left before the dug brick at the same cell closes again; 0 means the brick is solid.
   */
  int[][] holes;
  int rows;
  int cols;
  Vector guards;  // int[] { x, y, steps left trapped }
  int runnerX;
  int runnerY;
  /**
   * Gold still on the board; the hidden ladder and the level exit both need it at 0.
   */
  int gold;

  int level = 1;
  int lives = LIVES;
  int score;
  int highScore;
  boolean gameOver;
  /**
   * Counts steps; guards move only when it is even.
   */
  int tick;
  /**
   * Last game action from keyPressed; step keeps it while keyDown is true, so a held key repeats
   * every tick and a tap acts once.
   */
  int key;
  boolean keyDown;

  public GameCanvas(MIDlet midlet) {
    this.midlet = midlet;
  }

  public void runGame() throws Exception {
    levels = new StringTable(midlet, "/levels.txt");
    texts = new StringTable(midlet, "/en.txt");
    addCommand(new Command(texts.lookup("text.exit"), Command.EXIT, 1));
    setCommandListener(this);
    try {
      store = new RecordStoreWrapper("loderunner");
      // Record 1 holds the level and record 2 the high score, as save writes them; a failure
      // leaves level 1 and high score 0, and a failure while opening leaves store null.
      if (store.getRecordCount() > 0) {
        level = store.getInt(1);
        highScore = store.getInt(2);
      }
    } catch (Exception e) { }
    loadLevel();

    while (!finished) {
      step();
      repaint();
      Thread.sleep(100);
    }
    if (store != null) {
      store.close();
    }
  }

  public void commandAction(Command c, Displayable d) {
    finished = true;
    midlet.notifyDestroyed();
  }

  protected void keyPressed(int keyCode) {
    key = getGameAction(keyCode);
    keyDown = true;
  }

  protected void keyReleased(int keyCode) {
    keyDown = false;
  }

  void loadLevel() {
    setBoard(levels.getValues("level" + level));
  }

  void setBoard(String[] lines) {
    rows = lines.length;
    // Width comes from the first line; every other line must be at least that long or charAt
    // throws.
    cols = lines[0].length();
    board = new char[rows][cols];
    holes = new int[rows][cols];
    guards = new Vector();
    gold = 0;
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < cols; x++) {
        board[y][x] = lines[y].charAt(x);
        if (board[y][x] == '&') {
          runnerX = x;
          runnerY = y;
          board[y][x] = '.';
        } else if (board[y][x] == '0') {
          guards.addElement(new int[] { x, y, 0 });
          board[y][x] = '.';
        } else if (board[y][x] == '$') {
          gold++;
        }
      }
    }
  }

  // One tick: the runner moves, every second tick the guards, and dug holes fill.
  synchronized void step() {
    int action = key;
    // A key already released is cleared here, yet the action read above still counts for this one
    // tick.
    if (!keyDown) {
      key = 0;
    }
    if (gameOver) {
      if (action == FIRE) {
        score = 0;
        lives = LIVES;
        level = 1;
        gameOver = false;
        loadLevel();
      }
      return;
    }

    int dx = (action == LEFT ? -1 : (action == RIGHT ? 1 : 0));
    int dy = (action == UP ? -1 : (action == DOWN ? 1 : 0));
    // Falling comes first: an unsupported runner drops one row per tick and no key applies.
    if (!held(runnerX, runnerY)) {
      runnerY++;
    } else if (dy < 0 && runnerY == 0 && gold == 0 && ladder(runnerX, runnerY)) {
      // The next level is used when getRawValues finds its key; otherwise play wraps to level 1,
      // e.g. on level 3 with no level4 entry, level becomes 1.
      level = (levels.getRawValues("level" + (level + 1)) == null ? 1 : level + 1);
      save();
      loadLevel();
      return;
    } else if (action == GAME_A || action == GAME_B) {
      dig(action == GAME_A ? -1 : 1);
    } else if (canMove(runnerX, runnerY, dx, dy)) {
      runnerX += dx;
      runnerY += dy;
    }
    // Checked after a fall as well as a walk, so gold is taken in passing.
    if (board[runnerY][runnerX] == '$') {
      board[runnerY][runnerX] = '.';
      score += 100;
      gold--;
    }

    if (++tick % 2 == 0) {
      for (int i = 0; i < guards.size(); i++) {
        moveGuard((int[]) guards.elementAt(i));
      }
    }
    // Runs after guards move, so both a guard stepping onto the runner and the runner walking into
    // a guard cost a life.
    if (guardAt(runnerX, runnerY) != null) {
      loseLife();
      return;
    }

    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < cols; x++) {
        // A hole closing on a guard sends it to row 0 of the same column with its trap count
        // cleared; closing on the runner costs a life.
        if (holes[y][x] > 0 && --holes[y][x] == 0) {
          int[] g = guardAt(x, y);
          if (g != null) {
            g[1] = 0;
            g[2] = 0;
          }
          if (runnerX == x && runnerY == y) {
            loseLife();
            return;
          }
        }
      }
    }
  }

  // A guard climbs or walks toward the runner, or falls; a hole traps it.
  void moveGuard(int[] g) {
    // Signs of the runner's offset: dx and dy are each -1, 0 or 1.
    int dx = (runnerX > g[0] ? 1 : (runnerX < g[0] ? -1 : 0));
    int dy = (runnerY > g[1] ? 1 : (runnerY < g[1] ? -1 : 0));
    // A trapped guard waits TRAP_STEPS guard steps (24 ticks), then climbs one row and steps
    // toward the runner unless a wall is there.
    if (g[2] > 0) {
      if (--g[2] == 0) {
        g[1]--;
        if (!wall(g[0] + dx, g[1])) {
          g[0] += dx;
        }
      }
      return;
    }
    // Order: fall, else move vertically toward the runner, else horizontally; a guard never enters
    // a cell another guard holds, and stays put when all fail.
    if (!held(g[0], g[1])) {
      dx = 0;
      dy = 1;
    } else if (dy != 0 && canMove(g[0], g[1], 0, dy) && guardAt(g[0], g[1] + dy) == null) {
      dx = 0;
    } else if (canMove(g[0], g[1], dx, 0) && guardAt(g[0] + dx, g[1]) == null) {
      dy = 0;
    } else {
      return;
    }
    g[0] += dx;
    g[1] += dy;
    // canMove allows '#' only while its hole is open, so this means the guard entered a hole.
    if (at(g[0], g[1]) == '#') {
      g[2] = TRAP_STEPS;
    }
  }

  void dig(int dx) {
    int x = runnerX + dx;
    int y = runnerY + 1;
    // The brick must be solid and not already dug, and the cell beside the runner must be plain
    // '.' with no guard, so one cannot dig beside a ladder, bar or gold.
    if (at(x, y) == '#' && holes[y][x] == 0 && at(x, runnerY) == '.' && guardAt(x, runnerY) == null) {
      holes[y][x] = HOLE_TICKS;
    }
  }

  /**
   * Reloading the level resets gold and guards but keeps score; the last life ends the game on the
   * current level.
   */
  void loseLife() {
    if (--lives > 0) {
      loadLevel();
      return;
    }
    gameOver = true;
    if (score > highScore) {
      highScore = score;
    }
    save();
  }

  /**
   * Writes the same records runGame reads; any failure, including a null store, is ignored and
   * play goes on.
   */
  void save() {
    try {
      store.putInt(1, level);
      store.putInt(2, highScore);
    } catch (Exception e) { }
  }

  char at(int x, int y) {
    // Off-board cells read as '@', so edges act as solid wall; wall tests for '@' first, so holes
    // is never indexed off the board.
    return (x < 0 || y < 0 || x >= cols || y >= rows ? '@' : board[y][x]);
  }

  boolean wall(int x, int y) {
    return at(x, y) == '@' || (at(x, y) == '#' && holes[y][x] == 0);
  }

  boolean ladder(int x, int y) {
    // 'S' turns into a ladder only once all gold is taken.
    return at(x, y) == 'H' || (at(x, y) == 'S' && gold == 0);
  }

  // Whether nothing lets whoever is at x, y fall.
  boolean held(int x, int y) {
    int[] g = guardAt(x, y + 1);
    // Supports: standing in a ladder, hanging on a bar, a solid or ladder cell below, or a trapped
    // guard below, whose head can be walked on.
    return ladder(x, y) || at(x, y) == '-' || wall(x, y + 1) || ladder(x, y + 1) || (g != null && g[2] > 0);
  }

  boolean canMove(int x, int y, int dx, int dy) {
    // Climbing up needs a ladder in the current cell; down and sideways need only a non-wall
    // target, so stepping off a ledge is allowed and the fall follows next tick.
    return !wall(x + dx, y + dy) && (dy >= 0 || ladder(x, y));
  }

  int[] guardAt(int x, int y) {
    for (int i = 0; i < guards.size(); i++) {
      int[] g = (int[]) guards.elementAt(i);
      if (g[0] == x && g[1] == y) {
        return g;
      }
    }
    return null;
  }

  protected synchronized void paint(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setColor(0x000000);
    g.fillRect(0, 0, w, h);
    if (board == null) {
      return;
    }
    // The status line takes one font height at the top and the rest is split into whole cells,
    // e.g. 240x320 with a 16-pixel font and a 10x20 board gives cw 12 and ch 30.
    int top = font.getHeight();
    int cw = w / cols;
    int ch = (h - top) / rows;
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < cols; x++) {
        int px = x * cw;
        int py = top + y * ch;
        if (at(x, y) == '@') {
          g.setColor(0x808080);
          g.fillRect(px, py, cw - 1, ch - 1);
        } else if (wall(x, y)) {
          g.setColor(0xB04020);
          g.fillRect(px, py, cw - 1, ch / 2 - 1);
          g.fillRect(px, py + ch / 2, cw - 1, ch - ch / 2 - 1);
        } else if (ladder(x, y)) {
          g.setColor(0xC0C0C0);
          g.drawLine(px + cw / 5, py, px + cw / 5, py + ch - 1);
          g.drawLine(px + cw - cw / 5, py, px + cw - cw / 5, py + ch - 1);
          g.drawLine(px + cw / 5, py + ch / 4, px + cw - cw / 5, py + ch / 4);
          g.drawLine(px + cw / 5, py + ch * 3 / 4, px + cw - cw / 5, py + ch * 3 / 4);
        } else if (at(x, y) == '-') {
          g.setColor(0xC0C0C0);
          g.drawLine(px, py + 1, px + cw - 1, py + 1);
        } else if (at(x, y) == '$') {
          g.setColor(0xFFD000);
          g.fillRect(px + cw / 4, py + ch / 2, cw / 2, ch / 2);
        }
      }
    }
    drawFigure(g, runnerX * cw, top + runnerY * ch, cw, ch, 0xFFFFFF);
    for (int i = 0; i < guards.size(); i++) {
      int[] guard = (int[]) guards.elementAt(i);
      drawFigure(g, guard[0] * cw, top + guard[1] * ch, cw, ch, 0xFF4040);
    }

    g.setColor(0xFFFFFF);
    g.setFont(font);
    g.drawString(texts.lookup("text.score") + " " + score + "  " + texts.lookup("text.lives") + " " + lives + "  "
        + texts.lookup("text.level") + " " + level + "  " + texts.lookup("text.high") + " " + highScore,
        0, 0, Graphics.TOP | Graphics.LEFT);
    if (gameOver) {
      // Game-over text is wrapped to the screen width and centred from a third of the way down,
      // one font height per line.
      String[] lines = texts.wrapValue("gameover", font, w);
      for (int i = 0; i < lines.length; i++) {
        g.drawString(lines[i].trim(), w / 2, h / 3 + i * top, Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  // A head, a body, arms and legs.
  void drawFigure(Graphics g, int px, int py, int cw, int ch, int color) {
    int cx = px + cw / 2;
    g.setColor(color);
    g.fillArc(cx - cw / 6, py, cw / 3, ch / 3, 0, 360);
    g.drawLine(cx, py + ch / 3, cx, py + ch * 2 / 3);
    g.drawLine(px + cw / 5, py + ch / 2, px + cw - cw / 5, py + ch / 2);
    g.drawLine(cx, py + ch * 2 / 3, px + cw / 5, py + ch - 1);
    g.drawLine(cx, py + ch * 2 / 3, px + cw - cw / 5, py + ch - 1);
  }
}
