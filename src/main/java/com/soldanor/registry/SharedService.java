/*
 * Keeps one lazily built instance for each SharedService subclass in a map of holders. Each holder
 * moves through the states empty, started, partial and complete under its own monitor. getInstance
 * builds through instantiate, whose constructor binds the object to its holder and, unless
 * register's own thread is building, opens a subscription list; the holder then stops at partial.
 * initialize, reached from register or subscribeListener, either builds and completes an instance
 * directly or takes charge of a partial holder and replays its queued subscriptions. configure
 * must precede first requests, and checkAllComplete switches the registry off and verifies each
 * holder.
 */
package com.soldanor.registry;

import com.soldanor.init.Logger;
import com.soldanor.init.Tracer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registry of lazily created services: each subclass of SharedService has at most one
 * instance, created on demand and shared by all its users. A service may subscribe to
 * other services while it is being constructed; those subscriptions are fulfilled once
 * the construction is over.
 */
public abstract class SharedService {

    /** Encrypted string table, filled by the static initializer. */
    private static final String[] encryptedStrings;

    /** Cache of the already decrypted strings. */
    private static final String[] decryptedStrings;

    /** Per-byte keys used by {@link #decrypt(int, int)}. */
    private static final int[] KEY_TABLE = {
        56, 28, 145, 192, 151, 115, 39, 137, 82, 129,
        118, 139, 10, 159, 184, 211, 7, 174, 227, 225,
        90, 11, 134, 161, 42, 183, 88, 50, 146, 84,
        239, 87, 251, 32, 255, 108, 206, 8, 91, 61,
        245, 9, 14, 223, 3, 100, 114, 132, 204, 230,
        171, 180, 170, 92, 116, 53, 167, 110, 104, 98,
        177, 124, 182, 169, 31, 125, 179, 48, 235, 67,
        64, 45, 242, 200, 85, 36, 133, 4, 140, 221,
        99, 79, 185, 59, 120, 101, 219, 68, 166, 175,
        252, 163, 181, 203, 165, 123, 81, 209, 128, 23,
        244, 106, 43, 62, 21, 220, 121, 70, 95, 119,
        16, 37, 63, 160, 122, 130, 231, 22, 112, 49,
        1, 240, 229, 226, 13, 57, 25, 75, 103, 144,
        73, 135, 72, 216, 238, 198, 178, 58, 44, 188,
        236, 149, 33, 191, 105, 38, 228, 47, 156, 6,
        52, 233, 162, 76, 2, 41, 253, 107, 111, 190,
        247, 243, 224, 241, 94, 136, 150, 74, 138, 71,
        51, 35, 80, 142, 164, 26, 246, 65, 215, 205,
        96, 113, 248, 212, 176, 234, 217, 60, 24, 27,
        153, 208, 157, 147, 148, 218, 97, 237, 222, 155,
        109, 202, 17, 210, 172, 168, 152, 126, 197, 102,
        250, 117, 20, 89, 199, 5, 54, 131, 29, 201,
        55, 143, 207, 127, 213, 19, 154, 214, 158, 34,
        187, 40, 254, 15, 195, 194, 46, 232, 78, 173,
        86, 77, 196, 93, 189, 18, 12, 193, 66, 83,
        30, 141, 186, 249, 69, 0
    };

    /** Position-dependent masks used while unpacking the string table. */
    private static final int[] SEGMENT_MASKS = {58, 43, 102, 3, 27, 62, 16};

    /** Holders of the service instances, by service class; guards itself. */
    private static final HashMap<Class<?>, InstanceHolder> instances;

    /** Session used for services created through {@link #getInstance(Class)}. */
    private static Session defaultSession;

    /**
     * Logger for registry-level errors and warnings; configure sets it and checkAllComplete clears
     * it.
     */
    private static Logger logger;

    /**
     * Gate for new holders: while false, register throws and getInstance stores a null marker
     * instead of a holder.
     */
    private static boolean configured;

    /**
     * Receives the progress messages of every lookup and build step; it is created once, from
     * three table strings.
     */
    private static final Tracer tracer;

    static {
        // The table has 87 slots; the two chunks fill it in order, and the second starts at the
        // count returned by the first.
        String[] strings = new String[87];
        int count = 0;
        // Each chunk supplies the length of its first segment and a key; later segment lengths are
        // read from the data itself, as decodeChunk shows.
        count = decodeChunk("", '#', 56, strings, count);
        decodeChunk("", '"', 114, strings, count);
        encryptedStrings = strings;
        // Decrypted copies live here, indexed like encryptedStrings; decrypt writes a slot only
        // when it finds it null.
        decryptedStrings = new String[87];
        java.util.Arrays.fill(decryptedStrings, "");
        instances = new HashMap<>();
        configured = false;
        // This comes last because decrypt reads both string arrays, which must already be
        // assigned.
        tracer = Tracer.create(decrypt(-2788, -6250), decrypt(-2704, -2220), decrypt(-2790, 30000));
    }

    /** Logger of this service. */
    protected final Logger config;

    /** Session the holder of this service was created with. */
    protected final Session session;

    /** The holder of this instance. */
    private final InstanceHolder holder;

    /**
     * Sets the session and the logger to be used by the registry and enables it.
     */
    public static void configure(Session session, Logger logger) {
        defaultSession = session;
        SharedService.logger = logger;
        // The flag is set last, so it is raised only after the session and logger are in place.
        configured = true;
    }

    /**
     * Disables the registry and checks that every registered service has completed.
     */
    public static void checkAllComplete() throws Environment {
        // From here on, a new getInstance request stores a null marker and register refuses, so no
        // real holder can appear while the map is checked.
        defaultSession = null;
        logger = null;
        configured = false;
        // Holding the map lock for the whole walk keeps the key set stable; each holder is then
        // locked in turn to read its state.
        synchronized (instances) {
            for (Class serviceClass : instances.keySet()) {
                InstanceHolder holder = instances.get(serviceClass);
                // A null value is the marker that getInstance stores for a class requested while
                // unconfigured.
                if (holder == null) {
                    throw new Environment(decrypt(-2779, 14668) + serviceClass);
                }
                synchronized (holder) {
                    // Any state other than complete fails the check, including partial, where
                    // subscriptions are still pending.
                    if (holder.state != State.complete) {
                        throw new Environment(decrypt(-2700, -8254) + serviceClass);
                    }
                }
            }
        }
    }

    /**
     * Makes sure the service of the given class is created, together with the services
     * it subscribed to.
     * @throws Environment when the registry is not configured or the creation failed
     */
    public static <Type extends SharedService> void register(Class<Type> serviceClass, Session session) throws Environment {
        // Unlike getInstance, which stores a null marker, register only throws while the registry
        // is off and leaves the map untouched.
        if (!configured) {
            throw new Environment(decrypt(-2703, -11420));
        }
        // The fixed invoker string prefixes every trace line of this request chain;
        // subscribeListener extends it for nested requests.
        initialize(serviceClass, session, decrypt(-2793, -6930));
    }

    /**
     * Creates the service, or joins its creation, and then fulfils the subscriptions
     * collected while it was being constructed.
     */
    private static <Type extends SharedService> void initialize(Class<Type> serviceClass, Session session, String invoker) throws Environment {
        tracer.trace(invoker + decrypt(-2698, 30005) + serviceClass);
        InstanceHolder holder;
        boolean created;
        // Lookup and insertion are atomic under the map lock, so only one caller creates the
        // holder for a class. That caller records itself as owner so that later requests from the
        // same thread can be recognised.
        synchronized (instances) {
            if (instances.containsKey(serviceClass)) {
                holder = instances.get(serviceClass);
                created = false;
            } else {
                holder = new InstanceHolder(session);
                holder.owner = Thread.currentThread();
                holder.invoker = invoker;
                holder.checkInvariants();
                instances.put(serviceClass, holder);
                created = true;
            }
        }
        // On the creator path the instance is built directly. Because this thread is owner and
        // reentrancy is 0, the constructor leaves subscriptions null, so subscribeListener
        // initializes dependencies at once instead of queuing them.
        if (created) {
            boolean retry = false;
            Environment error = null;
            try {
                tracer.trace(invoker + decrypt(-2707, -2335) + serviceClass);
                instantiate(serviceClass);
            } catch (Environment e) {
                error = e;
                throw e;
            } catch (RetryException e) {
                // construction was already started: join it below
                retry = true;
            } catch (RuntimeException | Error e) {
                logger.error(decrypt(-2705, -11242), e);
                error = new Environment(decrypt(-2705, -11242));
                throw error;
            } finally {
                // This runs on every outcome so that waiters are always released. A failure is
                // stored as holder.error with no instance, and the holder goes straight from
                // started to complete.
                synchronized (holder) {
                    holder.checkInvariants();
                    assert holder.reentrancy == 0 : decrypt(-2784, -16357);
                    // A retry means another build on this thread already bound the holder. This
                    // frame leaves the state alone and falls through to the join logic below, with
                    // created still true.
                    if (retry) {
                        assert holder.state != State.empty : decrypt(-2773, -11925);
                        tracer.trace(invoker + decrypt(-2709, 13639) + serviceClass);
                    } else {
                        assert holder.subscriptions == null : decrypt(-2771, 3725);
                        if (error != null) {
                            assert holder.state == State.started || holder.state == State.empty : decrypt(-2774, 30927);
                            holder.error = error;
                            holder.instance = null;
                        } else {
                            assert holder.state == State.started : decrypt(-2804, -4429);
                            assert holder.instance != null : decrypt(-2755, -17592);
                        }
                        holder.owner = null;
                        holder.state = State.complete;
                        holder.checkInvariants();
                        holder.notifyAll();
                        tracer.trace(invoker + decrypt(-2778, 14267) + serviceClass);
                    }
                }
            }
            if (!retry) {
                return;
            }
        } else {
            tracer.trace(invoker + decrypt(-2792, 25050) + serviceClass);
        }
        // a null holder marks a request made while the registry was not configured
        if (holder == null) {
            tracer.trace(decrypt(-2762, -5512) + serviceClass);
            throw new Environment(decrypt(-2812, -16857));
        }
        synchronized (holder) {
            holder.checkInvariants();
            // A holder keeps the session it was created with. For example, a holder built by
            // getInstance with the default session cannot be joined through register with a
            // different session.
            if (holder.session != session) {
                throw new Environment(decrypt(-2815, -1688));
            }
            // This thread takes charge when an unfinished holder has no owner, as with one built
            // by getInstance and left partial, or when it created the holder itself but its build
            // was retried.
            if ((holder.state != State.complete && holder.owner == null) || created) {
                // take charge of completing the instance
                holder.owner = Thread.currentThread();
                holder.invoker = invoker;
                tracer.trace(invoker + decrypt(-2758, 12456) + serviceClass);
                // Waits until the build in progress reaches partial, which is the state
                // getInstance leaves after constructing with a subscription list.
                while (holder.state != State.partial) {
                    assert holder.state != State.complete : decrypt(-2783, -13145);
                    try {
                        holder.wait();
                    } catch (InterruptedException e) {
                    }
                    holder.checkInvariants();
                }
                assert holder.subscriptions != null : decrypt(-2808, 838);
                // A failed build reaches partial with an empty list; the holder is completed here
                // and the stored error is rethrown to this caller.
                if (holder.error != null) {
                    assert holder.instance == null : decrypt(-2814, -28826);
                    assert holder.subscriptions.isEmpty() : decrypt(-2810, -20161);
                    holder.subscriptions = null;
                    holder.owner = null;
                    holder.state = State.complete;
                    throw holder.error;
                }
                assert holder.instance != null : decrypt(-2796, -25209);
                holder.checkInvariants();
                holder.notifyAll();
            } else {
                // If the owner is this same thread, the request arrived while this thread is still
                // completing the class, so waiting would never end; the request is logged and
                // refused.
                if (holder.owner != null && holder.owner == Thread.currentThread()) {
                    Environment e = new Environment(decrypt(-2786, 9419));
                    logger.warn(decrypt(-2797, -6204), e);
                    throw e;
                }
                // another thread is completing the instance: wait for it
                if (holder.state != State.complete) {
                    tracer.trace(invoker + decrypt(-2760, 19625) + serviceClass);
                    do {
                        try {
                            holder.wait();
                        } catch (InterruptedException e) {
                        }
                        holder.checkInvariants();
                    } while (holder.state != State.complete);
                }
                assert holder.subscriptions == null : decrypt(-2696, -30369);
                // Waiters share the outcome, so each of them receives the stored error.
                if (holder.error != null) {
                    assert holder.instance == null;
                    throw holder.error;
                }
                assert holder.instance != null : decrypt(-2795, 14403);
            }
            // Only the thread that took charge can still see partial here; waiters arrive with
            // complete.
            if (holder.state == State.partial) {
                Environment error = null;
                try {
                    tracer.trace(invoker + decrypt(-2759, -26859) + serviceClass);
                    // Each queued subscription is replayed as a direct subscribeListener call,
                    // which now finds state partial and runs initialize for the dependency; the
                    // dependency's instance is then handed to the Subscription.
                    for (Subscription subscription : holder.subscriptions) {
                        tracer.trace(invoker + decrypt(-2791, -10336) + subscription.serviceClass);
                        assert holder.instance.holder == holder : decrypt(-2767, -32708);
                        // A null listener keeps subscribeListener from delivering anything itself;
                        // delivery is left to the Subscription on the next line.
                        holder.instance.subscribeListener(subscription.serviceClass, null);
                        subscription.deliver(getInstance(subscription.serviceClass));
                    }
                } catch (Environment e) {
                    error = e;
                    throw e;
                } catch (RetryException e) {
                    assert false : decrypt(-2695, 3099);
                } catch (RuntimeException | Error e) {
                    logger.error(decrypt(-2705, -11242), e);
                    error = new Environment(decrypt(-2705, -11242));
                    throw error;
                } finally {
                    // On every outcome the subscriptions are dropped, the holder is completed and
                    // waiters are woken. An error replaces the instance, so later getInstance
                    // calls return null.
                    synchronized (holder) {
                        holder.checkInvariants();
                        holder.subscriptions = null;
                        if (error != null) {
                            holder.error = error;
                            holder.instance = null;
                        }
                        holder.owner = null;
                        holder.state = State.complete;
                        holder.checkInvariants();
                        holder.notifyAll();
                        tracer.trace(invoker + decrypt(-2772, -3876) + serviceClass);
                    }
                }
            } else {
                assert holder.state == State.complete;
            }
        }
    }

    /**
     * Returns the instance of the given service class, creating it if needed.
     * @return the instance, or <code>null</code> if its creation failed
     */
    @SuppressWarnings("unchecked")
    public static <Type extends SharedService> Type getInstance(Class<Type> serviceClass) {
        tracer.trace(decrypt(-2765, -23169) + serviceClass);
        InstanceHolder holder;
        boolean build;
        // There are three cases under the map lock: a known class, possibly with the null marker;
        // a new class while unconfigured, which gets a null marker and an exception; and a new
        // class while configured, which gets an unowned holder with the default session.
        synchronized (instances) {
            if (instances.containsKey(serviceClass)) {
                holder = instances.get(serviceClass);
                build = false;
            } else {
                if (!configured) {
                    IllegalStateException e = new IllegalStateException(decrypt(-2780, 27850));
                    if (logger != null) {
                        logger.critical(decrypt(-2691, -24373), e);
                    }
                    // Because of the marker, later getInstance calls return null, and initialize
                    // and checkAllComplete throw for this class.
                    instances.put(serviceClass, null);
                    throw e;
                }
                // No owner is set, so the constructor opens a subscription list and queues
                // subscriptions rather than resolving them.
                holder = new InstanceHolder(defaultSession);
                holder.checkInvariants();
                instances.put(serviceClass, holder);
                build = true;
            }
        }
        if (!build) {
            if (holder == null) {
                tracer.trace(decrypt(-2816, -28743) + serviceClass);
                return null;
            }
            synchronized (holder) {
                holder.checkInvariants();
                // An empty holder has no bound instance yet, so this call attempts the build
                // itself. If this thread is the owner, the request is nested inside the owner's
                // unfinished build, and reentrancy makes the nested constructor queue its
                // subscriptions. Whichever constructor arrives second gets RetryException.
                if (holder.state == State.empty) {
                    if (holder.owner != null && holder.owner == Thread.currentThread()) {
                        tracer.trace(decrypt(-2694, 11356) + serviceClass);
                        holder.reentrancy++;
                    } else {
                        tracer.trace(decrypt(-2776, 1038) + serviceClass);
                    }
                    build = true;
                } else {
                    // Past empty, exactly one of instance and error is set.
                    assert (holder.instance != null) != (holder.error != null) : decrypt(-2803, -5929);
                }
            }
        }
        if (build) {
            boolean retry = false;
            Environment error = null;
            try {
                tracer.trace(decrypt(-2802, -12756) + serviceClass);
                instantiate(serviceClass);
            } catch (Environment e) {
                error = e;
            } catch (RetryException e) {
                // construction was already started elsewhere
                retry = true;
            } catch (RuntimeException | Error e) {
                logger.error(decrypt(-2753, -14201), e);
                error = new Environment(decrypt(-2705, -11242));
            } finally {
                synchronized (holder) {
                    holder.checkInvariants();
                    // Undoes the reentrancy increment made above for a nested build on the owning
                    // thread.
                    if (holder.owner != null && holder.owner == Thread.currentThread()) {
                        tracer.trace(decrypt(-2806, -32034) + serviceClass);
                        assert holder.reentrancy > 0 : decrypt(-2690, 22541);
                        holder.reentrancy--;
                    }
                    // A retry means another build bound the holder first, so its outcome is kept.
                    if (retry) {
                        assert holder.state != State.empty : decrypt(-2701, -30721);
                        tracer.trace(decrypt(-2794, 29985) + serviceClass);
                    } else {
                        assert holder.subscriptions != null : decrypt(-2799, 25451);
                        if (error != null) {
                            assert holder.state == State.started || holder.state == State.empty : decrypt(-2697, -11786);
                            holder.error = error;
                            holder.instance = null;
                        } else {
                            assert holder.state == State.started : decrypt(-2699, 19635);
                            assert holder.instance != null : decrypt(-2782, 1601);
                        }
                        // The holder stops at partial, not complete: queued subscriptions stay
                        // pending until initialize, through register or a subscription, takes
                        // charge and completes it.
                        holder.state = State.partial;
                        holder.checkInvariants();
                        holder.notifyAll();
                        tracer.trace(decrypt(-2756, -13119) + serviceClass);
                    }
                }
            }
        }
        synchronized (holder) {
            holder.checkInvariants();
            // A holder that is not complete is still returned; the Environment created here is
            // only logged as a warning and never thrown.
            if (holder.state == State.complete) {
                tracer.trace(decrypt(-2764, -30535) + serviceClass);
            } else {
                Environment e = new Environment(decrypt(-2786, 9419));
                logger.warn(decrypt(-2800, 25407), e);
            }
            assert (holder.instance != null) != (holder.error != null) : decrypt(-2770, -31411);
            // Failures come back as null rather than as an exception; the error stays in the
            // holder for initialize to throw.
            if (holder.error != null) {
                return null;
            }
            if (holder.state != State.complete) {
                tracer.trace(decrypt(-2702, -24739) + serviceClass);
            }
            // This may be a partial instance whose subscriptions have not been delivered yet.
            return (Type) holder.instance;
        }
    }

    /**
     * Creates an instance of the given class through its public no-argument constructor,
     * unwrapping the registry's own exceptions.
     */
    private static <Type extends SharedService> SharedService instantiate(Class<Type> serviceClass) throws Environment {
        try {
            // The subclass needs a public no-argument constructor, since getConstructor finds no
            // other.
            return serviceClass.getConstructor().newInstance();
        } catch (ExceptionInInitializerError e) {
            if (e.getCause() instanceof RuntimeException) {
                RuntimeException cause = (RuntimeException) e.getCause();
                if (cause.getCause() instanceof Environment) {
                    throw (Environment) cause.getCause();
                }
                if (cause.getCause() instanceof RetryException) {
                    throw (RetryException) cause.getCause();
                }
            }
            throw e;
        } catch (InstantiationException e) {
            // Reflection failures become unchecked RuntimeExceptions, which callers log and turn
            // into an Environment.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // Exceptions from the constructor arrive wrapped; the registry's own two types pass
            // through unchanged, and anything else is rewrapped.
            if (e.getTargetException() instanceof Environment) {
                throw (Environment) e.getTargetException();
            }
            if (e.getTargetException() instanceof RetryException) {
                throw (RetryException) e.getTargetException();
            }
            throw new RuntimeException(e.getTargetException());
        }
    }

    /**
     * Binds the new instance to the holder registered for its class.
     * @throws RetryException if the holder is no longer empty
     */
    protected SharedService(String name) throws Environment {
        config = Logger.getLogger(name);
        Class serviceClass = getClass();
        // The holder must already be in the map, put there by getInstance or initialize before
        // instantiate runs.
        synchronized (instances) {
            holder = instances.get(serviceClass);
        }
        assert holder != null : decrypt(-2769, 12444);
        synchronized (holder) {
            holder.checkInvariants();
            session = holder.session;
            // true when built directly by the thread that registered the holder
            boolean invoked = holder.owner != null && holder.reentrancy == 0 && holder.owner == Thread.currentThread();
            String prefix = invoked ? holder.invoker : "";
            // Only the first constructor to reach an empty holder binds it; any later one, such as
            // an outer build after a nested getInstance has finished, is turned away.
            if (holder.state != State.empty) {
                tracer.trace(prefix + decrypt(-2789, -28838) + serviceClass);
                throw new RetryException();
            }
            tracer.trace(prefix + decrypt(-2754, -3891) + serviceClass);
            holder.instance = this;
            // A direct build by the registering thread resolves subscriptions at once, so it needs
            // no list; every other build queues them for initialize.
            if (!invoked) {
                holder.subscriptions = new ArrayList<>();
            }
            holder.state = State.started;
            holder.checkInvariants();
            // Wakes threads waiting on this holder's state.
            holder.notifyAll();
        }
    }

    /**
     * Subscribes this service to the service of the given class; the listener, if any,
     * receives that service once it is available.
     */
    protected <Type extends SharedService> void subscribeListener(Class<Type> serviceClass, Listener<Type> listener) throws Environment {
        String invoker;
        // The case is decided under the holder lock, but initialize runs after the lock is
        // released, so the dependency's build never runs while this holder is locked.
        synchronized (holder) {
            holder.checkInvariants();
            // Started with a list means a getInstance build; started without one means a direct
            // initialize build; partial means initialize is replaying queued subscriptions.
            if (holder.state == State.started) {
                if (holder.subscriptions != null) {
                    // still under construction: fulfilled later by initialize()
                    holder.subscriptions.add(new Subscription(serviceClass, listener));
                    holder.checkInvariants();
                    tracer.trace(decrypt(-2807, -32021) + serviceClass);
                    return;
                }
                tracer.trace(holder.invoker + decrypt(-2763, -20085) + serviceClass);
            } else {
                assert holder.state == State.partial : decrypt(-2785, -26244);
                tracer.trace(holder.invoker + decrypt(-2689, -368) + serviceClass);
            }
            // Each nesting level lengthens the trace prefix, so trace lines show the chain of
            // requests.
            invoker = holder.invoker + decrypt(-2712, -28188);
        }
        // Builds or joins the dependency with this service's session; a dependency already held
        // under another session makes this throw.
        initialize(serviceClass, session, invoker);
        if (listener != null) {
            tracer.trace(invoker + decrypt(-2801, 28780) + serviceClass);
            // If the dependency failed, initialize has already thrown, so this is reached only
            // after initialize returns normally.
            listener.onAvailable(getInstance(serviceClass));
        }
    }

    /**
     * Shorthand for subscribing without a listener.
     */
    protected <Type extends SharedService> void subscribe(Class<Type> serviceClass) throws Environment {
        subscribeListener(serviceClass, null);
    }

    /**
     * Unpacks one chunk of the string table, made of segments each preceded by its length.
     * @return the number of strings stored so far
     */
    private static int decodeChunk(String data, int firstLength, int key, String[] into, int count) {
        // Walks the data as segment, length char, segment and so on. Position starts at -1 so that
        // the first increment lands on index 0; after each segment, position points at the next
        // length char, which the next increment skips. For example, firstLength 2 with data ab, a
        // char of value 3, then cde yields segments ab and cde and returns count + 2.
        int length = firstLength;
        int position = -1;
        // An empty chunk adds nothing and returns count unchanged.
        if (data.length() == 0) return count;
        while (true) {
            position++;
            into[count++] = decodeSegment(data.substring(position, position + length), key);
            position += length;
            if (position >= data.length()) {
                return count;
            }
            length = data.charAt(position);
        }
    }

    /**
     * Each char is XORed with the chunk key combined with one of seven masks chosen by position
     * (index 8 uses SEGMENT_MASKS[1]), and the result is interned.
     */
    private static String decodeSegment(String segment, int key) {
        char[] chars = segment.toCharArray();
        int index = 0;
        do {
            chars[index] = (char) (chars[index] ^ (key ^ SEGMENT_MASKS[index % 7]));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /** Returns the string of the table at the given id, decrypting it on first use. */
    private static String decrypt(int id, int seed) {
        // The id is mapped to a slot by XOR with a fixed constant, keeping the low 16 bits; for
        // example, id -2754 equals that constant as an int and maps to slot 0.
        int index = (id ^ 0xfffff53e) & 0xffff;
        if (decryptedStrings[index] == null) {
            char[] chars = encryptedStrings[index].toCharArray();
            // The first char's low byte picks a base from KEY_TABLE, which is subtracted from the
            // seed's low and high bytes to give two starting keys, wrapped into 0..255; a seed low
            // byte of 10 with base 56 gives 10 - 56 + 256 = 210.
            int base = KEY_TABLE[chars[0] & 0xff];
            int evenKey = (seed & 0xff) - base;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - base;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions use separate running keys. After each char is XORed, its key
            // is rotated right by 3 bits within a byte and mixed with the char just produced, so
            // each output char depends on all earlier chars of the same parity.
            for (int n = 0; n < chars.length; n++) {
                if (n % 2 == 0) {
                    chars[n] = (char) (chars[n] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[n]) & 0xff;
                } else {
                    chars[n] = (char) (chars[n] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[n]) & 0xff;
                }
            }
            // The result is interned and stored, so later calls with the same id return the stored
            // string without recomputing it.
            decryptedStrings[index] = new String(chars).intern();
        }
        return decryptedStrings[index];
    }
}
