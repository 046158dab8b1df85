/*
 * Batches messages posted from any thread and hands them to a Task on a single background thread,
 * at most about once per interval. post adds to a pending queue and schedules one shared runnable.
 * Each run drains that queue, passes the batch and a resend queue to the handler, and reschedules
 * itself while either queue holds entries. The handler fills the resend queue, and after a
 * successful run with no new messages the head of the resend queue is removed. start, stop and
 * setInterval change volatile state that every later run reads.
 */
package com.dorsarix.myrt.android;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class IntervalExecutor<T> {
    
    /**
     * One worker thread, so runs never overlap; the runs waiting in it are what isScheduled
     * counts.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    
    private Runnable mTask;
    
    /**
     * Messages posted since the last run; drained whole under the instance lock.
     */
    private ConcurrentLinkedQueue<T> mQueue;
    /**
     * Handed to the handler by reference; this class only polls it, after a successful run with an
     * empty batch.
     */
    private ConcurrentLinkedQueue<T> mQueueSend;
    
    private volatile long mInterval;
    /**
     * Starts at 0, so the first scheduleTask finds the interval long past and runs at once.
     */
    private volatile long mLastExecutionDate;
    
    private volatile boolean mExecutable;
    
    // ------------------------------------------------------------------------
    
    public IntervalExecutor(final Task<T> task){
        mQueue = new ConcurrentLinkedQueue<T>();
        mExecutor = new ScheduledThreadPoolExecutor(1);
        mInterval = 5000;
        mLastExecutionDate = 0;
        mExecutable = true;
        mQueueSend = new ConcurrentLinkedQueue<T>();
        
        mTask = new Runnable(){
            public void run() {
                // stop only clears this flag; a run already queued still fires but returns here,
                // leaving both queues untouched and scheduling nothing.
                if(!mExecutable){
                    return;
                }
                
                // Make a list of messages to be handled at once.
                List<T> messages = new ArrayList<T>();
                // Same lock as post, so a message offered during the drain lands either in this
                // batch or in a run that post schedules.
                synchronized(IntervalExecutor.this){
                    T message;
                    while((message = mQueue.poll()) != null){
                        messages.add(message);
                    }
                }
                
                // Handle the messages.
                if(!messages.isEmpty() || !mQueueSend.isEmpty()){
                    // An empty batch means the handler worked on the resend head, so success drops
                    // that entry and failure keeps it for the next run.
                    if(task.handleMessages(messages, mQueueSend) && messages.isEmpty()){
                        synchronized(IntervalExecutor.this){
                            mQueueSend.poll();
                        }
                    }
                    // Recorded only when something was handled, so an idle wakeup doesn't delay
                    // the next post.
                    mLastExecutionDate = System.currentTimeMillis();
                }
                
                // Dispatch the next scheduled task.
                synchronized(IntervalExecutor.this){
                    // Reschedules with the full interval while work remains; the isScheduled check
                    // avoids a second pending run when post already queued one.
                    if((!mQueue.isEmpty() || !mQueueSend.isEmpty()) && mExecutable && !isScheduled()){
                        mExecutor.schedule(mTask, mInterval, TimeUnit.MILLISECONDS);
                    }
                }
            }
        };
    }
    
    /**
     * Post the message to the queue.
     */
    public synchronized void post(T message){
        mQueue.offer(message);
        
        // Skips scheduling when a run is already waiting in the executor, since that run will
        // drain this message too.
        if(mExecutable && !isScheduled()){
            scheduleTask();
        }
    }
    
    /**
     * Dispatch messages synchronously.
     * This method blocks until all tasks are finished the specified amount of time.
     * 
     * @param timeout     Time in milliseconds.
     * @return            'true' if the task correctly finished within the timeout.
     *                    'false' if not or an error occurred.
     */
    public boolean dispatch(long timeout){
        // Runs the task out of turn on the worker thread; it waits behind a run executing now, and
        // a delayed run stays scheduled.
        Future<?> future = mExecutor.submit(mTask);
      
        try {
            // A timeout returns false but does not cancel the submitted run.
            future.get(timeout, TimeUnit.MILLISECONDS);
            return true;
        }
        catch(InterruptedException e){
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
        catch(ExecutionException e){
            return false;
        }
        catch(TimeoutException e){
            return false;
        }
    }

    /**
     * Dispatch the next task. 
     * If the interval time has passed since last execution, 
     * the task will be executed right away.
     * Otherwise it will be scheduled to execute 
     * the remaining time before the interval time.
     * While a task is working, the next one waits the whole interval.
     */
    private void scheduleTask(){
        // Example: interval 5000, last run at 10000, now 12000 gives 3000 ms; at now 16000 the
        // value is -1000 and the task runs at once.
        long timeToNext = mLastExecutionDate + mInterval - System.currentTimeMillis();
        if(isRunning()){
            // A busy worker makes the next run wait a full interval instead of the remainder.
            timeToNext = mInterval;
        }
        
        if(timeToNext > 0){
            // If it's too early to execute next task, schedule it to execute after waiting.
            mExecutor.schedule(mTask, timeToNext, TimeUnit.MILLISECONDS);
        }
        else{
            // If the interval time has passed since last execution, execute immediately.
            mExecutor.execute(mTask);
        }
    }
    
    /**
     * Return 'true' if the task is working.
     */
    public boolean isRunning(){
        if(mExecutor.getActiveCount() > 0){
            return true;
        }
        else{
            return false;
        }
    }
    
    /**
     * Return 'true' if the next task is scheduled.
     */
    public boolean isScheduled(){
        // Counts delayed and immediately submitted runs alike, since both wait in the executor's
        // work queue.
        if(mExecutor.getQueue().size() > 0){
            return true;
        }
        else{
            return false;
        }
    }
    
    /**
     * Enable dispatching messages to handle.
     */
    public synchronized void start(){
        mExecutable = true;
        // Restarting after stop resumes pending messages without waiting for a new post.
        if(!isScheduled()){
            scheduleTask();
        }
    }
    
    /**
     * Forbid dispatching messages to handle.
     */
    public void stop(){
        mExecutable = false;
    }
    
    /**
     * Destroy the manager.
     */
    public void destroy(){
        // After shutdown the executor rejects new tasks, so a later post or start throws
        // RejectedExecutionException from schedule or execute.
        mExecutor.shutdown();
    }
    
    /**
     * Configure the interval between messages dispatches.
     * Messages will be handled every 15 minutes when you specify "15 * 60 * 1000" ms.
     * 
     * @param interval  The interval time in milliseconds
     */
    public void setInterval(long interval){
        // Read at the next scheduling; a run already scheduled keeps its delay.
        mInterval = interval;
    }
    
    // ------------------------------------------------------------------------
    
    public interface Task<T> {
        
        /**
         * Handle the contents of messages posted.
         * @return Return 'true' if messages are successfully handled.
         */
        public boolean handleMessages(List<T> messages, ConcurrentLinkedQueue<T> queueSend);
    }
    
}
