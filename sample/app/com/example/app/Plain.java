/*
 * A class with no hooked supertype, so no directive matches it.
 */
package com.example.app;

public class Plain {
    public String hello() {
        return "hello";
    }
}
