package com.norraVo;

/** What owns the active audio cache and runs its downloads: AudioCacheService. */
interface AudioCacheController {
}
