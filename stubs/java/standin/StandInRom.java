// Stand-in for the game's ROM image, not the game: see the class comment below.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * A stand-in for the ROM image of the game Cyreno: it is NOT the game. It builds a 128 KiB image
 * (8 banks of 16 KiB) with made-up data at every place the editor reads and small Z80 routines of
 * its own, hand-assembled below, at every entry point the editor runs, written from what the
 * editor's callers expect. Run it as a single-file program:
 * {@code java stubs/java/standin/StandInRom.java stubs/cyreno.sms}.
 */
public final class StandInRom {

	/** CRC-32 of the whole image, the id the editor accepts. */
	public static final long CRC = 1461220908L;

	/** Row and column of the start room. */
	static final int START_V = 1, START_H = 2;

	/** Tunnel rooms {row, column}: the first four use tunnel table 0, the others table 1. */
	static final int[][] TUNNELS = {{2, 7}, {5, 0}, {7, 4}, {10, 7}, {13, 2}, {16, 5}};

	/** Rooms with entities {row, column, entities...}, each entity {type, pattern, x, y, drawn}. */
	static final int[][][] ENTITIES = {
			{{1, 3}, {0x21, 32, 0x40, 0x50, 8}, {0x33, 32, 0xA0, 0x70, 0}},
			{{0, 4}, {0x12, 32, 0x68, 0x30, 8}},
			{{3, 1}, {0x44, 32, 0x30, 0x90, 0}},
			{{8, 2}, {0x21, 32, 0x20, 0x40, 9}, {0x25, 36, 0xC0, 0x40, 8}},
			{{14, 6}, {0x17, 32, 0x90, 0x60, 8}, {0x52, 32, 0x50, 0x30, 0}}};

	/** The messages, several ids sharing each. */
	static final String[] MESSAGES = {"THIS IS A STAND IN,\nNOT THE GAME.", "ROOM 3 IS CLEAR!", "PRESS START",
			"WHERE IS THE KEY?", "HE SAID \"GO NORTH\".", "IT'S LOCKED."};

	/** 3x5 glyphs, one octal digit a row: A-Z, 0-9, then . ? ' " , ! */
	private static final String FONT = "25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 "
			+ "65555 25552 65644 25573 65655 34216 72222 55557 55552 55775 55255 55222 71247 75557 26227 61247 61216 "
			+ "55711 74616 34652 71222 25252 25316 00002 61202 22000 55000 00024 22202";

	private final byte[] rom = new byte[0x20000];
	private final Map<String, Integer> labels = new HashMap<>();
	private final List<Object[]> fixups = new ArrayList<>();
	private int pc;

	private StandInRom() {
	}

	/**
	 * Returns a new stand-in image.
	 */
	public static byte[] build() {
		return new StandInRom().make();
	}

	/**
	 * Writes the stand-in image to the file args[0].
	 */
	public static void main(String[] args) throws IOException {
		Files.write(Paths.get(args[0]), build());
	}

	// ---- a tiny assembler: ints are bytes, "@x" the address of label x, "~x" a JR/DJNZ offset to x

	private void org(int address) {
		pc = address;
	}

	private void at(int address) {
		if (pc != address) {
			throw new IllegalStateException(Integer.toHexString(pc) + " is not " + Integer.toHexString(address));
		}
	}

	private void l(String label) {
		labels.put(label, pc);
	}

	private void e(Object... parts) {
		for (Object p : parts) {
			if (p instanceof Integer) {
				rom[pc++] = (byte) (int) (Integer) p;
			} else {
				fixups.add(new Object[]{pc, p});
				pc += ((String) p).charAt(0) == '@' ? 2 : 1;
			}
		}
	}

	private void put(int address, int... bytes) {
		for (int b : bytes) {
			rom[address++] = (byte) b;
		}
	}

	private void words(int address, int... words) {
		for (int w : words) {
			put(address, w, w >> 8);
			address += 2;
		}
	}

	/** The slot-2 (0x8000-0xBFFF) address of an absolute ROM offset. */
	private static int ptr(int offset) {
		return 0x8000 | offset & 0x3FFF;
	}

	private byte[] make() {
		code();
		tiles();
		palettes();
		nameTables();
		rooms();
		texts();
		for (Object[] f : fixups) {
			int at = (Integer) f[0], to = labels.get(((String) f[1]).substring(1));
			if (((String) f[1]).charAt(0) == '@') {
				put(at, to, to >> 8);
			} else if (to - at - 1 < -128 || to - at - 1 > 127) {
				throw new IllegalStateException("jump too far to " + f[1]);
			} else {
				put(at, to - at - 1);
			}
		}
		forgeCrc();
		return rom;
	}

	// ---- routines

	private void code() {
		org(0x0198);                 // tiles: HL = source, DE = VDP address, BC = bytes
		e(0xCD, "@setvdp");          // CALL setvdp
		l("t198");
		e(0x7E);                     // LD A,(HL)
		e(0xD3, 0xBE);               // OUT (0xBE),A
		e(0x23);                     // INC HL
		e(0x0B);                     // DEC BC
		e(0x78);                     // LD A,B
		e(0xB1);                     // OR C
		e(0x20, "~t198");            // JR NZ,t198
		e(0xC9);                     // RET

		org(0x01BF);                 // B tile bytes on one row, each with the flags at 0xC10D
		e(0xCD, "@setvdp");          // CALL setvdp
		l("t1bf");
		e(0x7E);                     // LD A,(HL)
		e(0xD3, 0xBE);               // OUT (0xBE),A
		e(0x3A, 0x0D, 0xC1);         // LD A,(0xC10D)
		e(0xD3, 0xBE);               // OUT (0xBE),A
		e(0x23);                     // INC HL
		e(0x10, "~t1bf");            // DJNZ t1bf
		e(0xC9);                     // RET

		org(0x01F4);                 // name table: B rows of C bytes (tile, flags pairs)
		l("t1f4");
		e(0xC5);                     // PUSH BC
		e(0xCD, "@setvdp");          // CALL setvdp
		e(0x41);                     // LD B,C
		l("t1f4b");
		e(0x7E);                     // LD A,(HL)
		e(0xD3, 0xBE);               // OUT (0xBE),A
		e(0x23);                     // INC HL
		e(0x10, "~t1f4b");           // DJNZ t1f4b
		e(0xCD, "@nextrow");         // CALL nextrow
		e(0xC1);                     // POP BC
		e(0x10, "~t1f4");            // DJNZ t1f4
		e(0xC9);                     // RET
		org(0x0208);                 // the same with interrupts off
		e(0xF3);                     // DI
		e(0xCD, 0xF4, 0x01);         // CALL 0x01F4
		e(0xFB);                     // EI
		e(0xC9);                     // RET
		l("setvdp");                 // VDP address = DE
		e(0x7B);                     // LD A,E
		e(0xD3, 0xBF);               // OUT (0xBF),A
		e(0x7A);                     // LD A,D
		e(0xD3, 0xBF);               // OUT (0xBF),A
		e(0xC9);                     // RET
		l("nextrow");                // DE += 64: the next name-table row
		e(0x7B);                     // LD A,E
		e(0xC6, 0x40);               // ADD A,0x40
		e(0x5F);                     // LD E,A
		e(0xD0);                     // RET NC
		e(0x14);                     // INC D
		e(0xC9);                     // RET

		org(0x021E);                 // flags in A
		e(0x32, 0x0D, 0xC1);         // LD (0xC10D),A
		at(0x0221);                  // name table: B rows of C tile bytes, flags from 0xC10D
		l("t221");
		e(0xC5);                     // PUSH BC
		e(0xCD, "@setvdp");          // CALL setvdp
		e(0x41);                     // LD B,C
		l("t221b");
		e(0x7E);                     // LD A,(HL)
		e(0xD3, 0xBE);               // OUT (0xBE),A
		e(0x3A, 0x0D, 0xC1);         // LD A,(0xC10D)
		e(0xD3, 0xBE);               // OUT (0xBE),A
		e(0x23);                     // INC HL
		e(0x10, "~t221b");           // DJNZ t221b
		e(0xCD, "@nextrow");         // CALL nextrow
		e(0xC1);                     // POP BC
		e(0x10, "~t221");            // DJNZ t221
		e(0xC9);                     // RET
		org(0x023B);                 // flags in A, interrupts off
		e(0x32, 0x0D, 0xC1);         // LD (0xC10D),A
		at(0x023E);
		e(0xF3);                     // DI
		e(0xCD, 0x21, 0x02);         // CALL 0x0221
		e(0xFB);                     // EI
		e(0xC9);                     // RET

		org(0x025A);                 // 1 bpp tiles: each byte b gives the planes b,0,0,0
		e(0xCD, "@setvdp");          // CALL setvdp
		l("t25a");
		e(0x7E);                     // LD A,(HL)
		e(0xD3, 0xBE);               // OUT (0xBE),A
		e(0xAF);                     // XOR A
		e(0xD3, 0xBE);               // OUT (0xBE),A
		e(0xD3, 0xBE);               // OUT (0xBE),A
		e(0xD3, 0xBE);               // OUT (0xBE),A
		e(0x23);                     // INC HL
		e(0x0B);                     // DEC BC
		e(0x78);                     // LD A,B
		e(0xB1);                     // OR C
		e(0x20, "~t25a");            // JR NZ,t25a
		e(0xC9);                     // RET

		org(0x027A);                 // sprite table 0xC700-0xC7FF to VRAM 0x3F00
		e(0x11, 0x00, 0x7F);         // LD DE,0x7F00
		e(0xCD, "@setvdp");          // CALL setvdp
		e(0x21, 0x00, 0xC7);         // LD HL,0xC700
		e(0x01, 0xBE, 0x80);         // LD BC,0x80BE
		e(0xED, 0xB3);               // OTIR
		e(0x06, 0x80);               // LD B,0x80
		e(0xED, 0xB3);               // OTIR
		e(0xC9);                     // RET

		org(0x03AE);                 // tiles as 4 RLE planes: plane p to VDP DE+p, DE+p+4, ...
		e(0x0E, 0x04);               // LD C,4
		l("ctp");
		e(0xD5);                     // PUSH DE
		l("ctr");
		e(0x7E);                     // LD A,(HL)    run header
		e(0x23);                     // INC HL
		e(0xB7);                     // OR A
		e(0x28, "~cte");             // JR Z,cte     0 ends the plane
		e(0xFA, "@ctl");             // JP M,ctl     bit 7: literal run
		e(0x47);                     // LD B,A
		e(0x7E);                     // LD A,(HL)    the repeated byte
		e(0x23);                     // INC HL
		l("ctrep");
		e(0xCD, "@vput");            // CALL vput
		e(0x10, "~ctrep");           // DJNZ ctrep
		e(0x18, "~ctr");             // JR ctr
		l("ctl");
		e(0xE6, 0x7F);               // AND 0x7F
		e(0x47);                     // LD B,A
		l("ctlit");
		e(0x7E);                     // LD A,(HL)
		e(0x23);                     // INC HL
		e(0xCD, "@vput");            // CALL vput
		e(0x10, "~ctlit");           // DJNZ ctlit
		e(0x18, "~ctr");             // JR ctr
		l("cte");
		e(0xD1);                     // POP DE
		e(0x13);                     // INC DE       next plane
		e(0x0D);                     // DEC C
		e(0x20, "~ctp");             // JR NZ,ctp
		e(0xC9);                     // RET
		l("vput");                   // A to VRAM at DE, DE += 4
		e(0xF5);                     // PUSH AF
		e(0xCD, "@setvdp");          // CALL setvdp
		e(0xF1);                     // POP AF
		e(0xD3, 0xBE);               // OUT (0xBE),A
		e(0x13, 0x13, 0x13, 0x13);   // INC DE x4
		e(0xC9);                     // RET

		org(0x070D);                 // tiles, second entry
		e(0xC3, 0xAE, 0x03);         // JP 0x03AE
		org(0x1AF1);                 // tiles with interrupts off
		e(0xF3);                     // DI
		e(0xCD, 0xAE, 0x03);         // CALL 0x03AE
		e(0xFB);                     // EI
		e(0xC9);                     // RET

		org(0x0813);                 // name table as 2 RLE planes into RAM: tiles DE+2k, flags DE+2k+1
		e(0xD5);                     // PUSH DE
		e(0xCD, "@ntp");             // CALL ntp
		e(0xD1);                     // POP DE
		e(0x13);                     // INC DE
		l("ntp");
		e(0x7E);                     // LD A,(HL)
		e(0x23);                     // INC HL
		e(0xB7);                     // OR A
		e(0xC8);                     // RET Z
		e(0xFA, "@ntl");             // JP M,ntl
		e(0x47);                     // LD B,A
		e(0x7E);                     // LD A,(HL)
		e(0x23);                     // INC HL
		l("ntrep");
		e(0x12);                     // LD (DE),A
		e(0x13, 0x13);               // INC DE x2
		e(0x10, "~ntrep");           // DJNZ ntrep
		e(0x18, "~ntp");             // JR ntp
		l("ntl");
		e(0xE6, 0x7F);               // AND 0x7F
		e(0x47);                     // LD B,A
		l("ntlit");
		e(0x7E);                     // LD A,(HL)
		e(0x12);                     // LD (DE),A
		e(0x13, 0x13);               // INC DE x2
		e(0x23);                     // INC HL
		e(0x10, "~ntlit");           // DJNZ ntlit
		e(0x18, "~ntp");             // JR ntp
		org(0x4B59);                 // "Get Codes" tables: the same format
		e(0xC3, 0x13, 0x08);         // JP 0x0813

		org(0x0C5E);                 // draw the room at (0x0DED, 0x0DE5)
		e(0xAF);                     // XOR A
		e(0x32, 0xF5, 0xC6);         // LD (0xC6F5),A    no sprite yet
		e(0x3E, 0xD0);               // LD A,0xD0
		e(0x32, 0x00, 0xC7);         // LD (0xC700),A    empty sprite list
		e(0xC3, 0xE4, 0x0D);         // JP 0x0DE4
		org(0x0DE4);
		e(0x3E, START_H);            // LD A,column
		e(0x32, 0xF0, 0xC6);         // LD (0xC6F0),A
		e(0x21, 0xF2, 0xB6);         // LD HL,0xB6F2     row table (bank 4)
		e(0x3E, START_V);            // LD A,row
		e(0x32, 0xF1, 0xC6);         // LD (0xC6F1),A
		e(0xC3, "@room");            // JP room

		org(0x0E5A);                 // the player in block 0
		e(0xDD, 0x21, 0x00, 0xC3);   // LD IX,0xC300
		e(0xDD, 0x36, 0x00, 0x8A);   // LD (IX+0),0x8A   active
		e(0xDD, 0x36, 0x01, 36);     // LD (IX+1),36     sprite pattern
		e(0xDD, 0x36, 0x1E, 0x08);   // LD (IX+0x1E),8   drawn
		e(0xAF);                     // XOR A
		e(0xDD, 0x77, 0x02);         // LD (IX+2),A
		e(0xDD, 0x77, 0x04);         // LD (IX+4),A
		e(0xDD, 0x36, 0x03, 0x70);   // LD (IX+3),x      x at 0x0E74
		e(0xDD, 0x36, 0x05, 0x58);   // LD (IX+5),y      y at 0x0E78
		e(0xC9);                     // RET
		org(0x0EAE);                 // room music (the editor skips it)
		e(0x3E, 0x9F);               // LD A,0x9F
		e(0xD3, 0x7F);               // OUT (0x7F),A
		e(0xC9);                     // RET
		org(0x4024);                 // display off (the editor skips it)
		e(0x3E, 0xA0);               // LD A,0xA0
		e(0xD3, 0xBF);               // OUT (0xBF),A
		e(0x3E, 0x81);               // LD A,0x81
		e(0xD3, 0xBF);               // OUT (0xBF),A
		e(0xC9);                     // RET
		org(0x418F);                 // display on (the editor skips it)
		e(0x3E, 0xE0);               // LD A,0xE0
		e(0xD3, 0xBF);               // OUT (0xBF),A
		e(0x3E, 0x81);               // LD A,0x81
		e(0xD3, 0xBF);               // OUT (0xBF),A
		e(0xC9);                     // RET
		org(0x41BD);                 // wait for the frame (the editor skips it)
		e(0xDB, 0xBF);               // IN A,(0xBF)
		e(0x07);                     // RLCA
		e(0x30, 0xFB);               // JR NC,0x41BD
		e(0xC9);                     // RET

		org(0x4163);                 // tunnel block at HL: A rows of 8 bytes, tile 256 + (b & 0x3F), flips b >> 6
		e(0x4F);                     // LD C,A
		l("tbr");
		e(0xD5);                     // PUSH DE
		e(0x06, 0x08);               // LD B,8
		l("tbe");
		e(0x7E);                     // LD A,(HL)
		e(0xE6, 0x3F);               // AND 0x3F
		e(0x12);                     // LD (DE),A
		e(0x13);                     // INC DE
		e(0x7E);                     // LD A,(HL)
		e(0x07, 0x07);               // RLCA x2
		e(0xE6, 0x03);               // AND 3
		e(0x87);                     // ADD A,A
		e(0xF6, 0x01);               // OR 1
		e(0x12);                     // LD (DE),A
		e(0x13);                     // INC DE
		e(0x23);                     // INC HL
		e(0x10, "~tbe");             // DJNZ tbe
		e(0xD1);                     // POP DE
		e(0xCD, "@nextrow");         // CALL nextrow
		e(0x0D);                     // DEC C
		e(0x20, "~tbr");             // JR NZ,tbr
		e(0xC9);                     // RET

		org(0x42E4);                 // layout: 96 meta tiles from an RLE stream to 0xDE00, then drawn
		e(0x3E, 0x04);               // LD A,4
		e(0x32, 0xFF, 0xFF);         // LD (0xFFFF),A    rooms in bank 4
		e(0x2A, 0xF2, 0xC6);         // LD HL,(0xC6F2)   descriptor
		e(0x23);                     // INC HL
		e(0x7E);                     // LD A,(HL)
		e(0x23);                     // INC HL
		e(0x66);                     // LD H,(HL)
		e(0x6F);                     // LD L,A           HL = layout
		at(0x42F1);                  // register-only code, may be moved to another bank
		e(0x11, 0x00, 0xDE);         // LD DE,0xDE00
		e(0xFD, 0x21, 0x00, 0xDE);   // LD IY,0xDE00
		e(0xAF);                     // XOR A
		e(0x47);                     // LD B,A
		e(0x4F);                     // LD C,A
		l("lay");
		e(0x7E);                     // LD A,(HL)
		e(0xB7);                     // OR A
		e(0x28, "~ldraw");           // JR Z,ldraw
		e(0x23);                     // INC HL
		e(0xFA, "@laylit");          // JP M,laylit
		e(0x47);                     // LD B,A
		e(0x7E);                     // LD A,(HL)
		l("layrep");
		e(0x12);                     // LD (DE),A        while HL points at the byte
		e(0x13);                     // INC DE
		e(0x10, "~layrep");          // DJNZ layrep
		e(0x23);                     // INC HL
		e(0x18, "~lay");             // JR lay
		l("laylit");
		e(0xE6, 0x7F);               // AND 0x7F
		e(0x47);                     // LD B,A
		l("laylit2");
		e(0x7E);                     // LD A,(HL)
		e(0x12);                     // LD (DE),A
		e(0x13);                     // INC DE
		e(0x23);                     // INC HL
		e(0x10, "~laylit2");         // DJNZ laylit2
		e(0x18, "~lay");             // JR lay
		l("ldraw");
		e(0x3E, 0x04);               // LD A,4
		e(0x32, 0xFF, 0xFF);         // LD (0xFFFF),A    meta tiles in bank 4
		e(0x11, 0x00, 0x78);         // LD DE,0x7800
		e(0x0E, 0x06);               // LD C,6
		l("dy");
		e(0x06, 0x10);               // LD B,16
		l("dx");
		e(0xC5);                     // PUSH BC
		e(0xD5);                     // PUSH DE
		e(0xFD, 0x7E, 0x00);         // LD A,(IY+0)
		e(0xFD, 0x23);               // INC IY
		e(0x6F);                     // LD L,A
		e(0x26, 0x00);               // LD H,0
		e(0x29);                     // ADD HL,HL
		e(0x01, 0x7D, 0x88);         // LD BC,0x887D
		e(0x09);                     // ADD HL,BC
		e(0x7E);                     // LD A,(HL)
		e(0x23);                     // INC HL
		e(0x66);                     // LD H,(HL)
		e(0x6F);                     // LD L,A           HL = meta tile
		e(0x06, 0x04);               // LD B,4
		l("drow");
		e(0xCD, "@setvdp");          // CALL setvdp
		e(0xC5);                     // PUSH BC
		e(0x01, 0xBE, 0x04);         // LD BC,0x04BE
		e(0xED, 0xB3);               // OTIR             two cells
		e(0xC1);                     // POP BC
		e(0xCD, "@nextrow");         // CALL nextrow
		e(0x10, "~drow");            // DJNZ drow
		e(0xD1);                     // POP DE
		e(0x13, 0x13, 0x13, 0x13);   // INC DE x4
		e(0xC1);                     // POP BC
		e(0x10, "~dx");              // DJNZ dx
		e(0x21, 0xC0, 0x00);         // LD HL,0x00C0
		e(0x19);                     // ADD HL,DE
		e(0xEB);                     // EX DE,HL
		e(0x0D);                     // DEC C
		e(0x20, "~dy");              // JR NZ,dy
		e(0xC9);                     // RET

		org(0x4400);
		l("room");
		e(0x3E, 0x04);               // LD A,4
		e(0x32, 0xFF, 0xFF);         // LD (0xFFFF),A
		e(0x3A, 0xF1, 0xC6);         // LD A,(0xC6F1)
		e(0x87);                     // ADD A,A
		e(0x5F);                     // LD E,A
		e(0x16, 0x00);               // LD D,0
		e(0x19);                     // ADD HL,DE
		e(0x5E);                     // LD E,(HL)
		e(0x23);                     // INC HL
		e(0x56);                     // LD D,(HL)        DE = row
		e(0x3A, 0xF0, 0xC6);         // LD A,(0xC6F0)
		e(0x87, 0x87, 0x87);         // ADD A,A x3
		e(0x6F);                     // LD L,A
		e(0x26, 0x00);               // LD H,0
		e(0x19);                     // ADD HL,DE
		e(0x22, 0xF2, 0xC6);         // LD (0xC6F2),HL   descriptor
		e(0x11, 0x04, 0x00);         // LD DE,4
		e(0x19);                     // ADD HL,DE
		e(0x7E);                     // LD A,(HL)
		e(0x32, 0xF6, 0xC6);         // LD (0xC6F6),A    room number
		e(0x21, 0x14, 0xB7);         // LD HL,0xB714     levels of the rows
		e(0x3A, 0xF1, 0xC6);         // LD A,(0xC6F1)
		e(0x5F);                     // LD E,A
		e(0x19);                     // ADD HL,DE
		e(0x7E);                     // LD A,(HL)
		e(0x32, 0xF4, 0xC6);         // LD (0xC6F4),A    level 1-3
		e(0xCD, 0x24, 0x40);         // CALL 0x4024
		e(0xCD, "@pal");             // CALL pal
		e(0x2A, 0xF2, 0xC6);         // LD HL,(0xC6F2)
		e(0x7E);                     // LD A,(HL)        type: 0, 1 = tunnel
		e(0xFE, 0x02);               // CP 2
		e(0x3A, 0xF4, 0xC6);         // LD A,(0xC6F4)
		e(0x30, "~rlev");            // JR NC,rlev
		e(0xAF);                     // XOR A            tunnel tiles
		l("rlev");
		e(0x87);                     // ADD A,A
		e(0x6F);                     // LD L,A
		e(0x26, 0x00);               // LD H,0
		e(0x11, "@lists");           // LD DE,lists
		e(0x19);                     // ADD HL,DE
		e(0x7E);                     // LD A,(HL)
		e(0x23);                     // INC HL
		e(0x66);                     // LD H,(HL)
		e(0x6F);                     // LD L,A
		e(0xCD, "@ldl");             // CALL ldl
		e(0x3E, 0x04);               // LD A,4
		e(0x32, 0xFF, 0xFF);         // LD (0xFFFF),A
		e(0x2A, 0xF2, 0xC6);         // LD HL,(0xC6F2)
		e(0x7E);                     // LD A,(HL)
		e(0xFE, 0x02);               // CP 2
		e(0x38, "~rtun");            // JR C,rtun
		e(0xCD, 0xE4, 0x42);         // CALL 0x42E4      layout
		e(0x18, "~rent");            // JR rent
		l("rtun");
		e(0xCD, "@tunnel");          // CALL tunnel
		l("rent");
		e(0xCD, "@ents");            // CALL ents
		e(0xCD, 0x5A, 0x0E);         // CALL 0x0E5A      player
		e(0xCD, 0x8F, 0x41);         // CALL 0x418F
		e(0xCD, 0xBD, 0x41);         // CALL 0x41BD
		e(0xCD, 0xAE, 0x0E);         // CALL 0x0EAE
		e(0xC9);                     // RET

		l("pal");                    // CRAM: palette 0x0FB0 with colours 5-15 of the level, 18-22 from 0x0FD2
		e(0x11, 0x00, 0xC0);         // LD DE,0xC000
		e(0xCD, "@setvdp");          // CALL setvdp
		e(0x0E, 0xBE);               // LD C,0xBE
		e(0x21, 0xB2, 0x0F);         // LD HL,0x0FB2
		e(0x06, 0x05);               // LD B,5
		e(0xED, 0xB3);               // OTIR
		e(0x3A, 0xF4, 0xC6);         // LD A,(0xC6F4)
		e(0x87);                     // ADD A,A
		e(0x6F);                     // LD L,A
		e(0x26, 0x00);               // LD H,0
		e(0x11, "@levpal");          // LD DE,levpal
		e(0x19);                     // ADD HL,DE
		e(0x7E);                     // LD A,(HL)
		e(0x23);                     // INC HL
		e(0x66);                     // LD H,(HL)
		e(0x6F);                     // LD L,A
		e(0x06, 0x0B);               // LD B,11
		e(0xED, 0xB3);               // OTIR
		e(0x21, 0xC2, 0x0F);         // LD HL,0x0FC2
		e(0x06, 0x02);               // LD B,2
		e(0xED, 0xB3);               // OTIR
		e(0x21, 0xD2, 0x0F);         // LD HL,0x0FD2
		e(0x06, 0x05);               // LD B,5
		e(0xED, 0xB3);               // OTIR
		e(0x21, 0xC9, 0x0F);         // LD HL,0x0FC9
		e(0x06, 0x09);               // LD B,9
		e(0xED, 0xB3);               // OTIR
		e(0xC9);                     // RET
		l("levpal");
		e(0x39, 0x12, 0x12, 0x12, 0x1F, 0x12, 0x2C, 0x12); // 0x1239, 0x1212, 0x121F, 0x122C

		l("ldl");                    // tile list at HL: {bank, source, VDP address}..., 0
		e(0x7E);                     // LD A,(HL)
		e(0xB7);                     // OR A
		e(0xC8);                     // RET Z
		e(0x32, 0xFF, 0xFF);         // LD (0xFFFF),A
		e(0x23);                     // INC HL
		e(0x5E);                     // LD E,(HL)
		e(0x23);                     // INC HL
		e(0x56);                     // LD D,(HL)
		e(0x23);                     // INC HL
		e(0xD5);                     // PUSH DE          source
		e(0x5E);                     // LD E,(HL)
		e(0x23);                     // INC HL
		e(0x56);                     // LD D,(HL)
		e(0x23);                     // INC HL
		e(0xE3);                     // EX (SP),HL
		e(0xCD, 0xAE, 0x03);         // CALL 0x03AE
		e(0xE1);                     // POP HL
		e(0x18, "~ldl");             // JR ldl
		int[][] blocks = {{0x1C000, 0x6400}, {0x1C1FD, 0x6FC0}, {0x1C695, 0x6720}, {0x1CB93, 0x6FC0},
				{0x1D0E0, 0x6200}, {0x1D1C0, 0x6720}, {0x1FFBE, 0x6380}};
		int[][] lists = {{0, 5, 6}, {0, 1}, {0, 2}, {0, 3, 4}}; // tunnel, levels 1-3 (blocks 32-37, 42)
		l("lists");
		pc += 8;
		for (int i = 0; i < lists.length; i++) {
			words(labels.get("lists") + 2 * i, pc);
			for (int b : lists[i]) {
				e(blocks[b][0] / 0x4000, ptr(blocks[b][0]) & 0xFF, ptr(blocks[b][0]) >> 8, blocks[b][1] & 0xFF, blocks[b][1] >> 8);
			}
			e(0);
		}

		l("tunnel");                 // 4 columns of 3 blocks through 0x4163 into 0xD000, then to VRAM
		e(0x2A, 0xF2, 0xC6);         // LD HL,(0xC6F2)
		e(0x23);                     // INC HL
		e(0x7E);                     // LD A,(HL)
		e(0x23);                     // INC HL
		e(0x66);                     // LD H,(HL)
		e(0x6F);                     // LD L,A           HL = tunnel table
		e(0x11, 0x00, 0xD0);         // LD DE,0xD000
		e(0x0E, 0x04);               // LD C,4
		l("tcol");
		e(0xC5);                     // PUSH BC
		e(0xE5);                     // PUSH HL
		e(0xD5);                     // PUSH DE
		e(0x7E);                     // LD A,(HL)
		e(0x23);                     // INC HL
		e(0x66);                     // LD H,(HL)
		e(0x6F);                     // LD L,A           HL = column
		e(0x06, 0x03);               // LD B,3
		l("tblk");
		e(0xC5);                     // PUSH BC
		e(0xE5);                     // PUSH HL
		e(0xD5);                     // PUSH DE
		e(0x7E);                     // LD A,(HL)
		e(0x23);                     // INC HL
		e(0x66);                     // LD H,(HL)
		e(0x6F);                     // LD L,A           HL = block
		e(0x3E, 0x08);               // LD A,8
		e(0xCD, 0x63, 0x41);         // CALL 0x4163
		e(0xE1);                     // POP HL
		e(0x01, 0x00, 0x02);         // LD BC,0x0200
		e(0x09);                     // ADD HL,BC
		e(0xEB);                     // EX DE,HL         8 rows down
		e(0xE1);                     // POP HL
		e(0x23, 0x23);               // INC HL x2
		e(0xC1);                     // POP BC
		e(0x10, "~tblk");            // DJNZ tblk
		e(0xE1);                     // POP HL
		e(0x01, 0x10, 0x00);         // LD BC,16
		e(0x09);                     // ADD HL,BC
		e(0xEB);                     // EX DE,HL         8 cells right
		e(0xE1);                     // POP HL
		e(0x23, 0x23);               // INC HL x2
		e(0xC1);                     // POP BC
		e(0x0D);                     // DEC C
		e(0x20, "~tcol");            // JR NZ,tcol
		e(0x11, 0x00, 0x78);         // LD DE,0x7800
		e(0xCD, "@setvdp");          // CALL setvdp
		e(0x21, 0x00, 0xD0);         // LD HL,0xD000
		e(0x01, 0xBE, 0x00);         // LD BC,0x00BE
		e(0x16, 0x06);               // LD D,6
		l("tcopy");
		e(0xED, 0xB3);               // OTIR             256 bytes
		e(0x15);                     // DEC D
		e(0x20, "~tcopy");           // JR NZ,tcopy
		e(0xC9);                     // RET

		l("ents");                   // entities of the room from bank 2 into blocks 1, 2, ...
		e(0x3E, 0x02);               // LD A,2
		e(0x32, 0xFF, 0xFF);         // LD (0xFFFF),A
		e(0x3A, 0xF6, 0xC6);         // LD A,(0xC6F6)    room number
		e(0x6F);                     // LD L,A
		e(0x26, 0x00);               // LD H,0
		e(0x29);                     // ADD HL,HL
		e(0x11, 0x00, 0x81);         // LD DE,0x8100     entity lists
		e(0x19);                     // ADD HL,DE
		e(0x7E);                     // LD A,(HL)
		e(0x23);                     // INC HL
		e(0x66);                     // LD H,(HL)
		e(0x6F);                     // LD L,A
		e(0x7E);                     // LD A,(HL)        count
		e(0x23);                     // INC HL
		e(0xB7);                     // OR A
		e(0xC8);                     // RET Z
		e(0x47);                     // LD B,A
		e(0xC5);                     // PUSH BC
		e(0x11, 0x20, 0xC3);         // LD DE,0xC320
		l("ecopy");
		e(0xC5);                     // PUSH BC
		e(0x01, 0x08, 0x00);         // LD BC,8
		e(0xED, 0xB0);               // LDIR             while HL points at the entity
		e(0xEB);                     // EX DE,HL
		e(0x01, 0x18, 0x00);         // LD BC,24
		e(0x09);                     // ADD HL,BC
		e(0xEB);                     // EX DE,HL
		e(0xC1);                     // POP BC
		e(0x10, "~ecopy");           // DJNZ ecopy
		e(0xC1);                     // POP BC
		e(0x21, 0x00, 0x00);         // LD HL,0
		e(0xDD, 0x21, 0x20, 0xC3);   // LD IX,0xC320
		e(0x11, 0x20, 0x00);         // LD DE,32
		l("emark");
		e(0xDD, 0x7E, 0x07);         // LD A,(IX+7)
		e(0xDD, 0x77, 0x1E);         // LD (IX+0x1E),A   drawn when 8 or more
		e(0xDD, 0x36, 0x00, 0x8A);   // LD (IX+0),0x8A   active
		e(0xDD, 0x19);               // ADD IX,DE
		e(0x10, "~emark");           // DJNZ emark
		e(0xC9);                     // RET
		at(Math.min(pc, 0x4600));    // ends before spr

		org(0x49B1);                 // left sprite of the entity at IX
		e(0x0E, 0x00);               // LD C,0
		e(0xC3, "@spr");             // JP spr
		org(0x2C50);                 // right sprite: 8 pixels on, patterns + 2
		e(0x0E, 0x08);               // LD C,8
		e(0xC3, "@spr");             // JP spr
		org(0x4600);
		l("spr");
		e(0x21, 0xF5, 0xC6);         // LD HL,0xC6F5
		e(0x7E);                     // LD A,(HL)        slot
		e(0x34);                     // INC (HL)
		e(0x5F);                     // LD E,A
		e(0x16, 0xC7);               // LD D,0xC7
		e(0xDD, 0x7E, 0x05);         // LD A,(IX+5)
		e(0x3D);                     // DEC A
		e(0x12);                     // LD (DE),A        Y
		e(0x1C);                     // INC E
		e(0x3E, 0xD0);               // LD A,0xD0
		e(0x12);                     // LD (DE),A        end of the list
		e(0x1D);                     // DEC E
		e(0x7B);                     // LD A,E
		e(0x87);                     // ADD A,A
		e(0xC6, 0x80);               // ADD A,0x80
		e(0x5F);                     // LD E,A
		e(0xDD, 0x7E, 0x03);         // LD A,(IX+3)
		e(0x81);                     // ADD A,C
		e(0x12);                     // LD (DE),A        X
		e(0x1C);                     // INC E
		e(0x79);                     // LD A,C
		e(0x0F, 0x0F);               // RRCA x2
		e(0xDD, 0x86, 0x01);         // ADD A,(IX+1)
		e(0x12);                     // LD (DE),A        pattern
		e(0xC9);                     // RET

		org(0x151A);                 // text screen: the name table blank (tile 288)
		e(0x11, 0x00, 0x78);         // LD DE,0x7800
		e(0xCD, "@setvdp");          // CALL setvdp
		e(0x01, 0x03, 0x00);         // LD BC,0x0003
		l("tcl");
		e(0x3E, 0x20);               // LD A,0x20
		e(0xD3, 0xBE);               // OUT (0xBE),A
		e(0x3E, 0x01);               // LD A,1
		e(0xD3, 0xBE);               // OUT (0xBE),A
		e(0x10, "~tcl");             // DJNZ tcl
		e(0x0D);                     // DEC C
		e(0x20, "~tcl");             // JR NZ,tcl
		e(0xC9);                     // RET

		org(0x16C9);                 // print message A (1-74) from row 10, column 4
		e(0x3D);                     // DEC A
		e(0x87);                     // ADD A,A
		e(0x6F);                     // LD L,A
		e(0x26, 0x00);               // LD H,0
		e(0x11, 0x00, 0x54);         // LD DE,0x5400     message pointers
		e(0x19);                     // ADD HL,DE
		e(0x7E);                     // LD A,(HL)
		e(0x23);                     // INC HL
		e(0x66);                     // LD H,(HL)
		e(0x6F);                     // LD L,A
		e(0x11, 0x88, 0x7A);         // LD DE,0x7A88
		l("tline");
		e(0xCD, "@setvdp");          // CALL setvdp
		l("tch");
		e(0x7E);                     // LD A,(HL)
		e(0xB7);                     // OR A
		e(0xC8);                     // RET Z            0 ends the message
		e(0xFE, 0x0A);               // CP 0x0A
		e(0x28, "~tnl");             // JR Z,tnl         next line
		e(0x0E, 0x00);               // LD C,0
		e(0xFE, 0x41);               // CP 'A'
		e(0x38, "~tsym");            // JR C,tsym
		e(0xC6, 0x33);               // ADD A,0x33       letters: tiles 116-141
		e(0x18, "~tput");            // JR tput
		l("tsym");
		e(0x0C);                     // INC C            tiles 288 and up
		e(0xFE, 0x30);               // CP '0'
		e(0x38, "~tput");            // JR C,tput        space: tile 288
		e(0xD6, 0x0F);               // SUB 0x0F         digits, punctuation: 289-304
		l("tput");
		e(0xD3, 0xBE);               // OUT (0xBE),A     while HL points at the character
		e(0x79);                     // LD A,C
		e(0xD3, 0xBE);               // OUT (0xBE),A
		e(0x23);                     // INC HL
		e(0x18, "~tch");             // JR tch
		l("tnl");
		e(0x23);                     // INC HL
		e(0xCD, "@nextrow");         // CALL nextrow
		e(0xCD, "@nextrow");         // CALL nextrow
		e(0x18, "~tline");           // JR tline
	}

	// ---- tiles

	/** A tile's 32 VRAM bytes from the colour of each pixel. */
	private static int[] tile(int kind, int fg, int bg) {
		int[] t = new int[32];
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				boolean on;
				switch (kind % 8) {
					case 0: on = true; break;
					case 1: on = y % 4 != 3 && x != (y / 4 % 2) * 4; break;
					case 2: on = (x / 2 + y / 2) % 2 == 0; break;
					case 3: on = (x + y) % 4 == 0; break;
					case 4: on = x == 0 || y == 0 || x == 7 || y == 7; break;
					case 5: on = x % 3 == 1 && y % 3 == 1; break;
					case 6: on = y % 2 == 0; break;
					default: on = x == 3 || y == 3; break;
				}
				int c = on ? fg : bg;
				for (int p = 0; p < 4; p++) {
					t[4 * y + p] |= (c >> p & 1) << 7 - x;
				}
			}
		}
		return t;
	}

	/** Glyph g of FONT as 8 rows of 1 bpp: 3x5 scaled to 6x7. */
	private static int[] glyph(int g) {
		String s = FONT.split(" ")[g];
		int[] rows = new int[8];
		int[] from = {0, 1, 1, 2, 3, 3, 4};
		for (int y = 0; y < 7; y++) {
			int bits = s.charAt(from[y]) - '0';
			for (int x = 0; x < 3; x++) {
				rows[y] |= (bits >> 2 - x & 1) * 0xC0 >> 2 * x >> 1;
			}
		}
		return rows;
	}

	/** Run-length stream of data (literal runs only if literal), ending with 0. */
	private static List<Integer> rle(int[] data, boolean literal) {
		List<Integer> out = new ArrayList<>(), lit = new ArrayList<>();
		for (int i = 0; i <= data.length; ) {
			int run = 1;
			while (i < data.length && i + run < data.length && run < 127 && data[i + run] == data[i]) {
				run++;
			}
			if (i == data.length || !literal && run >= 3 || lit.size() == 127) {
				if (!lit.isEmpty()) {
					out.add(0x80 | lit.size());
					out.addAll(lit);
					lit.clear();
				}
				if (i == data.length) {
					break;
				}
			}
			if (!literal && run >= 3) {
				out.add(run);
				out.add(data[i]);
				i += run;
			} else {
				lit.add(data[i++]);
			}
		}
		out.add(0);
		return out;
	}

	/** Writes VRAM bytes as 4 RLE planes at address; returns the address past them. */
	private int planes(int address, int[] vram, boolean literal) {
		for (int p = 0; p < 4; p++) {
			int[] plane = new int[vram.length / 4];
			for (int k = 0; k < plane.length; k++) {
				plane[k] = vram[4 * k + p];
			}
			for (int b : rle(plane, literal)) {
				rom[address++] = (byte) b;
			}
		}
		return address;
	}

	private static int[] concat(int[]... tiles) {
		int[] all = new int[0];
		for (int[] t : tiles) {
			all = Arrays.copyOf(all, all.length + t.length);
			System.arraycopy(t, 0, all, all.length - t.length, t.length);
		}
		return all;
	}

	/** A 16x16 sprite (a diamond or a ball) as 4 tiles: top left, bottom left, top right, bottom right. */
	private static int[] figure(boolean ball, int colour) {
		int[] t = new int[128];
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				double dx = Math.abs(x - 7.5), dy = Math.abs(y - 7.5);
				boolean eye = y == 5 && (x == 5 || x == 10);
				int c = eye ? 1 : (ball ? dx * dx + dy * dy < 50 : dx + dy < 8.5) ? colour : 0;
				int base = 32 * (x / 8 * 2 + y / 8) + 4 * (y % 8);
				for (int p = 0; p < 4; p++) {
					t[base + p] |= (c >> p & 1) << 7 - x % 8;
				}
			}
		}
		return t;
	}

	private void tiles() {
		// raw blocks (loaders 0x198, 0, -1): generated tiles; overlapping blocks are written after
		int[][] raw = {{0xA0CC, 0x200}, {0xA2CC, 0x180}, {0xB1C6, 0x280}, {0xC65A, 0x1E80}, {0xDD3A, 0x100},
				{0x142B0, 0x6E0}, {0x18272, 0x1C0}, {0x1B5E7, 0x40}};
		for (int b = 0; b < raw.length; b++) {
			for (int i = 0; i < raw[b][1] / 32; i++) {
				put(raw[b][0] + 32 * i, tile(i + b, 1 + (3 * i + b) % 15, (i + 2 * b) % 16));
			}
		}
		// compressed blocks with repeat runs: 2 tiles of stripes (block 0: 1 tile, 12 bytes)
		int[] filler = {0x1B22, 0xA4C9, 0xAAF0, 0xAB14, 0xB9BE, 0xBB11, 0xDE3A, 0xDFE3, 0xE895, 0xEFB4, 0xF1D5,
				0xFE11, 0x10000, 0x107D3, 0x14620, 0x154B8, 0x154F3, 0x15B58, 0x18000, 0x18352, 0x18B2E, 0x19C51,
				0x1E522, 0x1F2A9, 0x1F79A};
		for (int b = 0; b < filler.length; b++) {
			int c = 1 + b % 15;
			for (int p = 0; p < 4; p++) {
				put(filler[b] + 3 * p, b == 0 ? 8 : 16, (c >> p & 1) * (b % 2 == 0 ? 0xF0 : 0x3C), 0);
			}
		}
		// the font: letters in block 7 (tile 116), space, digits and punctuation in block 20 (tile 288),
		// A-Z, 0, 1 in the 1 bpp block 38
		int[] letters = new int[26 * 32], others = new int[17 * 32];
		for (int g = 0; g < 43; g++) {
			int[] rows = g < 42 ? glyph(g) : new int[8];
			for (int y = 0; y < 8; y++) {
				if (g < 26) {
					letters[32 * g + 4 * y] = rows[y];
				} else {
					others[32 * ((g - 25) % 17) + 4 * y] = rows[y];
				}
				if (g < 28) {
					put(0x1E02E + 8 * g + y, rows[y]);
				}
			}
		}
		planes(0xB446, letters, false);
		planes(0x14000, others, false);
		// rooms and tunnels (literal runs): blocks 32 (sprites too), 33, 34, 35, 36, 37, 42
		planes(0x1C000, concat(figure(false, 3), figure(true, 6)), true);
		planes(0x1C1FD, concat(tile(1, 6, 5), tile(5, 8, 7), tile(4, 9, 10), tile(2, 11, 12)), true);
		planes(0x1C695, concat(tile(6, 6, 5), tile(7, 7, 8), tile(1, 9, 10), tile(3, 13, 14)), true);
		planes(0x1CB93, concat(tile(2, 5, 6), tile(4, 7, 8), tile(3, 9, 10), tile(5, 15, 3)), true);
		planes(0x1D0E0, concat(tile(1, 11, 12), tile(6, 13, 14), tile(0, 15, 0), tile(7, 2, 5)), true);
		planes(0x1D1C0, concat(tile(3, 1, 4), tile(4, 2, 1), tile(5, 3, 2), tile(6, 4, 3)), true);
		planes(0x1FFBE, tile(4, 1, 2), true);
	}

	// ---- palettes

	private void palettes() {
		int[] descriptors = {0x0FB0, 0x0B08, 0x1305, 0x14BB, 0x170C, 0x172E, 0x1B2E, 0x1DB6, 0x246E, 0x2490, 0x27D0,
				0x72D4};
		for (int d = 0; d < descriptors.length; d++) {
			int offset = d == 7 ? 1 : 0, size = d == 0 ? 32 : 16;
			put(descriptors[d], offset, size);
			for (int i = 0; i < size; i++) {
				put(descriptors[d] + 2 + offset + i, i == 0 ? 0x10 * (d % 3) : i == 1 ? 0x3F : (i * (d + 3) + d) & 0x3F);
			}
		}
		// rooms: black, white, greys, sprite colours 17-31
		put(0x0FB2, 0x00, 0x3F, 0x15, 0x2A, 0x01);
		put(0x0FC2, 0x00, 0x3F, 0x03, 0x0C, 0x30, 0x0F, 0x33, 0x3C, 0x2B, 0x17, 0x3A, 0x06, 0x24, 0x19, 0x2E, 0x1B);
		put(0x0FD2, 0x03, 0x07, 0x0B, 0x0F, 0x2F, 0x30, 0x34, 0x38, 0x3C, 0x3E, 0x05, 0x0A, 0x15, 0x1A, 0x2A);
		int[] level = {0x1239, 0x1212, 0x121F, 0x122C};
		int[][] hues = {{0x15, 0x2A}, {0x04, 0x08, 0x0C, 0x01}, {0x10, 0x20, 0x30, 0x04}, {0x01, 0x02, 0x03, 0x10}};
		for (int p = 0; p < 4; p++) {
			for (int i = 0; i < 11; i++) {
				put(level[p] + i, hues[p][i % hues[p].length] | (i / hues[p].length) * 0x15 & 0x3F);
			}
		}
	}

	// ---- name tables

	private void nameTables() {
		int f1 = 0x8000, f2 = 0x8040, p1 = 0x8080, p2 = 0x80C0, p3 = 0x80E8, f3 = 0x7000;
		for (int i = 0; i < 64; i++) {
			put(f1 + i, 1 + i);                        // one tile byte an entry
			put(f2 + i, 0x10 + i * 5 % 32);
			put(p1 + i, i % 2 == 0 ? 0x20 + i / 2 : (i / 2 % 4) << 1 | (i / 8 % 2) << 3); // tile, flags
		}
		for (int i = 0; i < 40; i++) {
			put(p2 + i, i % 2 == 0 ? 0x40 + i : 0x01 | i % 3 << 1);
			put(f3 + i % 32, 0x30 + i % 10);
		}
		put(p3, 0x05, 0x00, 0x06, 0x02, 0x07, 0x04, 0x08, 0x06, 0x05, 0x08, 0x06, 0x0A, 0x07, 0x0C, 0x08, 0x0E);
		// fragments: LD HL, LD DE, LD BC (C bytes a row, B rows), CALL loader
		put(0x08C4, 0x21, f3, f3 >> 8, 0x11, 0xC4, 0x78, 0x01, 8, 2, 0xCD, 0x21, 0x02);
		put(0x2544, 0x3E, 0x82, 0x32, 0xFF, 0xFF, 0x21, f2, f2 >> 8, 0x11, 0x00, 0x79, 0x01, 8, 4, 0xCD, 0x3E, 0x02);
		put(0x2798, 0x21, 0x60, 0x80, 0x11, 0x00, 0x7B, 0x01, 8, 2, 0xCD, 0x1E, 0x02);
		put(0x194C, 0x21, 0x20, 0x80, 0x11, 0x00, 0x7D, 0x01, 8, 3, 0xCD, 0x3E, 0x02);
		put(0x2196, 0x21, p1, p1 >> 8, 0x01, 16, 4, 0xCD, 0xF4, 0x01);
		put(0x099D, 0x3E, 0x82, 0x32, 0xFF, 0xFF);       // score: bank 2
		put(0x09C1, 0x21, 0x00, 0x80, 0x11, 0x40, 0x78, 0x01, 6, 1, 0xCD, 0x21, 0x02);
		put(0x09DC, 0x21, 0x08, 0x80, 0x11, 0x50, 0x78, 0x01, 6, 1, 0xCD, 0x21, 0x02);
		put(0x0A0A, 0x21, 0x50, 0x80, 0x11, 0x60, 0x78, 0x01, 4, 2, 0xCD, 0x21, 0x02);
		put(0x26E7, 0x3E, 0x82, 0x32, 0xFF, 0xFF);       // lives: bank 2
		put(0x2708, 0x21, 0x20, 0x80, 0x11, 0x00, 0x7A, 0x01, 4, 1, 0xCD, 0x1E, 0x02);
		put(0x2716, 0x21, 0x28, 0x80, 0x11, 0x40, 0x7A, 0x01, 4, 1, 0xCD, 0x1E, 0x02);
		put(0x1BC1, 2, 0x00, 0x7C, 8, 0x10, 0x80, 0x40, 0x7C, 12, 0x44, 0x80);  // {destination, B, source} x2
		// pointer tables and the operands they share
		put(0x23D7, 0x3E, 0x82, 0x32, 0xFF, 0xFF);       // bank 2
		put(0x241C, 0x01, 10, 2);                        // LD BC: C, B
		put(0x2423, 0x0E, 6, 0x11, 0x80, 0x78);          // LD C; LD DE
		put(0x2432, 0x11, 0x00, 0x79, 0x01, 8, 2, 0xC3, 0xF4, 0x01);
		words(0x243B, f1, f2, f1 + 4, f2 + 4, f1, f2 + 8, p1, p2, p3);
		put(0x2271, 0x3E, 0x82, 0x32, 0xFF, 0xFF);       // bank 2
		put(0x22A9, 0x06, 3);                            // LD B
		put(0x22B1, 0x0E, 8);                            // LD C
		put(0x22B6, 0x0E, 4);                            // LD C
		words(0x22ED, f1 + 16, f2 + 16, f1 + 24, f3, f2 + 32);
		put(0x7423, 0x01, 8, 2);                         // LD BC
		words(0x7616, p2, p3, p1 + 16, p3, p2, p1, p2 + 16, p3, p1 + 32, p2, p3, p1 + 48, p2);
		put(0x1857, 0x3E, 0x82);                         // bank 2
		for (int i = 0; i < 3; i++) {                    // LD DE, LD HL
			put(0x189E + 18 * i, 0x11, 0x40 * i, 0x7E, 0x21, 40 + 8 * i, 0x80);
			words(0x1B5A + 8 * i, (i == 1 ? f1 : f2) + 48 + 4 * i);
			words(0x1ABA + 2 * i, 0x7A80 + 0x40 * i);
		}
		put(0x19B6, 0x01, 8, 1);                         // LD BC
		put(0x1923, 0x01, 8, 1);                         // LD BC
		put(0x4B91, 0x11, 0x00, 0x7A);                   // LD DE
		// "Get Codes": 58 pointers (bank 7) to 2 tables that start with C, B and are 2 RLE planes
		put(0x4B38, 0x3E, 0x87);
		int g1 = 0x1DBA0, g2 = 0x1DBD0;
		put(g1, 0x40, 0x03, 0xA0);
		for (int i = 0; i < 32; i++) {
			put(g1 + 3 + i, 0x41 + i % 26);
		}
		put(g1 + 35, 0x00, 0x60, 0x00, 0x00);
		put(g2, 0x40, 0x02, 0x00, 0x40, 0x08, 0x00);
		for (int i = 0; i < 58; i++) {
			words(0x1DB24 + 2 * i, ptr(i % 2 == 0 ? g1 : g2));
		}
		// compressed tables: 2 RLE planes of 32x24 entries, and their fragments; only the first is
		// made of literal runs (so edits are written in place), the others of repeat runs
		int[] cnt = {0x5800, 0x8300, 0x8380, 0x8460, 0x1DC00};
		for (int t = 0; t < cnt.length; t++) {
			int[] tilesPlane = new int[768], flagsPlane = new int[768];
			for (int i = 0; i < 768; i++) {
				int x = i % 32, y = i / 32;
				tilesPlane[i] = t == 0 ? 0x40 + (x + y) % 64 : 0x08 * t + (y + x / 16) % 8;
				flagsPlane[i] = y / 8 % 2 * 8;          // palette 1 on rows 8-15
			}
			List<Integer> s = rle(tilesPlane, t == 0);
			s.addAll(rle(flagsPlane, t == 0));
			for (int i = 0; i < s.size(); i++) {
				put(cnt[t] + i, s.get(i));
			}
		}
		put(0x1421, 0x21, 0x00, 0x58, 0x11, 0x00, 0x78, 0xCD, 0x13, 0x08);
		put(0x1285, 0x21, 0x60, 0x84, 0x11, 0x00, 0x78, 0xCD, 0x13, 0x08);
		put(0x1C82, 0x21, 0x00, 0x83, 0x11, 0x00, 0x78, 0xCD, 0x13, 0x08);
		// 0x1554: the PAL variant at 0x1596 replaces the first source unless RAM 0xC10A is 0
		put(0x1554, 0x21, 0x00, 0x83, 0x11, 0x00, 0x78, 0x3A, 0x0A, 0xC1, 0xB7, 0x28, 0x39);
		put(0x1596, 0x21, 0x80, 0x83, 0xCD, 0x13, 0x08, 0xC9);
		put(0x48D0, 0x3E, 0x87, 0x32, 0xFF, 0xFF, 0x21, 0x00, 0x9C, 0x11, 0x00, 0xC8, 0xCD, 0x59, 0x4B);
	}

	// ---- rooms

	private void rooms() {
		// meta tiles: 16 valid ones (levels 1-3), the other 96 pointers share one blank, invalid one
		int[][] levelTiles = {{382, 383, 384, 385}, {313, 314, 315, 316}, {382, 272, 384, 273}};
		int[][] shapes = {{0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 1, 1, 1, 1}, {2, 2, 3, 3, 2, 2, 3, 3},
				{0, 1, 1, 0, 0, 1, 1, 0}, {3, 3, 3, 3, 3, 3, 3, 3}, {2, 0, 2, 0, 2, 0, 2, 0}};
		int[] first = {0, 6, 11, 16};
		int address = 0x10960;
		for (int m = 0; m < 112; m++) {
			words(0x1087D + 2 * m, ptr(m < 16 ? address + 16 * m : address + 16 * 16));
		}
		words(0x887D, ptr(address));
		for (int level = 0; level < 3; level++) {
			for (int q = 0; q < first[level + 1] - first[level]; q++) {
				for (int k = 0; k < 8; k++) {
					int t = levelTiles[level][shapes[q][k]];
					int flags = 1 | (q == 3 && k % 2 == 1 ? 2 : 0) | (q == 4 && k >= 4 ? 4 : 0) | (q == 5 ? 8 : 0);
					put(address + 16 * (first[level] + q) + 2 * k, t & 0xFF, flags);
				}
			}
		}
		// tunnels: 4 blocks of 8x8, 3 columns of 3 blocks, 2 tables of 4 columns
		for (int b = 0; b < 4; b++) {
			for (int i = 0; i < 64; i++) {
				int x = i % 8, y = i / 8, v;
				switch (b) {
					case 0: v = x == 0 || y == 0 || x == 7 || y == 7 ? 32 : 33; break;
					case 1: v = (x + y) % 4 < 2 ? 34 : 35 | 0x40; break;
					case 2: v = (x + y) % 2 == 0 ? 28 : 36; break;
					default: v = 57 + (x + y) % 4 | (y >= 4 ? 0x80 : 0); break;
				}
				put(0x11000 + 64 * b + i, v);
			}
		}
		int[][] columns = {{0, 1, 2}, {1, 3, 0}, {2, 0, 3}};
		for (int c = 0; c < 3; c++) {
			for (int k = 0; k < 3; k++) {
				words(0x11100 + 6 * c + 2 * k, ptr(0x11000 + 64 * columns[c][k]));
			}
		}
		int[][] tables = {{0, 1, 2, 0}, {2, 2, 1, 0}};
		for (int t = 0; t < 2; t++) {
			for (int k = 0; k < 4; k++) {
				words(0x11120 + 8 * t + 2 * k, ptr(0x11100 + 6 * tables[t][k]));
			}
		}
		Arrays.fill(rom, 0x11200, 0x11400, (byte) 0xFF); // free space for tunnel edits
		Arrays.fill(rom, 0x13800, 0x13840, (byte) 0xFF);
		// entity lists in bank 2: count, then {type, pattern, 0, x, 0, y, 0, drawn}
		int lists = 0x8220;
		put(lists, 0);
		for (int i = 0; i <= 132; i++) {
			words(0x8100 + 2 * i, lists);
		}
		// descriptors: 17 rows of 8 {type, layout or tunnel table, 0, room number, 0, 0, 0}
		int layout = 0x12500, number = 0, tunnel = 0, entities = lists + 1;
		for (int v = 0; v < 17; v++) {
			words(0x136F2 + 2 * v, ptr(0x12000 + 64 * v));
			put(0x13714 + v, v < 6 ? 1 : v < 12 ? 2 : 3);
			for (int h = 0; h < 8; h++) {
				int d = 0x12000 + 64 * v + 8 * h;
				if (v == 0 && (h < 3 || h > 6)) {
					put(d, 2);
					continue;
				}
				put(d + 4, ++number);
				for (int[][] room : ENTITIES) {
					if (room[0][0] == v && room[0][1] == h) {
						words(0x8100 + 2 * number, entities);
						put(entities++, room.length - 1);
						for (int k = 1; k < room.length; k++, entities += 8) {
							put(entities, room[k][0], room[k][1], 0, room[k][2], 0, room[k][3], 0, room[k][4]);
						}
					}
				}
				boolean isTunnel = false;
				for (int[] t : TUNNELS) {
					isTunnel |= t[0] == v && t[1] == h;
				}
				if (isTunnel) {
					put(d, tunnel % 2);
					words(d + 1, ptr(0x11120 + (tunnel++ < 4 ? 0 : 8)));
					continue;
				}
				// layout: walls around, a door, two features that differ in every room
				int level = v < 6 ? 0 : v < 12 ? 1 : 2, n = first[level + 1] - first[level];
				int[] m = new int[96];
				for (int i = 0; i < 96; i++) {
					int x = i % 16, y = i / 16;
					m[i] = first[level] + (y == 0 || y == 5 || x == 0 || x == 15 ? 0 : 1);
				}
				m[(number * 7 % 14) + 1] = first[level] + 1;
				m[32 + number % 14 + 1] = first[level] + 2;
				m[48 + number / 14 % 14 + 1] = first[level] + 3 + number % (n - 3);
				put(d, 2 + number % 3);
				words(d + 1, ptr(layout));
				for (int b : rle(m, false)) {
					put(layout++, b);
				}
			}
		}
	}

	// ---- texts

	private void texts() {
		int address = 0x5500;
		int[] starts = new int[MESSAGES.length];
		for (int i = 0; i < MESSAGES.length; i++) {
			starts[i] = address;
			for (char c : MESSAGES[i].toCharArray()) {
				int k = ".?'\",!".indexOf(c);
				put(address++, k >= 0 ? ':' + k : c);
			}
			put(address++, 0);
		}
		for (int id = 1; id <= 74; id++) {
			words(0x5400 + 2 * (id - 1), starts[(id - 1) % MESSAGES.length]);
		}
	}

	// ---- identity

	/** Sets the last 4 bytes (unused) so that the CRC-32 of the image is CRC. */
	private void forgeCrc() {
		int[] table = new int[256], index = new int[256];
		for (int i = 0; i < 256; i++) {
			int c = i;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? c >>> 1 ^ 0xEDB88320 : c >>> 1;
			}
			table[i] = c;
			index[c >>> 24] = i;
		}
		int end = rom.length - 4, crc = ~0;
		for (int i = 0; i < end; i++) {
			crc = crc >>> 8 ^ table[(crc ^ rom[i]) & 0xFF];
		}
		// the table indices that lead to the wanted register, found backwards from its top bytes
		int[] idx = new int[4];
		int r = ~(int) CRC;
		for (int k = 3; k >= 0; k--) {
			idx[k] = index[r >>> 24];
			r = (r ^ table[idx[k]]) << 8;
		}
		for (int k = 0; k < 4; k++) {
			rom[end + k] = (byte) (crc ^ idx[k]);
			crc = crc >>> 8 ^ table[idx[k]];
		}
		CRC32 check = new CRC32();
		check.update(rom);
		if (check.getValue() != CRC) {
			throw new IllegalStateException("CRC");
		}
	}
}
