/*
 * Wraps one BitmapDrawable as a drawable action. Applying it hands that bitmap to a
 * DrawableCallback, resolving it returns the same bitmap, and its label is a constant fixed at
 * class load.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapDrawableAction extends DrawableBase
{
    private BitmapDrawable drawable;
    private static final String LABEL;

    static
    {
        // Decoded once when the class loads, so every instance returns the same interned label.
        LABEL = decode("");
    }

    // strings are stored XOR-encoded with a five-character key
    private static String decode(String value)
    {
        // Each character is XORed with the key value picked by its index modulo 5, cycling through
        // five values.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    public BitmapDrawableAction(final DrawableInsets drawableInsets, final BitmapDrawable drawable) 
    {
        super(drawableInsets);
        this.drawable = drawable;
    }
    
    public BitmapDrawable getDrawable()
    {
        return drawable;
    }
    
    @Override
    public void apply(final DrawableCallback drawableCallback) 
    {
        drawableCallback.setDrawable(drawable);
    }
    
    @Override
    public Drawable resolveDrawable(final DrawableBase drawableBase) 
    {
        // The argument is ignored; the wrapped bitmap is returned whatever base is passed.
        return this.drawable;
    }
    
    @Override
    public String getLabel() 
    {
        return LABEL;
    }
}
