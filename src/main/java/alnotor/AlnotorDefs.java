/*
 * Frame indices into one sprite image strip, in consecutive non-overlapping ranges: regular colors
 * 0–9, blocker 10, aiming 11–20, spring bomb 21–24, spring wipeout 25–37, grenade 38–40, pie bomb
 * 41–46, pie wipeout 47–56.
 */
package alnotor;

public interface AlnotorDefs
{
	public final int MAX_COLORS = 10;
	public final int BLOCKER_PIECE_FRAME = MAX_COLORS;
	public final int FIRST_AIMING_PIECE_FRAME = MAX_COLORS+1;
	public final int LAST_AIMING_PIECE_FRAME = MAX_COLORS*2;
	public final int FIRST_SPRING_BOMB_FRAME = MAX_COLORS*2+1;
	public final int LAST_SPRING_BOMB_FRAME = MAX_COLORS*2+4;
	public final int FIRST_SPRING_BOMB_WIPEOUT_FRAME = MAX_COLORS*2+5;
	public final int LAST_SPRING_BOMB_WIPEOUT_FRAME = MAX_COLORS*3+7;
	public final int FIRST_GRENADE_FRAME = MAX_COLORS*3+8;
	public final int LAST_GRENADE_FRAME = MAX_COLORS*3+10;
	public final int FIRST_PIE_BOMB_FRAME = MAX_COLORS*3+11;
	public final int LAST_PIE_BOMB_FRAME = MAX_COLORS*3+16;
	public final int FIRST_PIE_WIPEOUT_FRAME = MAX_COLORS*3+17;
	public final int LAST_PIE_WIPEOUT_FRAME = MAX_COLORS*4+16;
}
