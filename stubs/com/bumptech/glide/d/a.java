package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/** Stand-in for Glide's module interface, under its obfuscated name: it sets options on the builder. */
public interface a {

    void a(f_2 builder);
}
