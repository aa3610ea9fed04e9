/*
 * Holds one text line of a subpanel with its colours and blink flag, and decodes a packed
 * attribute byte into them. setAttribute writes 3-bit colour codes into the foreground and
 * background fields, and getForeground and getBackground later turn those codes into packed ARGB
 * integers from java.awt.Color. The text, subpanel and line number are plain public fields set by
 * callers.
 */
package art.servers.pvvserver.types;

import java.awt.Color;

public class VmsLine {
    public int subpanel = 0;
    public int line = 0;
    /**
     * Holds a 3-bit colour code from the table in getForeground, after setAttribute's remapping,
     * not the raw attribute bits.
     */
    public int foreground = 0;
    public int background = 0;
    /**
     * setAttribute can only turn this on; an attribute with bit 6 clear leaves an earlier true
     * value in place.
     */
    public boolean blinking = false; 
    public String text = "";

    /**
     * Reads bit 6 as blink and bits 5..3 and 2..0 as the foreground and background codes; bit 7
     * and any higher bits are ignored. For example, 0b01011001 sets blinking, foreground 0b100
     * (yellow) and background 0b010 (green).
     */
    public void setAttribute(int attribute) {

        // if bit = 1 then it's true
        if ((attribute & 0b01000000) != 0) this.blinking = true;

        // Foreground, from bits 5..3
        if (((attribute & 0b00100000) != 0) && ((attribute & 0b00010000) != 0) && ((attribute & 0b00001000) != 0)) this.foreground = 0b111;
        // Exactly one of these eight tests matches, so foreground is always overwritten. The raw
        // bits are remapped rather than copied: raw 011 becomes 100, 010 becomes 001, 001 becomes
        // 010 and 100 becomes 011, while 000, 101, 110 and 111 keep their value.
        if (((attribute & 0b00100000) == 0) && ((attribute & 0b00010000) != 0) && ((attribute & 0b00001000) != 0)) this.foreground = 0b100;
        if (((attribute & 0b00100000) != 0) && ((attribute & 0b00010000) != 0) && ((attribute & 0b00001000) == 0)) this.foreground = 0b110;
        if (((attribute & 0b00100000) == 0) && ((attribute & 0b00010000) != 0) && ((attribute & 0b00001000) == 0)) this.foreground = 0b001;
        if (((attribute & 0b00100000) != 0) && ((attribute & 0b00010000) == 0) && ((attribute & 0b00001000) != 0)) this.foreground = 0b101;
        if (((attribute & 0b00100000) == 0) && ((attribute & 0b00010000) == 0) && ((attribute & 0b00001000) != 0)) this.foreground = 0b010;
        if (((attribute & 0b00100000) != 0) && ((attribute & 0b00010000) == 0) && ((attribute & 0b00001000) == 0)) this.foreground = 0b011;
        if (((attribute & 0b00100000) == 0) && ((attribute & 0b00010000) == 0) && ((attribute & 0b00001000) == 0)) this.foreground = 0b000;

        // Background, from bits 2..0
        if (((attribute & 0b00000100) != 0) && ((attribute & 0b00000010) != 0) && ((attribute & 0b00000001) != 0)) this.background = 0b111;
        // Uses the same remapping as the foreground, applied to bits 2..0.
        if (((attribute & 0b00000100) == 0) && ((attribute & 0b00000010) != 0) && ((attribute & 0b00000001) != 0)) this.background = 0b100;
        if (((attribute & 0b00000100) != 0) && ((attribute & 0b00000010) != 0) && ((attribute & 0b00000001) == 0)) this.background = 0b110;
        if (((attribute & 0b00000100) == 0) && ((attribute & 0b00000010) != 0) && ((attribute & 0b00000001) == 0)) this.background = 0b001;
        if (((attribute & 0b00000100) != 0) && ((attribute & 0b00000010) == 0) && ((attribute & 0b00000001) != 0)) this.background = 0b101;
        if (((attribute & 0b00000100) == 0) && ((attribute & 0b00000010) == 0) && ((attribute & 0b00000001) != 0)) this.background = 0b010;
        if (((attribute & 0b00000100) != 0) && ((attribute & 0b00000010) == 0) && ((attribute & 0b00000001) == 0)) this.background = 0b011;
        if (((attribute & 0b00000100) == 0) && ((attribute & 0b00000010) == 0) && ((attribute & 0b00000001) == 0)) this.background = 0b000;

    }
    /**
     * Returns an ARGB int with full alpha. A code outside 0..7, which can only come from writing
     * the public field directly, falls through to yellow.
     */
    public int getForeground(){
    // Foreground
    // 000: black
    // 001: red
    // 010: green
    // 011: blue
    // 100: yellow
    // 101: cyan
    // 110: magenta
    // 111: white
        switch(this.foreground)
        {
            // Basic colors
            case 0b000:
                return Color.BLACK.getRGB();
            case 0b001:
                return Color.RED.getRGB();
            case 0b010:
                return Color.GREEN.getRGB();
            case 0b011:
                return Color.BLUE.getRGB();
            case 0b100:
                return Color.YELLOW.getRGB();
            case 0b101:
                return Color.CYAN.getRGB();
            case 0b110:
                return Color.MAGENTA.getRGB();
            case 0b111:
                return Color.WHITE.getRGB();
        }
        // default
        return Color.YELLOW.getRGB();
    }
    /**
     * Uses the same code table as getForeground, but an out-of-range code falls back to black
     * instead of yellow.
     */
    public int getBackground(){
        // Background
        // 000: black
        // 001: red
        // 010: green
        // 011: blue
        // 100: yellow
        // 101: cyan
        // 110: magenta
        // 111: white
        switch(this.background)
        {
            // Basic colors
            case 0b000:
                return Color.black.getRGB();
            case 0b001:
                return Color.red.getRGB();
            case 0b010:
                return Color.green.getRGB();
            case 0b011:
                return Color.blue.getRGB();
            case 0b100:
                return Color.yellow.getRGB();
            case 0b101:
                return Color.cyan.getRGB();
            case 0b110:
                return Color.magenta.getRGB();
            case 0b111:
                return Color.white.getRGB();
        }
        // default
        return Color.black.getRGB();
    }
}
