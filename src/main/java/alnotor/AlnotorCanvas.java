package alnotor;

import inknet.User;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Random;

import sprite.AnimateSprite;
import sprite.ButtonSprite;
import sprite.FancyContainer;
import sprite.GameCanvas;
import sprite.NumberSprite;
import sprite.Sprite;
import sprite.SpriteBase;

/**
 * The sprite table m_sprites has 70 fixed slots filled in setImages, and code reaches them by
 * number: 4 is the time bar, 7 and 8 the score and level numbers, 11 and 12 the next and following
 * preview pieces, 15 the grenade blast, 17 and 19 the large score popup, 20 to 22 and 25 to 29 the
 * title screen, 30 to 43 the score effect, 51, 52 and 54 the message box and bonus number, 55 to
 * 58 the pause, unpause, start and lightning buttons, 61 the lightning count, and 65 to 68 the end
 * screens.
 */
public class AlnotorCanvas extends GameCanvas implements AlnotorDefs 
{
	private final boolean UNUSED_01=false;
	private final int UNUSED_02=2;
	private final int UNUSED_03=4;
	private final int UNUSED_04=5;
	private final int UNUSED_05=6;
	private final int UNUSED_06=7;
	private final int UNUSED_07=7;
	private final int UNUSED_08=8;
	private final int UNUSED_09=8;
	private final int UNUSED_10=11;
	private final int UNUSED_11=15;
	private final int UNUSED_12=17;
	private final int UNUSED_13=19;
	private final int UNUSED_14=20;
	private final int UNUSED_15=21;
	private final int UNUSED_16=22;
	private final int UNUSED_17=25;
	private final int UNUSED_18=25;
	private final int UNUSED_19=26;
	private final int UNUSED_20=27;
	private final int UNUSED_21=28;
	private final int UNUSED_22=29;
	private final int UNUSED_23=29;
	private final int UNUSED_24=30;
	private final int UNUSED_25=43;
	private final int UNUSED_26=51;
	private final int UNUSED_27=52;
	private final int UNUSED_28=54;
	private final int UNUSED_29=55;
	private final int UNUSED_30=55;
	private final int UNUSED_31=56;
	private final int UNUSED_32=57;
	private final int UNUSED_33=58;
	private final int UNUSED_34=58;
	private final int UNUSED_35=61;
	private final int UNUSED_36=65;
	private final int UNUSED_37=66;
	private final int UNUSED_38=67;
	private final int UNUSED_39=68;
	private final int UNUSED_40=69;
	private final int UNUSED_41=0;
	private final int UNUSED_42=1;
	private final int UNUSED_43=2;
	private final int UNUSED_44=3;
	private final int UNUSED_46=4;
	private final int UNUSED_47=5;
	private final int UNUSED_48=6;
	private final int UNUSED_49=7;
	private final int UNUSED_50=9;
	private final int UNUSED_51=11;
	private final int UNUSED_52=12;
	private final int UNUSED_53=13;
	private final int UNUSED_55=14;
	private final int UNUSED_58=15;
	private final int UNUSED_59=0;
	private final int UNUSED_60=1;
	private final int UNUSED_61=2;
	private final int UNUSED_62=3;
	private final int UNUSED_63=4;
	private final int UNUSED_64=5;
	private final int UNUSED_65=6;
	private final int UNUSED_66=7;
	private final int UNUSED_67=8;
	private final int UNUSED_68=9;
	private final int UNUSED_69=10;
	private final int UNUSED_70=11;
	private final int UNUSED_71=12;
	private final int UNUSED_72=8;
	private final int UNUSED_73=2;
	private final int UNUSED_74=10;
	private final int UNUSED_75=50;
	private final int UNUSED_76=2;
	private final int UNUSED_77=150;
	private final int UNUSED_78=10;
	private final int UNUSED_79=3;
	private final int UNUSED_80=40;
	private final int UNUSED_81=3;
	private final int UNUSED_82=12;
	private final int UNUSED_83=10;
	private final int UNUSED_84=0;
	private final int UNUSED_85=1;
	private final int UNUSED_86=2;
	private final int UNUSED_87=3;
	private final int UNUSED_88=4;

	//Board and layout values, mostly read from the data file
	private int m_nMaxRouteSteps = 0;
	/**
	 * Size of both piece pools (m_pPieces and m_pScoreImages), set in setImages to rows*cols/2,
	 * which is the number of cells with an even row+column sum on a grid with an even cell count;
	 * a 10 by 16 grid gives 80.
	 */
	private int m_nPiecesPerCanvas = 0;
	/**
	 * Travel range of the time bar in pixels, derived in setImages from the bar image height;
	 * m_nTimeLeft runs between 0 and this value.
	 */
	private int m_nTotalTime = 0;
	/**
	 * Horizontal play area used to clamp the aim and to fold wall bounces in CalculateRoute;
	 * m_nGridWidth is their difference and the shooter sits at their midpoint.
	 */
	private int m_nGridLeft = 0;
	private int m_nGridRight = 0;
	private int m_nGrenadeDx = 0;
	private int m_nGrenadeDy = 0;
	private int m_nBarX = 0;
	private int m_nBarY = 0;
	/**
	 * Y limit for the grid: GridTooLow ends the game once an occupied row's bottom edge passes it,
	 * and GridIsLow warns when that edge is less than 20 pixels above it.
	 */
	private int m_nDangerY = 0;
	private int m_nGridWidth = 0;
	private int m_nSpareA = 0;
	private int m_nSpareB = 0;
	private int m_nSpareC = 0;
	private int m_nShooterX = 0;
	private int m_nShooterY = 0;
	/**
	 * Screen position of cell (0,0); m_nGridOriginY changes during play, growing by 2 on each fall
	 * step and shrinking by 2 on each shake step, while m_nGridTopStart keeps the level's starting
	 * value.
	 */
	private int m_nGridOriginX = 0;
	private int m_nGridOriginY = 0;
	private int m_nGridTopStart = 0;
	private int m_nPiecesWidth = 0;
	private int m_nPiecesHeight = 0;
	/**
	 * Distance from the shooter centre to where the ready piece waits along the aim;
	 * CalculateRoute also starts laying aiming marks only beyond this distance plus 15.
	 */
	private int m_nShootingPieceOffset = 0;
	private int m_nSpareBB = 0;
	private int m_nSpareBC = 0;
	private int m_nSpareDA = 0;
	private int m_nSpareDB = 0;
	//General bookkeeping	
	private volatile int m_nState = 0;	
	private int m_nMaxLevels;
	private int m_nShootingLineLength;
	private int m_nAnimationType;
	/**
	 * Ticks left before the grenade blast sprite advances a frame; updateGrenade reloads it with
	 * 2.
	 */
	private int m_nGrenadeTimer;
	private int[] m_nTitlePieceX;
	private int[] m_nTitlePieceY;
	private int m_nPickCount;
	/**
	 * Per colour frame, the m_nPickCount value when PickNextPieFrame last dealt that colour;
	 * PrefillGrid resets every entry to 0.
	 */
	private int[] m_nLastFrameDrop;
	/**
	 * Flight path for the shot, one point every 40 pixels of travel plus the landing cell last,
	 * holding top-left sprite positions; m_nShootingLineLength is the number of points in use.
	 */
	private int[] m_nRouteX;
	private int[] m_nRouteY;
	private int m_nScore = 0;
	/**
	 * Ticks left in the slide that follows each shot; nextFrame sets it to 3 and counts it down in
	 * state 9.
	 */
	private int m_nWaitingPiecesIndex;
	/**
	 * Colour frames of the six neighbours of a pie bomb cell, in the order left, top left, top
	 * right, right, bottom right, bottom left, with -1 for an empty, off-board or special
	 * neighbour.
	 */
	private int[] m_nNeighbors;
	private int m_nNeighborInRow;
	private int m_nNeighborInColumn;
	/**
	 * Pool index in m_pPieces of the piece waiting to be fired; once it lands, PlacePieceInGrid
	 * stores this index in m_nGrid.
	 */
	private int m_nReadyPieIndex;
	private int m_nLevel = 0;
	private int m_nRows;
	private int m_nCols;
	/**
	 * Last clamped mouse position seen while the aim could not be redrawn at once (flight,
	 * settling, pause), or -1 for none; applyPendingAim applies and clears it.
	 */
	private int m_nQueuedMouseX;
	private int m_nQueuedMouseY;
	private int m_nLevelStartTimer;
	private int m_nShootingPieceStartX;
	private int m_nShootingPieceStartY;
	private int m_nCellHeight;
	private int m_nCellWidth;
	private int m_nLightningCount;
	/**
	 * Board of m_nRows by m_nCols; each cell is -1 when empty or the index of the m_pPieces sprite
	 * shown there. Only cells whose row plus column is even are used, so horizontal neighbours are
	 * two columns apart.
	 */
	private int[][] m_nGrid;
	private int m_nFallDelayB;
	private int m_nFrames;
	private int m_nRevealingPieStep;
	private int m_nBonusTimer = 0;
	private int m_nGameOverTimer = 0;
	private int m_nFallTimer = 0;
	private int m_nFallDelay;
	/**
	 * Counts down the large score effect that AddScore starts; updateScoreEffect drives sprites 30
	 * to 43 from its value.
	 */
	private int m_nRevealingScoreTimer = 0;
	/**
	 * Next slot in the m_pScoreImages ring; each falling or wipeout copy takes this slot and
	 * advances it modulo m_nPiecesPerCanvas, so the oldest copy is reused when the ring wraps.
	 */
	private int m_nScorePieceIndex = 0;
	private int m_nScoreRevealDelay;
	private int m_nPrefillSpringBombs;
	private int m_nPrefillBlockers;
	private int m_nSpecialBombFreq;
	private int m_nPrespringScore;
	private int m_nBonusAmount;
	private int m_nBonusSteps;
	/**
	 * Scratch marks parallel to m_nGrid: -1 for unvisited, otherwise a group number written by
	 * FillInAllNeighbors or DoWhirlyBombWreckageRemoval. Mark 0 means removal by the current shot,
	 * and every cell must be back at -1 before a new flood fill starts.
	 */
	private int[][] m_nGroupMarks;
	private int m_nRowsPrefilled;
	private int m_nPrefillCount;
	/**
	 * Holds time used rather than time left: it is 0 when aiming begins on a level and grows by 2
	 * with every 2-pixel fall of the grid, so the time bar's bottom edge follows the grid top.
	 */
	private int m_nTimeLeft;
	private int m_nBonusTimeLeftStart;
	private int m_nShootingStep;
	/**
	 * Landing cell chosen by the latest CalculateRoute; PlacePieceInGrid and the bomb handlers in
	 * nextFrame work from it.
	 */
	private int m_nFoundRow;
	private int m_nFoundColumn;
	/**
	 * Counts dealt pieces, increased by LoadPreviewPiece before each pick; PickNextPieFrame uses
	 * it to space out pie bombs.
	 */
	private int m_nShotsFired;
	private int m_nBlinkDelay = 0;
	private int m_nShakeDepth;
	private int m_nRepeatInterval;
	/**
	 * Aim direction as rise over run with up positive, so a positive slope aims right and a
	 * negative slope left; ignored while m_bShootVertically is set.
	 */
	private float m_fShootingSlope;
	private boolean m_bShootVertically=true;
	private boolean m_bWaitForReturn=false;
	private boolean m_bInRepaint;
	private boolean m_bBlinkForward;
	private boolean m_bLaunchPiece;
	private boolean m_bPieRevealing;
	private boolean m_bRevealingScore;
	private boolean m_bShaking;
	private boolean m_bSliding;
	/**
	 * Set by FillInAllNeighbors when any piece it visits was recoloured by a pie bomb; nextFrame
	 * clears it before the landing flood fill and reads it right afterwards.
	 */
	private boolean m_bPied;
	/**
	 * Per colour frame, true when the colour is on neither the board nor the preview pieces;
	 * rebuilt by CountPresentColors and read by PickNextPieFrame.
	 */
	private boolean[] m_bColorMissing;
	private Random m_Random;
	private String m_sBuyURL;
	private AlnotorPiece[] m_pPieces=null;
	private AlnotorPiece[] m_pScoreImages=null;
	/**
	 * Marker showing the landing cell while aiming; it is a copy of the piece template and shows
	 * the ready piece's aiming frame.
	 */
	private AlnotorPiece m_pShootingPiece=null;
	private AnimateSprite m_pLevelTimer=null;
	/**
	 * Pool of 150 dots along the predicted path, placed by CalculateRoute and all hidden by
	 * HideShootingLine.
	 */
	private Sprite[] m_pAimingMarks=null;
	private Sprite m_pHighlightedButton=null;
	/**
	 * Held by nextFrame, keyDown, buttonListener and the aiming part of mouseRouter, so input
	 * handling and the per-tick state step never run at the same time.
	 */
	private Object m_CanvasLock=new Object();
	private Object m_ScoreImageLock=new Object();	

	/**
	 * Toggles between aiming (state 1) and pause (state 7); keyDown and buttonListener call it
	 * only in those states. Pausing lets setGameState(7) hide the playing pieces and disable the
	 * buttons, then hides every board piece and shows the message box on frame 3; resuming shows
	 * them again.
	 */
	private void togglePause()
	{
		playSound(2);
		boolean bShowGrid=false;
		if (m_nState==1)
			setGameState(7);
		else if (m_nState==7) 
		{	
			// The state goes back to 1 before the aim is applied, because CalculateRoute only
			// shows the landing marker while the state is 1.
			setGameState(1);
			applyPendingAim(); 
			// hidePlayingPieces hid the two previews, the ready piece and the marker on pause, so
			// they are brought back here.
			for (int i=0;i<2;i++)
			    m_sprites[11+i].show(true);
		    m_pPieces[m_nReadyPieIndex].show(true);
		    m_pShootingPiece.show(true);		    
		    applyPendingAim();		    
		    ((ButtonSprite)m_sprites[56]).enable(false);
		    ((ButtonSprite)m_sprites[55]).enable(true);
		    // A ready piece that is already a grenade keeps the button off, as LaunchSpecialPiece left it.
		    if (m_nLightningCount>0 && !m_pPieces[m_nReadyPieIndex].IsAGrenade())
		    {
		    	((ButtonSprite)m_sprites[58]).enable(true);
		    	m_sprites[61].show(true);
		    }
			bShowGrid=true;
		}
		
		// The message box is visible exactly when the board is hidden.
		m_sprites[52].show(!bShowGrid);
		((AnimateSprite)m_sprites[52]).setFrame(3);
		m_sprites[51].show(!bShowGrid);		
		for (int i=0;i<m_nRows;i++) 
		{
			for (int j=0;j<m_nCols;j++) 
			{
				if (m_nGrid[i][j]!=-1)
					m_pPieces[m_nGrid[i][j]].show(bShowGrid);
			}
		}				
	}	
	
	/**
	 * Handles the single event held in m_saveEvent: clicks go to buttonListener, moves and drags
	 * to mouseRouter, and the "score" action events posted through setEvent by AddScore and the
	 * bonus step report the current score to the user object as a SCORE command. Other events are
	 * ignored, and the result is always true.
	 */
	public boolean processEvent() 
	{
		if (m_saveEvent != null) 
		{
			Event event=m_saveEvent;
			switch (event.id) 
			{	
				case Event.MOUSE_DOWN:
					buttonListener(event);
					break;
				case Event.MOUSE_MOVE:
				case Event.MOUSE_DRAG:
					mouseRouter(event);
					break;
				case Event.ACTION_EVENT:
					if (event.arg instanceof String && ((String)event.arg).equalsIgnoreCase("score"))
						m_user.runCommand("SCORE "+m_nScore);
					break;
			}
		}
		return true;
	}
	
	
	//This gets called on each game tick
	private void updateLevelTimerImage()
	{
		// In state 1 only, steps the timer bolt back and forth through frames 0 to 5
		// (0,1,...,5,4,...,0,1,...), one step each time m_nBlinkDelay runs out. The new delay
		// depends on the share of time used: with m_nTotalTime 200, a m_nTimeLeft of 20 (ratio
		// 0.1) waits 6 ticks, 50 (0.25) waits 3 and 100 waits 1, so the bolt blinks faster as the
		// grid sinks.
		if (m_nState==1)
		{
			m_nBlinkDelay--;
			if (m_nBlinkDelay<=0) //Flip lightning bolt image to create a blink			
			{
				int nFrame=m_pLevelTimer.getFrame();
				if (m_bBlinkForward) 
				{
					if (nFrame==5) {m_bBlinkForward=false;m_pLevelTimer.setFrame(4);} else m_pLevelTimer.setFrame(nFrame+1);
				} 
				else 
				{
					if (nFrame==0) {m_bBlinkForward=true;m_pLevelTimer.setFrame(1);} else m_pLevelTimer.setFrame(nFrame-1);
				}
				float fRatio=((float)m_nTimeLeft)/m_nTotalTime;//Set the blink speed of lightning bolt image according to length of timer
				if (fRatio<.15f)
					m_nBlinkDelay=6;
				else if (fRatio<.3f)
					m_nBlinkDelay=3;
				else
					m_nBlinkDelay=1;					
			}
		}
	}
	
	/**
	 * While m_nRevealingScoreTimer is positive, counts it down one per tick and animates sprites
	 * 30 to 43 according to m_nAnimationType; when it reaches 0 every score popup is hidden.
	 */
	private void updateScoreEffect()//This gets called on each game tick
	{
		if (m_nRevealingScoreTimer>0)
		{
			m_nRevealingScoreTimer--;
			
			switch (m_nAnimationType) 
			{
			case 0:
					// Type 0 starts sprite 30+k when timer+k equals 49 or 56, then shows frames 0
					// to 17, one per tick, before hiding it. With a timer that starts at 60 (20
					// blocks), sprite 30 starts at 56 and sprite 43 at 43, giving a wave from
					// first to last; a sprite still visible ignores the second trigger, and a
					// countdown that never reaches 49-k or 56-k leaves sprite 30+k unshown.
					for (int i=30;i<=43;i++) 
					{//If piece is not visible but is now tagged for animation, make it start
						if ((!m_sprites[i].visible()) && ((m_nRevealingScoreTimer+i-30==49) || (m_nRevealingScoreTimer+i-30==56)))
						{
							m_sprites[i].show(true);
							((AnimateSprite)(m_sprites[i])).setFrame(0);
						}
						else if (m_sprites[i].visible()) 
						{//Keep animation going for those that are visible
							if (((AnimateSprite)(m_sprites[i])).getFrame()<17)
								((AnimateSprite)(m_sprites[i])).setFrame(((AnimateSprite)(m_sprites[i])).getFrame()+1);
							else
								m_sprites[i].show(false);
						}
					}					
					break;
			// Type 1 shows all fourteen sprites at timer 49 on a random frame of 0, 6 or 12,
			// advances each one frame at 46, 43, 40, 37 and 34, and hides them at 10.
			case 1:
					switch (m_nRevealingScoreTimer) 
					{
					case 49:
							for (int i=30;i<=43;i++) 
							{
								m_sprites[i].show(true);
								((AnimateSprite)(m_sprites[i])).setFrame(Math.abs(m_Random.nextInt()%3)*6);
							}
							break;
					case 46:
					case 43:				
					case 40:				
					case 37:
					case 34:
							for (int i=30;i<=43;i++) 
							{
								((AnimateSprite)(m_sprites[i])).setFrame(((AnimateSprite)(m_sprites[i])).getFrame()+1);				
							}
							break;
						case 10:
							for (int i=30;i<=43;i++) 
							{
								m_sprites[i].show(false);
							}
							break;
						default:
							break;
					}
					break;
			default:
					break;
			}
			if (m_nRevealingScoreTimer==0) //Conclude effects sequence and end animation
			{ 
				hideScorePopups();
			}
		}
	}
	
	//Track mouse movement for aiming and button highlighting
	private boolean mouseRouter(Event event) 
	{		
		//Modify mouse coordinates to account for the top of shooter piece and left/right edges of board
		synchronized (m_CanvasLock) 
		{
			int nMouseX=event.x;int nMouseY=event.y;
			// Clamps the pointer so the aim never sits below the top half of the ready piece and
			// never beyond the side walls; this keeps m_nShooterY minus the aim Y positive, so
			// SetAimPoint gets a slope whose sign follows only the horizontal offset.
			if (event.y>m_nShooterY-m_nPiecesHeight/2) nMouseY=m_nShooterY-m_nPiecesHeight/2;
			if (event.x<m_nGridLeft) nMouseX=m_nGridLeft;
			if (event.x>m_nGridRight) nMouseX=m_nGridRight;
			if (m_nState==1) 
			{
				// While aiming, the route is redrawn at once and the point is also queued; in
				// flight, settling or pause it is only queued, so applyPendingAim can use it when
				// aiming resumes.
				SetAimPoint(nMouseX,nMouseY);CalculateRoute();
				m_nQueuedMouseX=nMouseX;
				m_nQueuedMouseY=nMouseY;
			} 
			else if (m_nState==6 || m_nState==9 || m_nState==7) 
			{
				m_nQueuedMouseX=nMouseX;
				m_nQueuedMouseY=nMouseY;
			}
		}				
		// A highlighted sprite that is still under the pointer ends the handler early. Once the
		// pointer leaves, an enabled button drops back to button state 1 and any other sprite is
		// hidden, before the buttons for the current state are tested again.
		if (m_pHighlightedButton!=null) {//Get rid of a button we're hovering over having moved off it
			if (!m_pHighlightedButton.hittest(event.x,event.y)) {
			 	if (m_pHighlightedButton instanceof ButtonSprite) {
					if (((ButtonSprite)m_pHighlightedButton).enabled())
						((ButtonSprite)m_pHighlightedButton).setState(1);
			    } 
				else 
					m_pHighlightedButton.show(false);
			 	m_pHighlightedButton=null;
				normalCursor();
			} 
			else
		 		return true;
		}
		int nStartIndex=0,nEndIndex=-1;
		// For states 0, 1 and 7 the bounds below are positions in this array: the title screen
		// tests 57, 67 and 68, aiming tests 55 and 58, and pause tests 67, with the unpause button
		// 56 handled after the loop.
		int[] nButtonIndices={55,58,56,57,67,68};
		switch (m_nState) {
			case 0: nStartIndex=3;nEndIndex=5;break;
			case 1: nStartIndex=0;nEndIndex=1;break;
			case 7: nStartIndex=4;nEndIndex=4;break;
			case 14: nStartIndex=67;nEndIndex=68;break;
			case 15: nStartIndex=67;nEndIndex=68;break;
			default: break;
		}
		//Check each button that's active for the current game state whether mouse is sitting over it
		for (int i=nStartIndex;i<=nEndIndex;i++) {
			if (m_nState!=14&&m_nState!=15) {
				if (m_sprites[nButtonIndices[i]]!=null&&m_sprites[nButtonIndices[i]] instanceof ButtonSprite) {
					ButtonSprite pButton=(ButtonSprite)m_sprites[nButtonIndices[i]];
					// Button state 2 is the hover look and state 1 the normal one; the last
					// matching button becomes m_pHighlightedButton.
					if (pButton.enabled() && pButton.hittest(event.x,event.y)) {
						pButton.setState(2);
						m_pHighlightedButton=pButton;
						handCursor();
					} 
				}
			} 
			else {//In the game over states the loop runs over the sprite indices directly
				ButtonSprite pButton=(ButtonSprite)m_sprites[i];
				if (pButton.enabled() && pButton.hittest(event.x,event.y)) {
					pButton.setState(2);
					m_pHighlightedButton=pButton;
					handCursor();
				} 
			}
		}	
		if (m_nState==7) {//Unpause button
			if (((ButtonSprite)m_sprites[56]).enabled()) {
				if (m_sprites[56].hittest(event.x,event.y)) {
					((ButtonSprite)m_sprites[56]).setState(2);
					m_pHighlightedButton=(Sprite)m_sprites[56];
					handCursor();
				}
			}
		}
		return true;
	}

	/**
	 * Lets GameCanvas set up, falls back to alnotor.dat when no data file name is given, and sizes
	 * m_sprites to the 70 slots setImages fills, before loading the data file.
	 */
	public void InitCanvas(URL url, User user, String sDataFile, int nSpriteNum)
	{
		super.InitCanvas(url,user,sDataFile,nSpriteNum);
		if (sDataFile==null || sDataFile.length()==0)
			m_strDataFile="alnotor.dat";
		m_sprites=new SpriteBase[70];
		loadDataFile(url);
	}
	
	/**
	 * Warning test run after each fall step: scanning rows from the bottom, the first occupied row
	 * alone decides. With origin 40, cell height 16 and piece height 20, a lowest piece in row 10
	 * has its bottom at 220; a danger line at 235 leaves 15 pixels, under 20, so the warning sound
	 * plays. An empty grid gives false.
	 */
	public boolean GridIsLow()
	{
		for (int i=m_nRows-1;i>=0;i--)
		{
			for (int j=0;j<m_nCols;j++)
			{
				if (m_nGrid[i][j]!=-1)
				{
					//Only the lowest occupied cell decides
					return m_nDangerY-(m_nGridOriginY+i*m_nCellHeight+m_nPiecesHeight)<20;
				}
			}
		}	
		return false;
	}
	
	/**
	 * Predicts the shot from the current aim: it places the ready piece at m_nShootingPieceOffset
	 * along the aim, walks the path one pixel of length at a time up to m_nMaxRouteSteps, folds it
	 * back between the side walls and stops at the first cell that is above the top or occupied.
	 * It fills m_nRouteX/Y for the flight in state 6, sets m_nFoundRow/Column, shows the landing
	 * marker in state 1 and lays aiming marks, hiding some at the end. Each step's errors are
	 * caught and printed so one bad cell does not stop the walk.
	 */
	public void CalculateRoute() 
	{
		int nRouteIndex=0;
		int lastYCell=1000;
		int lastXCell=1000;
		int direction=-1;
		int lastDirection=-1;
		int firstseglen=0;
		int nBounced=0;
		// Marks from the previous aim are hidden first, so only those laid by this walk are shown.
		HideShootingLine();
		int nCurrentTarget=0;
		try 
		{
			if (m_bShootVertically)
				m_pPieces[m_nReadyPieIndex].setPosition(m_nShooterX-m_nPiecesWidth/2,m_nShooterY-m_nPiecesHeight/2-m_nShootingPieceOffset);
			else 
			{
				// X is the horizontal part of a segment of length m_nShootingPieceOffset with
				// slope s, because the segment's squared length is X*X*(s*s+1). With an offset of
				// 20 and slope 1, X is about 14.1, giving deltaX 14 and deltaY 14; the signs are
				// set so the piece moves left for a negative slope and always upward on screen.
				float X=(float)Math.sqrt(m_nShootingPieceOffset*m_nShootingPieceOffset/(m_fShootingSlope*m_fShootingSlope+1f));
				int deltaY=(int)(m_fShootingSlope*X);
				int deltaX=(int)X;
				if (m_fShootingSlope<0.0f) deltaX=-deltaX;
				if (deltaY<0) deltaY=-deltaY;
				m_pPieces[m_nReadyPieIndex].setPosition(m_nShooterX+deltaX-m_nPiecesWidth/2,m_nShooterY-deltaY-m_nPiecesHeight/2);
			}
		}
		catch (Exception ex) { System.out.println("ERROR! AlnotorCanvas.CalculateRoute"); }
		for (int nLength=1;nLength<m_nMaxRouteSteps;nLength++)
		{
			try 
			{
				float nCurrentX;
				float nCurrentY;
				if (m_bShootVertically) 
				{
					nCurrentX=m_nShooterX;
					nCurrentY=m_nShooterY-nLength;
					direction=2;
				} 
				else 
				{					
					// The same formula gives the point nLength pixels along the aim, before any
					// wall bounce is applied.
					float xDelta=(float)Math.sqrt(nLength*nLength/(m_fShootingSlope*m_fShootingSlope+1f));
					if (m_fShootingSlope<0.0f) xDelta=-xDelta;
					float yDelta=m_fShootingSlope*xDelta;
					nCurrentX=xDelta+m_nShooterX;
					nCurrentY=m_nShooterY-yDelta;
					// Reflection works by unfolding: nWidthsPast counts whole play widths beyond
					// the wall, and an even count mirrors back from the right wall while an odd
					// one measures from the left wall. With walls at 10 and 210 (width 200), x=260
					// maps to 160 moving left and x=460 maps to 60 moving right. direction is 0
					// for leftward, 1 for rightward and 2 for a vertical shot.
					if (nCurrentX>m_nGridRight) 
					{//right bound edge bouncing
						nBounced=1;
						int nWidthsPast=(int)((nCurrentX-m_nGridRight)/m_nGridWidth);
						if (nWidthsPast%2==0) 
						{
							nCurrentX=m_nGridRight-(nCurrentX-m_nGridRight-nWidthsPast*m_nGridWidth);
							direction=0;
						} 
						else 
						{
							nCurrentX=m_nGridLeft+(nCurrentX-m_nGridRight-nWidthsPast*m_nGridWidth);
							direction=1;
						}
						// At each bounce that changes direction, firstseglen takes the number of
						// aiming marks laid so far, so after the walk it marks where the last
						// straight segment begins.
						if (direction!=lastDirection) 
							firstseglen=nCurrentTarget;
					} 
					else if (nCurrentX<m_nGridLeft) 
					{//left bound edge bouncing
						nBounced=1;
						int nWidthsPast=(int)((m_nGridLeft-nCurrentX)/m_nGridWidth);
						if (nWidthsPast%2==0) 
						{
							nCurrentX=m_nGridLeft+(m_nGridLeft-nCurrentX-nWidthsPast*m_nGridWidth);
							direction=1;
						} 
						else 
						{
							nCurrentX=m_nGridRight-(m_nGridLeft-nCurrentX-nWidthsPast*m_nGridWidth);
							direction=0;
						}
						if (direction!=lastDirection) 
							firstseglen=nCurrentTarget;
					} 
					else 
					{
						if (m_fShootingSlope>0.0f) direction=1; else direction=0;
					}
				}
				int nX=(int)nCurrentX;
				int nY=(int)nCurrentY;
				// Pixel to cell: the point is shifted by half a piece so it measures the piece's
				// top-left corner, then divided by the cell size. Java integer division rounds
				// toward zero, so a point less than one cell above the origin still gives row 0
				// and only a full cell above gives a negative row.
				int thisXCell=(nX-m_nGridOriginX-m_nPiecesWidth/2)/m_nCellWidth;
				if (thisXCell<0) thisXCell=0;
				int thisYCell=(nY-m_nGridOriginY-m_nPiecesHeight/2)/m_nCellHeight;
				//Only cells where row+column is even can hold a piece
				if (((thisXCell+thisYCell)%2)!=0) 
				{
					// An odd cell is moved to a neighbouring even column: the edge columns are
					// forced inward, and elsewhere the half of the cell the point lies in chooses
					// left or right.
					if (thisXCell==0) 
					{
						thisXCell=1;
					} 
					else if (thisXCell==m_nCols-1) 
					{
						thisXCell=m_nCols-2;
					} 
					else if (((int)(nCurrentX-m_nGridOriginX-m_nPiecesWidth/2))%m_nCellWidth<m_nCellWidth/2) 
					{
							thisXCell=thisXCell-1;
					} 
					else 
					{						
							thisXCell=thisXCell+1;
					}
				}				
				// A row at or beyond m_nRows means the point is below the board, which is not a
				// hit. On a hit the piece lands in the cell visited on the previous step, and that
				// cell's position is appended as the final route point.
				if (thisYCell<m_nRows && (thisYCell<0 || m_nGrid[thisYCell][thisXCell]!=-1)) 
				{//Hit the top or another piece: the piece lands in the last free cell
					m_nFoundRow=lastYCell;
					m_nFoundColumn=lastXCell;
					m_nRouteX[nRouteIndex]=m_nGridOriginX+lastXCell*m_nCellWidth;
					m_nRouteY[nRouteIndex]=m_nGridOriginY+lastYCell*m_nCellHeight;
					nRouteIndex++;
					if (nRouteIndex>=m_nRouteX.length)
						System.out.println("ERROR! AlnotorCanvas.CalculateRoute nShootingLineIndex out of bounds");
					m_nShootingLineLength=nRouteIndex;
					if (m_nState==1) 
					{
						m_pShootingPiece.setPosition(m_nGridOriginX+m_nFoundColumn*m_nCellWidth,m_nGridOriginY+m_nFoundRow*m_nCellHeight);
						m_pShootingPiece.show(true);
					}
					break;
				}
				// A route point every 40 pixels of path sets how far the piece moves per tick in
				// flight; m_nRouteX has m_nMaxRouteSteps/40+1 entries to hold these and the
				// landing point.
				if (nLength%40==0) 
				{		
					m_nRouteX[nRouteIndex]=nX-m_nPiecesWidth/2;
					m_nRouteY[nRouteIndex]=nY-m_nPiecesHeight/2;
					if (nRouteIndex>=m_nRouteX.length)
						System.out.println("ERROR! AlnotorCanvas.CalculateRoute nShootingLineIndex out of bounds");
					nRouteIndex++;
				}
				// Aiming marks go every 10 pixels, starting beyond the ready piece, and stop once
				// all 150 are placed.
				if (nLength%10==0&&nLength>m_nShootingPieceOffset+15&&nCurrentTarget<m_pAimingMarks.length)
				{
					m_pAimingMarks[nCurrentTarget].setPosition(nX,nY);
					m_pAimingMarks[nCurrentTarget].show(true);
					nCurrentTarget++;														
				}
				lastXCell=thisXCell;
				lastYCell=thisYCell;				
			}
			catch (Exception ex) {	System.out.println("ERROR! AlnotorCanvas.CalculateRoute");}									
			lastDirection=direction;
		}
		// Hide part of the aiming marks
		try 
		{			
			// Only part of the line stays visible. Without a bounce the first five marks are kept,
			// or none when there are four or fewer. With a bounce the marks before the last bounce
			// stay and those after it are trimmed: under five are all hidden, five to nine lose
			// their last five, and ten or more keep five. For example, 20 marks with the last
			// bounce at mark 12 leave 8 after it, so marks 15 to 19 are hidden.
			if (nBounced==0) 
			{
				if (nCurrentTarget>4) 
				{
					for (int i=5;i<nCurrentTarget;i++)
						m_pAimingMarks[i].show(false);
					return;
				} 
				for (int i=0;i<nCurrentTarget;i++)
					m_pAimingMarks[i].show(false);
				return;
			} 
			if (nCurrentTarget-firstseglen<5) 
			{
				for (int i=firstseglen;i<nCurrentTarget;i++)
					m_pAimingMarks[i].show(false);
				return;
			} 
			if (nCurrentTarget-firstseglen<10) 
			{
				for (int i=nCurrentTarget-5;i<nCurrentTarget;i++)
					m_pAimingMarks[i].show(false);
				return;
			} 
			for (int i=firstseglen+5;i<nCurrentTarget;i++)
				m_pAimingMarks[i].show(false);
		}
		catch (Exception ex) { System.out.println("ERROR! AlnotorCanvas.CalculateRoute"); }
	}
	
	/**
	 * Builds a level's starting board: resets colour tracking, hides every pool piece, clears
	 * m_nGrid and the marks, then fills the even cells of the first m_nRowsPrefilled rows from a
	 * shuffled list of frames. For a 7-row, 16-column start at level 6 there are 56 slots: 1
	 * spring bomb, 5 blockers and 50 ordinary pieces cycling through colours 0 to 6.
	 */
	private void PrefillGrid()
	{
		m_bColorMissing=new boolean[m_nFrames];
		m_nLastFrameDrop=new int[m_nFrames];
		for (int i=0;i<m_nFrames;i++) 
		{
			m_bColorMissing[i]=false;
			m_nLastFrameDrop[i]=0;
		}
		for (int i=0;i<m_nPiecesPerCanvas;i++) 
		{//Hide pieces that aren't on board at the moment
			m_pPieces[i].show(false);m_pPieces[i].SetAnimation(-1,0);		
		}
		for (int i=0;i<m_nRows;i++) 
		{
			for (int j=0;j<m_nCols;j++) 
			{
				m_nGrid[i][j]=-1;
				m_nGroupMarks[i][j]=-1;
			}
		}
		m_nPrefillCount=0;
		for (int i=0;i<m_nRowsPrefilled;i++)
			for (int j=0;j<m_nCols;j++) { if ((i+j)%2==0) m_nPrefillCount++; }
		int[] nPrefillFrames=new int[m_nPrefillCount];
		int nSlot;
		// Slot list: m_nPrefillSpringBombs spring bombs, then m_nPrefillBlockers blockers, then
		// ordinary colours cycling 0..m_nFrames-1. The special counts must not exceed
		// m_nPrefillCount.
		for (nSlot=0;nSlot<m_nPrefillSpringBombs;nSlot++)
			nPrefillFrames[nSlot]=FIRST_SPRING_BOMB_FRAME;
		for (;nSlot<m_nPrefillSpringBombs+m_nPrefillBlockers;nSlot++)
			nPrefillFrames[nSlot]=BLOCKER_PIECE_FRAME;
		int nNextFrame=0;
		for (;nSlot<m_nPrefillCount;nSlot++) 
		{
			nPrefillFrames[nSlot]=nNextFrame;
			nNextFrame=(nNextFrame+1)%m_nFrames;
		}
		// 1000 random pair swaps shuffle the prefill list. Spring bombs and blockers get spread
		// among the ordinary colours.
		for (int i=0;i<1000;i++) 
		{
			int nFirstSlot=Math.abs(m_Random.nextInt())%m_nPrefillCount;
			int nSecondSlot=Math.abs(m_Random.nextInt())%m_nPrefillCount;
			int nSwap=nPrefillFrames[nFirstSlot];
			nPrefillFrames[nFirstSlot]=nPrefillFrames[nSecondSlot];
			nPrefillFrames[nSecondSlot]=nSwap;
		}
		//Keep special pieces out of the first slots
		for (int i=0;i<m_nCols/2;i++) 
		{
			// The first m_nCols/2 slots are the top row's cells when m_nCols is even. A special
			// found there is swapped with an ordinary colour (a frame below m_nFrames) drawn from
			// slot m_nCols onward, so this needs more prefill slots than columns.
			if ((nPrefillFrames[i]==BLOCKER_PIECE_FRAME) || (nPrefillFrames[i]==FIRST_SPRING_BOMB_FRAME)) 
			{
				int nSwapped=0;
				while (nSwapped==0) 
				{
					int nRandomSlot=Math.abs(m_Random.nextInt())%(m_nPrefillCount-m_nCols)+m_nCols;
					if (nPrefillFrames[nRandomSlot]<m_nFrames) 
					{
						nSwapped=1;
						int nSwap=nPrefillFrames[nRandomSlot];
						nPrefillFrames[nRandomSlot]=nPrefillFrames[i];
						nPrefillFrames[i]=nSwap;
					}
				}
			}
		}
		//Put the pieces on screen
		int nPiece=0;
		// Pieces are handed out in the same row-major order used to count slots, so piece index i
		// gets nPrefillFrames[i].
		for (int i=0;i<m_nRowsPrefilled;i++) 
		{
			for (int j=0;j<m_nCols;j++) 
			{
				if ((i+j)%2==0) 
				{
					m_nGrid[i][j]=nPiece;
					m_pPieces[nPiece].show(true);
					m_pPieces[nPiece].setPosition(m_nGridOriginX+j*m_nCellWidth,m_nGridOriginY+i*m_nCellHeight);
					m_pPieces[nPiece].setFrame(nPrefillFrames[nPiece]);
					if (m_pPieces[nPiece].IsASpringBomb()) 
					{
						m_pPieces[nPiece].SetAnimation(2,0);
					}
					nPiece++;
				}
			}
		}
	}
	
	/**
	 * Snaps the ready piece to the found cell and records its pool index there; a message is
	 * printed if the cell already holds a piece.
	 */
	private void PlacePieceInGrid() 
	{
		m_pPieces[m_nReadyPieIndex].setPosition(m_nGridOriginX+m_nCellWidth*m_nFoundColumn,m_nGridOriginY+m_nCellHeight*m_nFoundRow);
		if (m_nGrid[m_nFoundRow][m_nFoundColumn]!=-1) System.out.println("AlnotorCanvas.PlacePieceInGrid ERROR");
		m_nGrid[m_nFoundRow][m_nFoundColumn]=m_nReadyPieIndex;
	}
	
	// Move a preview piece one slot ahead
	private void LoadNextPiece(int nPreviewIndex) 
	{
		// Shifts a preview along the queue: with index 1, sprite 12's frame is copied into sprite
		// 11 and sprite 12 is hidden until LoadPreviewPiece deals a new one. The animation is
		// cleared first and restarted only for a pie bomb.
		AlnotorPiece pTarget=(AlnotorPiece)m_sprites[11+nPreviewIndex-1];
		AlnotorPiece pSource=(AlnotorPiece)m_sprites[11+nPreviewIndex];
		pTarget.SetAnimation(-1,0);
		pTarget.show(true);
		pTarget.setFrame(pSource.getFrame());
		pSource.show(false);
		if (pTarget.IsAPieBomb()) 
			pTarget.SetAnimation(1,0);
	}
	
	// Select the frame number for the next piece, avoiding repeating a piece too often
	private int PickNextPieFrame() 
	{
		// Chooses the next dealt frame in order: a pie bomb on schedule, then the first colour
		// still in play that has waited long enough, then any random colour still in play. The
		// random loop needs at least one colour marked present, or it does not end.
		m_nPickCount++;
		// Every m_nSpecialBombFreq-th shot deals a pie bomb, but only while some piece sits below
		// row 1. A frequency of 0 turns this off. m_nShotsFired is incremented by LoadPreviewPiece
		// just before this call.
		if ((m_nSpecialBombFreq>0) && (m_nShotsFired%m_nSpecialBombFreq==0) && (HasRowsBelow(1))) 
			return FIRST_PIE_BOMB_FRAME;
		// In m_bColorMissing, false means the colour is present on the board or in the
		// preview (set by CountPresentColors). The lowest-numbered present colour not dealt for
		// more than m_nRepeatInterval picks wins.
		for (int nFrame=0;nFrame<m_nFrames;nFrame++)
		{//Take a color still on the board that hasn't been given in a while
			// A colour qualifies when more than m_nRepeatInterval picks have passed since it was
			// last dealt: with an interval of 6 and a colour dealt at pick 3, it qualifies again
			// at pick 10 but not at 9. Since PrefillGrid zeroes the record and marks every colour
			// present, picks up to m_nRepeatInterval fall through to the random branch.
			if (!m_bColorMissing[nFrame] && m_nPickCount-m_nLastFrameDrop[nFrame]>m_nRepeatInterval) 
			{
				m_nLastFrameDrop[nFrame]=m_nPickCount;
				return nFrame;
			}
		}
		//Give a random color that is on the board
		int nPicked=-1;
		while (nPicked==-1)
		{
			int nRandomFrame=Math.abs(m_Random.nextInt())%m_nFrames;
			if (!m_bColorMissing[nRandomFrame]) nPicked=nRandomFrame;
		}
		m_nLastFrameDrop[nPicked]=m_nPickCount;
		return nPicked;		  	
	}
	
	// Score animation is over, hide all the graphics for it
 	private void hideScorePopups()
	{
		// Hides the popup number (19), sprite 17 and the fourteen effect sprites together.
		m_sprites[19].show(false);
		m_sprites[17].show(false);
		for (int i=30;i<=43;i++) 
			m_sprites[i].show(false);
	}
	
	// Move level time limit bar
	private void SetTimeLeftBarPosition() 
	{
		// The bar's bottom edge sits at m_nGridTopStart plus m_nTimeLeft, so at 0 it lines up with
		// the grid's starting top and each 2-pixel fall moves it down with the grid.
		m_sprites[4].setPosition(m_nBarX,m_nGridTopStart-((Sprite)m_sprites[4]).getHeight()+m_nTimeLeft);
	}
	
	/**
	 * Returns every mark to -1; FillInAllNeighbors never enters marked cells, so this must run
	 * before each new flood fill and after a failed match.
	 */
	private void ClearOldBlocks() 
	{
		for (int nRow=0;nRow<m_nRows;nRow++) 
		{
			for (int nColumn=0;nColumn<m_nCols;nColumn++) 
			{
				m_nGroupMarks[nRow][nColumn]=-1;
			}
		}
	}
	
	/**
	 * True when no cell holds a piece; nextFrame uses it to detect a cleared level and to skip
	 * dealing a new piece.
	 */
	private boolean GridEmpty() 
	{
		boolean bEmpty=true;
		for (int nRow=0;nRow<m_nRows;nRow++) 
		{
			for (int nColumn=0;nColumn<m_nCols;nColumn++) 
			{
				if (m_nGrid[nRow][nColumn]!=-1) { bEmpty=false;break;}
			}
			if (!bEmpty) break;
		}
		return bEmpty;
	}
	
	/**
	 * Stores one level's parameters; startLevel calls it before PrefillGrid, which reads the
	 * colour count, prefilled rows and special counts.
	 */
	private void setLevelParams(int nFallDelay,int nFrames,int nRowsPrefilled,int nPrefillSpringBombs,int nSpecialBombFreq, int nPrefillBlockers)
	{
		m_nFallDelay=nFallDelay;
		m_nFrames=nFrames;
		m_nRowsPrefilled=nRowsPrefilled;
		m_nPrefillSpringBombs=nPrefillSpringBombs;	
		m_nSpecialBombFreq=nSpecialBombFreq;
		m_nPrefillBlockers=nPrefillBlockers;
		m_nFallDelayB=m_nFallDelay;		
	}
	
	/**
	 * Key handling once setup is done: S toggles sound in any state, and the rest runs under
	 * m_CanvasLock by state. Enter on the title starts a game, space while aiming fires the
	 * lightning piece when charges remain and its button is enabled, P pauses, and any key while
	 * paused resumes. Returning true marks the key as handled.
	 */
	public boolean keyDown(Event event,int nKey)
	{
		if (!m_bInitDone) return false;
		switch (nKey)
		{
			case 83://'S' or 's' toggles sound
			case 115:
				enableSound(!m_bSoundEnabled);
				return true;
		}
		boolean bHandled=false;
		synchronized (m_CanvasLock) 
		{
			switch (m_nState) 
			{
				case 0:
					// Enter starts a game from the title screen.
					if (nKey==Event.ENTER) 
					{
						// startGame passes 0 to startLevel, which adds 1, so play begins at level
						// 1.
						startGame(0); 
						bHandled=true;
					}				
					break;
				case 1:
					switch (nKey) 
					{
						case 32:
							if ((m_nLightningCount>0)&&(((ButtonSprite)m_sprites[58]).enabled()))
								LaunchSpecialPiece();
							bHandled=true;
							break;
						case 80://'p' or 'P' pauses
						case 112:
							togglePause();
							bHandled=false;
							break;	
					}
					break;
				case 7:
					togglePause();
					bHandled=true;
					break;
				default:
					break;
			}
		}
		return bHandled;
	}
	
	//Handle clicking on one of the buttons that's still enabled
	private boolean buttonListener(Event event)
	{
		// Mouse clicks by state. On the title only the start button counts; while aiming the pause
		// button is tested first, then the lightning button, and any other point fires. The end
		// screens return to the title, or with the second button first run the user's casino
		// command.
		synchronized (m_CanvasLock) 
		{
			switch (m_nState) 
			{
				case 0:if (m_sprites[57].hittest(event.x,event.y) && ((ButtonSprite)m_sprites[57]).enabled())
											{playSound(2);startGame(0);}break; 
				case 1:
				 	if (m_sprites[55].hittest(event.x,event.y) && ((ButtonSprite)m_sprites[55]).enabled())
						togglePause(); 
					// Since buttons and aiming area overlap, check for button clicks first
					else if ((m_sprites[58].hittest(event.x,event.y)) && (((ButtonSprite)m_sprites[58]).enabled())) 
					{ 
						if (m_nLightningCount>0) 
						{
							LaunchSpecialPiece();
						}
					} 
					//Check for player clicking to fire
					else 
					{
						// Firing remembers where the ready piece sits so launchPiece slides the
						// next piece to the same spot, recomputes the route from the latest aim,
						// and enters flight (state 6) with the step counter at 0.
						m_bLaunchPiece=true;
						m_nShootingPieceStartX=m_pPieces[m_nReadyPieIndex].getX();
						m_nShootingPieceStartY=m_pPieces[m_nReadyPieIndex].getY();
						playSound(3);
						CalculateRoute(); 
						setGameState(6);
						m_nShootingStep=0; 
					}
					break;
				case 7: 
					if (m_sprites[56].hittest(event.x,event.y) && ((ButtonSprite)m_sprites[56]).enabled())					
						togglePause(); 
					break;
				case 14:
					// Screen 14 exists only with a buy URL; without one any click goes back to the
					// title.
					if (m_sBuyURL!=null)
					{
						if (m_sprites[67].hittest(event.x,event.y) && ((ButtonSprite)m_sprites[67]).enabled())
						{ 
							m_sprites[65].show(false);
							((ButtonSprite)m_sprites[67]).enable(false);
							((ButtonSprite)m_sprites[68]).enable(false);
							setGameState(0);
						} 
						else if (m_sprites[68].hittest(event.x,event.y) && ((ButtonSprite)m_sprites[68]).enabled())
						{ 
							((ButtonSprite)m_sprites[67]).enable(false);
							((ButtonSprite)m_sprites[68]).enable(false);
							m_sprites[65].show(false);
							waitCursor();
							m_user.runCommand("casino");
							m_bWaitForReturn=false;
							normalCursor();
							setGameState(0);
						}
					} 
					else
					{
						setGameState(0);
					}
					break;
				case 15:
					if (m_sprites[67].hittest(event.x,event.y) && ((ButtonSprite)m_sprites[67]).enabled())
					{ 
						m_sprites[66].show(false);
						((ButtonSprite)m_sprites[67]).enable(false);
						((ButtonSprite)m_sprites[68]).enable(false);
						setGameState(0);
					} 
					else if (m_sprites[68].hittest(event.x,event.y) && ((ButtonSprite)m_sprites[68]).enabled())
					{ 
						((ButtonSprite)m_sprites[67]).enable(false);
						((ButtonSprite)m_sprites[68]).enable(false);
						m_sprites[66].show(false);
						waitCursor();
						m_user.runCommand("casino");
						m_bWaitForReturn=false;
						normalCursor();
						setGameState(0);
					}
					// On the final screen these clean-up steps run on every click, even one that
					// misses both buttons.
					hideScorePopups();
					hidePlayingPieces();
					((ButtonSprite)m_sprites[58]).enable(false);
					m_sprites[58].show(false);
					m_sprites[61].show(false);
					m_sprites[54].show(false);
				 	break;
				default:
					break;
			}
		}
		return true;
	}
	
	// Calculate bonus at end of one game level (less time used = better bonus)
	private int ComputeScoreBonus() 
	{
		// Each unit of the bar from m_nTimeLeft up to m_nTotalTime adds points by its position, so
		// finishing early includes the high-value first quarter. With total 100, time 20 and level
		// 2 (factor 12): units 20 to 24 give 5*120, 25 to 29 give 5*60, 30 to 34 give 5*36 and 35
		// to 99 give 65*24, 2640 in all, plus 2000 for the level, 4640.
		int bonus = 0;
		for (int nTime=m_nTimeLeft;nTime<m_nTotalTime;nTime++) 
		{
			float fPercent=(float)nTime/m_nTotalTime;
			if (fPercent<.25f)
				bonus=bonus+10*(m_nLevel+10);
			else if (fPercent<.3f)
				bonus=bonus+5*(m_nLevel+10);
			else if (fPercent<.35f)
				bonus=bonus+3*(m_nLevel+10);
			else
				bonus=bonus+2*(m_nLevel+10);
		}
		bonus=bonus+m_nLevel*1000;
		return bonus;
	}
	
	// Count the cells carrying the given group mark
	private int FoundBlocks(int nGroup) 
	{
		// Counts cells carrying the mark; nextFrame uses group 0 for the landed match and other
		// numbers for connected groups.
		int nCount=0;
		for (int nRow=0;nRow<m_nRows;nRow++) 
		{
			for (int nColumn=0;nColumn<m_nCols;nColumn++) 
			{
				if (m_nGroupMarks[nRow][nColumn]==nGroup)
					nCount++; 
			}
		}
		return nCount;
	}
	
	/**
	 * Brings the next preview into play as the ready piece: a free pool piece starts half a piece
	 * above preview sprite 11, is sent toward the remembered shooting position at speed 3 and
	 * takes the preview's frame, with the landing marker set to match. The previews then shift and
	 * a new one is dealt. It relies on findFreePiece finding a hidden piece.
	 */
	private void launchPiece()
	{
		m_nReadyPieIndex=findFreePiece();
		m_pPieces[m_nReadyPieIndex].show(true);
		m_pPieces[m_nReadyPieIndex].setPosition(((AlnotorPiece)m_sprites[11]).getX(),((AlnotorPiece)m_sprites[11]).getY()-m_nPiecesHeight/2);
		m_pPieces[m_nReadyPieIndex].setDestination(m_nShootingPieceStartX,m_nShootingPieceStartY,3);
		m_pPieces[m_nReadyPieIndex].setFrame(((AlnotorPiece)m_sprites[11]).getFrame());
		if (m_pPieces[m_nReadyPieIndex].IsAPieBomb())
		{ 
			m_pPieces[m_nReadyPieIndex].SetAnimation(1,0);
			m_pShootingPiece.setFrame(m_pPieces[m_nReadyPieIndex].getFrame());m_pShootingPiece.SetAnimation(1,0);
		} 
		else
		{
			m_pPieces[m_nReadyPieIndex].SetAnimation(-1,0);
			// For ordinary pieces the target marker uses the piece's aiming frame.
			m_pShootingPiece.setFrame(FIRST_AIMING_PIECE_FRAME+m_pPieces[m_nReadyPieIndex].getFrame());m_pShootingPiece.SetAnimation(-1,0);
		}
		playSound(7);		
		LoadNextPiece(1);
		LoadPreviewPiece(1);
		// Remaining charges re-enable the lightning button that LaunchSpecialPiece turned off.
		if (m_nLightningCount>0)
		{
			m_sprites[61].show(true);
			((ButtonSprite)m_sprites[58]).enable(true);
			m_sprites[58].show(true);
			m_sprites[61].show(true);
		}
	}
	
	/**
	 * Game-over test: true when any row whose bottom edge (origin + row*cell height + piece
	 * height) lies below m_nDangerY holds a piece. Rows are scanned from the bottom and the scan
	 * stops at the first such row with a piece.
	 */
	public boolean GridTooLow()
	{
		boolean bGridTooLow=false;
		for (int i=m_nRows-1;i>=0;i--)
		{
			if (m_nGridOriginY+i*m_nCellHeight+m_nPiecesHeight>m_nDangerY)
			{
				for (int j=0;j<m_nCols;j++)
				{
					if (m_nGrid[i][j]!=-1)
					{
						bGridTooLow=true;
						break;
					}
				}
				if (bGridTooLow)
					break;
			}
		}	
		return bGridTooLow;
	}
	
	/**
	 * Applies the aim queued by mouseRouter while aiming was off, then clears it; -1 means nothing
	 * is queued.
	 */
	private void applyPendingAim() {
		if (m_nQueuedMouseX!=-1) {
			SetAimPoint(m_nQueuedMouseX,m_nQueuedMouseY);
			CalculateRoute();
			m_nQueuedMouseX=-1;
			m_nQueuedMouseY=-1;
		}
	}
	
	/**
	 * Moves every board piece to its cell position for the current origin; it must follow each
	 * change of m_nGridOriginY, as the fall and shake steps do.
	 */
	public void DrawGrid()
	{
		for (int i=0;i<m_nRows;i++) 
		{
			for (int j=0;j<m_nCols;j++) 
			{
				try 
				{
					if (m_nGrid[i][j]!=-1)
						m_pPieces[m_nGrid[i][j]].setPosition(m_nGridOriginX+j*m_nCellWidth,m_nGridOriginY+i*m_nCellHeight);
				}
				catch (Exception ex) 	{}
			}
		}
	}
	
	// Remember the colors of the neighbors around the cell where a pie bomb went off
	private void SetNeighborsToFill(int nTriggeredRow,int nTriggeredColumn) 
	{
		// The six neighbours on this grid are two columns away in the same row and one column away
		// in the rows above and below. Only ordinary colours (frames below m_nFrames) are kept; an
		// empty, special or off-board neighbour gives -1.
		try 
		{//Left
			if ((nTriggeredColumn>1) && (m_nGrid[nTriggeredRow][nTriggeredColumn-2]!=-1) && (m_pPieces[m_nGrid[nTriggeredRow][nTriggeredColumn-2]].getFrame()<m_nFrames))
				m_nNeighbors[0]=m_pPieces[m_nGrid[nTriggeredRow][nTriggeredColumn-2]].getFrame();
			else
				m_nNeighbors[0]=-1;
			//TopLeft
			if ((nTriggeredRow>0) && (nTriggeredColumn>0) && (m_nGrid[nTriggeredRow-1][nTriggeredColumn-1]!=-1) && (m_pPieces[m_nGrid[nTriggeredRow-1][nTriggeredColumn-1]].getFrame()<m_nFrames))
				m_nNeighbors[1]=m_pPieces[m_nGrid[nTriggeredRow-1][nTriggeredColumn-1]].getFrame();
			else
				m_nNeighbors[1]=-1;
			//TopRight
			if ((nTriggeredRow>0) && (nTriggeredColumn<m_nCols-1) && (m_nGrid[nTriggeredRow-1][nTriggeredColumn+1]!=-1) && (m_pPieces[m_nGrid[nTriggeredRow-1][nTriggeredColumn+1]].getFrame()<m_nFrames))
				m_nNeighbors[2]=m_pPieces[m_nGrid[nTriggeredRow-1][nTriggeredColumn+1]].getFrame();
			else
				m_nNeighbors[2]=-1;
			//Right
			if ((nTriggeredColumn<m_nCols-2) && (m_nGrid[nTriggeredRow][nTriggeredColumn+2]!=-1) && (m_pPieces[m_nGrid[nTriggeredRow][nTriggeredColumn+2]].getFrame()<m_nFrames))
				m_nNeighbors[3]=m_pPieces[m_nGrid[nTriggeredRow][nTriggeredColumn+2]].getFrame();
			else
				m_nNeighbors[3]=-1;
			//BottomRight
			if ((nTriggeredRow<m_nRows-1) && (nTriggeredColumn<m_nCols-1) && (m_nGrid[nTriggeredRow+1][nTriggeredColumn+1]!=-1) && (m_pPieces[m_nGrid[nTriggeredRow+1][nTriggeredColumn+1]].getFrame()<m_nFrames))
				m_nNeighbors[4]=m_pPieces[m_nGrid[nTriggeredRow+1][nTriggeredColumn+1]].getFrame();
			else
				m_nNeighbors[4]=-1;
			//BottomLeft
			if ((nTriggeredRow<m_nRows-1) && (nTriggeredColumn>0) && (m_nGrid[nTriggeredRow+1][nTriggeredColumn-1]!=-1) && (m_pPieces[m_nGrid[nTriggeredRow+1][nTriggeredColumn-1]].getFrame()<m_nFrames))
				m_nNeighbors[5]=m_pPieces[m_nGrid[nTriggeredRow+1][nTriggeredColumn-1]].getFrame();
			else
				m_nNeighbors[5]=-1;
		}
		catch (Exception ex) {}
		// RevealPie and PopAt measure from m_nFoundRow/Column, which nextFrame passes in as the
		// same cell as the parameters.
		m_nNeighborInRow=m_nFoundRow;
		m_nNeighborInColumn=m_nFoundColumn;
	}
	
	/**
	 * Hides all 150 aiming marks; CalculateRoute calls it before laying new ones, and
	 * hidePlayingPieces when play stops.
	 */
	public void HideShootingLine()
	{
		for (int i=0;i<150;i++)
		{
			m_pAimingMarks[i].show(false);
		}
	}
	
	// Spread the remembered neighbor colors outwards, one step per call
	private void RevealPie()
	{
		// Called for steps 1 to 3 from state 9; each step recolours cells further out in the
		// direction of each remembered neighbour, using offsets from the bomb cell. Every offset
		// has an even row+column sum, so it lands on a usable cell. For the left neighbour, step 1
		// reaches (0,-4), step 2 (-1,-3) and (1,-3), and step 3 three more cells.
		for (int i=0;i<6;i++)
		{
			if (m_nNeighbors[i]!=-1) 
			{
				switch (i) 
				{
					case 0://Left
						switch (m_nRevealingPieStep)
						{
							case 1:PopAt(0,-4,i);break;
							case 2:PopAt(-1,-3,i);PopAt(1,-3,i);break;
							case 3:PopAt(0,-6,i);PopAt(-1,-5,i);PopAt(1,-5,i);break;
						}
						break;
					case 1://TopLeft
						switch (m_nRevealingPieStep) 
						{
							case 1:PopAt(-2,-2,i);break;
							case 2:PopAt(-2,-4,i);PopAt(-3,-1,i);PopAt(-2,0,i);break;
							case 3:PopAt(-3,-3,i);PopAt(-3,-5,i);PopAt(-4,-2,i);break;
						}
						break;
					case 2://TopRight
						switch (m_nRevealingPieStep) 
						{
							case 1:PopAt(-2,2,i);break;
							case 2:PopAt(-2,4,i);PopAt(-3,1,i);break;
							case 3:PopAt(-3,3,i);PopAt(-3,5,i);PopAt(-4,2,i);PopAt(-4,0,i);break;
						}
						break;
					case 3://Right
						switch (m_nRevealingPieStep) 
						{
							case 1:PopAt(0,4,i);break;
							case 2:PopAt(-1,3,i);PopAt(1,3,i);break;
							case 3:PopAt(0,6,i);PopAt(-1,5,i);PopAt(1,5,i);break;
						}
						break;
					case 4://BottomRight
						switch (m_nRevealingPieStep) 
						{
							case 1:PopAt(2,2,i);break;
							case 2:PopAt(2,4,i);PopAt(3,1,i);PopAt(2,0,i);break;
							case 3:PopAt(3,3,i);PopAt(3,5,i);PopAt(4,2,i);break;
						}
						break;
					case 5://BottomLeft
						switch (m_nRevealingPieStep) 
						{
							case 1:PopAt(2,-2,i);break;
							case 2:PopAt(2,-4,i);PopAt(3,-1,i);break;
							case 3:PopAt(3,-3,i);PopAt(3,-5,i);PopAt(4,-2,i);PopAt(4,0,i);break;
						}
						break;
					default: break;
				}
			}
		}
	}
	
	// Turn a block into the remembered neighbor color
	private void PopAt(int deltaRow,int deltaColumn, int i) 
	{
		// Recolours an occupied in-bounds cell with neighbour i's colour, stops its animation and
		// flags the piece, so a later flood fill that reaches it sets m_bPied and AddScore uses
		// the pie-bomb bonus. Empty or off-board cells are skipped.
		if (InBounds(m_nNeighborInRow,deltaRow,m_nNeighborInColumn,deltaColumn)) 
		{
			if (m_nGrid[m_nNeighborInRow+deltaRow][m_nNeighborInColumn+deltaColumn]!=-1) 
			{
				m_pPieces[m_nGrid[m_nNeighborInRow+deltaRow][m_nNeighborInColumn+deltaColumn]].setFrame(m_nNeighbors[i]);
				m_pPieces[m_nGrid[m_nNeighborInRow+deltaRow][m_nNeighborInColumn+deltaColumn]].SetAnimation(-1,0);
				m_pPieces[m_nGrid[m_nNeighborInRow+deltaRow][m_nNeighborInColumn+deltaColumn]].m_bPied=true;
			}
		}
	}	
	
	// Find which colors are on the board or in the preview and derive the repeat interval from their count
	private void CountPresentColors() {
		// Marks every colour missing, then clears the mark for each ordinary colour on the board
		// and in the two previews, counting distinct ones. The repeat interval becomes 1.5 times
		// that count, rounded down: board colours 0, 2 and 3 plus a preview of 5 give 4 colours
		// and an interval of 6.
		int nColorCount=0;
		for (int i=0;i<m_nFrames;i++)
			m_bColorMissing[i]=true;
		for (int nRow=0;nRow<m_nRows;nRow++) 
		{
			for (int nColumn=0;nColumn<m_nCols;nColumn++) 
			{
				if (m_nGrid[nRow][nColumn]!=-1)
				{
					int nFrame=m_pPieces[m_nGrid[nRow][nColumn]].getFrame();
					if (nFrame<m_nFrames) 
					{
						if (m_bColorMissing[nFrame]) nColorCount++;
						m_bColorMissing[nFrame]=false;
					}
				}
			}
		}
		for (int i=0;i<2;i++) 
		{
			int nFrame=((AlnotorPiece)m_sprites[11+i]).getFrame();
			if (nFrame<m_nFrames)
			{
				if (m_bColorMissing[nFrame]) nColorCount++;
				m_bColorMissing[nFrame]=false;
			}
		}
		m_nRepeatInterval=nColorCount+nColorCount/2;
	}
	
	/**
	 * While the blast sprite is visible, advances it one frame every 2 ticks and hides it after
	 * frame 11, so the blast lasts 24 ticks.
	 */
	private void updateGrenade()
	{
		if (m_sprites[15].visible())
		{
			m_nGrenadeTimer--;
			if (m_nGrenadeTimer==0)
			{
				m_nGrenadeTimer=2;
				int nFrame=((AnimateSprite)m_sprites[15]).getFrame();
				if (nFrame==11)
					m_sprites[15].show(false);
				else
					((AnimateSprite)m_sprites[15]).setFrame(nFrame+1);
			}
		}
	}
	
	// Trigger a spring bomb next to the landed piece
	private boolean TriggerSpringBombEffects(int nRow,int nColumn) 
	{
		// Each neighbour test overwrites the previous result, so when several spring bombs touch
		// the landed piece only the last one found, in the order left, top left, top right, right,
		// bottom right, bottom left, is set off.
		boolean bFound=false;
		int nSpringRow=-1;
		int nSpringColumn=-1;
		//Check all the neighbors for a spring bomb
		try 
		{
			//LEFT
			if ((nColumn>1) && (m_nGrid[nRow][nColumn-2]!=-1) && (m_pPieces[m_nGrid[nRow][nColumn-2]].IsASpringBomb()))
			{
				nSpringRow=nRow;
				nSpringColumn=nColumn-2;
			}
			//TOP LEFT
			if ((nRow>0) && (nColumn>0) && (m_nGrid[nRow-1][nColumn-1]!=-1) && (m_pPieces[m_nGrid[nRow-1][nColumn-1]].IsASpringBomb()))
			{
				nSpringRow=nRow-1;
				nSpringColumn=nColumn-1;
			}
			//TOP RIGHT
			if ((nRow>0) && (nColumn<m_nCols-1) && (m_nGrid[nRow-1][nColumn+1]!=-1) && (m_pPieces[m_nGrid[nRow-1][nColumn+1]].IsASpringBomb()))
			{
				nSpringRow=nRow-1;
				nSpringColumn=nColumn+1;
			}
			//RIGHT
			if ((nColumn<m_nCols-2) && (m_nGrid[nRow][nColumn+2]!=-1) && (m_pPieces[m_nGrid[nRow][nColumn+2]].IsASpringBomb()))
			{
				nSpringRow=nRow;
				nSpringColumn=nColumn+2;
			}
			//BOTTOM RIGHT
			if ((nRow<m_nRows-1) && (nColumn<m_nCols-1) && (m_nGrid[nRow+1][nColumn+1]!=-1) && (m_pPieces[m_nGrid[nRow+1][nColumn+1]].IsASpringBomb()))
			{
				nSpringRow=nRow+1;
				nSpringColumn=nColumn+1;
			}
			//BOTTOM LEFT
			if ((nRow<m_nRows-1) && (nColumn>0) && (m_nGrid[nRow+1][nColumn-1]!=-1) && (m_pPieces[m_nGrid[nRow+1][nColumn-1]].IsASpringBomb()))
			{
				nSpringRow=nRow+1;
				nSpringColumn=nColumn-1;
			}
		}
		catch (Exception ex) {}
		// The bomb's place gets a wipeout animation from the next m_pScoreImages slot, then the
		// bomb leaves the grid and its mark is cleared. A true result makes nextFrame start a
		// shake that lifts the grid.
		if (nSpringRow!=-1) 
		{
			m_pScoreImages[m_nScorePieceIndex].setFrame(FIRST_SPRING_BOMB_WIPEOUT_FRAME);
			m_pScoreImages[m_nScorePieceIndex].setPosition(m_pPieces[m_nGrid[nSpringRow][nSpringColumn]].getX(),m_pPieces[m_nGrid[nSpringRow][nSpringColumn]].getY());
			m_pScoreImages[m_nScorePieceIndex].show(true);
			m_pScoreImages[m_nScorePieceIndex].SetAnimation(1,0);
			m_nScorePieceIndex=(m_nScorePieceIndex+1)%m_nPiecesPerCanvas;
			m_pPieces[m_nGrid[nSpringRow][nSpringColumn]].show(false);
			m_nGrid[nSpringRow][nSpringColumn]=-1;
			m_nGroupMarks[nSpringRow][nSpringColumn]=-1;
			bFound=true;
		}
		return bFound;
	}
	
	public boolean initGame()
	{
		return true;
	}
	
	/**
	 * Per tick, the timer bolt, grenade blast and score effect update outside the lock, then the
	 * state step and GameCanvas's own frame work run under m_CanvasLock.
	 */
	public void nextFrame()
	{
		updateLevelTimerImage();
		updateGrenade();
		updateScoreEffect();
		synchronized (m_CanvasLock) 
		{
			switch (m_nState) 
			{
				case 1:
					// The grid only falls after the first shot of a level, since startLevel clears
					// m_bLaunchPiece and buttonListener sets it on firing.
					if (m_bLaunchPiece)
					{
						m_nFallTimer--;
						if (m_nFallTimer<=0) 
						{
							try 
							{
								// Once m_nFallDelay ticks pass, the grid drops 2 pixels, the
								// pieces move, the aim is recomputed because the landing cell can
								// change, and time used grows by 2 so the bar keeps pace. At fall
								// delay 28 that is 2 pixels every 28 ticks.
								m_nGridOriginY=m_nGridOriginY+2;//Move the grid down
								DrawGrid();
								CalculateRoute();
								m_nFallTimer=m_nFallDelay;
								m_nTimeLeft=m_nTimeLeft+2;
								SetTimeLeftBarPosition();
								// Game over is checked before the warning, so an overflowing grid
								// ends the game rather than only sounding the alarm.
								if (GridTooLow()) 
								{//Game over
									setGameState(2);
								} 
								else if (GridIsLow()) 
								{//Warning
									playSound(5);
								}
							}
							catch(Exception ex) {}
						}
					}
					break;
				case 2:
					// State 2 shows the game-over message for 100 ticks, then goes to the buy
					// screen when a buy URL exists or back to the title.
					m_nGameOverTimer--;
					if (m_nGameOverTimer==0) 
					{
						if (m_sBuyURL!=null) 
							setGameState(14);
						else 
							setGameState(0);
					}
					break;
				case 4:
					// State 4 counts down the 100 ticks set by setGameState(4), showing the
					// message box at 50. At 0 it works out the bonus and the number of counting
					// steps, one per 2 percent of the bar still unused: with total 200 and 80
					// used, 120 of 200 remain, giving 30 steps.
					if (m_nBonusTimer>0) 
						m_nBonusTimer--;
					if (m_nBonusTimer==50) 
					{
						m_sprites[51].show(true);
						m_sprites[52].show(true);
						((AnimateSprite)(m_sprites[52])).setFrame(0);
					} 
					else if (m_nBonusTimer==0) 
					{
						((AnimateSprite)(m_sprites[52])).setFrame(2);
						// setGameState(12) changes only the state number, so the bonus values set
						// next are ready before state 12's first tick.
						setGameState(12);
						m_nBonusAmount=ComputeScoreBonus();
						m_nBonusSteps=(int)(((float)m_nTotalTime-m_nTimeLeft)/m_nTotalTime*50.0f);
						m_nBonusTimeLeftStart=m_nTimeLeft;
						m_nBonusTimer=m_nBonusSteps;
						((NumberSprite)(m_sprites[54])).setNumber(0);
						m_sprites[54].show(true);
						playSound(4);
					}
					break;
				case 6:
					try 
					{
						// Flight moves the piece one route point per tick, about 40 pixels of
						// path; once the points run out the piece lands and the shot is resolved.
						m_nShootingStep++;
						if (m_nShootingStep<m_nShootingLineLength)
						{
							m_pPieces[m_nReadyPieIndex].setPosition(m_nRouteX[m_nShootingStep],m_nRouteY[m_nShootingStep]);
						}
						else
						{
							boolean bCascade=true;
							PlacePieceInGrid();
							// m_bPied is cleared before the landing fill and copied right after,
							// so bPied tells whether the matched group includes a pie-recoloured
							// piece; later fills would change it.
							m_bPied=false;
							FillInAllNeighbors(m_nFoundRow,m_nFoundColumn,m_pPieces[m_nReadyPieIndex].getFrame(),0);								
							boolean bPied=m_bPied;
							int nBlockCount=FoundBlocks(0);
							// A match needs at least 3 connected pieces of the landed colour;
							// smaller groups are unmarked and score nothing.
							if (nBlockCount<3) { ClearOldBlocks();nBlockCount=0; }
							if (TriggerSpringBombEffects(m_nFoundRow,m_nFoundColumn))
							{
								m_bShaking=true;
								playSound(8);
								m_nShakeDepth=10;
							}
							// A grenade clears itself and up to 24 pieces around it, adding them
							// to the count; bCascade false keeps its score out of the large-group
							// bonus.
							if (m_pPieces[m_nReadyPieIndex].IsAGrenade()) 
							{
								((AnimateSprite)(m_sprites[15])).setFrame(0);
								m_nGrenadeTimer=2;
								m_sprites[15].setPosition(m_pPieces[m_nGrid[m_nFoundRow][m_nFoundColumn]].getX()+m_nGrenadeDx,m_pPieces[m_nGrid[m_nFoundRow][m_nFoundColumn]].getY()+m_nGrenadeDy);
								m_sprites[15].show(true);
								m_pPieces[m_nGrid[m_nFoundRow][m_nFoundColumn]].show(false);
								m_nGrid[m_nFoundRow][m_nFoundColumn]=-1;
								m_nGroupMarks[m_nFoundRow][m_nFoundColumn]=-1;
								playSound(12);
								nBlockCount=nBlockCount+DoWhirlyBombWreckageRemoval();
								bCascade=false;
							}
							// A pie bomb clears itself for one block's points and records its
							// neighbours' colours, which state 9 spreads over three ticks.
							if (m_pPieces[m_nReadyPieIndex].IsAPieBomb())
							{ 
								m_pScoreImages[m_nScorePieceIndex].setFrame(FIRST_PIE_WIPEOUT_FRAME);
								m_pScoreImages[m_nScorePieceIndex].setPosition(m_pPieces[m_nGrid[m_nFoundRow][m_nFoundColumn]].getX(),m_pPieces[m_nGrid[m_nFoundRow][m_nFoundColumn]].getY());
								m_pScoreImages[m_nScorePieceIndex].show(true);
								m_pScoreImages[m_nScorePieceIndex].SetAnimation(1,0);
								m_nScorePieceIndex=(m_nScorePieceIndex+1)%m_nPiecesPerCanvas;
								m_pPieces[m_nGrid[m_nFoundRow][m_nFoundColumn]].show(false);
								m_nGrid[m_nFoundRow][m_nFoundColumn]=-1;
								m_nGroupMarks[m_nFoundRow][m_nFoundColumn]=-1;
								AddScore(1,true,false);
								SetNeighborsToFill(m_nFoundRow,m_nFoundColumn);
								m_bPieRevealing=true;
								m_nRevealingPieStep=0;
								playSound(9);
							}
							// A spring shake alone also runs this pass, because removing the bomb
							// can cut pieces loose. After group 0 is removed every mark is back at
							// -1, so the remaining pieces are labelled by connected group of any
							// colour, numbered from 0.
							if ((nBlockCount>0)||(m_bShaking)) 
							{
								WipeOutGroup(0);
								int nGroupCount=0; //mark every remaining connected group
								for (int nRow=0;nRow<m_nRows;nRow++)
									for (int nCol=0;nCol<m_nCols;nCol++)
										if ((m_nGrid[nRow][nCol]!=-1) && (m_nGroupMarks[nRow][nCol]==-1)) 
										{
											FillInAllNeighbors(nRow,nCol,-1,nGroupCount);
											nGroupCount++;
										}
								boolean[] bDetached=new boolean[nGroupCount];
								for (int nGroup=0;nGroup<nGroupCount;nGroup++)
									bDetached[nGroup]=true;
								//Groups touching the top row stay attached
								for (int nCol=0;nCol<m_nCols;nCol++)
									if (m_nGrid[0][nCol]!=-1)
										bDetached[m_nGroupMarks[0][nCol]]=false;
								// Groups with no piece in row 0 hang free; their pieces are
								// removed and added to the count before scoring.
								for (int nGroup=0;nGroup<nGroupCount;nGroup++)
									if (bDetached[nGroup]) { nBlockCount=nBlockCount+FoundBlocks(nGroup); WipeOutGroup(nGroup); }
								ClearOldBlocks();
								AddScore(nBlockCount,bCascade,bPied);
								m_bRevealingScore=true;
								m_nScoreRevealDelay=10; 
							} 
							else 
							{
								ClearOldBlocks();
								playSound(11);
							}
							// The next piece slides for 3 ticks. Colours are recounted before
							// launchPiece because dealing the new preview reads m_bColorMissing; a
							// cleared board deals nothing.
							m_nWaitingPiecesIndex=3;
							if (!GridEmpty()) 
							{
								CountPresentColors();
								launchPiece();
								m_bSliding=true;
							}
							setGameState(9);
						}
					}
					catch (Exception ex) {}
					break;
				case 9:
					// State 9 waits for every after-shot effect to end: the slide, the three pie
					// steps, the 10-tick score delay and the shake. Each runs its own counter
					// here, and only when all four flags are off does the game choose the next
					// state.
					if (m_bSliding) 
					{
						m_nWaitingPiecesIndex--;
						if (m_nWaitingPiecesIndex<=0) m_bSliding=false;
					}
					if (m_bPieRevealing) 
					{
						m_nRevealingPieStep++;
						try 
						{
							if (m_nRevealingPieStep<=3) 
							{
								RevealPie();
							} else 
							{
								m_bPieRevealing=false;
							}
						}
						catch (Exception ex) {}
					}
					if (m_bRevealingScore)
					{
						m_nScoreRevealDelay--;
						if (m_nScoreRevealDelay==0) m_bRevealingScore=false;
					}
					if (m_bShaking) 
					{
						// Each shake tick lifts the grid 2 pixels and gives back 2 units of time,
						// for at most 10 ticks and never above the level's starting top; the fall
						// timer then restarts at a full delay.
						m_nShakeDepth--;
						try 
						{	
							if (m_nGridOriginY>m_nGridTopStart) 
							{
								m_nGridOriginY=m_nGridOriginY-2; 
								DrawGrid();
								m_nTimeLeft=m_nTimeLeft-2;
								SetTimeLeftBarPosition();
							} 
							else 
							{
								m_nShakeDepth=0;
							}
							if (m_nShakeDepth==0) 
							{
								m_nFallTimer=m_nFallDelay;
								m_bShaking=false;
							}
						}
						catch (Exception ex) {}
					}
					if ((!m_bPieRevealing) && (!m_bRevealingScore) && (!m_bShaking) && (!m_bSliding)) 
					{
						try 
						{
							// A clear board ends the level, a board past the danger line ends the
							// game, and otherwise aiming resumes with any aim queued meanwhile.
							if (GridEmpty())
								setGameState(4);
							else if (GridTooLow()) 
								setGameState(2);
							else
							{
								ClearOldBlocks();
								setGameState(1);
								applyPendingAim();
							}
						}
						catch (Exception ex) {}
					}
					break;
				case 11:
					// State 11 runs 50 ticks after setGameState(11) fills the bar; on even counts
					// the time used shrinks in proportion, for example total 200 at count 24 gives
					// 96, reaching 0 at the end. Then both previews are dealt, the first is
					// launched as the ready piece, and aiming starts.
					m_nLevelStartTimer--;
					if ((m_nLevelStartTimer%2)==0) { m_nTimeLeft=(int)(m_nTotalTime*(m_nLevelStartTimer/50.0f)); }
					SetTimeLeftBarPosition();
					if (m_nLevelStartTimer==0) 
					{
						LoadPreviewPiece(0);
						LoadPreviewPiece(1);
						launchPiece();
						applyPendingAim();
						setGameState(1);
					}
					break;
				case 12:
					// State 12 counts the bonus up over m_nBonusSteps ticks, showing bonus times
					// elapsed over steps and moving the bar by total/50 per tick; with 30 steps
					// from 80 of 200 the bar reaches 80+30*200/50 = 200 as the count ends. A zero
					// step count goes straight to the final branch.
					if (m_nBonusTimer>0) m_nBonusTimer--;
					if (m_nBonusTimer>0) 
					{
						int nBonus=(int)(m_nBonusAmount*((float)(m_nBonusSteps-m_nBonusTimer)/m_nBonusSteps));
						((NumberSprite)(m_sprites[54])).setNumber(nBonus);
						m_nTimeLeft=m_nBonusTimeLeftStart+(int)((m_nBonusSteps-m_nBonusTimer)*m_nTotalTime/50.0f);
						if (m_nTimeLeft>m_nTotalTime) m_nTimeLeft=m_nTotalTime;
						SetTimeLeftBarPosition();
					} else if (m_nBonusTimer==0) 
					{
						// The final branch adds the bonus to the score, reports it, and leaves 50
						// ticks in state 13 before the next level.
						m_nBonusTimer=50;
						m_nTimeLeft=m_nTotalTime;
						SetTimeLeftBarPosition();
						m_nScore=m_nScore+m_nBonusAmount;
						setEvent(new Event(this,Event.ACTION_EVENT,"score"));
						((NumberSprite)(m_sprites[7])).setNumber(m_nScore);
						((NumberSprite)(m_sprites[54])).setNumber(m_nBonusAmount);
						setGameState(13);
					}
					break;
				case 13:
					if (m_nBonusTimer>0) m_nBonusTimer--;
					if (m_nBonusTimer==0) 
					{
						// startLevel advances m_nLevel and may switch to state 15 when the last
						// level is done, so state 11 is entered only otherwise.
						startLevel(m_nLevel);
						if (m_nState!=15)
							setGameState(11);
					}
					break;
				default:
					break;
			}
			super.nextFrame(); 
		}
	}
	
	// Check if the specified (row,column) is in-bounds
	private boolean InBounds(int nRow,int nDeltaRow,int nColumn,int nDeltaColumn) 
	{
		// True when (row+deltaRow, column+deltaColumn) lies on the board; row+column parity is not
		// checked.
		if (((nRow+nDeltaRow>=0) && (nRow+nDeltaRow<m_nRows) && (nColumn+nDeltaColumn>=0) && (nColumn+nDeltaColumn<m_nCols))) 
			return true;
		else
			return false;	
	}
	
	/**
	 * Sets up level nLevel+1: resets the effect flags, queued aim, shot count and time, reports
	 * the level to the user, loads the level's parameters and refills the board. Passing the level
	 * just played moves to the next one; past m_nMaxLevels it enters state 15 and sets the level
	 * to -1 instead.
	 */
	private void startLevel(int nLevel)
	{
		m_bBlinkForward=true;
		m_nBlinkDelay=10;
		m_nGridOriginY=m_nGridTopStart;
		m_nLevel=nLevel+1;((NumberSprite)(m_sprites[8])).setNumber(m_nLevel);
		m_user.runCommand("LEVEL "+m_nLevel);
		m_bInRepaint=false;
		m_bPieRevealing=false;
		m_bShaking=false;
		m_bRevealingScore=false;
		m_bSliding=false;
		m_nPrespringScore=0;
		m_nTimeLeft=0;
		SetTimeLeftBarPosition();
		m_nShotsFired=0;
		m_nQueuedMouseX=-1;
		m_nQueuedMouseY=-1;
		m_bLaunchPiece=false;
		if (m_nLevel>m_nMaxLevels) 
		{//All levels done
			setGameState(15);
			m_nLevel=-1;
			return;
		}
		switch (m_nLevel) 
		{
			// Arguments: fall delay, colour count, prefilled rows, spring bombs, special-piece
			// frequency, blockers. Levels above 40 repeat the default row.
			case 1:		setLevelParams(28,4,7,0,0,0);break;
			case 2:		setLevelParams(28,5,7,0,0,0);break;
			case 3:		setLevelParams(22,5,6,0,0,0);break;
			case 4:		setLevelParams(26,6,7,0,0,2);break;
			case 5:		setLevelParams(22,6,6,0,70,4);break;
			case 6:		setLevelParams(25,7,7,1,60,5);break;
			case 7:		setLevelParams(22,7,6,1,50,6);break;
			case 8:		setLevelParams(18,7,5,2,45,7);break;
			case 9:		setLevelParams(24,8,7,1,40,8);break;
			case 10:	setLevelParams(18,8,6,2,35,9);break;
			case 11:	setLevelParams(15,8,5,2,35,8);break;
			case 12:	setLevelParams(13,8,4,3,35,7);break;
			case 13:	setLevelParams(19,9,7,1,30,9);break;
			case 14:	setLevelParams(14,9,6,2,29,8);break;
			case 15:	setLevelParams(12,9,5,2,28,7);break;
			case 16:	setLevelParams(10,9,4,2,27,7);break;
			case 17:	setLevelParams(8,9,4,3,26,8);break;
			case 18:	setLevelParams(18,10,6,3,25,10);break;
			case 19:	setLevelParams(14,10,5,3,25,10);break;
			case 20:	setLevelParams(10,10,4,3,25,10);break;
			case 21:	setLevelParams(9,10,4,3,25,10);break;
			case 22:	setLevelParams(9,10,4,2,25,10);break;
			case 23:	setLevelParams(8,10,4,3,25,10);break;
			case 24:	setLevelParams(8,10,4,2,25,10);break;
			case 25:	setLevelParams(8,10,4,1,25,10);break;
			case 26:	setLevelParams(7,10,4,3,25,10);break;
			case 27:	setLevelParams(7,10,4,2,25,10);break;
			case 28:	setLevelParams(7,10,4,1,25,10);break;
			case 29:	setLevelParams(6,10,4,3,25,10);break;
			case 30:	setLevelParams(6,10,4,2,25,10);break;
			case 31:	setLevelParams(6,10,4,1,25,10);break;
			case 32:	setLevelParams(6,10,4,0,25,10);break;
			case 33:	setLevelParams(5,10,4,2,25,10);break;
			case 34:	setLevelParams(5,10,4,1,25,10);break;
			case 35:	setLevelParams(5,10,4,0,25,10);break;
			case 36:	setLevelParams(4,10,4,2,25,10);break;
			case 37:	setLevelParams(4,10,4,1,25,10);break;
			case 38:	setLevelParams(4,10,4,0,25,10);break;
			case 39:	setLevelParams(3,10,4,2,25,10);break;
			case 40:	setLevelParams(3,10,4,1,25,10);break;
			default:	setLevelParams(3,10,4,0,25,10);break;
		}
		m_nPickCount=0;
		// The first repeat interval assumes all m_nFrames colours are present, so 5 colours give
		// 7.
		m_nRepeatInterval=m_nFrames+m_nFrames/2;
		// A fall timer of 1 drops the grid on the first aiming tick after the first shot.
		m_nFallTimer=1;
		// PrefillGrid must follow setLevelParams, since it reads the colour count, row count and
		// special counts just set.
		PrefillGrid();
		requestFocus();
	}
	
	//Starts the game on level (specified+1).  Not to be called at end-of-level, that is handled with the game state machine
	private void startGame(int nLevel) 
	{				
		((AnimateSprite)(m_sprites[55])).setFrame(0);
		// Game over hid the pause and unpause buttons.
		m_sprites[55].show(true);
		m_sprites[56].show(true);
		// A new game resets the score and gives 3 lightning charges, with the counter sprite's
		// frame showing the count; state 11 then runs the level-start countdown.
		m_nScore=0;
		startLevel(nLevel);
		((NumberSprite)(m_sprites[7])).setNumber(m_nScore);
		((NumberSprite)(m_sprites[8])).setNumber(m_nLevel);
		m_nLightningCount=3;
		((AnimateSprite)m_sprites[61]).setFrame(m_nLightningCount);
		setGameState(11);
		requestFocus();
	 }
	
	/**
	 * Pool visibility doubles as the free list: the first hidden piece is free, and -1 means every
	 * piece is on screen.
	 */
	private int findFreePiece()
	{
		for (int i=0;i<m_nPiecesPerCanvas;i++)
			if (!m_pPieces[i].visible()) 
				return i;
		return -1;
	}
	
	// Update the score based on the number of removed pieces
	private void AddScore(int nBlockCount,boolean bCascade,boolean bPieBomb) 
	{
		// Base points are 15 per block plus tiers above 4, 6, 8, 14 and 19 blocks. Over 8 blocks
		// in a cascade the total is multiplied by level+3 and then doubled once per colour above 3
		// (at most 5 times), or just doubled when a pie piece joined, and the popup shows it. For
		// 10 blocks at level 3 with 6 colours: 150+12+16+12 = 190, times 6 = 1140, times 8 = 9120.
		// Other counts multiply by colours minus 3, at least 1: 5 blocks with 6 colours give 77*3
		// = 231.
		int nScore=0;
		nScore=nScore+nBlockCount*15;
		if (nBlockCount>4) nScore=nScore+(nBlockCount-4)*2;
		if (nBlockCount>6) nScore=nScore+(nBlockCount-6)*4;
		if (nBlockCount>8) nScore=nScore+(nBlockCount-8)*6;
		if (nBlockCount>14) nScore=nScore+(nBlockCount-14)*10;
		if (nBlockCount>19) nScore=nScore+(nBlockCount-19)*15;
		if ((nBlockCount>8) && (bCascade)) 
		{//BONUS POINTS FOR LARGE BLOCKCOUNT
			nScore=nScore*(m_nLevel+3);
			if (!bPieBomb) 
			{
				int nMaxFrames=m_nFrames;
				if (nMaxFrames>8) nMaxFrames=8;
				for (int i=3;i<nMaxFrames;i++) 
				{
					nScore=2*nScore; 
				}
			} 
			else
			{
				nScore=nScore*2;
			}
			hideScorePopups();
			((NumberSprite)m_sprites[19]).setNumber(nScore);
			m_sprites[19].show(true);
			((Sprite)m_sprites[17]).setColorBalance(128,128,128,128);
			m_sprites[17].show(true);
			m_nAnimationType=0;
			m_nRevealingScoreTimer=nBlockCount*3;
			playSound(10);
		} 
		else 
		{
			int nMultiplier=m_nFrames-3;if (nMultiplier<1) nMultiplier=1;
			nScore=nScore*nMultiplier;
			playSound(0);
		}
		// The new total is posted as a "score" event that processEvent reports, and the score
		// sprite is updated.
		m_nScore=m_nScore+nScore;
		setEvent(new Event(this,Event.ACTION_EVENT,"score"));
		((NumberSprite)m_sprites[7]).setNumber(m_nScore);
	}
	
	// Mark all pieces connected to the given cell (of the target color, or any color for -1) with the given mark
	private void FillInAllNeighbors(int nRow,int nColumn,int nTargetFrame,int nGroup) 
	{
		// Recursive fill over the six neighbours; the start cell must hold a piece and unvisited
		// cells must carry -1, since a marked cell is never entered again. A target of -1 accepts
		// any frame, which labels connected groups after removals.
		m_nGroupMarks[nRow][nColumn]=nGroup;
		if (m_pPieces[m_nGrid[nRow][nColumn]].m_bPied) m_bPied=true;
		if ((nColumn>1) && (m_nGrid[nRow][nColumn-2]!=-1) && ((nTargetFrame==-1)||((nTargetFrame!=-1) && (m_pPieces[m_nGrid[nRow][nColumn-2]].getFrame()==nTargetFrame))))
			if (m_nGroupMarks[nRow][nColumn-2]==-1) FillInAllNeighbors(nRow,nColumn-2,nTargetFrame,nGroup);
		if ((nColumn<m_nCols-2) && (m_nGrid[nRow][nColumn+2]!=-1) && ((nTargetFrame==-1)||((nTargetFrame!=-1) && (m_pPieces[m_nGrid[nRow][nColumn+2]].getFrame()==nTargetFrame))))
			if (m_nGroupMarks[nRow][nColumn+2]==-1) FillInAllNeighbors(nRow,nColumn+2,nTargetFrame,nGroup);
		if ((nRow>0) && (nColumn<m_nCols-1) && (m_nGrid[nRow-1][nColumn+1]!=-1) && ((nTargetFrame==-1)||((nTargetFrame!=-1) && (m_pPieces[m_nGrid[nRow-1][nColumn+1]].getFrame()==nTargetFrame))))
			if (m_nGroupMarks[nRow-1][nColumn+1]==-1) FillInAllNeighbors(nRow-1,nColumn+1,nTargetFrame,nGroup);
		if ((nRow>0) && (nColumn>0) && (m_nGrid[nRow-1][nColumn-1]!=-1) && ((nTargetFrame==-1)||((nTargetFrame!=-1) && (m_pPieces[m_nGrid[nRow-1][nColumn-1]].getFrame()==nTargetFrame))) )
			if (m_nGroupMarks[nRow-1][nColumn-1]==-1) FillInAllNeighbors(nRow-1,nColumn-1,nTargetFrame,nGroup);
		if ((nRow<m_nRows-1) && (nColumn<m_nCols-1) && (m_nGrid[nRow+1][nColumn+1]!=-1) && ((nTargetFrame==-1)||((nTargetFrame!=-1) && (m_pPieces[m_nGrid[nRow+1][nColumn+1]].getFrame()==nTargetFrame))) )
			if (m_nGroupMarks[nRow+1][nColumn+1]==-1) FillInAllNeighbors(nRow+1,nColumn+1,nTargetFrame,nGroup);
		if ((nRow<m_nRows-1) && (nColumn>0) && (m_nGrid[nRow+1][nColumn-1]!=-1) && ((nTargetFrame==-1)||((nTargetFrame!=-1) && (m_pPieces[m_nGrid[nRow+1][nColumn-1]].getFrame()==nTargetFrame))) )
			if (m_nGroupMarks[nRow+1][nColumn-1]==-1) FillInAllNeighbors(nRow+1,nColumn-1,nTargetFrame,nGroup);
	}
	
	// Pick a new frame for a preview piece
	private void LoadPreviewPiece(int nPreviewIndex) 
	{     
		// Deals a fresh frame into preview slot 11+index and starts the pie bomb animation if that
		// is what was dealt.
		m_nShotsFired++;
		AlnotorPiece pPiece=(AlnotorPiece)m_sprites[11+nPreviewIndex];
		pPiece.SetAnimation(-1,0);
		pPiece.show(true);
		pPiece.setFrame(PickNextPieFrame()); 
		if (pPiece.IsAPieBomb()) 
			pPiece.SetAnimation(1,0);
	}
	
	// Remove every piece carrying the given group mark
	private void WipeOutGroup(int nGroup) 
	{
		// Removes every cell with the mark through WipeOutPiece, which also resets the mark to -1.
		for (int nRow=0;nRow<m_nRows;nRow++)
			for (int nColumn=0;nColumn<m_nCols;nColumn++)
				if (m_nGroupMarks[nRow][nColumn]==nGroup) WipeOutPiece(nRow,nColumn);
	}
	
	// Delete a block from the grid and let a copy of it fall off the screen
	private void WipeOutPiece(int nRow,int nColumn) 
	{
		// The ring slot is reused under m_ScoreImageLock, and the copy drops inside the fall clip
		// set in setImages. If more pieces fall at once than the pool holds, the oldest copies are
		// taken over before they finish.
		synchronized (m_ScoreImageLock) 
		{
			try 
			{
				// A copy of the piece drops to y=500 at speed 10 while the grid cell is cleared.
				int nFrame=m_pPieces[m_nGrid[nRow][nColumn]].getFrame();
				m_pScoreImages[m_nScorePieceIndex].setColorBalance(128,128,128,128);
				m_pScoreImages[m_nScorePieceIndex].setFrame(nFrame);
				// The copy may last have played a spring or pie wipeout, whose period would hide it at once.
				m_pScoreImages[m_nScorePieceIndex].SetAnimation(-1,0);
				m_pScoreImages[m_nScorePieceIndex].setPosition(m_pPieces[m_nGrid[nRow][nColumn]].getX(),m_pPieces[m_nGrid[nRow][nColumn]].getY());
				m_pScoreImages[m_nScorePieceIndex].setDestination(m_pPieces[m_nGrid[nRow][nColumn]].getX(),500,10);
				m_pScoreImages[m_nScorePieceIndex].show(true);
				m_nScorePieceIndex=(m_nScorePieceIndex+1)%m_nPiecesPerCanvas;
				m_pPieces[m_nGrid[nRow][nColumn]].show(false);
				m_nGrid[nRow][nColumn]=-1;
				m_nGroupMarks[nRow][nColumn]=-1;
			} 
			catch (Exception ex) { System.out.println("ERROR! AlnotorCanvas.WipeOutPiece "+ex.getMessage());}
		}
	}
	
	/**
	 * Builds every sprite from the loaded images and m_nDataFile. Both are read strictly in order
	 * through the nImage and nData cursors, so the data file's values and the image list must
	 * follow this sequence exactly; reading one value too many or too few shifts everything after
	 * it. It ends in state 0 with the title shown.
	 */
	public void setImages(Image[] images, Object[] clips)
	{
		int nData=0;
		m_nSpriteCount=70;
		m_clips=clips;
		if (m_nDataFile==null)
			return;
		Dimension dimension=size();
		setImageSize(dimension.width,dimension.height);
		int nImage=0;
		// -1 in the data file means no level limit.
		m_nMaxLevels=m_nDataFile[nData++];
		if (m_nMaxLevels==-1)
			m_nMaxLevels=1000000;
		m_nNeighbors=new int[6];
		m_nCellHeight=m_nDataFile[nData++];
		m_nCellWidth=m_nDataFile[nData++];
		m_nRows=m_nDataFile[nData++];
		m_nCols=m_nDataFile[nData++];
		// Each pool gets half the cell count, as only cells with an even row+column sum hold
		// pieces.
		m_nPiecesPerCanvas=m_nRows*m_nCols/2;
		m_nGridOriginX=m_nDataFile[nData++];
		m_nGridOriginY=m_nDataFile[nData++];
		m_nGridTopStart=m_nGridOriginY;
		m_nGrid=new int[m_nRows][m_nCols];
		m_nTitlePieceX=new int[5];
		m_nTitlePieceY=new int[5];
		m_nGridLeft=m_nDataFile[nData++];
		m_nGridRight=m_nDataFile[nData++];
		m_nDangerY=m_nDataFile[nData++];
		m_nGridWidth=m_nGridRight-m_nGridLeft;
		m_nShooterX=m_nGridLeft+(m_nGridRight-m_nGridLeft)/2;
		m_nShooterY=m_nDataFile[nData++];
		m_nShootingPieceOffset=m_nDataFile[nData++];
		// The walk may cover 20 play widths; with width 200 that is 4000 steps and 101 route
		// points, one per 40 steps plus the landing point.
		m_nMaxRouteSteps=m_nGridWidth*20;
		m_nRouteX=new int[m_nMaxRouteSteps/40+1];
		m_nRouteY=new int[m_nMaxRouteSteps/40+1];
		m_nSpareB=m_nDataFile[nData++];
		m_nSpareA=m_nDataFile[nData++];
		m_nSpareC=m_nDataFile[nData++];
		m_nGroupMarks=new int[m_nRows][m_nCols];
		m_Random=new Random();
		//Background
		Sprite pBackground=new Sprite();
		pBackground.setImage(images[nImage++]);
		pBackground.setPosition(0,0);
		FancyContainer pContainer=new FancyContainer(dimension.width,dimension.height,this);
		pContainer.add(pBackground);
		pBackground.getFancy();
		pBackground.flushImage();
		m_sprites[2]=pContainer;
		Sprite pSprite=new Sprite();
		pSprite.setImage(images[nImage++]);
		pSprite.setPosition(m_nDataFile[nData],m_nDataFile[nData+1]);
		nData+=2;
		m_sprites[5]=pSprite;
		pSprite=new Sprite();
		pSprite.setImage(images[nImage++]);
		pSprite.show(false);
		pSprite.setPosition(m_nDataFile[nData],m_nDataFile[nData+1]);
		nData+=2;
		m_sprites[17]=pSprite;
		//Title screen
		pSprite=new Sprite();
		pSprite.setImage(images[nImage++]);
		pSprite.setPosition(m_nDataFile[nData],m_nDataFile[nData+1]);
		nData+=2;
		pSprite.show(false);
		m_sprites[20]=pSprite;
		pSprite=new Sprite();
		pSprite.setImage(images[nImage++]);
		pSprite.setPosition(((Sprite)m_sprites[20]).getX()+m_nDataFile[nData],((Sprite)m_sprites[20]).getY()+m_nDataFile[nData+1]);
		nData+=2;
		pSprite.show(false);
		m_sprites[21]=pSprite;
		pSprite=new Sprite();
		pSprite.setImage(images[nImage++]);
		pSprite.setPosition(((Sprite)m_sprites[20]).getX()+m_nDataFile[nData],((Sprite)m_sprites[20]).getY()+m_nDataFile[nData+1]);
		nData+=2;
		pSprite.show(false);
		m_sprites[22]=pSprite;
		//Message box
		pSprite=new Sprite();
		pSprite.setImage(images[nImage++]);
		pSprite.setPosition(m_nGridLeft+(m_nGridRight-m_nGridLeft-pSprite.getWidth())/2,m_nDataFile[nData++]);
		pSprite.show(false);
		m_sprites[51]=pSprite;
		AnimateSprite pMessage=new AnimateSprite(images[nImage++],m_nDataFile[nData],m_nDataFile[nData+1],null);
		pMessage.setPosition(((Sprite)m_sprites[51]).getX()+m_nDataFile[nData+2],((Sprite)m_sprites[51]).getY()+m_nDataFile[nData+3]);
		nData+=4;
		pMessage.show(false);
		m_sprites[52]=pMessage;
		//Pieces
		int nPieceCols=m_nDataFile[nData++];
		int nPieceRows=m_nDataFile[nData++];
		// The same image builds two templates, this clipped one for board pieces, score copies and
		// the marker, and an unclipped one for previews and title pieces, which is why nImage is
		// only advanced after both.
		Sprite pPieceTemplate=new AlnotorPiece(images[nImage],nPieceCols,nPieceRows,null);
		m_nPiecesWidth=pPieceTemplate.getWidth();
		m_nPiecesHeight=pPieceTemplate.getHeight();
		// Until the first shot, a new ready piece slides to where the first aim, straight up, holds it.
		m_nShootingPieceStartX=m_nShooterX-m_nPiecesWidth/2;
		m_nShootingPieceStartY=m_nShooterY-m_nPiecesHeight/2-m_nShootingPieceOffset;
		Rectangle rectGrid=new Rectangle();
		rectGrid.x=m_nGridOriginX;
		rectGrid.y=m_nGridOriginY;
		rectGrid.width=m_nGridRight-m_nGridLeft+1;
		rectGrid.height=m_nDataFile[nData++];
		// Board pieces are clipped to the grid area, whose height comes from the data file.
		pPieceTemplate.setClip(rectGrid);
		pPieceTemplate.show(false);
		pPieceTemplate.getFancy();
		m_pPieces=new AlnotorPiece[m_nPiecesPerCanvas];
		for (int i=0;i<m_nPiecesPerCanvas;i++)
		{
			Sprite pCopy=pPieceTemplate.copy();
			pCopy.show(false);
			pContainer.add(pCopy);
			m_pPieces[i]=(AlnotorPiece)pCopy;
		}
		m_pScoreImages=new AlnotorPiece[m_nPiecesPerCanvas];
		Rectangle rectFall=new Rectangle();
		rectFall.x=m_nGridOriginX;
		rectFall.y=m_nGridOriginY;
		rectFall.width=m_nGridRight-m_nGridLeft+1;
		rectFall.height=m_nDataFile[nData++]-m_nGridOriginY;
		// The template's clip is changed before the score copies and the marker are made, so they
		// use the fall area that reaches the given Y.
		pPieceTemplate.setClip(rectFall);
		for (int i=0;i<m_nPiecesPerCanvas;i++)
		{
			Sprite pCopy=pPieceTemplate.copy();
			pCopy.show(false);
			pContainer.add(pCopy);
			m_pScoreImages[i]=(AlnotorPiece)pCopy;
		}
		Sprite pShooting=pPieceTemplate.copy();
		pShooting.show(false);
		pContainer.add(pShooting);
		m_pShootingPiece=(AlnotorPiece)pShooting;
		//Preview and title pieces
		Sprite pPreviewTemplate=new AlnotorPiece(images[nImage],nPieceCols,nPieceRows,null);
		pPreviewTemplate.show(false);
		for (int i=0;i<2;i++)
		{
			m_sprites[11+i]=pPreviewTemplate.copy();
			m_sprites[11+i].setPosition(m_nDataFile[nData],m_nDataFile[nData+1]);
			nData+=2;
		}
		for (int i=25;i<=29;i++)
		{
			m_sprites[i]=pPreviewTemplate.copy();
			m_nTitlePieceX[i-25]=m_nDataFile[nData];
			m_nTitlePieceY[i-25]=m_nDataFile[nData+1];
			nData+=2;
		}
		nImage++;
		//Aiming marks
		m_pAimingMarks=new Sprite[150];
		Sprite pMarkTemplate=new Sprite();
		pMarkTemplate.setImage(images[nImage++]);
		pMarkTemplate.show(false);
		pMarkTemplate.getFancy();
		pMarkTemplate.flushImage();
		for (int i=0;i<150;i++)
		{
			Sprite pCopy=pMarkTemplate.copy();
			pCopy.show(false);
			pContainer.add(pCopy);
			m_pAimingMarks[i]=pCopy;
		}
		//Level timer lightning bolt
		m_pLevelTimer=new AnimateSprite(images[nImage++],m_nDataFile[nData],m_nDataFile[nData+1],null);
		nData+=2;
		m_pLevelTimer.setPosition(m_nDataFile[nData],m_nDataFile[nData+1]);
		nData+=2;
		m_pLevelTimer.setFrame(0);
		pContainer.add(m_pLevelTimer);
		m_pLevelTimer.getFancy();
		m_pLevelTimer.flushImage();
		//Time bar
		AnimateSprite pBar=new AnimateSprite(images[nImage++],1,1,null);
		m_nBarX=m_nDataFile[nData++];
		m_nBarY=m_nDataFile[nData++];
		pBar.setPosition(m_nBarX,m_nBarY);
		m_sprites[4]=pBar;
		// Total time is the bar's height less the gap between its data-file Y and the grid's top,
		// so when m_nTimeLeft equals it SetTimeLeftBarPosition puts the bar back at (m_nBarX,
		// m_nBarY).
		m_nTotalTime=((Sprite)m_sprites[4]).getHeight()-(m_nGridTopStart-m_nBarY);
		//Score and level numbers
		for (int i=7;i<=8;i++)
		{
			NumberSprite pNumber=new NumberSprite(false,false);
			pNumber.setImage(images[nImage]);
			pNumber.setNumber(0);
			pNumber.setPosition(m_nDataFile[nData],m_nDataFile[nData+1]);
			nData+=2;
			pNumber.setAlignment(0);
			m_sprites[i]=pNumber;
		}
		nImage++;
		NumberSprite pBonusNumber=new NumberSprite(false,false);
		pBonusNumber.setImage(images[nImage++]);
		pBonusNumber.show(false);
		pBonusNumber.setPosition(m_nGridLeft+(m_nGridRight-m_nGridLeft)/2,((Sprite)m_sprites[51]).getY()+m_nDataFile[nData++]);
		pBonusNumber.setAlignment(1);
		m_sprites[54]=pBonusNumber;
		NumberSprite pCalculatorNumber=new NumberSprite(false,false);
		pCalculatorNumber.setImage(images[nImage++]);
		pCalculatorNumber.show(false);
		pCalculatorNumber.setPosition(m_nDataFile[nData],m_nDataFile[nData+1]);
		nData+=2;
		pCalculatorNumber.setAlignment(1);
		m_sprites[19]=pCalculatorNumber;
		AnimateSprite pLightningCount=new AnimateSprite(images[nImage++],m_nDataFile[nData],m_nDataFile[nData+1],null);
		pLightningCount.setPosition(m_nDataFile[nData+2],m_nDataFile[nData+3]);
		nData+=4;
		pLightningCount.show(false);
		m_sprites[61]=pLightningCount;
		//Grenade explosion
		Sprite pGrenade=new AnimateSprite(images[nImage++],m_nDataFile[nData],m_nDataFile[nData+1],null);
		nData+=2;
		pGrenade.show(false);
		m_sprites[15]=pGrenade;
		m_nGrenadeDx=m_nDataFile[nData++];
		m_nGrenadeDy=m_nDataFile[nData++];
		//Score effect pieces
		Sprite pScoreTemplate=new AnimateSprite(images[nImage++],m_nDataFile[nData],m_nDataFile[nData+1],null);
		nData+=2;
		pScoreTemplate.show(false);
		for (int i=30;i<=43;i++)
		{
			m_sprites[i]=pScoreTemplate.copy();
			m_sprites[i].setPosition(m_nDataFile[nData],m_nDataFile[nData+1]);
			nData+=2;
		}
		//Buttons
		for (int i=55;i<=58;i++)
		{
			int nButtonCols=m_nDataFile[nData++];
			int nButtonRows=m_nDataFile[nData++];
			int nButtonNormal=m_nDataFile[nData++];
			int nButtonOver=m_nDataFile[nData++];
			int nButtonX=m_nDataFile[nData++];
			int nButtonY=m_nDataFile[nData++];
			AnimateSprite pButton=new ButtonSprite(images[nImage++],nButtonCols,nButtonRows,nButtonNormal,nButtonOver);
			pButton.setPosition(nButtonX,nButtonY);
			m_sprites[i]=pButton;
		}
		// Sprite 57's data-file position is relative to the title panel, sprite 20.
		m_sprites[57].setPosition(((Sprite)m_sprites[20]).getX()+((ButtonSprite)m_sprites[57]).getX(),((Sprite)m_sprites[20]).getY()+((ButtonSprite)m_sprites[57]).getY());
		// The BUYURL applet parameter chooses the game-over flow: with it, screen 65 and its
		// buttons appear after game over; without it, the image for 65 is skipped so the later
		// images keep their places.
		m_sBuyURL=m_user.getApplet().getParameter("BUYURL");
		//Game over screens
		int nScreenX=m_nDataFile[nData++];
		int nScreenY=m_nDataFile[nData++];
		int nBuyCols=m_nDataFile[nData++];
		int nBuyRows=m_nDataFile[nData++];
		int nBuyNormal=m_nDataFile[nData++];
		int nBuyOver=m_nDataFile[nData++];
		int nBuyDisabled=m_nDataFile[nData++];
		int nBuyX=m_nDataFile[nData++];
		int nBuyY=m_nDataFile[nData++];
		int nPlayCols=m_nDataFile[nData++];
		int nPlayRows=m_nDataFile[nData++];
		int nPlayNormal=m_nDataFile[nData++];
		int nPlayOver=m_nDataFile[nData++];
		int nPlayDisabled=m_nDataFile[nData++];
		int nPlayX=m_nDataFile[nData++];
		int nPlayY=m_nDataFile[nData++];
		if (m_sBuyURL!=null)
		{
			Sprite pGameOver=new Sprite();
			pGameOver.setImage(images[nImage++]);
			pGameOver.setPosition(nScreenX,nScreenY);
			pGameOver.show(false);
			m_sprites[65]=pGameOver;
		}
		else
			nImage++;
		ButtonSprite pBuyTokens=new ButtonSprite(images[nImage++],nBuyCols,nBuyRows,nBuyNormal,nBuyOver,nBuyDisabled);
		// The end-screen buttons start disabled; entering state 14 or 15 enables them, and mouse
		// handling ignores disabled buttons.
		pBuyTokens.enable(false);
		m_sprites[67]=pBuyTokens;
		pBuyTokens.setPosition(nBuyX,nBuyY);
		ButtonSprite pPlayForMoney=new ButtonSprite(images[nImage++],nPlayCols,nPlayRows,nPlayNormal,nPlayOver,nPlayDisabled);
		pPlayForMoney.enable(false);
		m_sprites[68]=pPlayForMoney;
		pPlayForMoney.setPosition(nPlayX,nPlayY);
		Sprite pEndGame=new Sprite();
		pEndGame.setImage(images[nImage++]);
		pEndGame.setPosition(nScreenX,nScreenY);
		pEndGame.show(false);
		m_sprites[66]=pEndGame;
		// State 0 shows the title before GameCanvas's own setImages runs.
		setGameState(0);
		super.setImages(images,clips);
		requestFocus();
	}
	
	// Check whether any piece sits below the given row
	private boolean HasRowsBelow(int nNewRowsNeeded) 
	{
		// True when any piece sits in a row after nNewRowsNeeded; with 1, that is row 2 or lower
		// on screen.
		boolean bPieceBelow=false;
		for (int i=nNewRowsNeeded+1;i<m_nRows;i++)
		{
			for (int j=0;j<m_nCols;j++)
			{
				if (m_nGrid[i][j]!=-1)
				{
					bPieceBelow=true;
					break;
				}
			}
			if (bPieceBelow) break;
		}
		return bPieceBelow;
	}
	
	/**
	 * Runs the entry actions for a state, then stores it. m_nState changes only at the end, so the
	 * entry code still sees the previous state. States with no case here (9, 12, 13) change only
	 * the number, and entering 2 or 15 cashes out the score through the user object.
	 */
	private void setGameState(int nState)
	{
		switch (nState)
		{
			case 0:
				m_sprites[52].show(false);
				m_sprites[51].show(false);
				m_sprites[20].show(true);
				m_sprites[21].show(true);
				m_sprites[22].show(true);
				for (int i=0;i<5;i++)
				{
					m_sprites[25+i].show(true);
					m_sprites[25+i].setPosition(m_nTitlePieceX[i],m_nTitlePieceY[i]);
				}
				((AnimateSprite)m_sprites[25]).setFrame(FIRST_AIMING_PIECE_FRAME);
				((AnimateSprite)m_sprites[26]).setFrame(BLOCKER_PIECE_FRAME);
				((AnimateSprite)m_sprites[27]).setFrame(FIRST_SPRING_BOMB_FRAME);
				((AnimateSprite)m_sprites[28]).setFrame(FIRST_PIE_BOMB_FRAME);
				((AnimateSprite)m_sprites[29]).setFrame(FIRST_GRENADE_FRAME);
				((AlnotorPiece)m_sprites[25]).SetAnimation(10,0);
				((AlnotorPiece)m_sprites[27]).SetAnimation(2,0);
				((AlnotorPiece)m_sprites[28]).SetAnimation(1,0);
				((AlnotorPiece)m_sprites[29]).SetAnimation(3,0);
				((ButtonSprite)m_sprites[57]).enable(true);
				((ButtonSprite)m_sprites[56]).enable(false);
				((ButtonSprite)m_sprites[55]).enable(false);
				break;
			case 1:
				((ButtonSprite)m_sprites[56]).enable(false);
				((ButtonSprite)m_sprites[55]).enable(true);
				break;
			case 2:
				hidePlayingPieces();
				((ButtonSprite)m_sprites[58]).enable(false);
				m_sprites[58].show(false);
				m_sprites[61].show(false);
				m_sprites[52].show(true);
				((AnimateSprite)m_sprites[52]).setFrame(1);
				m_sprites[51].show(true);
				// The game-over message stays 100 ticks, counted down in nextFrame.
				m_nGameOverTimer=100;
				playSound(1);
				m_sprites[55].show(false);
				m_sprites[56].show(false);
				m_user.cashOut(m_nScore);
				break;
			case 4:
				((ButtonSprite)m_sprites[58]).enable(false);
				m_nBonusTimer=100;
				hidePlayingPieces();
				playSound(6);
				break;
			case 6:
				m_pShootingPiece.show(false);
				break;
			case 7:
				hideScorePopups();
				((ButtonSprite)m_sprites[58]).enable(false);
				((ButtonSprite)m_sprites[55]).enable(false);
				((ButtonSprite)m_sprites[56]).enable(true);
				hidePlayingPieces();
				break;
			case 11:
				m_sprites[54].show(false);
				m_sprites[52].show(false);
				m_sprites[51].show(false);
				m_sprites[20].show(false);
				m_sprites[21].show(false);
				m_sprites[22].show(false);
				for (int i=0;i<5;i++)
					m_sprites[25+i].show(false);
				((ButtonSprite)m_sprites[57]).enable(false);
				// The bar starts full so state 11 can wind it back to 0.
				m_nTimeLeft=m_nTotalTime;
				SetTimeLeftBarPosition();
				m_nLevelStartTimer=50;
				break;
			case 14:
				m_sprites[65].show(true);
				((ButtonSprite)m_sprites[67]).enable(true);
				((ButtonSprite)m_sprites[68]).enable(true);
				break;
			case 15:
				m_sprites[66].show(true);
				((ButtonSprite)m_sprites[67]).enable(true);
				((ButtonSprite)m_sprites[68]).enable(true);
				m_user.cashOut(m_nScore);
				break;
			default:
				break;
		}
		m_nState=nState;
	}
	
	// Mark every piece within the grenade's blast radius for removal
	private int DoWhirlyBombWreckageRemoval()
	{
		// Marks with group 0 every occupied cell within row+column distance 4 of the landing cell,
		// keeping only even distances, which are the usable cells: 8 at distance 2 and 16 at
		// distance 4. The landing cell itself was already emptied, so at most 24 pieces are
		// counted; the caller removes group 0 afterwards.
		int nCount=0;
		for (int nDeltaRow=-4;nDeltaRow<=4;nDeltaRow++)
		{
			for (int nDeltaCol=-4;nDeltaCol<=4;nDeltaCol++)
			{
				try
				{
					// The bounds tests keep every index on the board, so off-board cells are
					// skipped rather than caught.
					if (Math.abs(nDeltaRow)+Math.abs(nDeltaCol)<=4 && (Math.abs(nDeltaRow)+Math.abs(nDeltaCol))%2==0
							&& (nDeltaRow==0 || nDeltaRow>0 && m_nFoundRow+nDeltaRow<=m_nRows-1 || nDeltaRow<0 && m_nFoundRow+nDeltaRow>=0)
							&& (nDeltaCol==0 || nDeltaCol>0 && m_nFoundColumn+nDeltaCol<=m_nCols-1 || nDeltaCol<0 && m_nFoundColumn+nDeltaCol>=0)
							&& m_nGrid[m_nFoundRow+nDeltaRow][m_nFoundColumn+nDeltaCol]!=-1)
					{
						m_nGroupMarks[m_nFoundRow+nDeltaRow][m_nFoundColumn+nDeltaCol]=0;
						nCount++;
					}
				}
				catch (Exception ex) { System.out.println("ERROR! AlnotorCanvas.DoWhirlyBombWreckageRemoval "+ex.getMessage()); }
			}
		}
		return nCount;
	}
	
	// Hide the preview pieces, the ready piece, the target marker and the aiming line
	private void hidePlayingPieces()
	{
		for (int i=0;i<2;i++)
			m_sprites[11+i].show(false);
		m_pPieces[m_nReadyPieIndex].show(false);
		m_pShootingPiece.show(false);
		HideShootingLine();
	}
	
	// Replace the ready piece with a lightning piece
	private void LaunchSpecialPiece()
	{
		((ButtonSprite)m_sprites[58]).enable(false);
		// Uses one charge and updates the counter frame; the button stays disabled until
		// launchPiece re-enables it after the next shot, if charges remain. The ready piece
		// becomes a fresh pool piece on the grenade frame.
		m_nLightningCount--;
		((AnimateSprite)m_sprites[61]).setFrame(m_nLightningCount);
		m_pPieces[m_nReadyPieIndex].show(false);
		m_nReadyPieIndex=findFreePiece();
		m_pPieces[m_nReadyPieIndex].show(true);
		m_pPieces[m_nReadyPieIndex].setFrame(FIRST_GRENADE_FRAME);
		m_pPieces[m_nReadyPieIndex].SetAnimation(3,0);
		m_pShootingPiece.setFrame(FIRST_GRENADE_FRAME);
		m_pShootingPiece.SetAnimation(1,0);
	}
	
	// Figure out the slope to shoot a piece towards the given point
	private void SetAimPoint(int x,int y) 
	{
		// Slope is rise over run with up positive: a shooter at (110,300) aiming at (160,250)
		// gives 50/50 = 1, and (60,250) gives -1. Only an x exactly equal to the shooter's shoots
		// straight up.
		float nXDiff=x-m_nShooterX;
		if (nXDiff==0.0f)
			m_bShootVertically=true;
		else 
		{
			m_bShootVertically=false;
			// The clamp to a size of at least 0.05 means a shot climbs at least 1 pixel for every
			// 20 across.
			m_fShootingSlope=(m_nShooterY-y)/nXDiff;
			//Keep the slope away from horizontal
			if (m_fShootingSlope<0){if (m_fShootingSlope>-0.05f) m_fShootingSlope=-0.05f;} 
			else  
			{if (m_fShootingSlope<0.05f) m_fShootingSlope=0.05f;}
		}
	}
}
