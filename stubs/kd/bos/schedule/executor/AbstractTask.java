// Stand-in for the platform's scheduled-task base class: feedback goes to stdout, one line per call.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        System.out.println("progress " + progress + " " + desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        System.out.println("customdata " + data);
    }

    public boolean isStop() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }
}
