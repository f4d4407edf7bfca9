package sprite;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * A button drawn from a strip: state 1 shows the normal frame, state 2 the frame under the mouse.
 * While disabled it shows its disabled frame, or nothing when that is -1.
 */
public class ButtonSprite extends AnimateSprite
{
	private int m_nNormalFrame;
	private int m_nOverFrame;
	private int m_nDisabledFrame;
	private boolean m_bEnabled=true;

	public ButtonSprite(Image image,int nCols,int nRows,int nNormalFrame,int nOverFrame)
	{
		this(image,nCols,nRows,nNormalFrame,nOverFrame,-1);
	}

	public ButtonSprite(Image image,int nCols,int nRows,int nNormalFrame,int nOverFrame,int nDisabledFrame)
	{
		super(image,nCols,nRows,null);
		m_nNormalFrame=nNormalFrame;
		m_nOverFrame=nOverFrame;
		m_nDisabledFrame=nDisabledFrame;
		setFrame(nNormalFrame);
	}

	public void enable(boolean bEnabled)
	{
		m_bEnabled=bEnabled;
	}

	public boolean enabled()
	{
		return m_bEnabled;
	}

	public void setState(int nState)
	{
		setFrame(nState==2 ? m_nOverFrame : m_nNormalFrame);
	}

	public void draw(Graphics g,ImageObserver observer)
	{
		int nFrame=m_bEnabled ? getFrame() : m_nDisabledFrame;
		if (nFrame!=-1)
			drawFrame(g,observer,m_nX,nFrame);
	}
}
