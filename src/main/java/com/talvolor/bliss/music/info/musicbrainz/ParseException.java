/*
 * Checked exception for parse failures, carrying a message and cause.
 */
package com.talvolor.bliss.music.info.musicbrainz;

public class ParseException extends Exception
{
   public ParseException(String msg, Exception cause)
   {
      super(msg, cause);
   }
}
