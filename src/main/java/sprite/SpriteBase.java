package sprite;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/**
 * What a GameCanvas slot holds: something at a position that takes a tick and draws itself.
 */
public abstract class SpriteBase
{
	public boolean m_bVisible=true;
	protected int m_nX;
	protected int m_nY;
	protected int m_nWidth;
	protected int m_nHeight;

	public void show(boolean bVisible)
	{
		m_bVisible=bVisible;
	}

	public boolean visible()
	{
		return m_bVisible;
	}

	public void setPosition(int x,int y)
	{
		m_nX=x;
		m_nY=y;
	}

	public boolean hittest(int x,int y)
	{
		return x>=m_nX && y>=m_nY && x<m_nX+m_nWidth && y<m_nY+m_nHeight;
	}

	/**
	 * One tick; true when the sprite changed. The canvas redraws the whole board each tick, so r,
	 * the area it redraws, is only handed on.
	 */
	public abstract boolean nextFrame(int nTicks,Rectangle r);

	// Called only while visible.
	public abstract void draw(Graphics g,ImageObserver observer);
}
