/*
 * Callbacks for received worker tasks, received data objects and the number of uploaded roasts.
 */
package org.pelviria.roastingintelligence.listener;

import com.pelviria.roastingintelligence.Data;

import java.util.Collection;

import org.pelviria.roastingintelligence.model.WorkerTask;

public interface CsarDataListener
{
    void tasksReceived(Collection<WorkerTask> workerTasks);

    void dataReceived(Data data);

    public void roastsUploaded(int count);
}
