package sprite;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Draws an int from a strip of the digits 0 to 9. Alignment 0 puts the number's left edge at the
 * position, 1 its centre.
 */
public class NumberSprite extends AnimateSprite
{
	private int m_nNumber;
	private int m_nAlignment;
	private boolean m_bBlankZero;
	private boolean m_bGap;

	// bBlankZero draws nothing for 0; bGap leaves a pixel between digits.
	public NumberSprite(boolean bBlankZero,boolean bGap)
	{
		m_bBlankZero=bBlankZero;
		m_bGap=bGap;
	}

	public void setImage(Image image)
	{
		setImage(image,10,1,null);
	}

	public void setNumber(int nNumber)
	{
		m_nNumber=nNumber;
	}

	public void setAlignment(int nAlignment)
	{
		m_nAlignment=nAlignment;
	}

	public void draw(Graphics g,ImageObserver observer)
	{
		if (m_bBlankZero && m_nNumber==0)
			return;
		String sDigits=Integer.toString(m_nNumber);
		int nStep=m_nWidth+(m_bGap ? 1 : 0);
		int x=m_nX;
		if (m_nAlignment==1)
			x-=sDigits.length()*nStep/2;
		for (int i=0;i<sDigits.length();i++)
			drawFrame(g,observer,x+i*nStep,sDigits.charAt(i)-'0');
	}
}
