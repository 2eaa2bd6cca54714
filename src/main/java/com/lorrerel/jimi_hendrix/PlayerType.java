/*
 * Player kinds; STREAM is the only value.
 */
package com.lorrerel.jimi_hendrix;

enum PlayerType
{
    STREAM
}
