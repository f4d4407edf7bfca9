package sprite;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;

/**
 * A strip of nCols x nRows frames; frame f is at column f % nCols and row f / nCols, and the
 * sprite is one frame wide and high.
 */
public class AnimateSprite extends Sprite
{
	private int m_nCols=1;
	private int m_nFrame;

	public AnimateSprite()
	{
	}

	public AnimateSprite(Image image,int nCols,int nRows,MediaTracker tracker)
	{
		setImage(image,nCols,nRows,tracker);
	}

	// The tracker, when given, is waited on until the image is loaded.
	public void setImage(Image image,int nCols,int nRows,MediaTracker tracker)
	{
		if (tracker!=null)
		{
			tracker.addImage(image,0);
			try
			{
				tracker.waitForID(0);
			}
			catch (InterruptedException ex) {}
		}
		super.setImage(image);
		m_nCols=nCols;
		m_nWidth/=nCols;
		m_nHeight/=nRows;
	}

	public int getFrame()
	{
		return m_nFrame;
	}

	public void setFrame(int nFrame)
	{
		m_nFrame=nFrame;
	}

	public Sprite copy()
	{
		AnimateSprite p=new AnimateSprite();
		copy(p);
		return p;
	}

	protected void copy(Sprite p)
	{
		super.copy(p);
		AnimateSprite pAnimate=(AnimateSprite)p;
		pAnimate.m_nCols=m_nCols;
		pAnimate.m_nFrame=m_nFrame;
	}

	public void draw(Graphics g,ImageObserver observer)
	{
		drawFrame(g,observer,m_nX,m_nFrame);
	}

	protected void drawFrame(Graphics g,ImageObserver observer,int nDestX,int nFrame)
	{
		drawPart(g,observer,nDestX,nFrame%m_nCols*m_nWidth,nFrame/m_nCols*m_nHeight);
	}
}
