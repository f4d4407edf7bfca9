// A stand-in for the games site's user object: the site's server is not rebuilt here. It holds the
// applet and prints one line to standard output for each thing the game sends to the site.
package inknet;

import java.applet.Applet;

public class User
{
	private Applet m_pApplet;

	public User(Applet pApplet)
	{
		m_pApplet=pApplet;
	}

	public Applet getApplet()
	{
		return m_pApplet;
	}

	public void runCommand(String sCommand)
	{
		System.out.println(sCommand);
	}

	public void cashOut(int nScore)
	{
		System.out.println("cashOut "+nScore);
	}
}
