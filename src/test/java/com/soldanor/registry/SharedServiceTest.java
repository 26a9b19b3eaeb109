/*
 * Checks the per-class instances kept by SharedService and the dependencies a service declares on
 * other service classes through subscribe and subscribeListener. A listener receives its
 * dependency only once register is called, repeated getInstance calls return the same object, and
 * two services that depend on each other make register throw Environment and leave no instance
 * behind.
 */
package com.soldanor.registry;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soldanor.init.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SharedServiceTest {

    /**
     * One session shared by every test; configure runs before each test to install it together
     * with a logger.
     */
    private static final Session SESSION = new Session();

    public static class Dep extends SharedService {
        public Dep() throws Environment {
            super("dep");
        }
    }

    public static class User extends SharedService {
        Dep dep;

        public User() throws Environment {
            super("user");
            // The listener stores the Dep instance when it is delivered, which the first test
            // expects only after register.
            subscribeListener(Dep.class, d -> dep = d);
        }
    }

    public static class Ping extends SharedService {
        public Ping() throws Environment {
            super("ping");
            subscribe(Pong.class);
        }
    }

    public static class Pong extends SharedService {
        public Pong() throws Environment {
            super("pong");
            // Pong subscribes to Ping, which closes the cycle that detectsRecursiveCreation
            // expects register to reject.
            subscribe(Ping.class);
        }
    }

    @BeforeEach
    void configure() {
        SharedService.configure(SESSION, Logger.getLogger("test"));
    }

    @Test
    void buildsEachServiceOnceAndDeliversItsDependency() throws Environment {
        User user = SharedService.getInstance(User.class);
        assertNull(user.dep); // deferred until the service is registered
        SharedService.register(User.class, SESSION);
        assertSame(SharedService.getInstance(Dep.class), user.dep);
        // A second lookup returns the first instance rather than building a new one.
        assertSame(user, SharedService.getInstance(User.class));
        assertSame(SESSION, user.session);
    }

    @Test
    void detectsRecursiveCreation() {
        assertThrows(Environment.class, () -> SharedService.register(Ping.class, SESSION));
        // After the failed registration there is no Ping instance.
        assertNull(SharedService.getInstance(Ping.class));
    }
}
