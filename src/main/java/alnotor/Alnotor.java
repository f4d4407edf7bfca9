package alnotor;

import inknet.User;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * The applet that the host starts: it sets up the canvas with the data file, images and sounds
 * from its code base and runs the game loop while the applet runs.
 */
public class Alnotor extends Applet
{
	// In the order that AlnotorCanvas.setImages takes them.
	static final String[] IMAGES={"background.png","dangerline.png","cascade.png","title.png","titlename.png",
		"titlehelp.png","messagebox.png","messages.png","pieces.png","aim.png","bolt.png","timebar.png","digits.png",
		"bonusdigits.png","cascadedigits.png","lightningcount.png","grenade.png","popup.png","pause.png",
		"unpause.png","play.png","lightning.png","gameover.png","buytokens.png","playformoney.png","endgame.png"};
	// In playSound's numbering.
	static final String[] SOUNDS={"score.wav","gameover.wav","click.wav","shoot.wav","bonus.wav","warning.wav",
		"levelclear.wav","load.wav","spring.wav","pie.wav","cascade.wav","land.wav","grenade.wav"};
	AlnotorCanvas m_pCanvas;

	public void init()
	{
		setLayout(new BorderLayout());
		m_pCanvas=new AlnotorCanvas();
		add(m_pCanvas,BorderLayout.CENTER);
		// setImages reads the canvas's size before the applet is laid out.
		m_pCanvas.setSize(getSize());
		m_pCanvas.InitCanvas(getCodeBase(),new User(this),getParameter("DATAFILE"),70);
		MediaTracker tracker=new MediaTracker(this);
		Image[] images=new Image[IMAGES.length];
		for (int i=0;i<images.length;i++)
		{
			images[i]=getImage(getCodeBase(),IMAGES[i]);
			tracker.addImage(images[i],0);
		}
		try
		{
			tracker.waitForAll();
		}
		catch (InterruptedException ex) {}
		Object[] clips=new Object[SOUNDS.length];
		for (int i=0;i<clips.length;i++)
			clips[i]=getAudioClip(getCodeBase(),SOUNDS[i]);
		m_pCanvas.setImages(images,clips);
	}

	public void start()
	{
		m_pCanvas.start();
	}

	public void stop()
	{
		m_pCanvas.stop();
	}
}
