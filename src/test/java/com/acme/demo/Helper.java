package com.acme.demo;

/**
 * A class the test PARs carry in a jar under lib/.
 */
public class Helper {

    public String greet(String greeting, String who) {
        return greeting + " " + who;
    }
}
