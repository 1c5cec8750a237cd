/*
 * A fixed-capacity character buffer that returns its contents as a String; characters appended
 * past capacity are silently dropped.
 */
package util.text2;

public class CharBuffer {
    private int size;
    private char[] chars;
    public CharBuffer(int cap){
        chars = new char[cap];
    }
    public void append(char c){
        if(size<chars.length){
            chars[size++]=c;
        }
    }
    public void reset(){
        size=0;
    }

    public int getSize() {
        return size;
    }
    @Override
    public String toString(){
        return new String(chars,0,size);
    }
}
