package com.ibm.jvm.zseries;

import com.ibm.jvm.svcdump.AddressSpace;
import com.ibm.jvm.svcdump.Dsa;
import com.ibm.jvm.util.html.Document;
import com.ibm.jvm.util.html.Row;
import com.ibm.jvm.util.html.Table;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Disassembles z/Architecture instructions held in an address space of the dump.
 *
 * The first two bits of an instruction give its length (00: 2 bytes, 01 and 10: 4,
 * 11: 6). The opcode is the first byte, extended for some first bytes by the low four
 * bits of the second byte (RI, RIL), by the whole second byte (S, RRE) or by the
 * sixth byte (RXY, RSY). Operands are shown in assembler form, displacements in hex.
 */
public class Engine
{
	/**
	 * Opcodes by format. A format name may carry a suffix for its operand form:
	 * m mask first, 1 one register only, s shift (no R3), u unsigned immediate,
	 * b relative branch target, p two lengths (packed decimal).
	 */
	static final String[][] OPCODES = {
		{ "RR", "05 BALR 06 BCTR 0B BSM 0C BASSM 0D BASR 0E MVCL 0F CLCL 10 LPR 11 LNR 12 LTR " +
			"13 LCR 14 NR 15 CLR 16 OR 17 XR 18 LR 19 CR 1A AR 1B SR 1C MR 1D DR 1E ALR 1F SLR " +
			"28 LDR 38 LER" },
		{ "RR1", "04 SPM" },
		{ "RRm", "07 BCR" },
		{ "I", "0A SVC" },
		{ "RX", "40 STH 41 LA 42 STC 43 IC 44 EX 45 BAL 46 BCT 48 LH 49 CH 4A AH 4B SH 4C MH 4D BAS " +
			"4E CVD 4F CVB 50 ST 51 LAE 54 N 55 CL 56 O 57 X 58 L 59 C 5A A 5B S 5C M 5D D 5E AL " +
			"5F SL 60 STD 68 LD 70 STE 71 MS 78 LE" },
		{ "RXm", "47 BC" },
		{ "RS", "86 BXH 87 BXLE 90 STM 98 LM 9A LAM 9B STAM A8 MVCLE A9 CLCLE BA CS BB CDS BD CLM " +
			"BE STCM BF ICM" },
		{ "RSs", "88 SRL 89 SLL 8A SRA 8B SLA 8C SRDL 8D SLDL 8E SRDA 8F SLDA" },
		{ "SI", "91 TM 92 MVI 94 NI 95 CLI 96 OI 97 XI" },
		{ "SS", "D1 MVN D2 MVC D3 MVZ D4 NC D5 CLC D6 OC D7 XC DC TR DD TRT DE ED DF EDMK" },
		{ "SSp", "F1 MVO F2 PACK F3 UNPK F8 ZAP F9 CP FA AP FB SP FC MP FD DP" },
		{ "S", "B202 STIDP B205 STCK B278 STCKE B27C STCKF B2B1 STFL" },
		{ "RRE", "B241 CKSM B252 MSR B255 MVST B257 CUSE B25D CLST B25E SRST B900 LPGR B901 LNGR " +
			"B902 LTGR B903 LCGR B904 LGR B908 AGR B909 SGR B90A ALGR B90B SLGR B90C MSGR B90D DSGR " +
			"B912 LTGFR B914 LGFR B916 LLGFR B917 LLGTR B918 AGFR B919 SGFR B920 CGR B921 CLGR " +
			"B926 LBR B927 LHR B930 CGFR B931 CLGFR B946 BCTGR B980 NGR B981 OGR B982 XGR B983 FLOGR" },
		{ "RRE1", "B222 IPM" },
		{ "RI", "A78 LHI A79 LGHI A7A AHI A7B AGHI A7C MHI A7D MGHI A7E CHI A7F CGHI" },
		{ "RIu", "A50 IIHH A51 IIHL A52 IILH A53 IILL A54 NIHH A55 NIHL A56 NILH A57 NILL A58 OIHH " +
			"A59 OIHL A5A OILH A5B OILL A5C LLIHH A5D LLIHL A5E LLILH A5F LLILL A70 TMLH A71 TMLL " +
			"A72 TMHH A73 TMHL" },
		{ "RIb", "A75 BRAS A76 BRCT A77 BRCTG" },
		{ "RIm", "A74 BRC" },
		{ "RIL", "C01 LGFI C28 AGFI C29 AFI C2C CGFI C2D CFI" },
		{ "RILu", "C06 XIHF C07 XILF C08 IIHF C09 IILF C0A NIHF C0B NILF C0C OIHF C0D OILF C0E LLIHF " +
			"C0F LLILF C24 SLGFI C25 SLFI C2A ALGFI C2B ALFI C2E CLGFI C2F CLFI" },
		{ "RILb", "C00 LARL C05 BRASL C48 LGRL C4B STGRL C4D LRL C4F STRL C60 EXRL C68 CGRL C6A CLGRL " +
			"C6D CRL C6F CLRL" },
		{ "RILm", "C04 BRCL" },
		{ "RSY", "EB04 LMG EB0A SRAG EB0B SLAG EB0C SRLG EB0D SLLG EB14 CSY EB1C RLLG EB1D RLL " +
			"EB20 CLMH EB21 CLMY EB24 STMG EB2C STCMH EB2D STCMY EB30 CSG EB31 CDSY EB3E CDSG " +
			"EB80 ICMH EB81 ICMY EB90 STMY EB98 LMY" },
		{ "RXY", "E302 LTG E303 LRAG E304 LG E308 AG E309 SG E30A ALG E30B SLG E30C MSG E30D DSG " +
			"E30F LRVG E312 LT E313 LRAY E314 LGF E315 LGH E316 LLGF E317 LLGT E318 AGF E319 SGF " +
			"E31E LRV E320 CG E321 CLG E324 STG E330 CGF E331 CLGF E33E STRV E346 BCTG E350 STY " +
			"E351 MSY E354 NY E355 CLY E356 OY E357 XY E358 LY E359 CY E35A AY E35B SY E35E ALY " +
			"E35F SLY E370 STHY E371 LAY E372 STCY E373 ICY E376 LB E377 LGB E378 LHY E379 CHY " +
			"E37A AHY E37B SHY E380 NG E381 OG E382 XG E390 LLGC E391 LLGH E394 LLC E395 LLH" },
	};

	/** Opcode in hex to { mnemonic, format }. */
	static Hashtable table = new Hashtable();
	static {
		for (int i = 0; i < OPCODES.length; i++)
		{
			// Tokens alternate opcode and mnemonic, and each pair becomes one entry. Keys are
			// upper-case hex, with 2 to 4 digits.
			StringTokenizer st = new StringTokenizer(OPCODES[i][1]);
			while (st.hasMoreTokens())
				table.put(st.nextToken(), new String[] { st.nextToken(), OPCODES[i][0] });
		}
	}

	/** Extended mnemonic suffixes of branch on condition, by mask. */
	static final String[] CONDITIONS = {
		null, "O", "H", null, "L", null, null, "NE", "E", null, null, "NL", null, "NH", "NO", ""
	};

	AddressSpace space;
	/**
	 * The CAA address, where 0 means none. It stays set after a call that gave one, for later
	 * calls too.
	 */
	int caa;

	public Engine(AddressSpace space)
	{
		this.space = space;
	}

	/**
	 * Disassembles count instructions from address into the document.
	 */
	public void disassemble(Document doc, int address, int count)
	{
		Table t = new Table(new String[] { "Address", "Code", "Op", "Operands", "Comment" });
		t.setBorder(0);
		t.suppressEmptyColumns(true);
		String error = null;
		for (int i = 0; i < count; i++)
		{
			byte[] code;
			try
			{
				int first = space.readUnsignedByte(address);
				// The top two bits of the first byte give the length: 0x07 is 2 bytes, 0x47 is 4
				// and 0xE3 is 6.
				code = new byte[(first >> 6) == 0 ? 2 : (first >> 6) == 3 ? 6 : 4];
				for (int j = 0; j < code.length; j++)
					code[j] = (byte) space.readUnsignedByte(address + j);
			}
			catch (Exception e)
			{
				// Unreadable storage ends the listing. The rows read so far are still printed,
				// followed by this message.
				error = "storage at 0x" + hex(address) + " is not in the dump";
				break;
			}
			String[] ins = decode(code, address);
			Row row = new Row();
			row.addCell(hex(address, 8));
			row.addCell(hexBytes(code));
			row.addCell(ins[0]);
			row.addCell(ins[1]);
			row.addCell(ins[2]);
			t.addRow(row);
			// The next instruction starts right after this one.
			address += code.length;
		}
		doc.addElement(t);
		if (error != null)
			doc.println(error);
	}

	/**
	 * As disassemble, with loads through register 12 shown as reads of the LE
	 * common anchor area (CAA) at caa.
	 */
	public void disassemble(Document doc, int address, int count, int caa)
	{
		this.caa = caa;
		disassemble(doc, address, count);
	}

	/**
	 * @return the mnemonic, the operands and a comment for one instruction
	 */
	String[] decode(byte[] code, int address)
	{
		int b0 = code[0] & 0xff;
		String key = hex(b0, 2);
		switch (b0)
		{
		case 0xA5: case 0xA7: case 0xC0: case 0xC2: case 0xC4: case 0xC6:
			// These opcodes take the low nibble of byte 1: A7 followed by 0x18 looks up A78.
			key += hex(code[1] & 0xf, 1);
			break;
		case 0xB2: case 0xB9:
			key += hex(code[1] & 0xff, 2);
			break;
		case 0xE3: case 0xEB:
			// Here the extension is the sixth byte: E3 ... 04 looks up E304.
			key += hex(code[5] & 0xff, 2);
			break;
		}
		// hex gives lower case and the keys are upper case, so the key is converted.
		String[] op = (String[]) table.get(key.toUpperCase());
		if (op == null)
			return new String[] { "DC", "X'" + hexBytes(code) + "'", "" };
		String mnemonic = op[0], format = op[1], operands, comment = "";
		// Byte 1 holds R1 (or the mask) in its high nibble and R2 (or X2) in its low nibble.
		int r1 = (code[1] >> 4) & 0xf, r2 = code[1] & 0xf;
		if (format.equals("RR"))
			operands = r1 + "," + r2;
		else if (format.equals("RR1"))
			operands = "" + r1;
		else if (format.equals("RRm"))
		{
			// A mask with an extended mnemonic drops the mask operand: BCR with mask 8 shows as
			// BER with only R2.
			String branch = branch(r1, "B", "R");
			if (branch != null)
			{
				mnemonic = branch;
				operands = "" + r2;
			}
			else
				operands = r1 + "," + r2;
		}
		else if (format.equals("I"))
			operands = "" + (code[1] & 0xff);
		else if (format.startsWith("RX") && !format.startsWith("RXY"))
		{
			// The high nibble of byte 2 is B2; its low nibble and byte 3 form the 12-bit D2.
			int x2 = r2, b2 = (code[2] >> 4) & 0xf, d2 = half(code, 2) & 0xfff;
			String branch = format.equals("RXm") ? branch(r1, "B", "") : null;
			if (branch != null)
			{
				mnemonic = branch;
				operands = storage(d2, x2, b2);
			}
			else
				operands = r1 + "," + storage(d2, x2, b2);
			comment = caaComment(x2, b2, d2);
		}
		else if (format.equals("RS"))
			operands = r1 + "," + r2 + "," + storage(half(code, 2) & 0xfff, (code[2] >> 4) & 0xf);
		else if (format.equals("RSs"))
			operands = r1 + "," + storage(half(code, 2) & 0xfff, (code[2] >> 4) & 0xf);
		else if (format.equals("SI"))
			operands = storage(half(code, 2) & 0xfff, (code[2] >> 4) & 0xf) + ",X'" + hex(code[1] & 0xff, 2).toUpperCase() + "'";
		else if (format.equals("SS"))
			operands = hexd(half(code, 2) & 0xfff) + "(" + ((code[1] & 0xff) + 1) + "," + ((code[2] >> 4) & 0xf) + ")," +
				storage(half(code, 4) & 0xfff, (code[4] >> 4) & 0xf);
		else if (format.equals("SSp"))
			operands = hexd(half(code, 2) & 0xfff) + "(" + (r1 + 1) + "," + ((code[2] >> 4) & 0xf) + ")," +
				hexd(half(code, 4) & 0xfff) + "(" + (r2 + 1) + "," + ((code[4] >> 4) & 0xf) + ")";
		else if (format.equals("S"))
			operands = storage(half(code, 2) & 0xfff, (code[2] >> 4) & 0xf);
		else if (format.equals("RRE"))
			operands = ((code[3] >> 4) & 0xf) + "," + (code[3] & 0xf);
		else if (format.equals("RRE1"))
			operands = "" + ((code[3] >> 4) & 0xf);
		else if (format.startsWith("RIL"))
		{
			// The 32-bit immediate is bytes 2 to 5; relative forms count it in halfwords.
			int i2 = half(code, 2) << 16 | (half(code, 4) & 0xffff);
			operands = immediate(format, r1, i2, address);
			if (format.equals("RILm") && branch(r1, "JG", "") != null)
				mnemonic = branch(r1, "JG", "");
			// A relative target is the address plus twice the immediate.
			comment = call(mnemonic, address + 2 * i2);
		}
		else if (format.startsWith("RI"))
		{
			// The 16-bit immediate is sign-extended: 0xFFFE is -2, which is 4 bytes back.
			int i2 = (short) half(code, 2);
			operands = immediate(format, r1, i2, address);
			if (format.equals("RIm") && branch(r1, "J", "") != null)
				mnemonic = branch(r1, "J", "");
			comment = call(mnemonic, address + 2 * i2);
		}
		else if (format.equals("RSY"))
			operands = r1 + "," + r2 + "," + storage(longDisplacement(code), (code[2] >> 4) & 0xf);
		else
		{
			// Only RXY is left here; its R2 nibble is the index register.
			int b2 = (code[2] >> 4) & 0xf, d2 = longDisplacement(code);
			operands = r1 + "," + storage(d2, r2, b2);
			comment = caaComment(r2, b2, d2);
		}
		return new String[] { mnemonic, operands, comment };
	}

	/**
	 * @return the extended mnemonic of a branch on condition with this mask,
	 * or null if the mask has none
	 */
	static String branch(int mask, String prefix, String suffix)
	{
		// Mask 0 never branches, so BCR 0 shows as NOPR and BRC 0 as JNOP.
		if (mask == 0)
			return prefix.equals("B") ? "NOP" + suffix : prefix + "NOP";
		// Masks without an entry, such as 3, have no extended mnemonic.
		if (CONDITIONS[mask] == null)
			return null;
		return prefix + CONDITIONS[mask] + suffix;
	}

	/**
	 * Operands of the RI and RIL formats: relative targets as addresses,
	 * unsigned immediates in hex, signed ones in decimal.
	 */
	static String immediate(String format, int r1, int i2, int address)
	{
		if (format.endsWith("m"))
		{
			String target = hex(address + 2 * i2);
			// When the mnemonic carries the condition, the mask is left out of the operands.
			return r1 == 0 || CONDITIONS[r1] != null ? target : r1 + "," + target;
		}
		if (format.endsWith("b"))
			return r1 + "," + hex(address + 2 * i2);
		if (format.endsWith("u"))
			return r1 + ",X'" + Integer.toHexString(format.startsWith("RIL") ? i2 : i2 & 0xffff).toUpperCase() + "'";
		return r1 + "," + i2;
	}

	/**
	 * Names the function that a branch and save calls, when its entry point can be read.
	 */
	String call(String mnemonic, int target)
	{
		// Only BRAS and BRASL get a name. An unreadable or unknown entry gives an empty comment.
		if (!mnemonic.startsWith("BRAS"))
			return "";
		try
		{
			String name = Dsa.function(space, target);
			return "(unknown)".equals(name) ? "" : name;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * With a CAA given, a reference through register 12 alone is a field of the
	 * CAA: show the word there and, if it is an entry point, the function's name.
	 */
	String caaComment(int x2, int b2, int d2)
	{
		if (caa == 0 || b2 != 12 || x2 != 0)
			return "";
		try
		{
			int word = space.readInt(caa + d2);
			String comment = "caa+" + hexd(d2) + " = " + hex(word);
			try
			{
				// The lookup uses the word with its top bit cleared. If it fails, the word is
				// still shown.
				String name = Dsa.function(space, word & 0x7fffffff);
				if (!"(unknown)".equals(name))
					comment += " " + name;
			}
			catch (Exception e) {}
			return comment;
		}
		catch (Exception e)
		{
			return "caa+" + hexd(d2) + " not in dump";
		}
	}

	/** D(X,B) in assembler form, leaving out zero registers. */
	static String storage(int d, int x, int b)
	{
		// For example, d=0x10, x=0, b=12 gives X'10'(,12).
		if (x == 0 && b == 0)
			return hexd(d);
		if (x == 0)
			return hexd(d) + "(," + b + ")";
		return hexd(d) + "(" + x + "," + b + ")";
	}

	/** D(B) in assembler form, for the formats with no index register. */
	static String storage(int d, int b)
	{
		return b == 0 ? hexd(d) : hexd(d) + "(" + b + ")";
	}

	/** The signed 20-bit displacement of the RXY and RSY formats. */
	static int longDisplacement(byte[] code)
	{
		// code[4] is signed, so the high byte extends the sign: DH 0xFF with DL 0xFFF gives -1.
		return code[4] << 12 | (half(code, 2) & 0xfff);
	}

	static int half(byte[] code, int i)
	{
		return (code[i] & 0xff) << 8 | (code[i + 1] & 0xff);
	}

	static String hexd(int d)
	{
		// Negative values print as -X'8' for -8.
		return d < 0 ? "-X'" + Integer.toHexString(-d).toUpperCase() + "'" : "X'" + Integer.toHexString(d).toUpperCase() + "'";
	}

	static String hexBytes(byte[] code)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < code.length; i++)
			sb.append(hex(code[i] & 0xff, 2));
		return sb.toString().toUpperCase();
	}

	static String hex(int i)
	{
		return Integer.toHexString(i);
	}

	/**
	 * Pads with zeros up to digits and never truncates, so a negative value gives 8 digits.
	 */
	static String hex(int i, int digits)
	{
		String s = Integer.toHexString(i);
		while (s.length() < digits)
			s = "0" + s;
		return s;
	}
}
