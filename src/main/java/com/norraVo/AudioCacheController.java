package com.norraVo;

/** SKELETON */
interface AudioCacheController {
}
