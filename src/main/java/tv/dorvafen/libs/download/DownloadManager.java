/*
 * Starts a file download by storing the caller's settings, deleting any existing regular file at
 * the target path, packing the URL and paths into a DownloadRequest, cancelling the previous task
 * and executing a new FileDownloadTask. The single task field is shared by start, cancel and
 * isStopped.
 */
package tv.dorvafen.libs.download;

import android.content.Context;

import java.io.File;

import tv.dorvafen.libs.common.os.BackgroundTask;

public class DownloadManager {

    static final String TAG = DownloadManager.class.getSimpleName();
    private String savePath;
    private String filePath;
    private boolean resume;
    private Context mContext;
    public static class DownloadRequest {
        String filePath;
        String savePath;
        String url;
    }


    public  void start(Context context,String url, String filepath,String savePath, boolean resume){
        mContext = context;
        this.filePath = filepath;
        this.savePath = savePath;
        this.resume = resume;
        File mFile = new File(filepath);
        if(mFile.exists()&&mFile.isFile()){
            // Only a regular file is removed, so a directory at the same path stays in place.
            mFile.delete();
        }
        DownloadRequest request = new DownloadRequest();
        request.url = url;
        request.filePath = filepath;
        request.savePath = savePath;
        // The old task is stopped before the field is overwritten, so a running download is
        // interrupted rather than left running without a reference.
        cancel();
        task = new FileDownloadTask(this, this, mContext);
        task.request = request;
        task.execute();
    }


    abstract class DownloadTask extends BackgroundTask<Void, Void,Void> {
        Context mContext;
        DownloadRequest request;

        boolean complete;

        DownloadTask(Context mContext){
            this.mContext = mContext;
        }

        void setComplete(boolean completed){
            complete = completed;
        }

        boolean isComplete(){
            return complete;
        }
    }

    DownloadTask task;


    /**
     * A task that isStopped reports as stopped is not cancelled again, but the field is still
     * cleared, so isStopped returns true right after this call.
     */
    public synchronized void cancel(){
        if(!isStopped()){
            task.cancel(true /*interruptIfRunning*/);
        }
        task = null;
    }

    public boolean isStopped(){
        // A null task covers both the state before the first start and the state after cancel.
        if(task==null || task.isCancelled() || task.isComplete()){
            return true;
        }
        return false;
    }

}
