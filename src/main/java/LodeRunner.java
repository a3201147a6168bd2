/*
 * MIDlet entry point: the first startApp shows a new GameCanvas and runs its game loop on a
 * separate thread, and requestStop, called when that loop ends or on destroy, sets the canvas's
 * finished flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class LodeRunner extends MIDlet {
    
  static Display display = null;
  static LodeRunner instance;      

  static GameCanvas canvas;
  
  
  public void startApp()      {
  	// Setup runs only once; a later startApp, for example after a pause, returns here without
  	// starting a second game thread.
  	if (display != null) {
  		return;
  	}
  	
  	display = Display.getDisplay(this);
  	
  	instance = this;
  	
  	canvas = new GameCanvas(this);
  	
 	  display.setCurrent(canvas);
 	  new Thread() {
    	public void run() {
    		try {
    			canvas.runGame();
    			requestStop();
      	} catch (Exception e) {
      	}
    	}
  	}.start();
  }
  
  public static Display getDisplay() {
   return display;
  }
  
  
  public void pauseApp()       {}
  
  
  public void requestStop() {
  	canvas.finished = true;
  }
  
  public static LodeRunner getInstance() {
  
  	return instance;
  }



	public void destroyApp(boolean unconditional)  throws MIDletStateChangeException {
		requestStop();
  }
}
