/*
 * Builds the game's screens on a background thread while the loading form is shown. It loads six
 * animation frames and a splash picture, then creates the opening, results and help forms with
 * their commands, and the animation canvas. Everything is written straight into the Roger
 * instance's fields, and Roger is the command listener for every form. The shared gauge moves up a
 * notch after each stage, reaching its maximum of 7 at the end. Only then does the display switch
 * to the opening form and wasLoaded get set.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

class LoadingThread extends Thread {
 private final Roger roger;

    LoadingThread(Roger roger) {
	this.roger = roger;
    }

    public void run() {
        // Frames anim1 to anim6 go into indices 0 to 5, the range that paint cycles currentImg
        // over.
        roger.img = new Image[6];
        try {
            for(int i=1; i <= 6; i++) {
                roger.img[i-1] = Image.createImage("/anim"+i+".png");
            }
        } catch(Exception e) {
            // An exception ends the frame loop, but building the forms below still goes ahead.
            e.printStackTrace();
        }
         roger.openingForm = new Form("");
         roger.helpCommand = new Command("Help", Command.BACK, 1);
         roger.startCommand = new Command("Start", Command.OK, 1);
         roger.openingForm.setTicker(new Ticker("Visit www.midletworks.example and get more awesome midlets..."));
         roger.openingForm.addCommand(roger.helpCommand);
         roger.openingForm.addCommand(roger.startCommand);
         // The gauge was created with a maximum of 7 and a value of 1, so each stage here adds one
         // step.
         roger.gauge.setValue(2);
         // Roger's commandAction tells forms apart by comparing the displayable against these
         // fields.
         roger.openingForm.setCommandListener(roger);
         try {
             roger.rogerImg = Image.createImage("/rogerpic.png");
             roger.openingForm.append(new ImageItem(null, roger.rogerImg, ImageItem.LAYOUT_NEWLINE_AFTER|ImageItem.LAYOUT_LEFT, "[ROGER IMAGE]"));
         } catch(Exception e) {
             e.printStackTrace();
         }
         roger.gauge.setValue(3);
         roger.openingForm.append(new StringItem("Roger v1.1Beta was developed by", "\nMIDLETWORKS\nwww.midletworks.example\n\nThis software is provided \"AS IS\", without warranty of any kind. In no event, shell we be liable for any claim, damages or other liability. Copyright(c)2001 John Doe, MIDLETWORKS & SAMPLECORP Ltd. All rights reserved."));
         roger.resultsForm = new Form("Game Score");
         roger.exitCommand = new Command("Exit", Command.EXIT, 1);
         roger.againCommand = new Command("Again", Command.OK, 1);
         roger.resultsForm.addCommand(roger.exitCommand);
         roger.resultsForm.addCommand(roger.againCommand);
         roger.resultsForm.setCommandListener(roger);
         roger.gauge.setValue(4);
         // The canvas constructor stores the screen width and height on roger, so it must run
         // before the init call below.
         roger.animationCanvas = new Roger.AnimationCanvas(roger);
         roger.helpForm = new Form("Help");
         roger.helpForm.append(new StringItem("Instructions\n", "Using the arrow keys, you shoud move Roger so he won't get hurt from the falling balls. "));
         roger.gauge.setValue(5);
         roger.backCommand = new Command("Back", Command.BACK, 1);
         roger.helpForm.addCommand(roger.backCommand);
         roger.helpForm.setCommandListener(roger);
         roger.gauge.setValue(6);
         // Centres Roger at the bottom of the screen before the first game.
         roger.animationCanvas.init();
         roger.gauge.setValue(7);
        // The opening form is shown only after every form and command exists, so its commands
        // always find their targets.
        roger.display.setCurrent(roger.openingForm);
        roger.wasLoaded = true;
    }
}
