package alnotor;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;

import sprite.SpriteBase;

/**
 * Runs the applet on the real data file and art as its host would, with the game loop's ticks
 * and the AWT's events handed in by the test; sounds are counted, the site's lines captured.
 */
public abstract class Harness
{
	protected AlnotorCanvas canvas;
	protected Map<String,Integer> plays=new HashMap<String,Integer>();
	private ByteArrayOutputStream out=new ByteArrayOutputStream();
	private PrintStream saved;

	@Before
	public void capture()
	{
		saved=System.out;
		System.setOut(new PrintStream(out,true));
	}

	@After
	public void release()
	{
		System.setOut(saved);
	}

	// Parameters come in name, value pairs.
	protected void open(String... params) throws Exception
	{
		URL codeBase=new File("src/main/applet/").toURI().toURL();
		Map<String,String> map=new HashMap<String,String>();
		for (int i=0;i<params.length;i+=2)
			map.put(params[i],params[i+1]);
		AppletContext context=(AppletContext)Proxy.newProxyInstance(getClass().getClassLoader(),new Class<?>[] {AppletContext.class},(p,m,a)->
			m.getName().equals("getImage") ? Toolkit.getDefaultToolkit().getImage((URL)a[0]) : m.getName().equals("getAudioClip") ? clip((URL)a[0]) : null);
		Alnotor applet=new Alnotor();
		applet.setStub((AppletStub)Proxy.newProxyInstance(getClass().getClassLoader(),new Class<?>[] {AppletStub.class},(p,m,a)->
			m.getName().equals("getCodeBase") ? codeBase : m.getName().equals("getParameter") ? map.get(a[0]) : m.getName().equals("getAppletContext") ? context : null));
		applet.setSize(400,480);
		applet.init();
		canvas=applet.m_pCanvas;
		if (get("m_Random")!=null)
			set("m_Random",new Random(1));
	}

	private AudioClip clip(URL url)
	{
		String sName=new File(url.getPath()).getName();
		return (AudioClip)Proxy.newProxyInstance(getClass().getClassLoader(),new Class<?>[] {AudioClip.class},(p,m,a)->
			m.getName().equals("play") ? plays.merge(sName,1,Integer::sum) : null);
	}

	protected int played(String sName)
	{
		return plays.getOrDefault(sName,0);
	}

	// What the site's stand-in printed.
	protected List<String> sent()
	{
		return Arrays.asList(out.toString().split("\\R"));
	}

	protected void tick(int n)
	{
		for (int i=0;i<n;i++)
			canvas.tick();
	}

	protected void move(int x,int y)
	{
		canvas.handleEvent(new Event(canvas,0,Event.MOUSE_MOVE,x,y,0,0));
	}

	protected void click(int x,int y)
	{
		canvas.handleEvent(new Event(canvas,0,Event.MOUSE_DOWN,x,y,0,0));
		tick(1);
	}

	protected void key(int nKey)
	{
		canvas.handleEvent(new Event(canvas,0,Event.KEY_PRESS,0,0,nKey,0));
	}

	// Enter on the title screen, then the level's countdown.
	protected void play() throws Exception
	{
		key(10);
		tick(50);
	}

	// Aims, clicks, and ticks until play waits for the next shot or the game has moved on.
	protected void shoot(int x,int y) throws Exception
	{
		move(x,y);
		click(x,y);
		for (int i=0;i<200 && (state()==6 || state()==9);i++)
			tick(1);
	}

	protected int state() throws Exception
	{
		return (Integer)get("m_nState");
	}

	// A level 1 whose one shot bursts the last three pieces, played until the game moves on.
	protected void clearLevelOne() throws Exception
	{
		play();
		board(0,"................",".......0.0......");
		shoot(147,200);
		for (int i=0;i<400 && state()!=11 && state()!=15;i++)
			tick(1);
	}

	/**
	 * Lays the grid from the top row down: '.' for no piece, a digit for that colour, B a
	 * blocker, S a spring bomb. The ready piece takes the given frame.
	 */
	protected void board(int nReadyFrame,String... rows) throws Exception
	{
		AlnotorPiece[] pieces=pieces();
		int[][] grid=grid();
		int n=0;
		for (AlnotorPiece piece : pieces)
			piece.show(false);
		for (int i=0;i<grid.length;i++)
			for (int j=0;j<grid[i].length;j++)
			{
				char c=i<rows.length && j<rows[i].length() ? rows[i].charAt(j) : '.';
				grid[i][j]=c=='.' ? -1 : n;
				if (c!='.')
				{
					pieces[n].setFrame(c=='B' ? 10 : c=='S' ? 21 : c-'0');
					pieces[n++].show(true);
				}
			}
		call("DrawGrid");
		set("m_nReadyPieIndex",n);
		pieces[n].setFrame(nReadyFrame);
		pieces[n].show(true);
	}

	protected int frameAt(int nRow,int nCol) throws Exception
	{
		return grid()[nRow][nCol]==-1 ? -1 : pieces()[grid()[nRow][nCol]].getFrame();
	}

	protected AlnotorPiece[] pieces() throws Exception
	{
		return (AlnotorPiece[])get("m_pPieces");
	}

	protected int[][] grid() throws Exception
	{
		return (int[][])get("m_nGrid");
	}

	protected SpriteBase sprite(int i) throws Exception
	{
		return ((SpriteBase[])get("m_sprites"))[i];
	}

	protected int num(String sName) throws Exception
	{
		return ((Number)get(sName)).intValue();
	}

	protected Object get(String sName) throws Exception
	{
		return value(canvas,sName);
	}

	protected void set(String sName,Object value) throws Exception
	{
		field(canvas.getClass(),sName).set(canvas,value);
	}

	// A field of any object, private or inherited.
	protected static Object value(Object target,String sName) throws Exception
	{
		return field(target.getClass(),sName).get(target);
	}

	private static Field field(Class<?> c,String sName) throws Exception
	{
		for (;;c=c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(sName))
				{
					f.setAccessible(true);
					return f;
				}
	}

	protected Object call(String sName,Object... args) throws Exception
	{
		for (Method m : AlnotorCanvas.class.getDeclaredMethods())
			if (m.getName().equals(sName))
			{
				m.setAccessible(true);
				return m.invoke(canvas,args);
			}
		throw new NoSuchMethodException(sName);
	}
}
