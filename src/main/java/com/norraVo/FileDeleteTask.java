package com.norraVo;

import android.os.AsyncTask;

/** SKELETON */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onDeleteFinished(boolean success);
    }
    FileDeleteTask(FileDeleteCallback callback) { }
    @Override
    protected Boolean doInBackground(String... paths) { throw new UnsupportedOperationException(); }
}
