package com.ibm.nio.cs;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CoderResult;

import sun.nio.cs.Surrogate;

class ArabicEncoder extends IBMCharsetEncoder {
    private final short[] index;
    private final char[] data;
    private final int mask1;
    private final int mask2;
    private final int shift;
    private final byte [] lamAlef;
    private final Surrogate.Parser sgp = new Surrogate.Parser();

    ArabicEncoder(Charset cs, short[] index, char[] data, int shift, byte [] lamAlef, byte[] repl) {
       super(cs, lamAlef == null ? 1.0f : 1.5f, lamAlef == null ? 1.0f : 2.0f);
	   this.index = index;
	   this.data = data;
       mask1 = Converter.mask1[shift];
       mask2 = Converter.mask2[shift];
       this.shift = shift;
       this.lamAlef = lamAlef;
       if (repl != null) {
          replaceWith(repl);
       }
	}

   public boolean isLegalReplacement(byte[] repl)
   {
      return true;
   }

	public boolean canEncode(char c) {
	   return data[index[c >> shift] + (c & mask2)] != '\0' || c == '\u0000';
   }

    private CoderResult encodeArrayLoop(CharBuffer src, ByteBuffer dst) 
    {
      char [] sa = src.array();
      int sp = src.arrayOffset() + src.position();
      int sl = src.arrayOffset() + src.limit();

      byte [] da = dst.array();
      int dp = dst.arrayOffset() + dst.position();
      int dl = dst.arrayOffset() + dst.limit();

      CoderResult cr = CoderResult.UNDERFLOW;
      while (sp < sl) {
             char c = sa[sp]; 
             if (Surrogate.is(c)) {
                 if (sgp.parse(c, sa, sp, sl) < 0) {
                    cr = sgp.error();
                    break;
                  }
                  cr = sgp.unmappableResult();
                  break;
              }

              char res = data[index[c >> shift] + (c & mask2)];
              if (res == '\0') {
                 if (c != '\u0000') {
                    // lam-alef ligatures are written as two bytes
                    if (lamAlef == null ||
                       c<=0XFEF4 || c>0XFEFC) {
                       cr = CoderResult.unmappableForLength(1);
                       break;
                    }
                    if ((dl-dp) < 2) {
                       cr = CoderResult.OVERFLOW;
                       break;
                    }
                    da[dp++] = lamAlef[0];
                    da[dp++] = lamAlef[c-0XFEF4];
                    sp++;
                    continue;
                 }
              }
              if ((dl-dp) < 1) {
                 cr = CoderResult.OVERFLOW;
                 break;
              }
              da[dp++] = (byte)res;
              sp++;
      }

      src.position(sp - src.arrayOffset());
      dst.position(dp - dst.arrayOffset());

      return cr;
    }

    private CoderResult encodeBufferLoop(CharBuffer src, ByteBuffer dst) 
    {
       int mark = src.position();
       try {
              while (src.hasRemaining()) {
                     char c = src.get();
                     if (Surrogate.is(c)) {
                      if (sgp.parse(c, src) < 0)
                          return sgp.error();
                      return sgp.unmappableResult();
                     }
                     char res = data[index[c >> shift] + (c & mask2)];
                     if (res == '\0') {
                       if (c != '\u0000') {
                          // lam-alef ligatures are written as two bytes
                          if (lamAlef == null ||
                              c<=0XFEF4 || c>0XFEFC) {
                            return CoderResult.unmappableForLength(1);
                          }
                          if (dst.remaining() < 2)
                               return CoderResult.OVERFLOW;
                          dst.put(lamAlef[0]);
                          dst.put(lamAlef[c-0XFEF4]);
                          mark++;
                          continue;
                       }
                     }
                     if (!dst.hasRemaining())
                         return CoderResult.OVERFLOW;
                     mark++;
                     dst.put((byte)res);
              }
              return CoderResult.UNDERFLOW;
        }
        finally {
                 src.position(mark);
        }
    }

    protected final CoderResult encodeLoop(CharBuffer src, ByteBuffer dst) 
    {
       if (src.hasArray() && dst.hasArray() && !UseBuffer ) {
          return encodeArrayLoop(src,dst);
       }
       return encodeBufferLoop(src,dst);
    }

}
