package com.norraVo;

/** SKELETON */
class TrackMetadata {
    String artist, album, year;
}
