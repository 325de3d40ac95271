package com.squareup.a;

/** Stand-in for an obfuscated Square helper class: only its one static instance is used. */
public class a {

    public static final a a = new a();
}
