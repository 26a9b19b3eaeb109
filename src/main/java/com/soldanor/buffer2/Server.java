package com.soldanor.buffer2;

import com.soldanor.init.Logger;

/**
 * The owner of a session engine's task queue; tasks that fail are logged to its logger.
 */
class Server {
    private final Logger logger;
    final TaskQueue tasks = new FairLockTaskQueue(this, null);

    Server(Logger logger) {
        this.logger = logger;
    }

    static Server getContext(Server server) {
        return server;
    }

    Logger getLogger() {
        return this.logger;
    }
}
