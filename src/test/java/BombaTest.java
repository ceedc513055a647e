/*
 * Runs JUnit checks on the Bomba MIDlet under a headless MicroEmulator host. Commands and keys go
 * in through the host's DisplayAccess and the canvas, and the tests wait on the current screen
 * before asserting anything. launch() must leave the opening form current and record the canvas
 * size, and the expected positions in later tests are worked out from that size. stopRound() ends
 * any round thread the test started. Some tests skip the host and call paint() or the bombs engine
 * directly on hand-placed Location values, to check catch judging, respawn spacing and how the
 * delay falls.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the Bomba MIDlet in a headless MicroEmulator, a new instance for each test
 */
public class BombaTest {
  Bomba bomba;
  Bomba.AnimationCanvas canvas;
  int w;
  int h;

  // The host names no current MIDlet until startApp(), so a resource that the loading thread asks
  // for sooner is now and then not found. A launch whose loading thread finds no image, or has not
  // ended within 5 s, is tried again.
  @Before
  public void launch() throws Exception {
    for(int tries=0; tries<5; tries++){
      Headless.main(new String[]{"--usesystemclassloader", "Bomba"});
      bomba = (Bomba) MIDletBridge.getCurrentMIDlet();
      for(int i=0; i<500 && !bomba.wasLoaded; i++)
        Thread.sleep(10);
      // A launch counts only if loading finished and the form's first item is the image. After
      // five failed tries the loop just ends, and the waitFor below makes the final assertion.
      if(bomba.wasLoaded && bomba.openingForm.get(0) instanceof ImageItem)
        break;
    }
    waitFor(bomba.openingForm);
    canvas = bomba.animationCanvas;
    // Recorded once per launch. For example, the centred basket is expected at w/2 - 9, and the
    // right edge at w - 22.
    w = canvas.getWidth();
    h = canvas.getHeight();
  }

  @After
  public void stopRound() throws Exception {
    // The thread is read before the round is stopped so it can still be joined. It is null when no
    // round was started, and the join is capped at 2 s so a stuck thread cannot hang the suite.
    Thread t = canvas.t;
    canvas.stopAnimation();
    if(t != null)
      t.join(2000);
  }

  DisplayAccess host(){
    return MIDletBridge.getMIDletAccess(bomba).getDisplayAccess();
  }

  // The soft key of a command on the screen that is current, as the host delivers it.
  void press(Command c){
    host().commandAction(c, host().getCurrent());
  }

  void key(int gameAction){
    // Goes through getKeyCode, so these tests use game actions rather than the device's key codes.
    canvas.keyPressed(canvas.getKeyCode(gameAction));
  }

  void waitFor(Displayable d) throws InterruptedException {
    // Polls for up to 5 s (500 × 10 ms) before the assertion decides.
    for(int i=0; i<500 && host().getCurrent() != d; i++)
      Thread.sleep(10);
    assertSame(d, host().getCurrent());
  }

  // Puts a bomb just above the judged rows and away from the basket, so the round ends on the
  // next frames.
  void miss() throws InterruptedException {
    // One 4-pixel tick takes y from h-7 to h-3, the first judged row. An x of canvas.x+30 lies
    // outside the caught span, which is canvas.x-1 to canvas.x+9, so this bomb is a miss.
    canvas.bombsEngine.vec[0] = new Location(canvas.x + 30, h - 7);
    waitFor(bomba.resultsForm);
  }

  @Test
  public void launchShowsOpeningForm(){
    assertTrue(bomba.openingForm.get(0) instanceof ImageItem);
    assertEquals(5, bomba.gauge.getValue());
    assertNotNull(bomba.openingForm.getTicker());
  }

  @Test
  public void helpAndBack() throws Exception {
    press(bomba.helpCommand);
    waitFor(bomba.helpForm);
    press(bomba.startCommand);
    // Start is not acted on while the help form is shown, so the screen stays put.
    assertSame(bomba.helpForm, host().getCurrent());
    press(bomba.backCommand);
    waitFor(bomba.openingForm);
  }

  @Test
  public void playMovesBasketAndDropsBombs() throws Exception {
    press(bomba.startCommand);
    waitFor(canvas);
    int x = canvas.x;
    key(Canvas.LEFT);
    // Each LEFT or RIGHT moves the basket 5 pixels, and FIRE leaves it where it is.
    assertEquals(x - 5, canvas.x);
    key(Canvas.RIGHT);
    key(Canvas.RIGHT);
    assertEquals(x + 5, canvas.x);
    key(Canvas.FIRE);
    assertEquals(x + 5, canvas.x);
    int y = canvas.bombsEngine.vec[2].y;
    for(int i=0; i<100 && canvas.bombsEngine.vec[2].y == y; i++)
      Thread.sleep(10);
    assertTrue(canvas.bombsEngine.vec[2].y > y);
  }

  @Test
  public void missShowsScoreAndAgainPlaysNewRound() throws Exception {
    press(bomba.startCommand);
    waitFor(canvas);
    // Moving start 3000 ms earlier makes the results form report " 3".
    canvas.start -= 3000;
    Thread first = canvas.t;
    miss();
    StringItem score = (StringItem) bomba.resultsForm.get(0);
    assertEquals("score", score.getLabel());
    assertEquals(" 3", score.getText());

    // The basket is moved off centre first, so the check below shows that Again recentres it.
    key(Canvas.LEFT);
    press(bomba.againCommand);
    waitFor(canvas);
    assertEquals(w/2 - 9, canvas.x);
    assertTrue(canvas.bombsEngine.vec[0].y < h - 3);
    assertNotSame(first, canvas.t);
    miss();
    // The results form still holds two items after a second round.
    assertEquals(2, bomba.resultsForm.size());
  }

  @Test
  public void exitDestroysMidlet() throws Exception {
    press(bomba.startCommand);
    waitFor(canvas);
    miss();
    press(bomba.exitCommand);
    assertNull(bomba.display);
    assertNotSame(bomba, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void destroyDuringRoundEndsItsThread() throws Exception {
    press(bomba.startCommand);
    waitFor(canvas);
    Thread t = canvas.t;
    final Throwable[] thrown = {null};
    // Records any exception the round thread throws, so that destroying mid-round can be checked
    // for a quiet stop.
    t.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
    MIDletAccess access = MIDletBridge.getMIDletAccess(bomba);
    access.destroyApp(true);
    t.join(2000);
    assertFalse(t.isAlive());
    assertNull(thrown[0]);
    // Pausing after destroy must also complete without an error.
    access.pauseApp();
  }

  @Test
  public void pauseRecentresBasket() throws Exception {
    key(Canvas.LEFT);
    MIDletBridge.getMIDletAccess(bomba).pauseApp();
    assertEquals(w/2 - 9, canvas.x);
  }

  @Test
  public void basketStaysOnScreen(){
    for(int i=0; i<30; i++)
      key(Canvas.LEFT);
    assertEquals(4, canvas.x);
    for(int i=0; i<60; i++)
      key(Canvas.RIGHT);
    assertEquals(w - 22, canvas.x);
  }

  @Test
  public void paintCatchesBombsOverBasketAndEndsOnAMiss(){
    Graphics g = Image.createImage(w, h).getGraphics();
    Location[] vec = canvas.bombsEngine.vec;
    canvas.bombsEngine.init(w, h);
    int bottom = h - 3;
    // Both bombs lie at the edges of the caught span, and a caught bomb is moved 20 pixels lower.
    vec[0] = new Location(canvas.x - 1, bottom);
    vec[1] = new Location(canvas.x + 9, h);
    canvas.paint(g);
    assertFalse(canvas.end);
    assertEquals(bottom + 20, vec[0].y);
    assertEquals(h + 20, vec[1].y);

    // One pixel outside the span on either side counts as a miss, which sets end and clears goOn.
    // end is reset between the two probes.
    vec[0] = new Location(canvas.x - 2, bottom);
    canvas.paint(g);
    assertTrue(canvas.end);
    assertFalse(canvas.goOn);
    canvas.end = false;
    vec[0] = new Location(canvas.x + 10, bottom);
    canvas.paint(g);
    assertTrue(canvas.end);
  }

  @Test
  public void everyFallingBombReachesTheJudgedRows(){
    // Starts 0 to 3 cover every remainder of a 4-pixel step. Each one therefore lands inside the
    // 4-row window h-3 to h.
    for(int y=0; y<4; y++){
      Location bomb = new Location(0, y);
      while(bomb.y < h - 3)
        bomb.tick();
      assertTrue(bomb.y <= h);
    }
  }

  @Test
  public void respawnKeepsBombsApart(){
    Bomba.AnimationCanvas.BombsEngine engine = canvas.bombsEngine;
    engine.init(w, h);
    // The starting bombs sit at x 5..40, y between -h and 0.
    assertTrue(engine.ok(new Location(110, -60)));
    assertFalse(engine.ok(new Location(20, -60)));
    assertFalse(engine.ok(new Location(110, -40)));

    // The first spot drawn, (20,-60), lies too near a bomb, so the second, (110,-60), is taken.
    final int[] draws = {18, 60, 108, 60};
    // The engine takes its spots from nextInt(), and this override hands back the draws in order.
    engine.random = new Random(){
      int n;
      public int nextInt(){
        return draws[n++];
      }
    };
    // The next 4-pixel tick takes this bomb below h, which makes the engine respawn it.
    engine.vec[0].y = h - 2;
    engine.tick();
    assertEquals(110, engine.vec[0].x);
    assertEquals(-60, engine.vec[0].y);
  }

  @Test
  public void delayDropsEveryFiftyTicksUntilTick5000(){
    canvas.delay = 150;
    canvas.bombsEngine.init(w, h);
    // After 49 ticks the delay is unchanged, and the 50th tick lowers it by one. Once count
    // reaches 5000 the delay stops falling.
    for(int i=0; i<49; i++)
      canvas.bombsEngine.tick();
    assertEquals(150, canvas.delay);
    canvas.bombsEngine.tick();
    assertEquals(149, canvas.delay);
    canvas.bombsEngine.count = 4999;
    canvas.bombsEngine.tick();
    assertEquals(149, canvas.delay);
  }
}
