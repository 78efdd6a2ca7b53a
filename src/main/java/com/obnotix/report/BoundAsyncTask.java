/*
 * Wraps an AsyncTask so its result reaches a detachable connection object. onPostExecute hands the
 * result to deliverResult when a connection is attached, and otherwise keeps it until
 * setConnection attaches one. Swapping connections means passing null first, because setConnection
 * refuses to replace one non-null connection with another.
 */
package com.obnotix.report;

import android.os.AsyncTask;

public abstract class BoundAsyncTask<Connect,Params,Progress,Result> extends AsyncTask<Params,Progress,Result> {
    private Result result;
    protected volatile Connect connection;
    private volatile boolean resultDelivered = false;

    public BoundAsyncTask(Connect connection) {
        setConnection(connection);
    }

    protected abstract void deliverResult(Result result);

    public void setConnection(Connect connection){
        if(this.connection!=null && connection!=null)
            throw new IllegalStateException();
        this.connection = connection;
        if(this.connection!=null){
            // A task that is still running replays onPreExecute for the newly attached connection.
            // A finished task whose result is undelivered delivers it once and then drops the
            // stored reference.
            if(getStatus()== Status.RUNNING){
                onPreExecute();
            } else if(getStatus()==Status.FINISHED && !resultDelivered){
                resultDelivered = true;
                deliverResult(result);
                result = null;
            }
        }
    }

    public boolean isResultDelivered() {
        return resultDelivered;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if(connection!=null) {
            this.resultDelivered = true;
            deliverResult(result);
        } else
            this.result = result;
    }
}
