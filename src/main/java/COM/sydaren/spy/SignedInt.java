/*
 * Reads one 1-, 2- or 4-byte signed value from a VirtualDbFile, where the top bit marks the last
 * entry of a list. That bit is cleared before the value is stored, and atend records whether it
 * was set.
 */
package COM.sydaren.spy;

import java.io.EOFException;
import java.io.IOException;

//**************************************************************************************
// Reads a value whose top bit marks the end of a list.
    final class SignedInt
//**************************************************************************************
    {   public int value ;
        public boolean atend ;

        /**
         * atend stays false unless the flag bit is set; e.g. a byte 0x85 gives atend true and
         * value 5.
         */
        public SignedInt( short sizeBytes, VirtualDbFile f )
                throws IOException, EOFException
        {   byte z0 ;
            short z1 ;
            switch (sizeBytes)
            {   case 1 : z0 = f.ReadByte() ;
                if ( z0 < 0 )
                {   atend = true ;
                    z0 = (byte)(z0&0x7F) ;
                }
                value = z0 ;
                return ;

                case 2: z1 = f.ReadWord() ;
                if ( z1 < 0 )
                {   atend = true ;
                    z1 = (short)(z1&0x7FFF) ;
                }
                value = z1 ;
                return ;

                case 4: int z = f.ReadDword() ;
                if ( z < 0 )
                {   atend = true ;
                    z = z&0x7FFFFFFF ;
                }
                value = z ;
                return ;

                // Any size other than 1, 2 or 4 throws before anything is read.
                default: throw new IOException("Bad SignedInt size: "+sizeBytes) ;
            }
        }
    }
