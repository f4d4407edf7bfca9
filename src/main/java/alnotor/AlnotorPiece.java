/*
 * A game-piece sprite whose kind is decided only by its current animation frame, checked against
 * the ranges in AlnotorDefs. SetAnimation arms a countdown; each nextFrame call decrements it and,
 * when it reaches zero, reloads it from period and steps the frame by kind: bouncing for spring
 * bombs and grenades, looping for pie bombs and aiming pieces, play-once-then-hide for wipeouts,
 * and immediate hiding for regular pieces. The base AnimateSprite.nextFrame runs afterwards on
 * every call.
 */
package alnotor;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import sprite.AnimateSprite;
import sprite.Sprite;

public class AlnotorPiece extends AnimateSprite implements AlnotorDefs
{
	int direction;
	/**
	 * The constructors' value of -1 never reaches 0, so no frame stepping happens until
	 * SetAnimation is called.
	 */
	int countdown;
	/**
	 * A period of 0 leaves countdown stuck at 0, so the frame steps on every nextFrame call.
	 */
	int	period;
	public boolean	m_bPied;
	
	public AlnotorPiece()
	{
		direction = 0;
		countdown = -1;
	}

	public boolean IsASpecialPiece()
	{
		if(getFrame()>=BLOCKER_PIECE_FRAME) return true;
		return false;
	}

	public boolean IsARegularPiece()
	{
		if(getFrame()<BLOCKER_PIECE_FRAME) return true;
		return false;
	}
	
	public AlnotorPiece(Image image, int x, int y, MediaTracker mt)
	{
		direction = 0;
		countdown = -1;
		setImage(image, x, y, mt);
	}
	
	public boolean IsAGrenade()
	{
		if(getFrame()>=FIRST_GRENADE_FRAME &&
			getFrame()<=LAST_GRENADE_FRAME)
			return true;
		return false;
	}

	public boolean IsAPieBomb()
	{
		if(getFrame()>=FIRST_PIE_BOMB_FRAME &&
			getFrame()<=LAST_PIE_BOMB_FRAME)
			return true;
		return false;
	}

	public boolean nextFrame(int ticks, Rectangle r)
	{
		if(countdown>0)
			countdown--;
		if(countdown==0)
		{
			countdown = period;
			if(m_bVisible)
			{
				int frame = getFrame();
				// spring bombs
				if(IsASpringBomb())
				{
					switch(frame)
					{
						case FIRST_SPRING_BOMB_FRAME:
							setFrame(frame+1);
							direction = 0;
							break;
						// Spring bombs bounce 21, 22, 23, 24, 23, 22, 21, 22, with direction
						// flipping at either end.
						case LAST_SPRING_BOMB_FRAME:
							setFrame(frame-1);
							direction = 1;
							break;
						default:
							if(direction==0)
							{
								setFrame(frame+1);
							}
							else
							{
								setFrame(frame-1);
							}
							break;
					}
				}
				// regular pieces
				else if(IsARegularPiece())
				{
					// turn off the piece after it's animation is done
					show(false);
				}
				// pie bombs
				else if(IsAPieBomb())
				{
					if(frame>=LAST_PIE_BOMB_FRAME)
						setFrame(FIRST_PIE_BOMB_FRAME);
					else
						setFrame(frame+1);
				}
				// aiming pieces
				else if(IsAnAimingPiece())
				{
					if(frame>=LAST_AIMING_PIECE_FRAME)
						setFrame(FIRST_AIMING_PIECE_FRAME);
					else
						setFrame(frame+1);
				}
				// pie wipeouts
				else if(IsPieBombWipeout())
				{
					if(frame>=LAST_PIE_WIPEOUT_FRAME)
						show(false);
					else
						setFrame(frame+1);
				}
				// spring wipeouts
				else if(IsSpringBombWipeout())
				{
					if(frame>=LAST_SPRING_BOMB_WIPEOUT_FRAME)
						show(false);
					else
					{
						setFrame(frame+1);
						// Each wipeout step also moves the sprite up one pixel, so it rises 12
						// pixels across frames 25 to 37 before hiding.
						setPosition(getX(), getY()-1);
					}
				}
				// grenades
				else if(IsAGrenade())
				{
					switch(frame)
					{
						case FIRST_GRENADE_FRAME:
							setFrame(FIRST_GRENADE_FRAME+1);
							direction = 0;
							break;
						case LAST_GRENADE_FRAME:
							// With three grenade frames, FIRST+1 equals LAST-1 (39), so the cycle
							// runs 38, 39, 40, 39, 38.
							setFrame(FIRST_GRENADE_FRAME+1);
							direction = 1;
							break;
						default:
							if(direction==0)
							{
								setFrame(frame+1);
							}
							else
							{
								setFrame(frame-1);
							}
							break;
					}
				}
			}
		}
		// The base class's own animation and return value apply whether or not a step happened
		// above.
		return super.nextFrame(ticks, r);
	}

	public boolean IsSpringBombWipeout()
	{
		if(getFrame()>=FIRST_SPRING_BOMB_WIPEOUT_FRAME &&
			getFrame()<=LAST_SPRING_BOMB_WIPEOUT_FRAME)
			return true;
		return false;
	}

	public boolean isPied()
	{
		return m_bPied;
	}
	
	public void copy(AlnotorPiece p)
	{
		super.copy(p);
	}
	
	public Sprite copy()
	{
		AlnotorPiece p = new AlnotorPiece();
		copy(p);
		return p;
	}
	
	public void SetAnimation(int nPeriod, int nDirection)
	{
		period=nPeriod;
		countdown=period;
		direction = nDirection;
		// Restarting the timer also clears the pied flag.
		m_bPied=false;
	}

	public boolean IsASpringBomb()
	{
		if(getFrame()>=FIRST_SPRING_BOMB_FRAME &&
			getFrame()<=LAST_SPRING_BOMB_FRAME)
			return true;
		return false;
	}

	public boolean IsABlocker()
	{
		if(getFrame()==BLOCKER_PIECE_FRAME)
			return true;
		return false;
	}

	public boolean IsPieBombWipeout()
	{
		if(getFrame()>=FIRST_PIE_WIPEOUT_FRAME &&
			getFrame()<=LAST_PIE_WIPEOUT_FRAME)
			return true;
		return false;
	}

	public boolean IsAnAimingPiece()
	{
		if(getFrame()>=FIRST_AIMING_PIECE_FRAME &&
			getFrame()<=LAST_AIMING_PIECE_FRAME)
			return true;
		return false;
	}
}
