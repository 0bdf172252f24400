package cyreno;

import hacks.Hack;

/**
 * Static list of the ROM patch hacks offered for Cyreno.
 */
public class CyrenoHacks
{

	/**
	 * runInEmulatorAndStartGame repeats the SkipTitleScreen and SkipMissionBriefing pairs, so
	 * changes here must be copied there.
	 */
	private static Hack[] hacks = new Hack[] {
			// skip the mission briefing screen
			new Hack("SkipMissionBriefing", new int[][] {
					{ 0x0AFA, 0x0B },
			}),
			// skip the title screen
			new Hack("SkipTitleScreen", new int[][] {
					{ 0x003C, 0xA9 },
					{ 0x003D, 0x0A },
			}),
			// remove the demo play
			new Hack("RemoveDemoPlay", new int[][] {
					{ 0x0A77, 0xC9 },
			}),
			// swap the options of buttons A and B
			new Hack("SwapButtons", new int[][] {
					{ 0x3202, 0x6F },
					{ 0x33A7, 0x6F },
					{ 0x353D, 0x6F },
					{ 0x361B, 0x6F },
					{ 0x37D2, 0x6F },
					{ 0x3125, 0x67 },
					{ 0x3267, 0x67 },
					{ 0x3292, 0x67 },
					{ 0x35AD, 0x67 },
					{ 0x35D9, 0x67 },
					{ 0x342A, 0x10 },
					{ 0x3434, 0x10 },
			}),
			// replace status report by map
			new Hack("ReplaceStatusReportByMap", new int[][] {
					{ 0x1807, 0xCD },
					{ 0x1808, 0x0F },
					{ 0x1809, 0x15 },
					{ 0x180A, 0xCD },
					{ 0x180B, 0x9B },
					{ 0x180C, 0x51 },
					{ 0x180D, 0xCD },
					{ 0x180E, 0xC6 },
					{ 0x180F, 0x1A },
					{ 0x1810, 0xAF },
					{ 0x1811, 0x32 },
					{ 0x1812, 0xC0 },
					{ 0x1813, 0xC6 },
					{ 0x1814, 0xC9 },
					{ 0x0114, 0xDB },
					{ 0x0115, 0x14 },
			}),
			// remove door system
			new Hack("RemoveDoorSystem", new int[][] {
					{ 0x43A7, 0x21 },
					{ 0x43A8, 0xCD },
					{ 0x43A9, 0xC1 },
					{ 0x43AA, 0x36 },
					{ 0x43AB, 0x08 },
					{ 0x43AC, 0xC9 },
			}),
			// remove computers
			new Hack("RemoveComputers", new int[][] {
					{ 0x48C9, 0x18 },
			}),
	};

	/**
	 * Returns the shared array itself, so changes made by a caller are seen by all later callers.
	 */
	public static Hack[] getHacks()
	{
		return hacks;
	}
}
