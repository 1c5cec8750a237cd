/*
 * Static helpers for searching CharSequences, all of which treat null like empty.
 * containsAnyCharsFrom copies its second argument to a char array and defers to containsAnyChar,
 * while countOccurrences walks the text with String.indexOf.
 */
package util.text;

public final class CharSequenceUtils
{

    /**
     * Returns false when either side is null or empty. A high surrogate matches only when it is
     * the last search char or when the next char also matches in both. For example, searching "xb"
     * for {'a','b'} finds 'b' at index 1 and returns true.
     */
    public static boolean containsAnyChar(CharSequence value, char[] searchChars)
    {
        if (isNullOrEmpty(value) || isEmptyChars(searchChars))
        {
            return false;
        }
        int csLength = value.length();
        int searchLength = searchChars.length;
        int csLast = csLength - 1;
        int searchLast = searchLength - 1;
        for (int i = 0; i < csLength; i++)
        {
            char ch = value.charAt(i);
            for (int j = 0; j < searchLength; j++)
            {
                if (searchChars[j] == ch)
                {
                    if (!Character.isHighSurrogate(ch) || j == searchLast || (i < csLast && searchChars[j + 1] == value.charAt(i + 1)))
                    {

                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean containsAnyOf(CharSequence value, CharSequence[] valueArray)
    {
        // Both null counts as contained. Each element's own equals decides, so a String element
        // matches only another String, never a StringBuilder with the same text. Once the result
        // is true, the remaining elements are not compared.
        boolean isContains = (value == null && valueArray == null);
        if (valueArray != null)
        {
            for (int i = 0; i < valueArray.length; i++)
            {
                isContains = isContains || valueArray[i].equals(value);
            }
        }
        return isContains;
    }

    /**
     * Counts non-overlapping matches by jumping past each one: "aaaa" with "aa" matches at 0 and
     * 2, then the search from 4 fails, giving 2.
     */
    public static int countOccurrences(CharSequence value1, CharSequence value2)
    {
        if (isNullOrEmpty(value1) || isNullOrEmpty(value2))
        {
            return 0;
        }
        int count = 0;
        int thisStart = 0;
        while (true)
        {
            thisStart = indexOfFrom(value1, value2, thisStart);
            if (thisStart == -1)
            {
                return count;
            }
            count++;
            thisStart += value2.length();
        }
    }

    /**
     * Strings use their own toCharArray copy; other sequences are copied char by char.
     */
    private static char[] toCharArray(CharSequence seq)
    {
        if (seq instanceof String)
        {
            return ((String)seq).toCharArray();
        }
        else
        {
            int sz = seq.length();
            char[] array = new char[seq.length()];
            for (int i = 0; i < sz; i++)
            {
                array[i] = seq.charAt(i);
            }
            return array;
        }
    }

    private static int indexOfFrom(CharSequence thisStr, CharSequence otherStr, int fromIndex)
    {
        return thisStr.toString().indexOf(otherStr.toString(), fromIndex);
    }

    public static boolean isNullOrEmpty(CharSequence data)
    {
        return data == null || data.length() == 0;
    }

    /**
     * A null second argument gives false. An empty one reaches containsAnyChar, which also returns
     * false.
     */
    public static boolean containsAnyCharsFrom(CharSequence value, CharSequence compareCharSequence){
        if(compareCharSequence==null){
            return false;
        }
        return containsAnyChar(value,toCharArray(compareCharSequence));
    }

    private static boolean isEmptyChars(char[] array)
    {
        return array == null || array.length == 0;
    }
}
