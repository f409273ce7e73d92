/*
 * A reply that carries a single id field.
 */
package com.tordezo.coolchat.http.entity;

public class Feedback {

    public int id;
}
