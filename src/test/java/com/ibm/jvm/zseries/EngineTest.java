/*
 * Checks the instruction decoder of Engine on hand-written machine code: each case is hex turned
 * into bytes, decoded at a given address, and compared as mnemonic plus operands. The cases cover
 * each instruction format, the extended branch mnemonics, and opcodes the decoder doesn't know,
 * which it shows as DC data.
 */
package com.ibm.jvm.zseries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EngineTest {

    /**
     * Only the first decoded instruction is compared. trim drops the trailing space when an
     * instruction has no operands.
     */
    static String decode(String hex, int address) {
        byte[] code = new byte[hex.length() / 2];
        for (int i = 0; i < code.length; i++)
            code[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        String[] ins = new Engine(null).decode(code, address);
        return (ins[0] + " " + ins[1]).trim();
    }

    @Test
    void formatsAndOperands() {
        // In LARL, FFFFFFFE is -2 halfwords, or -4 bytes, so 0x1000 - 4 = 0xffc.
        String[][] cases = {
            { "0A0D", "SVC 13" },                           // I
            { "41123456", "LA 1,X'456'(2,3)" },             // RX with index
            { "8810000C", "SRL 1,X'C'" },                   // RS shift
            { "BF1E3001", "ICM 1,14,X'1'(3)" },             // RS with mask
            { "92FFD010", "MVI X'10'(13),X'FF'" },          // SI
            { "F821D000E004", "ZAP X'0'(3,13),X'4'(2,14)" },// SS, two lengths
            { "B2050008", "STCK X'8'" },                    // S
            { "B9040012", "LGR 1,2" },                      // RRE
            { "A7F8FFFF", "LHI 15,-1" },                    // RI signed
            { "A5F3BEEF", "IILL 15,X'BEEF'" },              // RI unsigned
            { "C0F0FFFFFFFE", "LARL 15,ffc" },             // RIL relative, backwards
            { "C2F9FFFFFFF0", "AFI 15,-16" },               // RIL signed
            { "EB14D00C0024", "STMG 1,4,X'C'(13)" },        // RSY
        };
        for (int i = 0; i < cases.length; i++)
            assertEquals(cases[i][1], decode(cases[i][0], 0x1000), cases[i][0]);
    }

    @Test
    void branchOnConditionGetsExtendedMnemonics() {
        // Mask 8 has the extended form BE. Mask 3, on the next line, has none and stays as BC 3.
        assertEquals("BE X'10'(,12)", decode("4780C010", 0x1000));
        assertEquals("BC 3,X'10'(,12)", decode("4730C010", 0x1000));
        // The target is 0x1000 + 4 halfwords × 2 = 0x1008.
        assertEquals("JNE 1008", decode("A7740004", 0x1000));
        assertEquals("BRC 5,1008", decode("A7540004", 0x1000));
        // 0x80 halfwords is 0x100 bytes, giving 0x1100.
        assertEquals("JG 1100", decode("C0F400000080", 0x1000));
    }

    @Test
    void unknownOpcodesAreDataOfTheLengthTheirFirstBitsGive() {
        // The first two opcode bits give the length: 00 means 2 bytes, 11 means 6, and 10 means 4.
        // B2FF has a known first byte but an unknown second one.
        assertEquals("DC X'0000'", decode("0000", 0x1000));
        assertEquals("DC X'FFFFFFFFFFFF'", decode("FFFFFFFFFFFF", 0x1000));
        assertEquals("DC X'B2FF0000'", decode("B2FF0000", 0x1000));
    }
}
