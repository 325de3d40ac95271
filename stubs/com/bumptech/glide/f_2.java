package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/** Stand-in for Glide's builder, under its obfuscated name: {@code g} is its decode format. */
public class f_2 {

    public DecodeFormat g;
}
