package alnotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sprite.ButtonSprite;
import sprite.Sprite;
import sprite.SpriteBase;

/**
 * The rules that play rests on, each through the canvas as the game runs it.
 */
public class RulesTest extends Harness
{
	@Test
	public void routeBouncesBetweenTheWallsAndLandsInAFreeCell() throws Exception
	{
		open();
		play();
		board(0,"1.1.1.1.1.1.1.1.");
		move(274,400);
		tick(1);
		int[] nRouteX=(int[])get("m_nRouteX");
		int nTurns=0,nLast=0;
		for (int i=0;i<num("m_nShootingLineLength");i++)
		{
			int nCentre=nRouteX[i]+15;
			assertTrue(nCentre>=20 && nCentre<=274);
			if (i>0 && nLast!=0 && Integer.signum(nCentre-nRouteX[i-1]-15)!=nLast)
				nTurns++;
			if (i>0)
				nLast=Integer.signum(nCentre-nRouteX[i-1]-15);
		}
		assertTrue(nTurns>=2);
		assertEquals(1,num("m_nFoundRow"));
		assertEquals(1,num("m_nFoundColumn")%2);
		assertEquals(-1,frameAt(1,num("m_nFoundColumn")));
	}

	@Test
	public void groupUnderThreeStaysAndBlockersNeverMatch() throws Exception
	{
		open();
		play();
		board(0,"1.1.1.1.1.1.1.1.",".3.3.3.0.B.3.3.3");
		shoot(147,200);
		assertEquals(0,frameAt(2,8));
		assertEquals(0,frameAt(1,7));
		assertEquals(10,frameAt(1,9));
		assertEquals(0,num("m_nScore"));
		assertEquals(1,played("land.wav"));
	}

	private int score(int nFrames,int nBlocks,boolean bCascade,boolean bPieBomb) throws Exception
	{
		set("m_nFrames",nFrames);
		set("m_nScore",0);
		call("AddScore",nBlocks,bCascade,bPieBomb);
		return num("m_nScore");
	}

	@Test
	public void scoreTiersAndCascadeBonus() throws Exception
	{
		open();
		play();
		// Small groups: 15 a piece times colours less three, at least one.
		assertEquals(45,score(4,3,true,false));
		assertEquals(135,score(6,3,true,false));
		// Ten pieces make 150+12+16+12; past eight a cascade multiplies by level+3 and doubles per colour past three.
		assertEquals(190*4*8,score(6,10,true,false));
		assertEquals(190*4*2,score(6,10,true,true));
		assertEquals(190*3,score(6,10,false,false));
		// Twenty pieces with every tier, the colours counted up to eight.
		assertEquals((300+32+56+72+60+15)*4*32,score(10,20,true,false));
	}

	@Test
	public void springBombBurstsAndLiftsTheGridNoHigherThanItsStart() throws Exception
	{
		open();
		play();
		board(0,"1.1.1.1.1.1.1.1.",".2.2.2.S.2.2.2.2");
		set("m_nGridOriginY",70);
		shoot(147,200);
		assertEquals(-1,frameAt(1,7));
		assertEquals(1,played("spring.wav"));
		assertEquals(50,num("m_nGridOriginY"));
		board(0,"1.1.1.1.1.1.1.1.",".2.2.2.S.2.2.2.2");
		set("m_nGridOriginY",46);
		shoot(147,200);
		assertEquals(40,num("m_nGridOriginY"));
		// Once the ring of falling copies wraps, the spring's wipeout copy carries a falling piece like any other.
		AlnotorPiece pWipeout=((AlnotorPiece[])get("m_pScoreImages"))[0];
		assertTrue(pWipeout.IsSpringBombWipeout());
		set("m_nScorePieceIndex",0);
		board(0,"1.1.1.1.1.1.1.1.",".2.2.2.0.0.2.2.2");
		shoot(147,200);
		assertTrue(pWipeout.visible());
		assertEquals(0,pWipeout.getFrame());
	}

	@Test
	public void pieBombSpreadsItsNeighboursColoursAndIsDealtAtItsFrequency() throws Exception
	{
		open();
		play();
		set("m_nSpecialBombFreq",1);
		board(41,"1.1.1.1.1.1.1.1.",".2.2.2.3.2.2.2.2","....1.0.........");
		shoot(147,200);
		assertEquals(-1,frameAt(2,8));
		assertTrue(sent().contains("SCORE 15"));
		// Left of the landing cell was 0, up left 3, up right 2: each spreads on its own side.
		assertEquals(0,frameAt(2,4));
		assertEquals(0,frameAt(1,5));
		assertEquals(0,frameAt(1,3));
		assertEquals(3,frameAt(0,6));
		assertEquals(3,frameAt(0,4));
		assertEquals(3,frameAt(0,8));
		assertEquals(2,frameAt(0,10));
		assertEquals(2,frameAt(0,12));
		assertEquals(1,frameAt(0,14));
		assertTrue(pieces()[grid()[2][4]].isPied());
		assertTrue(((AlnotorPiece)sprite(12)).IsAPieBomb());
	}

	@Test
	public void endScreenFollowsTheLastLevelAndBuyTokensReturnsToTheTitle() throws Exception
	{
		open();
		set("m_nMaxLevels",1);
		clearLevelOne();
		assertEquals(15,state());
		assertTrue(sprite(66).visible());
		assertTrue(sent().contains("cashOut 15037"));
		assertTrue(((ButtonSprite)sprite(68)).enabled());
		click(100,292);
		assertEquals(0,state());
		assertFalse(sprite(66).visible());
		assertFalse(((ButtonSprite)sprite(67)).enabled());
	}

	@Test
	public void levelClearedWithTheGridAtItsLowestPaysAndMovesOn() throws Exception
	{
		open();
		play();
		board(1,"1.1.1.1.2.2.2.2.");
		shoot(147,200);
		// One row left falls until its bottom is on the danger line: all of the time used.
		while (state()==1 && num("m_nGridOriginY")<342)
			tick(1);
		assertEquals(342,num("m_nGridOriginY"));
		assertEquals(0,((Sprite)sprite(4)).getY());
		pieces()[num("m_nReadyPieIndex")].setFrame(2);
		shoot(147,200);
		for (int i=0;i<400 && state()!=11;i++)
			tick(1);
		// Two bursts of five, then no time left to pay for: the level's 1000 alone.
		assertTrue(sent().contains("SCORE 154"));
		assertTrue(sent().contains("SCORE 1154"));
		assertEquals(11,state());
		assertTrue(sent().contains("LEVEL 2"));
	}

	@Test
	public void missingDataFileBuildsNothing() throws Exception
	{
		open("DATAFILE","missing.dat");
		assertNull(get("m_nDataFile"));
		for (SpriteBase pSprite : (SpriteBase[])get("m_sprites"))
			assertNull(pSprite);
		canvas.tick();
		assertFalse((Boolean)get("m_bInitDone"));
		assertFalse(canvas.keyDown(null,10));
	}
}
