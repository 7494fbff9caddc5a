/*
 * Decodes a single-byte charset by looking each byte up in byteToCharTable, indexed by the byte's
 * signed value plus 128. Results below 0xE000 are emitted as they are, and 0xFFFD stops decoding
 * with an unmappable result for that byte. When deshaping is on, results in the presentation-form
 * and private-use ranges are replaced through deshape, deshapeStringFB and CUAdeshape. Lam-alef
 * ligatures expand to two chars, and results equal to 0xFFFE are dropped. decodeLoop chooses
 * between a loop that indexes the backing arrays directly and one that uses get and put; both
 * leave the source just after the last byte fully handled.
 */
package com.ibm.nio.cs;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CoderResult;

class ArabicDecoder extends IBMCharsetDecoder {

    /**
     * Indexed by byte + 128 with the byte read as signed, so slot 0 holds byte 0x80, slot 128 byte
     * 0x00 and slot 255 byte 0x7F.
     */
    private final char [] byteToCharTable;
    /**
     * True only when the constructor flag is exactly 0x01; it turns on deshaping and ligature
     * splitting.
     */
    private final boolean mapArabic;
    private static final String IBMdeshapeString = "\u0635\u0634\u0633\u0636\u0625\u0623\u0622\u0627\ufffe";

    ArabicDecoder(Charset cs, char [] byteToCharTable, byte mapArabic )
    {
        // The last argument is 2.0 for any nonzero flag, matching the two chars one lam-alef byte
        // can yield once deshaping is on.
        super(cs, 1.0f, mapArabic != (byte)0  ?  2.0f : 1.0f );
        this.byteToCharTable = byteToCharTable;
        this.mapArabic = (mapArabic == (byte)0x01);
    }

    /**
     * Works on absolute indexes into the backing arrays: sp, sl, dp and dl include arrayOffset,
     * which is subtracted again when the positions are stored back. sp advances only after a
     * byte's output is written, so on an unmappable or overflow result the offending byte is still
     * unread.
     */
    private CoderResult decodeArrayLoop(ByteBuffer src, CharBuffer dst) 
    {
      byte [] sa = src.array();
      int sp = src.arrayOffset() + src.position();
      int sl = src.arrayOffset() + src.limit();

      char [] da = dst.array();
      int dp = dst.arrayOffset() + dst.position();
      int dl = dst.arrayOffset() + dst.limit();
      char c;
      char SecondChar=0;

      CoderResult cr = CoderResult.UNDERFLOW;

      for (; sp < sl; sp++){
             int charsDecoded = 1;
             // The cast keeps the sign, so byte 0xC1 reads as -63 and looks up slot 65, while 0x41
             // looks up slot 193.
             c = byteToCharTable[(int)sa[sp] + 128];

             // Results below 0xE000 are plain chars and skip every check; with mapArabic false,
             // only 0xFFFD is treated specially here.
             if (c >= 0xE000){
                   if (c == 0xFFFD ) {
                         // The position stays on this byte, so the reported length of one starts
                         // at it.
                         cr = CoderResult.unmappableForLength(1);
                         break;
                   }
                   if (mapArabic) {
                         // 0xFE70..0xFEF4 maps one-to-one through deshape. 0xFEF5..0xFEFC yields
                         // 0x0644 followed by deshape[c - 0xFE70], so 0xFEF5 uses slot 0x85.
                         // Results above 0xFEFC stay unchanged.
                         if (c >= 0xFE70) {
                               // presentation forms B are deshaped; lam-alef ligatures become two chars
                               if (c <= 0xFEF4)
                                  c = deshape[c - 0xFE70];
                               else if (c <= 0xFEFC) {
                                  // SecondChar is written only when this count is set in the same
                                  // iteration, so a value left from an earlier byte never reaches
                                  // the output.
                                  charsDecoded = 2;
                                  SecondChar = deshape[c - 0xFE70];
                                  c = (char)0x0644;
                               }
                         }
                         else if ((c >= 0xFB50) && (c <= 0xFBE9))
                               c = deshapeStringFB.charAt(c - 0xFB50);
                         else if (c >= firstPrivate  &&  c<= lastPrivate)
                               c = CUAdeshape[c - firstPrivate];

                         // Any lookup that yields 0xFFFE sets the count to zero, so the byte is
                         // consumed with no output and can never cause an overflow.
                         if (c == '\uFFFE')
                               charsDecoded = 0;    // we have an illegal char
                   }
             }

              // Room for the whole result is checked first, so a ligature that needs two slots
              // when only one is left returns OVERFLOW and writes neither char.
              if ((dl-dp) < charsDecoded) {
                cr = CoderResult.OVERFLOW;
                break;
              }
   
              if (charsDecoded >0)
                da[dp++] = c;
              if (charsDecoded  > 1)
                da[dp++] = SecondChar;
       }

       // Converts the absolute indexes back to buffer positions, both at the normal end and after
       // either break.
       src.position(sp - src.arrayOffset());
       dst.position(dp - dst.arrayOffset());
     
       return cr;
    }

    /**
     * Applies the same mapping through relative get and put. mark counts bytes whose output is
     * committed, and the finally block rewinds the source to mark, so a byte read by get but
     * rejected as unmappable or for lack of room is given back.
     */
    private CoderResult decodeBufferLoop(ByteBuffer src, CharBuffer dst) 
    {
      int mark = src.position();
      char c;
      char SecondChar=0;

      try {
             while (src.hasRemaining()) {
                    int charsDecoded = 1;
                    // The same signed lookup as the array loop: byte values -128..127 become slots
                    // 0..255.
                    int b = src.get();
                    c = byteToCharTable[b + 128];

                    if (c >= 0xE000) {
                          if (c == 0xFFFD ) {
                                return CoderResult.unmappableForLength(1);
                          }
                          if (mapArabic) {
                                if (c >= 0xFE70) {
                                      // presentation forms B are deshaped; lam-alef ligatures become two chars
                                      if (c <= 0xFEF4)
                                         c = deshape[c - 0xFE70];
                                      else if (c <= 0xFEFC) {
                                         charsDecoded = 2;
                                         SecondChar = deshape[c - 0xFE70];
                                         c = (char)0x0644;
                                      }
                                }
                                else if ((c >= 0xFB50) && (c <= 0xFBE9))
                                      c = deshapeStringFB.charAt(c - 0xFB50);
                                else if (c >= firstPrivate  &&  c<= lastPrivate)
                                      c = CUAdeshape[c - firstPrivate];

                                if (c == '\uFFFE')
                                      charsDecoded = 0;    // we have an illegal char.
                          }
                    }
                    
                    if (dst.remaining() < charsDecoded){
                       return CoderResult.OVERFLOW;
                    }
                    
                    // Incremented only after the room check passes, so on overflow the rewind in
                    // finally excludes the byte just read.
                    mark++;

                   if (charsDecoded > 0)
                       dst.put((char)c);
                   if(charsDecoded > 1)
                        dst.put(SecondChar);  
             }
             // Reached only when every byte has been consumed.
             return CoderResult.UNDERFLOW;
         }
         finally {
            src.position(mark);
         }
     }

     /**
      * Takes the array loop only when both buffers expose arrays and UseBuffer is off; direct
      * buffers and read-only heap buffers go through the buffer loop.
      */
     protected final CoderResult decodeLoop(ByteBuffer src, CharBuffer dst) {

       if (src.hasArray() && dst.hasArray() && !UseBuffer ) {
         return decodeArrayLoop(src,dst);
       }
       return decodeBufferLoop(src,dst);   
     }

    /**
     * Nine entries for the private-use results firstPrivate..lastPrivate, indexed by c -
     * firstPrivate, so 0xF8F4 uses slot 0 and 0xF8FC uses slot 8.
     */
    static char [] CUAdeshape =("\u0635\u0634\u0633\u0636\u0625\u0623\u0622\u0627\ufffe").toCharArray();
    char firstPrivate = 0xF8F4;
    char lastPrivate = 0xF8FC;

    private static final String deshapeString = "" +
    "\u064B" + "\u064B" + "\u064C" + "\uFE73" +
    "\u064D" + "\uFE75" + "\u064E" + "\u064E" +
    "\u064F" + "\u064F" + "\u0650" + "\u0650" +
    "\u0651" + "\u0651" + "\u0652" + "\u0652" +
    "\u0621" + "\u0622" + "\u0622" + "\u0623" +
    "\u0623" + "\u0624" + "\u0624" + "\u0625" +
    "\u0625" + "\u0626" + "\u0626" + "\u0626" +
    "\u0626" + "\u0627" + "\u0627" + "\u0628" +
    "\u0628" + "\u0628" + "\u0628" + "\u0629" +
    "\u0629" + "\u062A" + "\u062A" + "\u062A" +
    "\u062A" + "\u062B" + "\u062B" + "\u062B" +
    "\u062B" + "\u062C" + "\u062C" + "\u062C" +
    "\u062C" + "\u062D" + "\u062D" + "\u062D" +
    "\u062D" + "\u062E" + "\u062E" + "\u062E" +
    "\u062E" + "\u062F" + "\u062F" + "\u0630" +
    "\u0630" + "\u0631" + "\u0631" + "\u0632" +
    "\u0632" + "\u0633" + "\u0633" + "\u0633" +
    "\u0633" + "\u0634" + "\u0634" + "\u0634" +
    "\u0634" + "\u0635" + "\u0635" + "\u0635" +
    "\u0635" + "\u0636" + "\u0636" + "\u0636" +
    "\u0636" + "\u0637" + "\u0637" + "\u0637" +
    "\u0637" + "\u0638" + "\u0638" + "\u0638" +
    "\u0638" + "\u0639" + "\u0639" + "\u0639" +
    "\u0639" + "\u063A" + "\u063A" + "\u063A" +
    "\u063A" + "\u0641" + "\u0641" + "\u0641" +
    "\u0641" + "\u0642" + "\u0642" + "\u0642" +
    "\u0642" + "\u0643" + "\u0643" + "\u0643" +
    "\u0643" + "\u0644" + "\u0644" + "\u0644" +
    "\u0644" + "\u0645" + "\u0645" + "\u0645" +
    "\u0645" + "\u0646" + "\u0646" + "\u0646" +
    "\u0646" + "\u0647" + "\u0647" + "\u0647" +
    "\u0647" + "\u0648" + "\u0648" + "\u0649" +
    "\u0649" + "\u064A" + "\u064A" + "\u064A" +
    "\u064A" + "\u0622" + "\u0622" + "\u0623" +
    "\u0623" + "\u0625" + "\u0625" + "\u0627" +
    "\u0627";

    // indexed by c - 0xFE70
    protected static final char[] deshape = ("" +
    "\u064B" + "\u064B" + "\u064C" + "\uFE73" +
    "\u064D" + "\uFE75" + "\u064E" + "\u064E" +
    "\u064F" + "\u064F" + "\u0650" + "\u0650" +
    "\u0651" + "\u0651" + "\u0652" + "\u0652" +
    "\u0621" + "\u0622" + "\u0622" + "\u0623" +
    "\u0623" + "\u0624" + "\u0624" + "\u0625" +
    "\u0625" + "\u0626" + "\u0626" + "\u0626" +
    "\u0626" + "\u0627" + "\u0627" + "\u0628" +
    "\u0628" + "\u0628" + "\u0628" + "\u0629" +
    "\u0629" + "\u062A" + "\u062A" + "\u062A" +
    "\u062A" + "\u062B" + "\u062B" + "\u062B" +
    "\u062B" + "\u062C" + "\u062C" + "\u062C" +
    "\u062C" + "\u062D" + "\u062D" + "\u062D" +
    "\u062D" + "\u062E" + "\u062E" + "\u062E" +
    "\u062E" + "\u062F" + "\u062F" + "\u0630" +
    "\u0630" + "\u0631" + "\u0631" + "\u0632" +
    "\u0632" + "\u0633" + "\u0633" + "\u0633" +
    "\u0633" + "\u0634" + "\u0634" + "\u0634" +
    "\u0634" + "\u0635" + "\u0635" + "\u0635" +
    "\u0635" + "\u0636" + "\u0636" + "\u0636" +
    "\u0636" + "\u0637" + "\u0637" + "\u0637" +
    "\u0637" + "\u0638" + "\u0638" + "\u0638" +
    "\u0638" + "\u0639" + "\u0639" + "\u0639" +
    "\u0639" + "\u063A" + "\u063A" + "\u063A" +
    "\u063A" + "\u0641" + "\u0641" + "\u0641" +
    "\u0641" + "\u0642" + "\u0642" + "\u0642" +
    "\u0642" + "\u0643" + "\u0643" + "\u0643" +
    "\u0643" + "\u0644" + "\u0644" + "\u0644" +
    "\u0644" + "\u0645" + "\u0645" + "\u0645" +
    "\u0645" + "\u0646" + "\u0646" + "\u0646" +
    "\u0646" + "\u0647" + "\u0647" + "\u0647" +
    "\u0647" + "\u0648" + "\u0648" + "\u0649" +
    "\u0649" + "\u064A" + "\u064A" + "\u064A" +
    "\u064A" + "\u0622" + "\u0622" + "\u0623" +
    "\u0623" + "\u0625" + "\u0625" + "\u0627" +
    "\u0627").toCharArray();

    /**
     * Covers results 0xFB50..0xFBE9, so the highest slot read is 0x99.
     */
    private static final String deshapeStringFB = "" + // indexed by c - 0xFB50
    "\u0671" + "\u0671" + "\u067B" + "\u067B" +
    "\u067B" + "\u067B" + "\u067E" + "\u067E" +
    "\u067E" + "\u067E" + "\u0680" + "\u0680" +
    "\u0680" + "\u0680" + "\u067A" + "\u067A" +
    "\u067A" + "\u067A" + "\u067F" + "\u067F" +
    "\u067F" + "\u067F" + "\u0679" + "\u0679" +
    "\u0679" + "\u0679" + "\u06A4" + "\u06A4" +
    "\u06A4" + "\u06A4" + "\u06A6" + "\u06A6" +
    "\u06A6" + "\u06A6" + "\u0684" + "\u0684" +
    "\u0684" + "\u0684" + "\u0683" + "\u0683" +
    "\u0683" + "\u0683" + "\u0686" + "\u0686" +
    "\u0686" + "\u0686" + "\u0687" + "\u0687" +
    "\u0687" + "\u0687" + "\u068D" + "\u068D" +
    "\u068C" + "\u068C" + "\u068E" + "\u068E" +
    "\u0688" + "\u0688" + "\u0698" + "\u0698" + 
    "\u0691" + "\u0691" + "\u06A9" + "\u06A9" +
    "\u06A9" + "\u06A9" + "\u06AF" + "\u06AF" +
    "\u06AF" + "\u06AF" + "\u06B3" + "\u06B3" +
    "\u06B3" + "\u06B3" + "\u06B1" + "\u06B1" +
    "\u06B1" + "\u06B1" + "\u06BA" + "\u06BA" +
    "\u06BB" + "\u06BB" + "\u06BB" + "\u06BB" +
    "\u06C0" + "\u06C0" + "\u06C1" + "\u06C1" +
    "\u06C1" + "\u06C1" + "\u06BE" + "\u06BE" +
    "\u06BE" + "\u06BE" + "\u06D2" + "\u06D2" + 
    "\u06D3" + "\u06D3" + "\uFBB2" + "\uFBB3" +
    "\uFBB4" + "\uFBB5" + "\uFBB6" + "\uFBB7" +
    "\uFBB8" + "\uFBB9" + "\uFBBA" + "\uFBBB" +
    "\uFBBC" + "\uFBBD" + "\uFBBE" + "\uFBBF" +
    "\uFBC0" + "\uFBC1" + "\uFBC2" + "\uFBC3" + 
    "\uFBC4" + "\uFBC5" + "\uFBC6" + "\uFBC7" +
    "\uFBC8" + "\uFBC9" + "\uFBCA" + "\uFBCB" +
    "\uFBCC" + "\uFBCD" + "\uFBCE" + "\uFBCF" +
    "\uFBD0" + "\uFBD1" + "\uFBD2" + "\u06AD" +
    "\u06AD" + "\u06AD" + "\u06AD" + "\u06C7" +
    "\u06C7" + "\u06C6" + "\u06C6" + "\u06C8" +
    "\u06C8" + "\u0677" + "\u06CB" + "\u06CB" +
    "\u06C5" + "\u06C5" + "\u06C9" + "\u06C9" +
    "\u06D0" + "\u06D0" + "\u06D0" + "\u06D0" + 
    "\u0649" + "\u0649" ;
}
