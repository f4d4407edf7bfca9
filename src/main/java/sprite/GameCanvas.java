package sprite;

import inknet.User;

import java.applet.AudioClip;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The board: loads the data file, runs the game loop on its own thread, queues mouse and score
 * events for it, draws the sprite slots into an off-screen image and plays the sounds.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
	// The loop's period in milliseconds.
	private static final int TICK=40;
	protected SpriteBase[] m_sprites;
	protected Event m_saveEvent;
	protected User m_user;
	protected String m_strDataFile;
	protected int[] m_nDataFile;
	protected volatile boolean m_bInitDone=false;
	protected boolean m_bSoundEnabled=true;
	// How many m_sprites slots are ticked and drawn.
	protected int m_nSpriteCount;
	protected Object[] m_clips;
	private ConcurrentLinkedQueue<Event> m_pEvents=new ConcurrentLinkedQueue<Event>();
	private BufferedImage m_pOffscreen;
	private volatile Thread m_pThread;

	public abstract boolean processEvent();

	public abstract boolean initGame();

	public void InitCanvas(URL url,User user,String sDataFile,int nSpriteNum)
	{
		m_user=user;
		m_strDataFile=sDataFile;
		m_sprites=new SpriteBase[nSpriteNum];
	}

	// Reads the data file's integers in order; the text after // on a line names them.
	public void loadDataFile(URL url)
	{
		try (BufferedReader reader=new BufferedReader(new InputStreamReader(new URL(url,m_strDataFile).openStream())))
		{
			ArrayList<Integer> pValues=new ArrayList<Integer>();
			String sLine;
			while ((sLine=reader.readLine())!=null)
			{
				int nComment=sLine.indexOf("//");
				for (String sValue : (nComment==-1 ? sLine : sLine.substring(0,nComment)).trim().split("\\s+"))
					if (sValue.length()>0)
						pValues.add(Integer.valueOf(sValue));
			}
			int[] nValues=new int[pValues.size()];
			for (int i=0;i<nValues.length;i++)
				nValues[i]=pValues.get(i);
			m_nDataFile=nValues;
		}
		catch (Exception ex)
		{
			System.err.println("GameCanvas: cannot load the data file "+m_strDataFile+": "+ex);
		}
	}

	public void setImageSize(int nWidth,int nHeight)
	{
		m_pOffscreen=new BufferedImage(nWidth,nHeight,BufferedImage.TYPE_INT_RGB);
	}

	public void setImages(Image[] images,Object[] clips)
	{
		m_clips=clips;
		m_bInitDone=true;
		initGame();
	}

	public void start()
	{
		m_pThread=new Thread(this,"GameCanvas");
		m_pThread.start();
	}

	public void stop()
	{
		m_pThread=null;
	}

	public void run()
	{
		while (m_pThread==Thread.currentThread())
		{
			tick();
			try
			{
				Thread.sleep(TICK);
			}
			catch (InterruptedException ex)
			{
				return;
			}
		}
	}

	// One turn of the loop: each queued event in turn, then the next frame.
	public void tick()
	{
		if (!m_bInitDone)
			return;
		Event event;
		while ((event=m_pEvents.poll())!=null)
		{
			m_saveEvent=event;
			processEvent();
		}
		m_saveEvent=null;
		nextFrame();
	}

	public void setEvent(Event event)
	{
		m_pEvents.add(event);
	}

	public boolean mouseDown(Event event,int x,int y)
	{
		setEvent(event);
		return true;
	}

	public boolean mouseMove(Event event,int x,int y)
	{
		setEvent(event);
		return true;
	}

	public boolean mouseDrag(Event event,int x,int y)
	{
		setEvent(event);
		return true;
	}

	// Ticks the sprites, redraws the off-screen image in slot order and repaints.
	public void nextFrame()
	{
		for (int i=0;i<m_nSpriteCount;i++)
			if (m_sprites[i]!=null)
				m_sprites[i].nextFrame(1,null);
		Graphics g=m_pOffscreen.getGraphics();
		for (int i=0;i<m_nSpriteCount;i++)
			if (m_sprites[i]!=null && m_sprites[i].visible())
				m_sprites[i].draw(g,this);
		g.dispose();
		repaint();
	}

	public void update(Graphics g)
	{
		paint(g);
	}

	public void paint(Graphics g)
	{
		if (m_pOffscreen!=null)
			g.drawImage(m_pOffscreen,0,0,this);
	}

	public void playSound(int n)
	{
		if (m_bSoundEnabled)
			((AudioClip)m_clips[n]).play();
	}

	public void enableSound(boolean bEnabled)
	{
		m_bSoundEnabled=bEnabled;
	}

	public void normalCursor()
	{
		setCursor(Cursor.getDefaultCursor());
	}

	public void handCursor()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void waitCursor()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
}
