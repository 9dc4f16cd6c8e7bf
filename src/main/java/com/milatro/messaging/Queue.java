/*
 * Plain data holder with public id and name fields.
 */
package com.milatro.messaging;

/**
 * A queue of agents in a chat profile.
 */
public class Queue {
    public String id;
    public String name;
}
