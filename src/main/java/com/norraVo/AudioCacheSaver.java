package com.norraVo;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: to be written for real. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }
    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException(); }
}
