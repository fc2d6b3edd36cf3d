package com.lorreVio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are all gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean done);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean done = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted
            if (!file.delete() && file.exists()) done = false;
        }
        return done;
    }

    @Override
    protected void onPostExecute(Boolean done)
    {
        if (callback != null) callback.onResult(done);
    }
}
