package sprite;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RescaleOp;

/**
 * One image at a position, optionally clipped, that can glide to a destination.
 */
public class Sprite extends SpriteBase
{
	protected Image m_pImage;
	// The sprite's own pixel copy once getFancy is called; copies made after share it.
	protected BufferedImage m_pFancy;
	protected Rectangle m_pClip;
	protected float[] m_fBalance={1f,1f,1f,1f};
	private int m_nDestX;
	private int m_nDestY;
	private int m_nGlideTicks;

	public void setImage(Image image)
	{
		m_pImage=image;
		m_pFancy=null;
		m_nWidth=image.getWidth(null);
		m_nHeight=image.getHeight(null);
	}

	public int getX()
	{
		return m_nX;
	}

	public int getY()
	{
		return m_nY;
	}

	public int getWidth()
	{
		return m_nWidth;
	}

	public int getHeight()
	{
		return m_nHeight;
	}

	public void setClip(Rectangle rect)
	{
		m_pClip=rect;
	}

	public void setPosition(int x,int y)
	{
		super.setPosition(x,y);
		m_nGlideTicks=0;
	}

	// Glides in a straight line to (x, y) over the next nTicks ticks.
	public void setDestination(int x,int y,int nTicks)
	{
		m_nDestX=x;
		m_nDestY=y;
		m_nGlideTicks=nTicks;
	}

	// 128 leaves a channel as it is.
	public void setColorBalance(int r,int g,int b,int a)
	{
		m_fBalance=new float[] {r/128f,g/128f,b/128f,a/128f};
	}

	public void getFancy()
	{
		m_pFancy=new BufferedImage(m_pImage.getWidth(null),m_pImage.getHeight(null),BufferedImage.TYPE_INT_ARGB);
		Graphics g=m_pFancy.getGraphics();
		g.drawImage(m_pImage,0,0,null);
		g.dispose();
	}

	public void flushImage()
	{
		m_pImage.flush();
		m_pImage=null;
	}

	public Sprite copy()
	{
		Sprite p=new Sprite();
		copy(p);
		return p;
	}

	// Fills p with this sprite's image, position, visibility, clip and colour balance.
	protected void copy(Sprite p)
	{
		p.m_pImage=m_pImage;
		p.m_pFancy=m_pFancy;
		p.m_nWidth=m_nWidth;
		p.m_nHeight=m_nHeight;
		p.m_nX=m_nX;
		p.m_nY=m_nY;
		p.m_bVisible=m_bVisible;
		p.m_pClip=m_pClip;
		p.m_fBalance=m_fBalance;
	}

	public boolean nextFrame(int nTicks,Rectangle r)
	{
		if (m_nGlideTicks<=0)
			return false;
		for (int i=0;i<nTicks && m_nGlideTicks>0;i++,m_nGlideTicks--)
		{
			m_nX+=(m_nDestX-m_nX)/m_nGlideTicks;
			m_nY+=(m_nDestY-m_nY)/m_nGlideTicks;
		}
		return true;
	}

	public void draw(Graphics g,ImageObserver observer)
	{
		drawPart(g,observer,m_nX,0,0);
	}

	// Draws at (nDestX, m_nY) the m_nWidth x m_nHeight part of the image whose top left is (nSrcX, nSrcY).
	protected void drawPart(Graphics g,ImageObserver observer,int nDestX,int nSrcX,int nSrcY)
	{
		Image image=m_pFancy!=null ? m_pFancy : m_pImage;
		Graphics2D g2=(Graphics2D)g.create();
		if (m_pClip!=null)
			g2.clipRect(m_pClip.x,m_pClip.y,m_pClip.width,m_pClip.height);
		if (m_fBalance[0]!=1f || m_fBalance[1]!=1f || m_fBalance[2]!=1f || m_fBalance[3]!=1f)
		{
			BufferedImage part=new BufferedImage(m_nWidth,m_nHeight,BufferedImage.TYPE_INT_ARGB);
			part.getGraphics().drawImage(image,0,0,m_nWidth,m_nHeight,nSrcX,nSrcY,nSrcX+m_nWidth,nSrcY+m_nHeight,observer);
			g2.drawImage(part,new RescaleOp(m_fBalance,new float[4],null),nDestX,m_nY);
		}
		else
			g2.drawImage(image,nDestX,m_nY,nDestX+m_nWidth,m_nY+m_nHeight,nSrcX,nSrcY,nSrcX+m_nWidth,nSrcY+m_nHeight,observer);
		g2.dispose();
	}
}
