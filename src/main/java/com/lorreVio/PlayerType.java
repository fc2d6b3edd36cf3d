package com.lorreVio;

/** Whether a remote track is played from the network or from the download cache. */
public enum PlayerType {
    STREAM, CACHE
}
