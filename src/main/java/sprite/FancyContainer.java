package sprite;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.ArrayList;

/**
 * A width x height area of sprites, drawn in the order added and handed each tick.
 */
public class FancyContainer extends SpriteBase
{
	private ArrayList<Sprite> m_pSprites=new ArrayList<Sprite>();
	// Watches the images that the sprites draw.
	private Component m_pComponent;

	public FancyContainer(int nWidth,int nHeight,Component pComponent)
	{
		m_nWidth=nWidth;
		m_nHeight=nHeight;
		m_pComponent=pComponent;
	}

	public void add(Sprite pSprite)
	{
		m_pSprites.add(pSprite);
	}

	public boolean nextFrame(int nTicks,Rectangle r)
	{
		boolean bChanged=false;
		for (Sprite pSprite : m_pSprites)
			bChanged|=pSprite.nextFrame(nTicks,r);
		return bChanged;
	}

	public void draw(Graphics g,ImageObserver observer)
	{
		Graphics gArea=g.create(m_nX,m_nY,m_nWidth,m_nHeight);
		for (Sprite pSprite : m_pSprites)
			if (pSprite.visible())
				pSprite.draw(gArea,m_pComponent);
		gArea.dispose();
	}
}
