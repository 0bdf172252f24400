package mastersystem;

/**
 * A Zilog Z80 CPU that runs routines of a program held in a 64 KiB memory array: the whole
 * documented instruction set with exact flags and T-states. Memory writes and port accesses are
 * handed to the {@link OutputListener}s; only writes at 0xC000 and above (RAM) are stored.
 * Interrupts are never raised: EI, DI and IM are kept as state and HALT continues.
 */
public class Z80 {

	private static final int CF = 0x01, NF = 0x02, PF = 0x04, XF = 0x08, HF = 0x10, YF = 0x20, ZF = 0x40,
			SF = 0x80;

	/** Instructions one {@link #execute(int)} may run before it gives the routine up. */
	private static final int BUDGET = 5000000;

	/** Return address that {@link #execute(int)} pushes. */
	private static final int RETURN = 0xFFFF;

	/** S, Z and bits 5/3 of a result; the same with the parity in P/V. */
	private static final int[] SZ = new int[256], SZP = new int[256];

	/** T-states of the unprefixed opcodes (conditional ones without the taken branch). */
	private static final int[] CYCLES = {
		4, 10, 7, 6, 4, 4, 7, 4, 4, 11, 7, 6, 4, 4, 7, 4,
		8, 10, 7, 6, 4, 4, 7, 4, 12, 11, 7, 6, 4, 4, 7, 4,
		7, 10, 16, 6, 4, 4, 7, 4, 7, 11, 16, 6, 4, 4, 7, 4,
		7, 10, 13, 6, 11, 11, 10, 4, 7, 11, 13, 6, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		7, 7, 7, 7, 7, 7, 4, 7, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		5, 10, 10, 10, 10, 11, 7, 11, 5, 10, 10, 4, 10, 17, 7, 11,
		5, 10, 10, 11, 10, 11, 7, 11, 5, 4, 10, 11, 10, 4, 7, 11,
		5, 10, 10, 19, 10, 11, 7, 11, 5, 4, 10, 4, 10, 4, 7, 11,
		5, 10, 10, 4, 10, 11, 7, 11, 5, 6, 10, 4, 10, 4, 7, 11
	};

	static {
		for (int n = 0; n < 256; n++) {
			SZ[n] = n & (SF | YF | XF) | (n == 0 ? ZF : 0);
			SZP[n] = SZ[n] | ((Integer.bitCount(n) & 1) == 0 ? PF : 0);
		}
	}

	private final int[] memory;

	/** The program counter: while an opcode executes, the address just past it. */
	protected int regPC;

	private int a, f, b, c, d, e, h, l, ix, iy, sp, i, r, im;
	private int af2, bc2, de2, hl2;
	private boolean iff1, iff2;
	private int cycles, input;
	private OutputListener[] listeners = new OutputListener[4];
	private int listenerCount;

	/**
	 * Creates a CPU working on the given memory, which it keeps (not a copy).
	 * 
	 * @param memory 64 KiB, one byte (0-255) an element
	 */
	public Z80(int[] memory) {
		this.memory = memory;
		sp = 0xDFF0;
	}

	/**
	 * Runs the routine at the given address as if it were called, and returns when it returns to
	 * its caller. Registers, memory and listeners carry over to the next call. A routine that does
	 * not return within a few million instructions is given up, with a message on stderr.
	 * 
	 * @param address the routine's entry point
	 */
	public void execute(int address) {
		int start = sp;
		push(RETURN);
		regPC = address;
		for (int n = BUDGET; n > 0; n--) {
			if (regPC == RETURN && sp == start)
				return;
			int op = memory[regPC];
			regPC = (regPC + 1) & 0xFFFF;
			r = r & 0x80 | (r + 1) & 0x7F;
			executeInstruction(op);
		}
		System.err.printf("Z80: routine at 0x%04X did not return within %d instructions%n", address, BUDGET);
		sp = start;
	}

	/**
	 * Executes one instruction whose opcode has been fetched; {@link #regPC} points past it.
	 * 
	 * @param opcode the instruction's first byte
	 */
	protected void executeInstruction(int opcode) {
		exec(opcode, 0);
	}

	/**
	 * Adds a listener told of every memory write (address, byte), OUT (port, byte) and IN
	 * (port, -1), with the T-states counted so far.
	 * 
	 * @param listener the listener
	 */
	public void addOutputListener(OutputListener listener) {
		if (listenerCount == listeners.length)
			listeners = java.util.Arrays.copyOf(listeners, listenerCount * 2);
		listeners[listenerCount++] = listener;
	}

	/**
	 * Hands over the byte that the IN being reported reads.
	 * 
	 * @param value the byte read from the port
	 */
	public void setInput(int value) {
		input = value;
	}

	/** @param value A in the high byte, F in the low byte */
	public void setAF(int value) {
		a = value >> 8 & 0xFF;
		f = value & 0xFF;
	}

	/** @param value the new BC */
	public void setBC(int value) {
		setRR(0, 0, value);
	}

	/** @param value the new DE */
	public void setDE(int value) {
		setRR(1, 0, value);
	}

	/** @param value the new HL */
	public void setHL(int value) {
		setRR(2, 0, value);
	}

	/** @param value the new IX */
	public void setIX(int value) {
		ix = value & 0xFFFF;
	}

	/** @return HL */
	public int getHL() {
		return h << 8 | l;
	}

	/** @return IX */
	public int getIX() {
		return ix;
	}

	// memory and ports

	private int fetch() {
		int v = memory[regPC];
		regPC = (regPC + 1) & 0xFFFF;
		return v;
	}

	private int fetch16() {
		int lo = fetch();
		return lo | fetch() << 8;
	}

	private int read16(int address) {
		return memory[address] | memory[(address + 1) & 0xFFFF] << 8;
	}

	private void write(int address, int value) {
		if (address >= 0xC000)
			memory[address] = value;
		output(address, value);
	}

	private void write16(int address, int value) {
		write(address, value & 0xFF);
		write((address + 1) & 0xFFFF, value >> 8);
	}

	private void output(int port, int value) {
		for (int n = 0; n < listenerCount; n++)
			listeners[n].outputAvailable(port, value, cycles);
	}

	private int in(int port) {
		input = 0xFF;
		output(port & 0xFF, -1);
		return input & 0xFF;
	}

	private void push(int value) {
		sp = (sp - 1) & 0xFFFF;
		write(sp, value >> 8);
		sp = (sp - 1) & 0xFFFF;
		write(sp, value & 0xFF);
	}

	private int pop() {
		int v = read16(sp);
		sp = (sp + 2) & 0xFFFF;
		return v;
	}

	// registers; x selects HL (0), IX (1) or IY (2) for the forms a DD or FD prefix changes

	private int get8(int reg, int x) {
		switch (reg) {
		case 0: return b;
		case 1: return c;
		case 2: return d;
		case 3: return e;
		case 4: return x == 0 ? h : (x == 1 ? ix : iy) >> 8;
		case 5: return x == 0 ? l : (x == 1 ? ix : iy) & 0xFF;
		default: return a;
		}
	}

	private void set8(int reg, int x, int v) {
		switch (reg) {
		case 0: b = v; break;
		case 1: c = v; break;
		case 2: d = v; break;
		case 3: e = v; break;
		case 4:
			if (x == 0) h = v;
			else if (x == 1) ix = ix & 0xFF | v << 8;
			else iy = iy & 0xFF | v << 8;
			break;
		case 5:
			if (x == 0) l = v;
			else if (x == 1) ix = ix & 0xFF00 | v;
			else iy = iy & 0xFF00 | v;
			break;
		case 7: a = v;
		}
	}

	private int getRR(int p, int x) {
		switch (p) {
		case 0: return b << 8 | c;
		case 1: return d << 8 | e;
		case 2: return x == 0 ? h << 8 | l : x == 1 ? ix : iy;
		default: return sp;
		}
	}

	private void setRR(int p, int x, int v) {
		v &= 0xFFFF;
		switch (p) {
		case 0: b = v >> 8; c = v & 0xFF; break;
		case 1: d = v >> 8; e = v & 0xFF; break;
		case 2:
			if (x == 0) { h = v >> 8; l = v & 0xFF; }
			else if (x == 1) ix = v;
			else iy = v;
			break;
		default: sp = v;
		}
	}

	/** The address of (HL), or of (IX+d) / (IY+d) with d fetched. */
	private int addr(int x) {
		if (x == 0)
			return h << 8 | l;
		cycles += 8;
		return ((x == 1 ? ix : iy) + (byte) fetch()) & 0xFFFF;
	}

	private boolean cond(int cc) {
		int m = cc < 2 ? ZF : cc < 4 ? CF : cc < 6 ? PF : SF;
		return ((f & m) != 0) == ((cc & 1) != 0);
	}

	// decoding

	private void exec(int op, int x) {
		cycles += CYCLES[op];
		int y = op >> 3 & 7, p = y >> 1, v, ad;
		if (op >= 0x40 && op < 0xC0) {
			int z = op & 7;
			if (op >= 0x80)
				alu(y, z == 6 ? memory[addr(x)] : get8(z, x));
			else if (op == 0x76)
				return; // HALT: nothing interrupts, so carry on
			else if (z == 6)
				set8(y, 0, memory[addr(x)]);
			else if (y == 6)
				write(addr(x), get8(z, 0));
			else
				set8(y, x, get8(z, x));
			return;
		}
		switch (op) {
		case 0x00: break;
		case 0x01: case 0x11: case 0x21: case 0x31: setRR(p, x, fetch16()); break;
		case 0x02: write(b << 8 | c, a); break;
		case 0x12: write(d << 8 | e, a); break;
		case 0x0A: a = memory[b << 8 | c]; break;
		case 0x1A: a = memory[d << 8 | e]; break;
		case 0x03: case 0x13: case 0x23: case 0x33: setRR(p, x, getRR(p, x) + 1); break;
		case 0x0B: case 0x1B: case 0x2B: case 0x3B: setRR(p, x, getRR(p, x) - 1); break;
		case 0x09: case 0x19: case 0x29: case 0x39: setRR(2, x, add16(getRR(2, x), getRR(p, x))); break;
		case 0x04: case 0x0C: case 0x14: case 0x1C: case 0x24: case 0x2C: case 0x34: case 0x3C:
			if (y == 6) {
				ad = addr(x);
				write(ad, inc(memory[ad]));
			} else
				set8(y, x, inc(get8(y, x)));
			break;
		case 0x05: case 0x0D: case 0x15: case 0x1D: case 0x25: case 0x2D: case 0x35: case 0x3D:
			if (y == 6) {
				ad = addr(x);
				write(ad, dec(memory[ad]));
			} else
				set8(y, x, dec(get8(y, x)));
			break;
		case 0x06: case 0x0E: case 0x16: case 0x1E: case 0x26: case 0x2E: case 0x36: case 0x3E:
			if (y == 6) {
				ad = addr(x);
				if (x != 0)
					cycles -= 3; // LD (IX+d),n takes 19
				write(ad, fetch());
			} else
				set8(y, x, fetch());
			break;
		case 0x07: case 0x0F: case 0x17: case 0x1F: // RLCA RRCA RLA RRA
			v = f & (SF | ZF | PF);
			a = rot(y, a);
			f = v | f & (CF | YF | XF);
			break;
		case 0x08: v = a << 8 | f; a = af2 >> 8; f = af2 & 0xFF; af2 = v; break;
		case 0x10: // DJNZ
			v = (byte) fetch();
			b = (b - 1) & 0xFF;
			if (b != 0) {
				regPC = (regPC + v) & 0xFFFF;
				cycles += 5;
			}
			break;
		case 0x18: v = (byte) fetch(); regPC = (regPC + v) & 0xFFFF; break;
		case 0x20: case 0x28: case 0x30: case 0x38:
			v = (byte) fetch();
			if (cond(y - 4)) {
				regPC = (regPC + v) & 0xFFFF;
				cycles += 5;
			}
			break;
		case 0x22: write16(fetch16(), getRR(2, x)); break;
		case 0x2A: setRR(2, x, read16(fetch16())); break;
		case 0x32: write(fetch16(), a); break;
		case 0x3A: a = memory[fetch16()]; break;
		case 0x27: daa(); break;
		case 0x2F: a ^= 0xFF; f = f & (SF | ZF | PF | CF) | HF | NF | a & (YF | XF); break;
		case 0x37: f = f & (SF | ZF | PF) | CF | a & (YF | XF); break;
		case 0x3F: f = f & (SF | ZF | PF) | ((f & CF) != 0 ? HF : CF) | a & (YF | XF); break;
		case 0xC0: case 0xC8: case 0xD0: case 0xD8: case 0xE0: case 0xE8: case 0xF0: case 0xF8:
			if (cond(y)) {
				cycles += 6;
				regPC = pop();
			}
			break;
		case 0xC2: case 0xCA: case 0xD2: case 0xDA: case 0xE2: case 0xEA: case 0xF2: case 0xFA:
			v = fetch16();
			if (cond(y))
				regPC = v;
			break;
		case 0xC4: case 0xCC: case 0xD4: case 0xDC: case 0xE4: case 0xEC: case 0xF4: case 0xFC:
			v = fetch16();
			if (cond(y)) {
				cycles += 7;
				push(regPC);
				regPC = v;
			}
			break;
		case 0xC6: case 0xCE: case 0xD6: case 0xDE: case 0xE6: case 0xEE: case 0xF6: case 0xFE: alu(y, fetch()); break;
		case 0xC7: case 0xCF: case 0xD7: case 0xDF: case 0xE7: case 0xEF: case 0xF7: case 0xFF:
			push(regPC);
			regPC = y << 3;
			break;
		case 0xC1: case 0xD1: case 0xE1: setRR(p & 3, x, pop()); break;
		case 0xF1: setAF(pop()); break;
		case 0xC5: case 0xD5: case 0xE5: push(getRR(p & 3, x)); break;
		case 0xF5: push(a << 8 | f); break;
		case 0xC3: regPC = fetch16(); break;
		case 0xC9: regPC = pop(); break;
		case 0xCD: v = fetch16(); push(regPC); regPC = v; break;
		case 0xCB: cb(x); break;
		case 0xD3: output(fetch(), a); break;
		case 0xDB: a = in(fetch()); break;
		case 0xD9:
			v = getRR(0, 0); setRR(0, 0, bc2); bc2 = v;
			v = getRR(1, 0); setRR(1, 0, de2); de2 = v;
			v = getRR(2, 0); setRR(2, 0, hl2); hl2 = v;
			break;
		case 0xDD: exec(fetch(), 1); break;
		case 0xFD: exec(fetch(), 2); break;
		case 0xED: ed(fetch()); break;
		case 0xE3: // EX (SP),HL
			v = read16(sp);
			write16(sp, getRR(2, x));
			setRR(2, x, v);
			break;
		case 0xE9: regPC = getRR(2, x); break;
		case 0xEB: v = getRR(1, 0); setRR(1, 0, getRR(2, 0)); setRR(2, 0, v); break;
		case 0xF3: iff1 = iff2 = false; break;
		case 0xFB: iff1 = iff2 = true; break;
		case 0xF9: sp = getRR(2, x); break;
		}
	}

	/** CB prefix; with x != 0 the DDCB/FDCB form (d before the opcode, result also in a register). */
	private void cb(int x) {
		int ad = x == 0 ? h << 8 | l : ((x == 1 ? ix : iy) + (byte) fetch()) & 0xFFFF;
		int op = fetch(), z = op & 7, y = op >> 3 & 7;
		boolean mem = x != 0 || z == 6;
		int v = mem ? memory[ad] : get8(z, 0);
		switch (op >> 6) {
		case 0: v = rot(y, v); break;
		case 1: // BIT
			cycles += mem ? (x != 0 ? 12 : 8) : 4;
			int bit = v & 1 << y;
			f = f & CF | HF | v & (YF | XF) | (bit == 0 ? ZF | PF : bit & SF);
			return;
		case 2: v &= ~(1 << y); break;
		default: v |= 1 << y;
		}
		cycles += mem ? (x != 0 ? 15 : 11) : 4;
		if (mem)
			write(ad, v);
		if (z != 6)
			set8(z, 0, v);
	}

	/** ED prefix (ignores a DD or FD before it). */
	private void ed(int op) {
		int y = op >> 3 & 7, v;
		if (op >= 0x40 && op < 0x80) {
			switch (op & 7) {
			case 0: // IN r,(C)
				cycles += 8;
				v = in(c);
				f = f & CF | SZP[v];
				if (y != 6)
					set8(y, 0, v);
				break;
			case 1: cycles += 8; output(c, y == 6 ? 0 : get8(y, 0)); break;
			case 2: cycles += 11; adc16(getRR(y >> 1, 0), (y & 1) == 0); break;
			case 3:
				cycles += 16;
				if ((y & 1) == 0)
					write16(fetch16(), getRR(y >> 1, 0));
				else
					setRR(y >> 1, 0, read16(fetch16()));
				break;
			case 4: cycles += 4; v = a; a = 0; alu(2, v); break; // NEG
			case 5: cycles += 10; regPC = pop(); iff1 = iff2; break; // RETN, RETI
			case 6: cycles += 4; im = (y & 3) < 2 ? 0 : (y & 3) - 1; break;
			default:
				switch (y) {
				case 0: cycles += 5; i = a; break;
				case 1: cycles += 5; r = a; break;
				case 2: case 3:
					cycles += 5;
					a = y == 2 ? i : r;
					f = f & CF | SZ[a] | (iff2 ? PF : 0);
					break;
				case 4: case 5: // RRD, RLD
					cycles += 14;
					int ad = h << 8 | l, m = memory[ad];
					v = y == 4 ? (a << 4 | m >> 4) & 0xFF : (m << 4 | a & 0xF) & 0xFF;
					a = a & 0xF0 | (y == 4 ? m & 0xF : m >> 4);
					f = f & CF | SZP[a];
					write(ad, v);
					break;
				default: cycles += 4;
				}
			}
		} else if (op >= 0xA0 && op < 0xC0 && (op & 7) < 4) {
			cycles += 12;
			block(op);
		} else
			cycles += 4;
	}

	/** LDI CPI INI OUTI, their D forms (bit 3) and repeating forms (bit 4). */
	private void block(int op) {
		int kind = op & 3, step = (op & 8) == 0 ? 1 : -1, hl = h << 8 | l, v, k;
		boolean again;
		switch (kind) {
		case 0: // LDI, LDD: the write is reported while HL, DE and BC are unchanged
			v = memory[hl];
			write(d << 8 | e, v);
			setRR(1, 0, (d << 8 | e) + step);
			setRR(0, 0, (b << 8 | c) - 1);
			k = v + a;
			again = (b | c) != 0;
			f = f & (SF | ZF | CF) | k & XF | k << 4 & YF | (again ? PF : 0);
			break;
		case 1: // CPI, CPD
			v = memory[hl];
			int res = (a - v) & 0xFF, hf = (a ^ v ^ res) & HF;
			setRR(0, 0, (b << 8 | c) - 1);
			k = res - (hf >> 4);
			f = f & CF | NF | SZ[res] & (SF | ZF) | hf | k & XF | k << 4 & YF | ((b | c) != 0 ? PF : 0);
			again = (b | c) != 0 && res != 0;
			break;
		case 2: // INI, IND
			v = in(c);
			write(hl, v);
			b = (b - 1) & 0xFF;
			k = v + ((c + step) & 0xFF);
			again = b != 0;
			break;
		default: // OUTI, OUTD
			v = memory[hl];
			output(c, v);
			b = (b - 1) & 0xFF;
			k = v + ((hl + step) & 0xFF);
			again = b != 0;
		}
		setRR(2, 0, hl + step);
		if (kind >= 2)
			f = SZ[b] | v >> 6 & NF | (k > 0xFF ? HF | CF : 0) | SZP[k & 7 ^ b] & PF;
		if ((op & 0x10) != 0 && again) {
			regPC = (regPC - 2) & 0xFFFF;
			cycles += 5;
		}
	}

	// arithmetic

	private void alu(int op, int v) {
		int res;
		switch (op) {
		case 0: case 1: // ADD, ADC
			res = a + v + (op == 1 ? f & CF : 0);
			f = SZ[res & 0xFF] | (a ^ v ^ res) & HF | ((a ^ ~v) & (a ^ res) & 0x80) >> 5 | res >> 8;
			a = res & 0xFF;
			break;
		case 2: case 3: case 7: // SUB, SBC, CP
			res = a - v - (op == 3 ? f & CF : 0);
			f = SZ[res & 0xFF] | (a ^ v ^ res) & HF | ((a ^ v) & (a ^ res) & 0x80) >> 5 | NF | res >> 8 & CF;
			if (op == 7)
				f = f & ~(YF | XF) | v & (YF | XF);
			else
				a = res & 0xFF;
			break;
		case 4: a &= v; f = SZP[a] | HF; break;
		case 5: a ^= v; f = SZP[a]; break;
		default: a |= v; f = SZP[a];
		}
	}

	private int inc(int v) {
		v = (v + 1) & 0xFF;
		f = f & CF | SZ[v] | (v == 0x80 ? PF : 0) | ((v & 0xF) == 0 ? HF : 0);
		return v;
	}

	private int dec(int v) {
		v = (v - 1) & 0xFF;
		f = f & CF | NF | SZ[v] | (v == 0x7F ? PF : 0) | ((v & 0xF) == 0xF ? HF : 0);
		return v;
	}

	/** RLC RRC RL RR SLA SRA SLL SRL by y. */
	private int rot(int y, int v) {
		int res, cf;
		switch (y) {
		case 0: cf = v >> 7; res = v << 1 | cf; break;
		case 1: cf = v & 1; res = v >> 1 | cf << 7; break;
		case 2: cf = v >> 7; res = v << 1 | f & CF; break;
		case 3: cf = v & 1; res = v >> 1 | (f & CF) << 7; break;
		case 4: cf = v >> 7; res = v << 1; break;
		case 5: cf = v & 1; res = v >> 1 | v & 0x80; break;
		case 6: cf = v >> 7; res = v << 1 | 1; break;
		default: cf = v & 1; res = v >> 1;
		}
		res &= 0xFF;
		f = SZP[res] | cf;
		return res;
	}

	private int add16(int u, int v) {
		int res = u + v;
		f = f & (SF | ZF | PF) | (u ^ v ^ res) >> 8 & HF | res >> 8 & (YF | XF) | res >> 16;
		return res & 0xFFFF;
	}

	/** ADC HL,rr or SBC HL,rr. */
	private void adc16(int v, boolean sub) {
		int u = h << 8 | l, res = sub ? u - v - (f & CF) : u + v + (f & CF);
		int ov = sub ? (u ^ v) & (u ^ res) : ~(u ^ v) & (u ^ res);
		f = res >> 8 & (SF | YF | XF) | ((res & 0xFFFF) == 0 ? ZF : 0) | (u ^ v ^ res) >> 8 & HF | ov >> 13 & PF
				| (sub ? NF : 0) | res >> 16 & CF;
		setRR(2, 0, res);
	}

	private void daa() {
		int t = 0, cf = f & CF, hf;
		if ((f & HF) != 0 || (a & 0xF) > 9)
			t = 6;
		if (cf != 0 || a > 0x99) {
			t |= 0x60;
			cf = CF;
		}
		if ((f & NF) != 0) {
			hf = (f & HF) != 0 && (a & 0xF) < 6 ? HF : 0;
			a = (a - t) & 0xFF;
		} else {
			hf = (a & 0xF) > 9 ? HF : 0;
			a = (a + t) & 0xFF;
		}
		f = SZP[a] | hf | f & NF | cf;
	}
}
