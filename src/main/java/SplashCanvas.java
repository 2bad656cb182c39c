/*
 * Full-screen splash that paints one centred image on white and moves through timed stages. Stage
 * 0 shows a logo, switches to the title after 2.5 seconds and starts a second timer; stage 1 shows
 * the title and opens the main menu after 2.5 seconds. Starting at stage 0 therefore takes about 5
 * seconds to reach the menu.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas 
{
	private GameMIDlet midlet;
	public SplashCanvas(GameMIDlet m, int s) 
	{
		midlet = m;
		stage = s;
		if (s == 0){
			image = ImageUtils.loadImage("/funmobile.png");
		}
		else{
			image = ImageUtils.loadImage("/title.png");
		}
		// The timer starts from the constructor, so the countdown begins as soon as the canvas is
		// created, before it is shown.
		startSplashTimer();
    }

    public void paint(Graphics g) 
    {        
        g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(image, getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
    }


	public void startSplashTimer() 
	{
		timer = new Timer();
		// The task runs on the Timer's thread; each stage cancels its own timer and stage 0
		// schedules a fresh one, so one timer is active at a time.
		timer.schedule(new TimerTask() 
		{
		public void run() 
		{
	            if (stage == 0)
	            {
	            	stage = 1;
	            	timer.cancel();
	            	image = ImageUtils.loadImage("/title.png");
		            repaint();
		            startSplashTimer();
	            }
	            else
	            {
	            	timer.cancel();
                    midlet.showMainMenu();
                }
		}
	    }, 2500);
    }
	

	private Timer timer;
	private Image image;
	private int stage;
}
