/*
 * Drives the game in a headless emulator: startGame restarts the MIDlet and waits for its first
 * level, then each test swaps in a small board and calls step itself. Tests hold the canvas lock,
 * which step and paint also take, so the game thread's own ticks wait while a test runs, and the
 * test's own step calls re-enter the lock.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.Headless;

public class GameCanvasTest {

  GameCanvas canvas;

  // Starts the phone once, with the MIDlet loaded by this JVM's class loader.
  static void startPhone() {
    // Only starts when no MIDlet instance exists yet, so all tests share one emulator.
    if (LodeRunner.getInstance() == null) {
      Headless.main(new String[] { "--usesystemclassloader", "LodeRunner" });
    }
  }

  // Ends the running game and starts the MIDlet anew, as the phone does; returns once a level is loaded.
  static GameCanvas startGame() throws Exception {
    startPhone();
    LodeRunner.getInstance().destroyApp(true);
    Thread.sleep(300);
    LodeRunner.display = null;
    LodeRunner.getInstance().startApp();
    // Polls up to 300 times 10 ms, about three seconds, for loadLevel to fill the board.
    for (int i = 0; i < 300 && LodeRunner.canvas.board == null; i++) {
      Thread.sleep(10);
    }
    return LodeRunner.canvas;
  }

  // One tick with a key pressed and released, as a phone key sends it.
  void tap(int gameAction) {
    // Both arrive before step, so step reads the action once and clears it, as keyDown is already
    // false.
    canvas.keyPressed(canvas.getKeyCode(gameAction));
    canvas.keyReleased(canvas.getKeyCode(gameAction));
    canvas.step();
  }

  void ticks(int count) {
    for (int i = 0; i < count; i++) {
      canvas.step();
    }
  }

  @Test
  public void midletStartsShowsTheCanvasAndStops() throws Exception {
    canvas = startGame();
    assertSame(canvas, LodeRunner.getDisplay().getCurrent());
    assertEquals(10, canvas.rows);
    Thread.sleep(300);
    // The game thread has been ticking on its own; after destroyApp the count must stay fixed,
    // showing the loop ended.
    assertTrue(canvas.tick > 0);
    LodeRunner.getInstance().destroyApp(true);
    Thread.sleep(300);
    int tick = canvas.tick;
    Thread.sleep(300);
    assertEquals(tick, canvas.tick);
  }

  @Test
  public void runnerWalksToBricksAndTakesGold() throws Exception {
    canvas = startGame();
    synchronized (canvas) {
      canvas.setBoard(new String[] { "&$.#", "@@@@" });
      // Runner at 0,0 on '@': right takes the gold at 1 for 100 points, the second right reaches 2
      // and the third is blocked by the brick at 3.
      tap(Canvas.RIGHT);
      ticks(1);
      assertEquals(1, canvas.runnerX);
      assertEquals(100, canvas.score);
      assertEquals(0, canvas.gold);
      assertEquals('.', canvas.board[0][1]);
      tap(Canvas.RIGHT);
      tap(Canvas.RIGHT);
      assertEquals(2, canvas.runnerX);
    }
  }

  @Test
  public void runnerFallsUntilSomethingHoldsIt() throws Exception {
    canvas = startGame();
    synchronized (canvas) {
      canvas.setBoard(new String[] { "&.", "..", "-.", "..", "@@" });
      // Falls from row 0 to row 2, where the bar holds it; down drops to row 3 on the floor, and
      // up fails there since row 3 has no ladder.
      ticks(3);
      assertEquals(2, canvas.runnerY);
      tap(Canvas.DOWN);
      ticks(1);
      tap(Canvas.UP);
      assertEquals(3, canvas.runnerY);
    }
  }

  @Test
  public void dugHoleTrapsAndFillsOnWhoeverIsInside() throws Exception {
    canvas = startGame();
    synchronized (canvas) {
      canvas.setBoard(new String[] { "......", "0...&H", "######", "@@@@@@" });
      // Refused because the cell beside the runner is a ladder; GAME_A then opens the brick below
      // 3,1, and the guard walks there on even ticks and drops in.
      tap(Canvas.GAME_B);
      assertEquals(0, canvas.holes[2][5]);
      tap(Canvas.GAME_A);
      int[] guard = (int[]) canvas.guards.elementAt(0);
      for (int i = 0; i < 20 && guard[2] == 0; i++) {
        canvas.step();
      }
      assertEquals(3, guard[0]);
      assertEquals(2, guard[1]);
      // The runner steps onto the trapped guard's head and is held there instead of falling.
      tap(Canvas.LEFT);
      ticks(1);
      assertEquals(1, canvas.runnerY);
      // Keeps the guard trapped past the hole's closing, so the fill sends it to row 0.
      guard[2] = GameCanvas.HOLE_TICKS;
      for (int i = 0; i < GameCanvas.HOLE_TICKS && canvas.holes[2][3] > 0; i++) {
        canvas.step();
      }
      assertEquals(0, guard[1]);

      // The runner digs right, walks over the hole, falls in next tick and is buried when it
      // closes; losing a life reloads the 10-row level board.
      canvas.setBoard(new String[] { "&.", "##", "@@" });
      tap(Canvas.GAME_B);
      tap(Canvas.RIGHT);
      ticks(GameCanvas.HOLE_TICKS);
      assertEquals(GameCanvas.LIVES - 1, canvas.lives);
      assertEquals(10, canvas.rows);
    }
  }

  @Test
  public void guardCatchesTheRunner() throws Exception {
    canvas = startGame();
    synchronized (canvas) {
      canvas.setBoard(new String[] { "&..0", "@@@@" });
      // Two ticks always include exactly one even tick, whatever tick was when the lock was taken,
      // so the guard moves once; four more bring it onto the runner.
      ticks(2);
      assertEquals(2, ((int[]) canvas.guards.elementAt(0))[0]);
      ticks(4);
      assertEquals(GameCanvas.LIVES - 1, canvas.lives);
    }
  }

  @Test
  public void hiddenLadderAppearsWithTheLastGoldAndEndsTheLevel() throws Exception {
    canvas = startGame();
    synchronized (canvas) {
      canvas.level = 1;
      canvas.setBoard(new String[] { "S..", "H&$", "@@@" });
      // The first climb stops at row 0, since gold remains and 'S' is not yet a ladder; after the
      // gold is taken, up from row 0 on 'S' loads level 2.
      tap(Canvas.LEFT);
      tap(Canvas.UP);
      tap(Canvas.UP);
      assertEquals(1, canvas.level);
      assertEquals(0, canvas.runnerY);
      tap(Canvas.DOWN);
      tap(Canvas.RIGHT);
      tap(Canvas.RIGHT);
      tap(Canvas.LEFT);
      tap(Canvas.LEFT);
      tap(Canvas.UP);
      tap(Canvas.UP);
      assertEquals(2, canvas.level);
      assertEquals(5, canvas.gold);
    }
  }

  @Test
  public void progressIsKeptInTheRecordStore() throws Exception {
    canvas = startGame();
    synchronized (canvas) {
      canvas.level = 1;
      canvas.setBoard(new String[] { "S&$", "@@@" });
      tap(Canvas.RIGHT);
      tap(Canvas.LEFT);
      tap(Canvas.LEFT);
      tap(Canvas.UP);
      assertEquals(2, canvas.store.getInt(1));

      // One life left and a guard beside the runner: its next step ends the game and saves the 100
      // points.
      canvas.lives = 1;
      canvas.setBoard(new String[] { "&0", "@@" });
      ticks(2);
      assertTrue(canvas.gameOver);
      assertEquals(100, canvas.store.getInt(2));
      // FIRE resets to level 1 without saving, so the restart below reads level 2 back from the
      // store.
      tap(Canvas.FIRE);
      assertEquals(1, canvas.level);
      assertEquals(GameCanvas.LIVES, canvas.lives);
    }
    canvas = startGame();
    assertEquals(2, canvas.level);
    assertEquals(100, canvas.highScore);
  }
}
