/*
 * A MIDP game in which the player slides a short line along the bottom of the screen to catch
 * falling circles. The constructor shows a gauge form at once, then builds the opening, score and
 * help forms and the animation canvas on a background thread, moving the gauge from 1 to 5 and
 * showing the opening form at the end. commandAction moves between the forms, and Start or Again
 * resets and runs the canvas. The canvas thread repaints and advances four falling locations;
 * after a miss it appends the elapsed seconds to the score form and shows that form. The canvas
 * constructor writes the screen size into the midlet's width and height fields, and every later
 * position depends on them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class Bomba extends MIDlet implements CommandListener, 
  ItemStateListener{

  Display display;
  Form openingForm;
  private Form loadingForm;
  Form resultsForm;
  Form helpForm;
  
  Command helpCommand;
  Command startCommand;
  Command backCommand;
  Command exitCommand;
  Command againCommand;
  
  Image bombImg;
  private Image img[];
  Gauge gauge;
  AnimationCanvas animationCanvas;
  private int width;
  private int height; 
  private boolean touchScreenSupported;
  
  boolean wasLoaded = false;
  
  private Thread thread;

  /**
   * Class constructor
   */
  public Bomba() {
      
      //setting the display
      display = Display.getDisplay(this);
      
      loadingForm = new Form("Loading...");
      // The maximum is 5 and the start value is 1, so the loader thread's setValue calls from 1 to
      // 5 fill the gauge as each part is built.
      gauge = new Gauge("Please wait", false, 5, 1);
      loadingForm.append(gauge);      
      
      display.setCurrent(loadingForm);
      
      System.out.println("loading form was instantiated and set as the"
        + " current displayable");
      
      
      // The forms are built on this thread so the loading form can appear first; the fields set
      // here stay null until it runs, and the opening form is shown only after all of them exist.
      thread = new Thread(){
        public void run(){
                //Initializing the form
                openingForm = new Form ("");
                
                //Create the commands
                helpCommand = new Command("Help",Command.BACK,1);
	        startCommand = new Command("Start", Command.OK, 1);
                Ticker t = new Ticker("Visit www.midlet-studio.example and get more awesome midlets...");
                openingForm.setTicker(t);
                
	        openingForm.addCommand(helpCommand);
	        openingForm.addCommand(startCommand);
                gauge.setValue(1);
              
                //Set the form commands listener to this class object
                openingForm.setCommandListener(Bomba.this);
	        
		// A failed image load is only printed, and the form is still built without the picture.
		try{                      
                    bombImg = Image.createImage("/bomba.png");			                                    
		    openingForm.append(new ImageItem(null, bombImg,
                      ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_AFTER, "[CAR IMAGE]"));
	        }
		catch(Exception e){
		    e.printStackTrace(); 
		}
                gauge.setValue(2);
                openingForm.append(new StringItem("Bomba v1.1Beta was"
                  + " developed by", "\nSAMPLE STUDIO\nwww.midlet-studio.example\n\n"
                  + "This software is provided \"AS IS\", without warranty"
                  + " of any kind. In no event,"
                  + " shell we be liable for any claim, damages or other"
		  + " liability. Copyright(c)2001 Sample Author, SAMPLE STUDIO &"
		  + " Sample Partner Ltd. All rights reserved.") );

                    
                //Initializing the form
	        resultsForm = new Form("Game Score");
	        
		//Create the commands
	        exitCommand = new Command("Exit", Command.EXIT, 1);
	        againCommand = new Command("Again",Command.OK,1);
	        	
	        resultsForm.addCommand(exitCommand);
	        resultsForm.addCommand(againCommand);
	        
		//Set the form commands listener to this class object
                resultsForm.setCommandListener(Bomba.this);
                
                
                gauge.setValue(3);
                //creating the canvas
		 animationCanvas = new AnimationCanvas(Bomba.this);	
			        
	        //Initializing the form
		 helpForm = new Form("Help");
	        
		 String instructions = "Using the arrow keys, you should move"
                   + " the basket(line) and catch the falling bombs. ";
		 helpForm.append(new StringItem("Instructions\n", instructions));
	        
		 //Create the commands
	        backCommand = new Command("Back",Command.BACK,1);
	        	
	        helpForm.addCommand(backCommand);
	        	
		//Set the form commands listener to this class object
                helpForm.setCommandListener(Bomba.this);
                
	        gauge.setValue(4);
	        
                // init reads width and height, which the AnimationCanvas constructor above has
                // just stored.
                animationCanvas.init();
                
		gauge.setValue(5);
	        display.setCurrent(openingForm);
		wasLoaded = true;
        }
      };
      
      thread.start();
  } 

  public void itemStateChanged(Item item){}

  /**
   * The source form is checked first and the command second, because helpCommand and backCommand
   * are both of BACK type; identity comparison keeps them apart.
   */
  public void commandAction(Command c, Displayable d){
     
      if(d == openingForm){

	  if(c == helpCommand){
	      display.setCurrent(helpForm);
	  }
	  else if(c == startCommand){
	      // startAnimation runs before the canvas is shown, so bomb positions, delay and the start
	      // time are reset first.
	      animationCanvas.startAnimation();
	      display.setCurrent(animationCanvas);
	  }
      }
      else if(d == helpForm){
	  if(c == backCommand)
	      display.setCurrent(openingForm);
      }
      else if(d == resultsForm){
	  if(c == exitCommand)
		exit();   
	  else if(c == againCommand){
		// init recentres the paddle, and startAnimation starts a new thread because the miss
		// handling in paint has already set t to null.
		animationCanvas.init(); 
		animationCanvas.startAnimation();
		display.setCurrent(animationCanvas);
	  }
      }
  }

  /**
   * destroyApp nulls every field before notifyDestroyed, so nothing may use the midlet after
   * exit().
   */
  public void exit(){
	destroyApp(true);
	notifyDestroyed();
  }

  public void startApp() {
  }

  public void pauseApp(){
	System.out.println("in pause()");
	// Pausing only recentres the paddle; goOn is left unchanged.
	if(animationCanvas != null)
	    animationCanvas.init();
  }

  public void destroyApp(boolean unconditional){
    if(animationCanvas != null)
      animationCanvas.stopAnimation();
    display = null;
    openingForm = null;
    loadingForm = null;
    resultsForm = null;
    helpForm = null;

    helpCommand = null;
    startCommand = null;
    backCommand = null;
    exitCommand = null;
    againCommand = null;

    bombImg = null;
    gauge = null;
    animationCanvas = null;
    
    thread = null;
  }


  /**
   * One thread repeats repaint, tick and sleep while goOn is true; paint both draws the frame and
   * decides whether each bomb was caught or missed.
   */
  static class AnimationCanvas extends Canvas implements Runnable{
    int currentImg;

    BombsEngine bombsEngine;

    boolean goOn = true;
    Thread t = null;

    int minX;
    int maxX;
    int x;
    int y;

    long start;
    /**
     * end is set only when paint sees a miss, which lets run() tell a miss from a stop made by
     * stopAnimation.
     */
    boolean end;
    /**
     * Milliseconds between frames; startAnimation sets it to 150 and BombsEngine.tick lowers it.
     */
    int delay;

    
    private final Bomba bomba;
    
    AnimationCanvas(Bomba bomba){
        this.bomba = bomba;
	currentImg = 0;

	bombsEngine = new BombsEngine();
        // These values go into the outer midlet, so on a 240x320 screen width is 240 and height is
        // 320.
        bomba.width = getWidth();
        bomba.height = getHeight();
        
    }

   void init (){
      // The paddle is 18 pixels wide, so width/2-9 centres it: with width 240, x = 111; y =
      // height-2 places its 2-pixel height on the last rows.
      x = bomba.width/2 - 9;
      y = bomba.height- 2;

      System.out.println("within init() x="+x+" y="+y+
        " width="+bomba.width+" height="+bomba.height);
    }

    
    public void run(){
      System.out.println("start of the run() method"); 
      
        while(goOn){
            repaint();
            // serviceRepaints waits for paint to finish, so catches and misses are checked before
            // tick moves the bombs again.
            serviceRepaints();
            bombsEngine.tick();
            try{
                Thread.sleep(delay);	    
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
      System.out.println("end of the run loop within the run() method");
      // A round that a miss ended shows its score, the seconds since startAnimation(); each round
      // appends another score line to the same form.
      if(!end)
        return;
      // The division by 1000 is an integer division, so 12,500 ms gives a score of 12.
      bomba.resultsForm.append(new StringItem("score", " " + ((System.currentTimeMillis()-
          start)/1000)));
      bomba.display.setCurrent(bomba.resultsForm);
      System.out.println("end of run()");
    }
  
   void startAnimation(){
      delay = 150;
      bombsEngine.init(bomba.width, bomba.height);

      y = bomba.height- 2;

      start = System.currentTimeMillis();
      end = false;
      goOn = true;
      // A new thread is created only when none is recorded; stopAnimation clears t so a later
      // start makes a fresh one.
      if(t == null){
	  t = new Thread(this);
	  t.start();
      }
    }

    void stopAnimation(){
	goOn = false;
	t = null;
    }

    protected void keyPressed(int keyCode){
      System.out.println("within the keyPressed");
	// getGameAction maps device key codes to LEFT and RIGHT; any other action is ignored.
	switch(getGameAction(keyCode)){
	    case LEFT:	left(); break;
	    case RIGHT:	right(); break;
	}
    }
  
    void left(){
      // A step is 5 pixels and x > 4 is required, so x never goes below 0.
      if(x>4)
        x-=5;
    }
  
    void right(){
      // Moving needs x < width-23, so x+5 is at most width-19 and the paddle's right edge stays at
      // or below width-1.
      if(x<bomba.width-23)
        x+=5;
    }
  
    class BombsEngine{
      int w;
      int h;
      long count;
      
      /**
       * The same array goes to paint through getLocations, so changes that paint makes to y are
       * seen by tick.
       */
      Location vec[];

      Random random = new Random();
    
      BombsEngine(){
        vec = new Location[4];
      }
    
      void init(int w, int h){
        count = 0;
        this.h = h;
        this.w = w;
    
        // Staggered start heights keep the bombs from arriving together; vec[2] starts a full
        // screen above the top.
        vec[0] = new Location(5,0);
        vec[1] = new Location(10,-30);
        vec[2] = new Location(30,-h);
        vec[3] = new Location(40,-2*h/3);
      }
  
      void tick(){
        Location temp;
        count = count + 1;
        
        // delay drops by 1 every 50 ticks only while count is below 5000, which is 99 drops at
        // most, so one round goes no faster than 150-99 = 51 ms per frame.
        if(count%50 == 0 && count < 5000){
            delay--;
            System.out.println("delay="+delay);
        } 
        
        for(int i=0; i<vec.length; i++)
            vec[i].tick();
      
        for(int i=0; i<vec.length; i++){
          // Once a location is below the bottom edge, it is replaced at a random point above the
          // screen.
          if(vec[i].y>h){
            temp = new Location();
            do{
              // The remainder lies between 0 and w-15, so x runs from 2 to w-13 (2 to 227 when w
              // is 240); y runs from -(3h-1) to 0.
              temp.x = 2 + Math.abs(random.nextInt()%(w-14));
              temp.y = -1*Math.abs(random.nextInt()%(3*h));
            }
            while(!ok(temp));
  
  	  System.out.println("### temp.x="+temp.x+" temp.y="+temp.y);
  	  for(int b=0; b<vec.length; b++)
  	    System.out.println("### vec["+b+"]="+vec[b].x+","+vec[b].y);
  
            vec[i] = temp;
          }
        }
      }
      
      /**
       * A candidate is rejected if it lies within 66 pixels of an existing location on both axes,
       * or within 20 pixels of any of them vertically whatever its x.
       */
      boolean ok(Location temp){
        boolean result = true;
  
        for(int i=0; i<vec.length && result; i++){
          // Each pair of ranges together means the distance on that axis is at most 66.
          if(((temp.x<=vec[i].x && temp.x >= vec[i].x-66) 
  	  || (temp.x >= vec[i].x && temp.x <= vec[i].x+66))
              &&
  	  ((temp.y <= vec[i].y && temp.y >= vec[i].y-66) 
  	  || (temp.y >= vec[i].y && temp.y <= vec[i].y+66)))
  	  result = false;
  
          if(Math.abs(temp.y-vec[i].y)<20)
            result = false;
        }        
  
        return result;
      }
      
      Location[] getLocations(){
        return vec;
      }
    }

    public void paint(Graphics g){
      g.setGrayScale(255);
      g.fillRect(0,0,bomba.width,bomba.height);

      g.setGrayScale(0);
      g.fillRect(x,y,18,2);

      Location locations[] = bombsEngine.getLocations();
      g.setGrayScale(0);

      for(int i=0; i<locations.length; i++){
	g.fillArc(locations[i].x, locations[i].y, 10, 10, 0, 360);	
	// A bomb whose left x lies between x-1 and x+9 counts as caught, so with the paddle at 111
	// that is 110 to 120; pushing it 20 lower puts it past h, so tick replaces it.
	if(locations[i].y >= bomba.height-3 && locations[i].x >= x-1 && locations[i].x <= x+9){
          System.out.println("bomb was caught");
          locations[i].y = locations[i].y + 20;
        }
	else if(locations[i].y >= bomba.height-3 && (locations[i].x < x - 1
            || locations[i].x > x + 9))
	{
          // end is set before the stop, so run() takes the score branch once its loop exits.
          end = true;
          goOn = false;
          stopAnimation();
	}
      }
    }
  }
}
