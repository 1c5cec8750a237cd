/*
 * Provides a log hook whose empty body makes every call do nothing.
 */
package util.text2;

public class Debug {

    public static void log(String text){
    }
    
}
