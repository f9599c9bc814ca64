/*
 * Runs each submitted task on its own newly created thread, with no pooling or queuing.
 */
package com.jalvadex.netframework.netio.tcp.support;

import java.util.concurrent.Executor;

public class NewThreadExecutor implements Executor {

    @Override
    public void execute(Runnable command) {
        new Thread(command).start();
    }

}
