/*
 * Decodes standard Base64 text back to bytes. decode first drops every byte that is neither '='
 * nor in the alphabet. It then trims trailing '=' padding and turns each group of four symbols
 * into up to three bytes through decodeTable. decodeString wraps decode for strings, and the
 * static block fills both lookup tables before any call.
 */
package unnamed;

public final class Base64 {
   /**
    * Maps a byte value to its 6-bit Base64 value, or -1 for bytes outside the alphabet; it covers
    * indexes 0 to 254.
    */
   private static byte[] decodeTable = new byte[255];
   private static byte[] encodeTable = new byte[64];

   static {
      int i;
      for (i = 0; i < 255; i++) {
         decodeTable[i] = -1;
      }

      // Uppercase letters map to 0..25, lowercase to 26..51, digits to 52..61, '+' to 62 and '/'
      // to 63, as in standard Base64.
      for (i = 90; i >= 65; i--) {
         decodeTable[i] = (byte)(i - 65);
      }

      for (i = 122; i >= 97; i--) {
         decodeTable[i] = (byte)(i - 97 + 26);
      }

      for (i = 57; i >= 48; i--) {
         decodeTable[i] = (byte)(i - 48 + 52);
      }

      decodeTable[43] = 62;
      decodeTable[47] = 63;

      for (i = 0; i <= 25; i++) {
         encodeTable[i] = (byte)(65 + i);
      }

      i = 0;

      for (int index = 26; index <= 51; index++) {
         encodeTable[index] = (byte)(97 + i);
         i++;
      }

      i = 0;

      for (int index = 52; index <= 61; index++) {
         encodeTable[index] = (byte)(48 + i);
         i++;
      }

      encodeTable[62] = 43;
      encodeTable[63] = 47;
   }

   public static String decodeString(String text) {
      // getBytes and new String both use the platform default charset.
      return new String(decode(text.getBytes()));
   }

   public static byte[] decode(byte[] data) {
      byte[] filtered = new byte[data.length];
      int count = 0;

      for (int i = 0; i < data.length; i++) {
         int keep = 0;
         // 61 is '=', kept so the padding can be found below; whitespace and any other byte
         // outside the table is dropped.
         if (data[i] == 61 || decodeTable[data[i]] != -1) {
            keep = 1;
         }

         if (keep != 0) {
            filtered[count++] = data[i];
         }
      }

      byte[] clean = new byte[count];
      System.arraycopy(filtered, 0, clean, 0, count);
      if (clean.length == 0) {
         return new byte[0];
      } else {
         // Counts whole four-symbol groups; symbols past the last full group are not decoded.
         int quads = clean.length / 4;
         int third = 0;
         int offset = 0;
         int fourth = 0;
         int out = 0;
         int length = clean.length;

         // trailing '=' padding is left out of the decoded length
         while (true) {
            if (clean[length - 1] != 61) {
               // Each group yields three bytes and each trimmed '=' removes one, so length - quads
               // is 3·quads minus the padding count; "QUI=" gives 1 quad and length 3, so the
               // result is 2 bytes.
               byte[] result = new byte[length - quads];

               for (int i = 0; i < quads; i++) {
                  offset = i << 2;
                  byte char3 = clean[offset + 2];
                  byte char4 = clean[offset + 3];
                  byte first = decodeTable[clean[offset]];
                  byte second = decodeTable[clean[offset + 1]];
                  if (char3 == 61 || char4 == 61) {
                     if (char3 == 61) {
                        // Takes six bits from the first symbol and the top two bits of the second:
                        // values 19 and 22 give 76 | 1 = 77.
                        result[out] = (byte) (first << 2 | second >> 4);
                     } else if (char4 == 61) {
                        third = decodeTable[char3];
                        result[out] = (byte) (first << 2 | second >> 4);
                        result[out + 1] = (byte) ((second & 0xF) << 4 | third >> 2 & 0xF);
                     }
                  } else {
                     third = decodeTable[char3];
                     fourth = decodeTable[char4];
                     result[out] = (byte) (first << 2 | second >> 4);
                     result[out + 1] = (byte) ((second & 0xF) << 4 | third >> 2 & 0xF);
                     // Joins the low two bits of the third symbol with all six bits of the fourth;
                     // the cast drops the higher bits.
                     result[out + 2] = (byte) (third << 6 | fourth);
                  }

                  out += 3;
               }

               return result;
            }

            // Input made only of '=' decodes to an empty array.
            if (--length == 0) {
               return new byte[0];
            }
         }
      }
   }
}
