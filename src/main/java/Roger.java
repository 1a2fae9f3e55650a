/*
 * A MIDlet game in which Roger, moved with the left and right keys, dodges falling balls. The
 * constructor shows a loading form with a gauge and starts LoadingThread, which fills in the
 * package-visible form, command, image and canvas fields. commandAction routes commands by the
 * form they came from: the opening form leads to help or the game, help goes back, and results
 * either exits or replays. AnimationCanvas runs its own thread that repaints every 150 ms and
 * advances BallsEngine. paint ends the loop on a hit, after which the thread shows the score in
 * seconds.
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
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class Roger extends MIDlet implements CommandListener, ItemStateListener {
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
    Image rogerImg;
    Image[] img;
    Gauge gauge;
    AnimationCanvas animationCanvas;
    private int width;
    private int height;
    private boolean touchScreenSupported;
    boolean wasLoaded = false;
    private Thread thread;

    public Roger() {
        display = Display.getDisplay(this);
        loadingForm = new Form("Loading...");
        // A non-interactive gauge with a maximum of 7 that starts at 1; LoadingThread raises it to
        // 7.
        gauge = new Gauge("Please wait", false, 7, 1);           
        loadingForm.append(gauge);
        // The loading form is shown before the thread starts, so progress is visible while the
        // other screens are built.
        display.setCurrent(loadingForm);
        System.out.println("loading form was instantiated and set as the current displayable");
        thread = new LoadingThread(this);
        thread.start();
    }

    public void itemStateChanged(Item item) {
    }

    public void commandAction(Command c, Displayable d) {
        if(d == openingForm) {
            if(c == helpCommand) {
                display.setCurrent(helpForm);
            } else if(c == startCommand) {
                 // startAnimation runs before the switch, so ball positions and the start time are
                 // reset before the first frame.
                 animationCanvas.startAnimation();
                 display.setCurrent(animationCanvas);
            }
        } else if(d == helpForm) {
            if(c == backCommand) 
                display.setCurrent(openingForm);
        } else if(d == resultsForm) {
            if(c == exitCommand) 
                exit();
            else if(c == againCommand) {
                // init recentres Roger. After a hit, stopAnimation has cleared t, so
                // startAnimation creates a new thread for this round.
                animationCanvas.init();
                animationCanvas.startAnimation();
                display.setCurrent(animationCanvas);
            }
        }
    }

    public void exit() {
         // destroyApp drops all screen references before the platform is told the MIDlet is
         // finished.
         destroyApp(true);
         notifyDestroyed();
    }

    public void startApp() {
    }

    public void pauseApp() {
        System.out.println("in pause()");
         // Recentres Roger on pause; there is no canvas before loading has finished or after
         // destroyApp.
         if(animationCanvas != null)
             animationCanvas.init();
    }

    public void destroyApp(boolean unconditional) {       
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
       rogerImg = null;
       img = null;
       gauge = null;
       animationCanvas = null;
       thread = null;
    }
    
 
    static class AnimationCanvas extends Canvas implements Runnable {
        int currentImg;
        BallsEngine ballsEngine;
        boolean goOn;
        Thread t;
        int minX;
        int maxX;
        int x;
        int y;
        long start;
        boolean end;
	private final Roger roger;

        AnimationCanvas(Roger roger) {
	    this.roger = roger;
            currentImg = 0;
            goOn = true;
            t = null;
            ballsEngine = new BallsEngine();
            // The canvas's size becomes the game area used by init, BallsEngine and paint.
            roger.width = getWidth();
            roger.height = getHeight();
            minX = 0;
            maxX = roger.width - 20 ;
        }

        void init() {
            // Centres horizontally, for example a width of 176 gives x = 78.
            x = roger.width/2 - 10;
            // y is the bottom edge of the sprite, because paint anchors the image at its bottom.
            y = roger.height - 1;
            System.out.println("within init() x="+x+" y="+y + " width="+roger.width+" height="+roger.height);
        }

        public void run() {
            System.out.println("start of the run() method");
            // paint clears goOn when a ball hits Roger, and the loop ends after the current tick
            // and sleep.
            while( goOn ) {
                repaint();
                serviceRepaints();
                ballsEngine.tick();
                try {
                    Thread.sleep(150);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("end of the run loop within the run() method");
            // score is the number of seconds survived
            roger.resultsForm.deleteAll();
            // Integer division drops the fraction, so 12,345 ms gives a score of 12.
            roger.resultsForm.append(new StringItem("score", " "+ ((System.currentTimeMillis() - start)/1000)));
            roger.display.setCurrent(roger.resultsForm);
            System.out.println("end of run()");
        }

        void startAnimation() {
            ballsEngine.init(roger.width, roger.height);
            start = System.currentTimeMillis();
            end = false;
            goOn = true;
            // t is null on the first start and after stopAnimation, so each round after a hit gets
            // a new thread.
            if(t == null) {
                t = new Thread(this);
                t.start();
            }
        }

        void stopAnimation() {
            goOn = false;
            t = null;
        }

        protected void keyPressed(int keyCode) {
            System.out.println("within the keyPressed");
             // getGameAction maps device key codes to game actions; any action other than LEFT or
             // RIGHT is ignored.
             switch(getGameAction(keyCode)) {
                case Canvas.LEFT:
                    left();
                    break;
                case Canvas.RIGHT:
                    right();
                    break;
            }
        }

        void left() {
            // Moves in 5-pixel steps and only while x > 4, so x never goes below 0.
            if (x>4) x-=5;
        }

        void right() {
            // Moves only while x < width - 24; with a width of 176, starting from 78, x goes up to
            // 148, then 153, and stops.
            if (x<roger.width-24) x+=5;
        }

        /**
         * Keeps four balls in vec. Each tick moves every ball through Location.tick and respawns
         * any ball that has passed the bottom.
         */
        class BallsEngine {
            int w;
            int h;
            long count;
            Location[] vec;
            Random random = new Random();

            BallsEngine() {
                vec = new Location[4];
            }

            void init(int w, int h) {
                count = 0;
                this.h = h;
                this.w = w;
                // The starting heights are staggered so the balls arrive at different times; with
                // h = 300, ball 3 starts at y = -200.
                vec[0] = new Location(0, 0);
                vec[1] = new Location(10, -20);
                vec[2] = new Location(30, -h);
                vec[3] = new Location(40, -2*h/3);
            }

            void tick() {
                count++;
                for(int i=0; i<vec.length; i++) {
                    vec[i].tick();
                }
                // balls that fell off the bottom are respawned above the screen
                for(int i=0; i<vec.length; i++) {
                    if(vec[i].y > h) {
                        Location temp = new Location();
                        do {
                            // Taking the absolute value of the remainder gives x from 0 to w-11
                            // and y from -(h-11) to 0; for example, w = 176 gives x from 0 to 165.
                            temp.x = Math.abs(random.nextInt() % (w - 10));
                            temp.y = -1*Math.abs(random.nextInt() % (h - 10));
                        } while( ok(temp) == false);
                        vec[i] = temp;
                    }
                }
            }

            // true when temp does not overlap any existing ball
            boolean ok(Location temp) {
                // Per axis, the two branches together mean the distance is under 10; both axes
                // must be close for a clash.
                for( int i=0; i<vec.length; i++) {
                    // Overlapping: less than 10 pixels apart on both axes, the same x or y
                    // included.
                    if( (((temp.x < vec[i].x) && (temp.x > vec[i].x-10)) || ((temp.x >= vec[i].x) && (temp.x < vec[i].x+10)))
                        &&
                        (((temp.y < vec[i].y) && (temp.y > vec[i].y-10)) || ((temp.y >= vec[i].y) && (temp.y < vec[i].y+10)))
                        )
                        return false;
                }
                return true;
            }

            Location[] getLocations() {
                // Returns the live array, which paint reads directly.
                return vec;
            }
        }

        public void paint(Graphics g) {
            System.out.println("within paint "+" x="+x+" y="+y);
            // Fills the whole area with white before drawing the sprite and the balls in black.
            g.setGrayScale(255);
            g.fillRect(0, 0, roger.width, roger.height);
            g.drawImage(roger.img[currentImg], x, y, Graphics.BOTTOM|Graphics.LEFT);
            Location[] locations = ballsEngine.getLocations();
            g.setGrayScale(0);
            for(int i=0; i<locations.length; i++) {
                // Each ball is a 10x10 filled circle whose top-left corner is its location.
                g.fillArc(locations[i].x, locations[i].y, 10, 10, 0, 360);
                // A hit means the ball's x is in (x-10, x+20) and its y is in (y-25, y); with
                // Roger at (78, 299), a ball at (70, 280) hits.
                if( ((locations[i].x < x && locations[i].x > x-10) || (locations[i].x >= x && locations[i].x < x+20)) &&
                      (locations[i].y < y && locations[i].y > y-25)) {
                    end = true;
                    goOn = false;
                    // This also clears t, so once the run loop sees goOn false it shows the score,
                    // and the next start spawns a new thread.
                    stopAnimation();
                }
            }
            // Advances the frame, wrapping from 5 back to 0 to match the six loaded images.
            currentImg++;
            if(currentImg > 5) currentImg = 0;
        }
    }

}
