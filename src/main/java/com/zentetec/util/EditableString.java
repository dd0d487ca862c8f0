/*
 * Mutable wrapper over a String whose editing methods replace text with a rebuilt string;
 * positions are a start index plus a length, not start and end.
 */
package com.zentetec.util;

public class EditableString {
    /**
     * Leaves text null, so every method throws NullPointerException until text is assigned.
     */
    public EditableString() {
    }

    public EditableString(String str) {
        text = str;
    }

    public String delete(int beginDot, int length) {
        String newStr = "";
        String leftStr = "";
        leftStr = text.substring(0, beginDot);
        newStr = leftStr + text.substring(beginDot + length);
        text = newStr;
        return text;
    }

    public int indexOf(String key) {
        return text.indexOf(key);
    }

    public String substring(int beginIndex, int length) {
        return text.substring(beginIndex, beginIndex + length);
    }

    public String cut(int beginDot, int length) {
        String newStr = "";
        String targetStr = "";
        String leftStr = "";
        // Like delete, but returns the removed part: with text "abcdef", cut(1, 2) returns "bc"
        // and leaves "adef".
        targetStr = text.substring(beginDot, beginDot + length);
        leftStr = text.substring(0, beginDot);
        newStr = leftStr + text.substring(beginDot + length);
        text = newStr;
        return targetStr;
    }

    /**
     * Inserts before insertpoint; an insertpoint equal to the text length appends.
     */
    public String insert(int insertpoint, String insertChar) {
        String targetStr = "";
        String behindStr = "";
        targetStr = text.substring(0, insertpoint);
        behindStr = text.substring(insertpoint);
        targetStr = targetStr + insertChar + behindStr;
        text = targetStr;
        return text;
    }

    public String text;
}
