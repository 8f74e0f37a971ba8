package com.dalvitix.dev10.englishaudiobiblecev;

/** How remote tracks are played: streamed, or downloaded to the cache first. */
public enum PlayerType { STREAM, DOWNLOAD }
