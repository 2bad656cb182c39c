/*
 * Static drawing helpers shared by the screens: loading single images, slicing a horizontal strip
 * into equal frames, drawing a zero-padded number from digit images, plus shared fonts and a
 * time-seeded random generator. Load failures are printed or swallowed, leaving nulls rather than
 * throwing.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageUtils
{

    public static Image loadImage(String imagename)
    {
        Image temp = null;
        try
        {
            temp = Image.createImage(imagename);
        } catch(IOException e){
            System.out.println(imagename+" not found!");
        }
        return temp;
    }

    /**
     * Frame i is cut from a horizontal strip by drawing the whole strip at x = -width*i into a
     * frame-sized image, e.g. width 16 draws frame 2 at x = -32. If the file fails to load, every
     * entry stays null.
     */
    public static Image[] loadImageFrames(String imagename, int width, int height, int frames)
    {
        Image images[] = new Image[frames];
        try
        {
            Image temp = Image.createImage(imagename);
            for(int i = 0; i < frames; i++)
            {
                // A fill colour of 0 gives a fully transparent image, so only the strip's pixels
                // show.
                images[i] = DirectUtils.createImage(width, height, 0);
                images[i].getGraphics().drawImage(temp, -width * i, 0, Graphics.TOP | Graphics.LEFT);
            }

        } catch(IOException ioexception) { }
        return images;
    }

    /**
     * Draws exactly digitCount digits right to left, zero-padded and clamped to 10^digitCount - 1.
     * The index (digit + 9) % 10 means digits[0] is "1" and digits[9] is "0": 42 with three digits
     * draws "0", "4", "2" from digits[9], digits[3], digits[1], with a 1-pixel gap between glyphs.
     */
    public static void drawDigits(int num, int x, int y, Image digits[], Graphics g, int digitCount)
    {
        int width = digits[0].getWidth() + 1;
        int limit = 10;
        for(int i = 1; i < digitCount; i++)
            limit *= 10;

        if(num > limit - 1)
            num = limit - 1;
        for(int j = 1; j <= digitCount; j++)
        {
            int digit = num % 10;
            num /= 10;
            g.drawImage(digits[(digit + 9) % 10], x + width * (digitCount - j), y, Graphics.TOP | Graphics.LEFT);
        }

    }

    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Random random = new Random(System.currentTimeMillis());

}
