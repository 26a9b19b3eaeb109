package com.soldanor.net;

import java.io.File;

/**
 * Starts the parts that lie behind the licence check, for tries and tests of them:
 * {@code java ... com.soldanor.net.TestLauncher [conf/server.conf]}. It lives among the tests
 * and is never part of the server.
 */
public class TestLauncher {

    public static ServerCore launch(File configFile) throws Exception {
        ServerCore core = new ServerCore(configFile);
        core.startParts();
        return core;
    }

    public static void main(String[] args) throws Exception {
        ServerCore core = launch(new File(args.length > 0 ? args[0] : "conf/server.conf"));
        Runtime.getRuntime().addShutdownHook(new Thread(core::stop, "shutdown"));
        core.awaitStop();
    }
}
