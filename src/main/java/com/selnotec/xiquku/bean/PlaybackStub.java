/*
 * A final class with no members, so it carries no state or behaviour.
 */
package com.selnotec.xiquku.bean;

public final class PlaybackStub {
}
