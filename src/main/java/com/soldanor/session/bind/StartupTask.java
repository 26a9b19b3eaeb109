package com.soldanor.session.bind;

import com.soldanor.query.RequestLayer;

/** Run when the session layer starts: the session requests are claimed in the request layer. */
class StartupTask implements Runnable {

    @Override
    public void run() {
        RequestLayer.claim(SessionRequests.PREFIX, new SessionRequests());
    }
}
