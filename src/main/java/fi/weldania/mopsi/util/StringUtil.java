package fi.weldania.mopsi.util;

import fi.weldania.mopsi.coordinates.BasicCoordinates;
import fi.weldania.mopsi.coordinates.PositionPacket;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * A collection of static methods for string handling.
 * 
 */
public class StringUtil {

    /**
     * Private constructor as a non-instantiable utility class.
     */
    private StringUtil() {
    }

    /**
     * For given String, split at given parts and add the original string (i.e.
     * strings splitted) into new Vector.
     * 
     * @param original String to split
     * @param separator The separator character
     * @return The Vector of parts, or null if there are none
     */
    public static Vector splitToVector(String original, char separator) {
        String[] tmp = split(original, separator);
        Vector vtmp = new Vector();
        if (tmp.length > 0) {
            for (int i = 0; i < tmp.length; i++) {
                vtmp.addElement(tmp[i]);
            }
            return vtmp;
        } else {
            return null;
        }
    }

    /**
     * For given String, split at given parts and add the original string (i.e.
     * strings splitted) into new Vector.
     * 
     * @param original String to split
     * @param separator The separator character
     * @return The String-array
     */
    public static String[] split(String original, char separator) {
        return split(original, String.valueOf(separator));
    }

    /**
     * For given String, split at given parts and add the original string (i.e.
     * strings splitted) into new Vector.
     * 
     * @param original String to split
     * @param separator The separator character
     * @return The String-array
     */
    public static String[] split(String original, String separator) {

        // The divided parts stored here
        Vector nodes = new Vector();

        // Acts as FIFO pointer to the string
        String toProcess = original;

        // Initialize
        int index = toProcess.indexOf(separator);

        // for all separators
        while (index >= 0) {

            // Add the string before separator
            // to the vector
            nodes.addElement(
                    toProcess.substring(0, index));

            // Process the rest of the string
            toProcess = toProcess.substring(index
                    + separator.length());

            // Update the index for next round
            index = toProcess.indexOf(separator);
        }

        // Add the last part
        nodes.addElement(toProcess);

        // Convert into String array
        String result[] = new String[nodes.size()];
        // nodes always holds one more part than there are separators, so the result is never
        // empty. For example, "a,,b," gives a, empty, b, empty. The separator must be non-empty,
        // since an empty one matches at index 0 on every round.
        if (nodes.size() > 0) {
            for (int loop = 0; loop < nodes.size(); loop++) {
                result[loop] = (String) nodes.elementAt(loop);
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Return string value of a double with the given number of decimals.
     * 
     * @param value The double value
     * @param decimalCount The number of decimals printed
     * @return The String which contains the double
     */
    public static String valueOf(double value, int decimalCount) {

        long decimals; // The decimals only
        String valueString; // The string to attach

        // Without decimals the cast truncates toward zero. With decimals the sign is added
        // separately so values between -1 and 0 still print "-". Example: -0.25 with 2 decimals
        // gives "-0.25".
        int integerValue = (int) value; // Integer part

        if (decimalCount == 0) {
            return "" + integerValue;
        }
        // Add the decimals, rounded to the last one printed; a carry such as 0.99999 to 1.0000
        // goes to the integer part. Example: 62.6012 with 6 decimals gives 62.601200.
        long scale = (long) MathUtil.pow(10.0, decimalCount);
        long scaled = MathUtil.round(Math.abs(value) * scale);
        decimals = scaled % scale;
        valueString = String.valueOf(decimals);

        // Add enough zeros to keep pattern
        while (valueString.length() < decimalCount) {
            valueString = "0" + valueString; // No meaning to do otherwise
        }

        // Return the value
        return ((value < 0) ? "-" : "") + String.valueOf(scaled / scale) + "." + valueString;
    }

    /**
     * Return string value of a int.
     * 
     * @param value The value
     * @param digitCount the number of digits printed allways. May cause some
     *            "leading zeroes".
     * @return The String
     */
    public static String valueOf(int value, int digitCount) {

        // The do-while counts 0 as one digit. Example: (7, 3) gives "007". A digitCount below the
        // real digit count adds no zeros and cuts nothing.
        int digits = 0; // The number of digits ( separate routine? )
        int tempValue = value;
        String returnString = "";

        // Calculate the digit count
        do {
            tempValue /= 10;
            digits++;
        } while (tempValue != 0);

        // Check how many digits are unsigned
        digits = digitCount - digits;
        for (int i = 0; i < digits; i++) {
            returnString += "0";
        }

        // Then add the actual values
        returnString += value;

        return returnString;
    }

    /**
     * Return string value of a double. This is a special variant of valueOf
     * method which takes also cardinal directions into account.
     * 
     * @param value The coordinate value
     * @param decimalCount Number of decimals to be shown
     * @param isLatitude Is the coordinated a Latitude -value
     * @return The String which contains the double
     */
    public static String valueOfCoordinate(
            double value, int decimalCount, boolean isLatitude) {
        // Zero counts as north or east.
        String card = "";
        if (isLatitude) {
            // North or south
            card = "N ";
            if (value < 0) {
                card = "S ";
            }
        } else {
            card = "E "; // East or west
            if (value < 0) {
                card = "W ";
            }
        }
        // The letter gives the side, so the number is shown without its sign.
        return card
                + valueOf(Math.abs(value), decimalCount);
    }

    /**
     * Performs search&replace for selected string.
     * 
     * @param text
     *            The original (full) string containing search patters
     * @param searchString
     *            The pattern to search
     * @param replacementString
     *            The string to be inserted to replace search pattern
     **/
    public static String replaceAll(String text, String searchString,
            String replacementString) {
        // Matches are replaced left to right without overlap, and the inserted text is not
        // searched again. Replacing "a" with "aa" in "aa" gives "aaaa". searchString must be
        // non-empty.
        StringBuffer sBuffer = new StringBuffer();
        int pos = 0;
        // Intercept the searchString with a while-loop
        while ((pos = text.indexOf(searchString)) != -1) {
            // Add chars before the found substring to buffer
            sBuffer.append(text.substring(0, pos)
                    + replacementString);
            // Text becomes the String after the found substring
            text = text.substring(pos + searchString.length());
        }
        // Add the remaining text to buffer
        sBuffer.append(text);
        // And return a String from the buffer
        return sBuffer.toString();
    }

    /**
     * Minutes and hours are shown as whole units and two digits of the next smaller unit.
     * Examples: 90 gives "1:30 min" and 3600 gives "1:00 h".
     */
    public static String formatTime(int seconds) {
        if (seconds < 60) { // second
            return "" + seconds + " s";
        } else if (seconds < 3600) {
            return "" + doubleToStringTime(seconds / 60.0) + " min"; // minutes
        } else {
            return "" + doubleToStringTime(seconds / 3600.0) + " h"; // hours
        }
    }

    public static String formatDistance(double meters) {
        String retval = "";
        if (meters < 1000) {
            return doubleToString(meters) + " m";
        } else {
            return doubleToString(meters / 1000.0) + " km";
        }
    }

    public static String formatSpeed(double kilometersPerHour) {
        return doubleToString(kilometersPerHour) + " km/h";
    }
    // ms at end is a little bit misleading, should be m/s to avoid confusion

    public static String formatSpeedMs(double metersPerSecond) {
        // 1 m/s equals 3.6 km/h.
        double kilometersPerHour = metersPerSecond * 3.6;
        return formatSpeed(kilometersPerHour);
    }

    /**
     * Values above 100 round to whole numbers, and the rest keep one decimal: 12.34 gives 12.3.
     * Exactly 100 takes the one-decimal branch. For example, 1500 m becomes 1.5 km.
     */
    private static String doubleToString(double d) {
        if (d > 100) {
            return String.valueOf(round(d));
        } else {
            return String.valueOf((double) round(d * 10) / 10);
        }

    }

    /**
     * Rounds half up, so 2.5 gives 3 and -2.5 gives -2.
     */
    private static int round(double d) {
        int res = (int) Math.floor(d + 0.5);
        return res;
    }

    /**
     * Values from 0 to 9 get a leading zero, so 5 gives "05" and the field stays two characters
     * wide.
     */
    private static String roundToTwoDigits(double d) {
        String res = String.valueOf(Math.floor(d + 0.5));

        int posOfDec = res.indexOf('.');

        String resInteger;
        if (posOfDec > 0) {
            resInteger = res.substring(0, posOfDec);
        } else {
            resInteger = res;
        }

        if (resInteger.length() < 2) {
            return "0" + resInteger;
        } else if (resInteger.length() > 2) {
            return roundToTwoDigits(Integer.parseInt(resInteger)
                    / (10 * resInteger.length() - 2));
        } else {
            return resInteger;
        }
    }

    private static String doubleToStringTime(double minutesOrHours) {
        // The fractional part is turned into the next smaller unit. Example: 2.25 gives "2:15".
        int integerValue = round(Math.floor(minutesOrHours));
        double decimalPlaces = minutesOrHours - integerValue;
        double decimalPlacesTime = decimalPlaces * 60;
        return "" + integerValue + ":"
                + roundToTwoDigits(decimalPlacesTime);
    }

    /**
     * Shared by the formatting methods below, each of which sets the instant before reading
     * fields.
     */
    private static Calendar c = Calendar.getInstance();

    public static String getCurrentTimeString(boolean formatIn24hour) {
        c.setTime(new Date(System.currentTimeMillis()));
        int min = c.get(Calendar.MINUTE);

        if (formatIn24hour) {
            int hour = c.get(Calendar.HOUR_OF_DAY);
            String hourStr = hour < 10 ? "0" + hour : hour + "";
            String minStr = min < 10 ? "0" + min : min + "";

            return hourStr + ":" + minStr;
        } else {

            // HOUR runs from 0 to 11, so noon shows as "00:xx pm" and midnight as "00:xx am".
            int hour = c.get(Calendar.HOUR);
            boolean am = c.get(Calendar.AM_PM) == Calendar.AM;
            String hourStr = hour < 10 ? "0" + hour : hour + "";
            String minStr = min < 10 ? "0" + min : min + "";

            return hourStr + ":" + minStr + (am ? " am" : " pm");
        }
    }

    public static String getCurrentTimeString(boolean formatIn24hour,
        boolean formatDateAlso,
        long time) {

        String formatTime = "";

        c.setTime(new Date(time));
        // Setting the zone keeps the instant, so the fields read below are in the default zone.
        c.setTimeZone(TimeZone.getDefault());
        int min = c.get(Calendar.MINUTE);

        if (formatDateAlso) {
            // Calendar.MONTH is zero-based, hence the +1. Day and month are not zero-padded.
            formatTime += c.get(Calendar.DAY_OF_MONTH) + "."
                    + (c.get(Calendar.MONTH) + 1) + "."
                    + c.get(Calendar.YEAR)
                    + " ";
        }

        if (formatIn24hour) {
            int hour = c.get(Calendar.HOUR_OF_DAY);
            String hourStr = hour < 10 ? "0" + hour : hour + "";
            String minStr = min < 10 ? "0" + min : min + "";

            formatTime += hourStr + ":" + minStr;
        } else {

            int hour = c.get(Calendar.HOUR);
            boolean am = c.get(Calendar.AM_PM) == Calendar.AM;
            String hourStr = hour < 10 ? "0" + hour : hour + "";
            String minStr = min < 10 ? "0" + min : min + "";

            formatTime += hourStr + ":" + minStr + (am ? " am" : " pm");
        }
        return formatTime;
    }

    /**
     * Each byte becomes one char with no charset decoding. Only 0 to 127 map to ASCII, and
     * negative bytes sign-extend into U+FF80 to U+FFFF.
     */
    public static String byteArrayToString(byte[] array) {
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            byte b = array[i];
            str.append((char) b);
        }
        return str.toString();

    }

    public static boolean isStringEmpty(String str) {
        if (str == null) {
            return true;
        } else {
            return "".equals(str);
        }
    }

    /**
     * Greedy word wrap at single spaces. A word wider than width still gets a row of its own,
     * uncut. Consecutive spaces give empty tokens that each cost one space width. Empty text gives
     * an empty array.
     */
    public static String[] getTextRows(String text, Font font, int width)
    {
        char spaceChar = ' ';
        Vector rowsVector = new Vector();
        StringBuffer currentRowText = new StringBuffer();

        int prevIndex = 0;
        int currIndex = text.indexOf(spaceChar);

        if ( currIndex == -1 ) {
            currIndex = text.length();
        }

        int rowWidth = 0;
        int tokenWidth = 0;
        int whitespaceWidth = font.stringWidth( " " );

        String currentToken = null;

        while ( currIndex != -1 ) {
          currentToken = text.substring(prevIndex, currIndex);
          tokenWidth = font.stringWidth( currentToken );

          rowWidth += tokenWidth;
          
          // A joining space only counts when the row already has text.
          if ( currentRowText.length() > 0 ) {
            rowWidth += whitespaceWidth;
          }

          if ( currentRowText.length() > 0 && rowWidth > width ) {
            rowsVector.addElement( currentRowText.toString() );
            currentRowText.setLength( 0 );
            currentRowText.append( currentToken );
            // The token starts the new row, so the width restarts at the token alone.
            rowWidth = tokenWidth;
          } else {
            if ( currentRowText.length() > 0 ) {
              currentRowText.append( spaceChar );
            }
            currentRowText.append( currentToken );
          }

          // currIndex equals the length only for the last token, because -1 is always replaced.
          // This break is the real exit from the loop.
          if ( currIndex == text.length() ) {
              break;
          }

          prevIndex = currIndex + 1;
          currIndex = text.indexOf(spaceChar, prevIndex);

          if ( currIndex == -1 ) {
              currIndex = text.length();
          }
        }

        if ( currentRowText.length() > 0 ) {
          rowsVector.addElement( currentRowText.toString() );
        }

        String[] rowsArray = new String[ rowsVector.size() ];
        rowsVector.copyInto( rowsArray );

        return rowsArray;
    }

    /**
     * Splits at '\n' first and then wraps each line. Whitespace-only rows from lines ending in
     * '\n' are dropped, and a trailing '\n' adds no row.
     */
    public static String[] getTextRowsByNext( String text, Font font, int width )
    {
        int from = 0;
        int curPos = -1;

        Vector rowsVec = new Vector();
        
        while ( (curPos = text.indexOf( '\n', from )) != -1 ) {
            String rowText = text.substring( from, curPos );
            String[] rows = StringUtil.getTextRows( rowText, font, width );

            if ( rows != null ) {
                for (int i = 0; i < rows.length; i++) {
                    if ( rows[i].trim().length() > 0 ) {
                        rowsVec.addElement( rows[i] );
                    }
                }
            }

            from = curPos + 1;
        }

        if ( from < text.length() ) {
            String rowText = text.substring( from, text.length() );
            String[] rows = StringUtil.getTextRows( rowText, font, width );
            if ( rows != null ) {
                for (int i = 0; i < rows.length; i++) {
                    rowsVec.addElement( rows[i] );
                }
            }
        }
        
        // Make the result into an array.
        String[] textRows = new String[ rowsVec.size() ];
        rowsVec.copyInto( textRows );

        return textRows;
    }

    public static String formatDate(long timestamp)
    {
        
        c.setTime(new Date(timestamp));
        c.setTimeZone(TimeZone.getDefault());
        // Day and month are not zero-padded. MONTH is zero-based.
        String formatTime = c.get(Calendar.DAY_OF_MONTH) + "."
                + (c.get(Calendar.MONTH) + 1) + "."
                + c.get(Calendar.YEAR);

        return formatTime;
    }

    public static String arraytoString(String[] values)
    {
        String returnString = "";
        for (int i = 0; i < values.length; i++) {
            returnString += "[" + i + "] -> (" + values[i] + ") ";
        }
        return returnString;
    }

    public static int getDistanceTextColor(double distance)
    {
       int color = 0;
       if (distance > 5) {
                color = getColor(255,255,255);
           }
        if (distance < 5) {
                color = getColor(255, 255, 255);
           }
        if (distance < 0.999) {
                color = getColor(255, 255, 255);
           }
        if (distance < 0.5) {
                color = getColor(255, 255, 255);
           }
        if (distance < 0.1) {
                color = getColor(255, 255, 255);
           }
        if (distance < 0.02) {
                color = getColor(255, 255, 255);
           }

           return color;
    }

    /**
     * Later tests override earlier ones, so the smallest threshold the distance falls under
     * decides the color. Example: 0.05 gives (0, 180, 15).
     */
    public static int getDistanceBackColor(double distance)
    {
       int color = 0;
       if (distance > 5) {
                color = getColor(255,0,0);
           }
        if (distance < 5) {
                color = getColor(255, 128, 0);
           }
        if (distance < 0.999) {
                color = getColor(20, 128, 50);
           }
        if (distance < 0.5) {
                color = getColor(20, 128, 30);
           }
        if (distance < 0.1) {
                color = getColor(0, 180, 15);
           }
        if (distance < 0.02) {
                color = getColor(0, 255, 0);
           }

           return color;
    }

    public static int getColor(int red,int green, int blue)
    {
        // Packs the color as 0xRRGGBB: (255, 128, 0) gives 0xFF8000. Components above 255 spill
        // into the next channel.
        return red*256*256+green*256+blue;
    }

    public static double getAzimuthDegrees(BasicCoordinates base, BasicCoordinates target )
    {
        // Each leg measures the distance along one axis only, by holding the other coordinate at
        // the target's value.
        double latitude_distance = target.getDistanceFromPosition(base.getLatitude(), target.getLongitude());
        double longitude_distance = target.getDistanceFromPosition(target.getLatitude(),base.getLongitude());

        double dx = longitude_distance;
        double dy = latitude_distance;

        // Signs make dx point east and dy point north from base.
        if(target.getLongitude() < base.getLongitude()) dx *= -1;
        if(target.getLatitude()  < base.getLatitude()) dy *= -1;

        double azimuth = 0;
        // The result is clockwise from north: dx > 0 gives 0 to 180 degrees and dx < 0 gives 180
        // to 360. Due east is 90 and due west 270. Coincident points give 0.
        if(dx > 0)        
            azimuth = Math.PI/2 - MathUtil.atan(dy/dx);        
        else if(dx < 0)       
            azimuth = 3*Math.PI/2 - MathUtil.atan(dy/dx);
        else if( dy > 0)
            azimuth = 0;
        else if(dy < 0)
            azimuth = Math.PI;
        else
            azimuth = 0;
        azimuth = Math.toDegrees(azimuth);
        return azimuth;

    }
    public static String formatDirection(PositionPacket base,PositionPacket target)
    {
        String direction ="";
        double azimuth = getAzimuthDegrees(base,target);
        String[] cardinal = {"N","NE","E","SE","S","SW","W","NW"};
        // Adding 22.5 centers each 45-degree sector on its direction, and % 8 folds 337.5 to 360
        // back to N. Example: 100 degrees gives index 2, which is "E".
        int dir = (int)((azimuth + 22.5) / 45.0) % 8;
        direction += cardinal[dir];
        direction += " " +"(" + (int)azimuth;
        direction += (char)(176);
        direction += ")";
        return direction;
    }

    public static int getRelativeDistanceBackColor(PositionPacket currentPosition,PositionPacket nextTarget,PositionPacket visitedTarget)
    {
     double distanceToGoal = currentPosition.getDistanceFromPosition(nextTarget);
     double distanceBetweenGoals = nextTarget.getDistanceFromPosition(visitedTarget);
     return getRelativeDistanceBackColor(distanceToGoal ,distanceBetweenGoals);
    }

       public static int getRelativeDistanceBackColor( double distanceToGoal, double distanceBetweenGoals)
    {      
     // The remaining distance is taken as a fraction of the leg length.
     double percentage = distanceToGoal / distanceBetweenGoals;
     int red = 0; int green = 0;
     
     if(percentage > 1){
         // Beyond the leg there is no green and red fades: a ratio of 2 gives red 127.
         red = (int)(255 / percentage);
     }
     else{
     
         // Within the leg, red rises over the first half while green falls the whole way. Example:
         // 0.25 gives red 127 and green 191.
         if(percentage > 0.5)
             red = 255;
         else
             red = (int)(2 * percentage * 255);
     
         green = (int)(255 * (1-percentage));
     }

     // Very near the goal the color is pure green, whatever the ratio.
     if(distanceToGoal < 0.05)
     {
         red = 0;
         green = 255;
     }

     int color = getColor(red, green, 0);    
     

           return color;
    }

}
