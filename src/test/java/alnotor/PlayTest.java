package alnotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

import sprite.AnimateSprite;
import sprite.ButtonSprite;
import sprite.Sprite;

/**
 * One test for each thing that a player does, in the order that a game reaches them.
 */
public class PlayTest extends Harness
{
	// The straight-up aim, the ready piece's place for it and the buttons' centres, from alnotor.dat.
	static final int SHOOTER_X=147,READY_X=132,READY_Y=395;
	static final int PLAY_X=147,PLAY_Y=275,PAUSE_X=330,PAUSE_Y=452,LIGHTNING_X=315,LIGHTNING_Y=415;

	// A shot, then the grid lowered until it crosses the danger line.
	private void gameOver() throws Exception
	{
		shoot(SHOOTER_X,200);
		set("m_nGridOriginY",400);
		for (int i=0;i<100 && state()!=2;i++)
			tick(1);
	}

	@Test
	public void startOpensOnTheAnimatedTitleScreen() throws Exception
	{
		open();
		int nFrame=((AnimateSprite)sprite(25)).getFrame();
		tick(10);
		assertEquals(0,state());
		assertTrue(sprite(20).visible());
		for (int i=25;i<=29;i++)
			assertTrue(sprite(i).visible());
		assertNotEquals(nFrame,((AnimateSprite)sprite(25)).getFrame());
		ButtonSprite play=(ButtonSprite)sprite(57);
		assertTrue(play.visible() && play.enabled());
		BufferedImage board=(BufferedImage)value(canvas,"m_pOffscreen");
		assertEquals(ImageIO.read(new File("src/main/applet/play.png")).getRGB(0,0),board.getRGB(PLAY_X,PLAY_Y));
	}

	@Test
	public void playButtonStartsLevelOne() throws Exception
	{
		open();
		click(PLAY_X,PLAY_Y);
		assertEquals(11,state());
		assertTrue(sent().contains("LEVEL 1"));
		assertEquals(0,((Sprite)sprite(4)).getY());
		tick(49);
		assertEquals(1,state());
		assertEquals(0,num("m_nTimeLeft"));
		assertEquals(40-342,((Sprite)sprite(4)).getY());
		int nPieces=0;
		for (int[] row : grid())
			for (int nCell : row)
				nPieces+=nCell==-1 ? 0 : 1;
		assertEquals(7*8,nPieces);
		assertTrue(sprite(11).visible() && sprite(12).visible());
		tick(3);
		AlnotorPiece ready=pieces()[num("m_nReadyPieIndex")];
		assertTrue(ready.visible());
		assertEquals(READY_X,ready.getX());
		assertEquals(READY_Y,ready.getY());
	}

	@Test
	public void aimMarksTheRouteAndTheLandingCell() throws Exception
	{
		open();
		play();
		board(0,"1.1.1.1.1.1.1.1.");
		move(60,300);
		tick(1);
		AlnotorPiece marker=(AlnotorPiece)get("m_pShootingPiece");
		int nRow=num("m_nFoundRow"),nCol=num("m_nFoundColumn");
		assertEquals(1,nRow);
		assertEquals(0,(nRow+nCol)%2);
		assertTrue(marker.visible());
		assertEquals(20+nCol*15,marker.getX());
		assertEquals(40+nRow*26,marker.getY());
		assertTrue(((Sprite[])get("m_pAimingMarks"))[0].visible());
		assertTrue(pieces()[num("m_nReadyPieIndex")].getX()<READY_X);
		// An aim made during the flight is applied when play resumes.
		click(60,300);
		move(250,300);
		for (int i=0;i<100 && state()!=1;i++)
			tick(1);
		assertEquals((440-300)/(250f-SHOOTER_X),(Float)get("m_fShootingSlope"),0.001f);
		assertTrue(pieces()[num("m_nReadyPieIndex")].getX()>READY_X);
	}

	@Test
	public void shotBurstsItsGroupDropsWhatHangsAndScores() throws Exception
	{
		open();
		play();
		board(0,"1.1.1.1.1.1.1.1.",".3.3.3.0.0.3.3.3","................",".........B......");
		int nNext=((AlnotorPiece)sprite(11)).getFrame(),nAfter=((AlnotorPiece)sprite(12)).getFrame();
		shoot(SHOOTER_X,200);
		// Lands at row 2, column 8 between the two reds; the blocker under it falls.
		assertEquals(-1,frameAt(1,7));
		assertEquals(-1,frameAt(1,9));
		assertEquals(-1,frameAt(2,8));
		assertEquals(-1,frameAt(3,9));
		assertEquals(3,frameAt(1,5));
		boolean bBlockerFell=false;
		for (AlnotorPiece p : (AlnotorPiece[])get("m_pScoreImages"))
			bBlockerFell|=p.getFrame()==10 && p.getY()==500;
		assertTrue(bBlockerFell);
		// Four pieces at 15 each, times one for level 1's four colours.
		assertEquals(60,num("m_nScore"));
		assertEquals(60,value(sprite(7),"m_nNumber"));
		assertTrue(sent().contains("SCORE 60"));
		AlnotorPiece ready=pieces()[num("m_nReadyPieIndex")];
		assertEquals(nNext,ready.getFrame());
		assertEquals(READY_X,ready.getX());
		assertEquals(nAfter,((AlnotorPiece)sprite(11)).getFrame());
	}

	@Test
	public void lightningButtonMakesAGrenadeThatBlastsAround() throws Exception
	{
		open();
		play();
		board(0,"1.1.1.1.1.1.1.1.",".2.2.2.2.2.2.2.2");
		click(LIGHTNING_X,LIGHTNING_Y);
		assertEquals(38,pieces()[num("m_nReadyPieIndex")].getFrame());
		assertEquals(2,num("m_nLightningCount"));
		assertEquals(2,((AnimateSprite)sprite(61)).getFrame());
		// A pause does not let a second press spend another grenade on the same piece.
		key('p');
		key('x');
		key(' ');
		assertEquals(2,num("m_nLightningCount"));
		shoot(SHOOTER_X,200);
		// Landed at row 2, column 8: everything up to four steps away goes.
		for (int nCol : new int[] {6,8,10})
			assertEquals(-1,frameAt(0,nCol));
		for (int nCol : new int[] {5,7,9,11})
			assertEquals(-1,frameAt(1,nCol));
		assertEquals(1,frameAt(0,4));
		assertEquals(1,frameAt(0,12));
		assertEquals(2,frameAt(1,3));
		assertEquals(2,frameAt(1,13));
		// Seven pieces: 105, 6 for those past four and 4 for the one past six.
		assertTrue(sent().contains("SCORE 115"));
	}

	@Test
	public void gridDescendsWarnsAndEndsTheGame() throws Exception
	{
		open();
		play();
		board(0,"1.1.1.1.1.1.1.1.",".2.2.2.2.2.2.2.2","3.3.3.3.3.3.3.3.");
		shoot(SHOOTER_X,200);
		// The shot sits in row 3, whose bottom is 108 below the grid's top.
		set("m_nGridOriginY",240);
		int nBarY=((Sprite)sprite(4)).getY();
		tick(1);
		assertEquals(242,num("m_nGridOriginY"));
		assertEquals(nBarY+2,((Sprite)sprite(4)).getY());
		for (int i=0;i<1000 && state()==1;i++)
			tick(1);
		assertEquals(2,state());
		// A warning for each drop with the bottom within 20 of the line (354 to 372), none for the crossing.
		assertEquals(10,played("warning.wav"));
		assertTrue(sprite(52).visible());
		assertEquals(1,((AnimateSprite)sprite(52)).getFrame());
		assertTrue(sent().contains("cashOut 0"));
		tick(100);
		assertEquals(0,state());
		assertTrue(sprite(20).visible());
		// A shot stopped by the lowest row that fits above the line lands past it, and ends the game too.
		play();
		board(2,"0.0.0.0.0.0.0.0.",".......1","........0",".......1","........0",".......1","........0",".......1",
			"........0",".......1","........0",".......1");
		shoot(SHOOTER_X,200);
		assertEquals(2,state());
		assertEquals(2,frameAt(12,8));
	}

	@Test
	public void clearedGridPaysTheTimeBonusAndStartsTheNextLevel() throws Exception
	{
		open();
		clearLevelOne();
		// No time used on level 1 of 302: 76 units at 110, 15 at 55, 15 at 33, 196 at 22, and 1000.
		assertTrue(sent().contains("SCORE 45"));
		assertTrue(sent().contains("SCORE 15037"));
		assertEquals(15037,value(sprite(7),"m_nNumber"));
		assertEquals(11,state());
		assertEquals(5,num("m_nFrames"));
	}

	@Test
	public void pauseHidesTheGridAndAKeyResumes() throws Exception
	{
		open();
		play();
		AlnotorPiece piece=pieces()[grid()[0][0]];
		key('p');
		assertEquals(7,state());
		assertFalse(piece.visible());
		assertTrue(sprite(52).visible());
		assertEquals(3,((AnimateSprite)sprite(52)).getFrame());
		assertTrue(((ButtonSprite)sprite(56)).enabled());
		key('x');
		assertEquals(1,state());
		assertTrue(piece.visible());
		assertFalse(sprite(52).visible());
	}

	@Test
	public void pauseButtonsReturnAfterAGameOver() throws Exception
	{
		open();
		play();
		gameOver();
		tick(100);
		play();
		assertTrue(sprite(55).visible() && ((ButtonSprite)sprite(55)).enabled());
		click(PAUSE_X,PAUSE_Y);
		assertEquals(7,state());
		assertTrue(sprite(56).visible() && ((ButtonSprite)sprite(56)).enabled());
		click(PAUSE_X,PAUSE_Y);
		assertEquals(1,state());
	}

	@Test
	public void sKeySwitchesTheSoundsOffAndOn() throws Exception
	{
		open();
		play();
		key('s');
		key('p');
		key('x');
		assertEquals(0,played("click.wav"));
		key('S');
		key('p');
		assertEquals(1,played("click.wav"));
	}

	@Test
	public void buyScreenButtonsLightUpAndPlayForMoneyGoesToTheCasino() throws Exception
	{
		open("BUYURL","buy.html");
		play();
		gameOver();
		tick(100);
		assertEquals(14,state());
		assertTrue(sprite(65).visible());
		move(194,292);
		tick(1);
		assertEquals(1,((ButtonSprite)sprite(68)).getFrame());
		assertEquals(Cursor.HAND_CURSOR,canvas.getCursor().getType());
		move(10,10);
		tick(1);
		assertEquals(0,((ButtonSprite)sprite(68)).getFrame());
		assertEquals(Cursor.DEFAULT_CURSOR,canvas.getCursor().getType());
		click(194,292);
		assertTrue(sent().contains("casino"));
		assertEquals(0,state());
		assertFalse(sprite(65).visible());
	}
}
