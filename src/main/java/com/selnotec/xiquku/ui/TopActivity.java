package com.selnotec.xiquku.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the start screen (FirstActivity): a plain AppCompatActivity that does not bind the
 * player.
 */
public class TopActivity extends AppCompatActivity {
}
