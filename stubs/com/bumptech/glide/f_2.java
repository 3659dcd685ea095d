// Stand-in for Glide's builder: field g is the decode format that Glide's bitmaps use.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
