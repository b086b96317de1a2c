package com.taldetia.core;

import android.os.AsyncTask;

import com.taldetia.models.HttpResult;

import java.util.EventObject;

/**
 * Runs the background listener off the main thread and hands its result to the post-execute
 * listener on the main thread.
 */
public class HttpTaskService extends AsyncTask<Object, Void, HttpResult> {

    public interface DoInBackgroundListener {
        HttpResult doRunAction(EventObject eventObject);
    }

    public interface PostExecuteListener {
        void postExecuteAction(EventObject eventObject, HttpResult result);
    }

    private DoInBackgroundListener backgroundListener;
    private PostExecuteListener postExecuteListener;

    public void setBackgroundListener(DoInBackgroundListener backgroundListener) {
        this.backgroundListener = backgroundListener;
    }

    public void setPostExecuteListener(PostExecuteListener postExecuteListener) {
        this.postExecuteListener = postExecuteListener;
    }

    @Override
    protected HttpResult doInBackground(Object... params) {
        return backgroundListener.doRunAction(new EventObject(this));
    }

    @Override
    protected void onPostExecute(HttpResult result) {
        postExecuteListener.postExecuteAction(new EventObject(this), result);
    }
}
