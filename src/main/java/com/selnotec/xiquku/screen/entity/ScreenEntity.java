package com.selnotec.xiquku.screen.entity;

/**
 * The outcome of one cast action, handed to ScreenCallback; callers only pass it on.
 */
public class ScreenEntity {
}
