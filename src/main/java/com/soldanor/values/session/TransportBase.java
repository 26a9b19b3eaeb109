package com.soldanor.values.session;

import com.soldanor.init.Defaults;
import com.soldanor.init.StartupGuard;
import com.soldanor.limits.ClientLimits;
import com.soldanor.values.flow.Joint;
import com.soldanor.values.flow.Output;
import com.soldanor.values.flow.Stream;
import com.soldanor.values.pool.scheduling.HandlerSubscription;
import com.soldanor.values.pool.scheduling.PlainSubscription;
import com.soldanor.values.pool.scheduling.RetrySubscription;

import java.util.concurrent.Semaphore;

public abstract class TransportBase extends InitContext {
    protected static final Defaults defaults;
    private static final boolean preferHandler;
    private static final boolean preferRetry;
    private static final boolean preferSecureHandler;
    private static final boolean preferSecureRetry;
    
    protected final ThreadGroup threadGroup;
    protected final Channel secureChannel;
    protected final Channel primaryChannel;
    protected final Helper helper = Helper.instance();
    protected final Semaphore permits;
    protected final Integer permitCount;
    protected final Buffer buffer;
    
    private final ClassLoader classLoader;
    
    static {
        // The strings used below are stored encoded and decoded once at class initialization
        String[] strings = new String[5];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String[] encoded = { "", "" };
        int[] firstLengths = { 30, 29 };
        int[] seeds = { 29, 89 };
        for (int part = 0; part < encoded.length; part++) {
            String data = encoded[part];
            int length = firstLengths[part];
            int pos = -1;
            while (data.length() > 0) {
                pos++;
                char[] chars = data.substring(pos, pos + length).toCharArray();
                int i = 0;
                do {
                    int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 10;
                            break;
                        case 1:
                            mask = 125;
                            break;
                        case 2:
                            mask = 30;
                            break;
                        case 3:
                            mask = 102;
                            break;
                        case 4:
                            mask = 26;
                            break;
                        case 5:
                            mask = 115;
                            break;
                        default:
                            mask = 39;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (seeds[part] ^ mask));
                    i++;
                } while (i < chars.length);
                strings[count++] = new String(chars).intern();
                if ((pos += length) < data.length())
                    length = data.charAt(pos);
                else
                    break;
            }
        }
        
        preferHandler = com.soldanor.init.Config.lookupBoolean(strings[0], "", false);
        preferRetry = com.soldanor.init.Config.lookupBoolean(strings[2], "", true);
        
        preferSecureHandler = com.soldanor.init.Config.lookupBoolean(strings[4], "", false);
        preferSecureRetry = com.soldanor.init.Config.lookupBoolean(strings[1], "", true);
        
        defaults = com.soldanor.init.Defaults.of(strings[3]);
    }
    
    protected TransportBase(InitContext context, Integer permitCount, Long bufferSize) {
        super(context.name, context.level, context.secure, context.concurrent, context.parent);
        
        var guarded = InitContext.guards();
        
        threadGroup = new ThreadGroup(context.name);
        classLoader = Thread.currentThread().getContextClassLoader();
        
        var settings = this.getSettings();
        primaryChannel = Helper.primaryChannel(settings);
        
        if (this.concurrent) {
            this.buffer = new Buffer(bufferSize);
            this.permitCount = permitCount;
            if (guarded == null)
                StartupGuard.require(! StartupGuard.isActive());
        }
        else {
            assert(permitCount == null);
            this.buffer = null;
            this.permitCount = null;
        }
        
        if (this.secure) {
            if (this.concurrent || this.supports(Feature.SSL))
                this.secureChannel = Helper.secureChannel(settings);
            else
                this.secureChannel = null;
                
            if (this.permitCount != null && this.permitCount > 0) {
                assert(this.concurrent);
                this.permits = new Semaphore(this.permitCount, true);
            }
            else {
                this.permits = null;
            }
        }
        else {
            this.secureChannel = Helper.secureChannel(settings);
            assert(! this.concurrent || this.permitCount == null);
            this.permits = null;
        }
    }
    
    protected void setup() {
        ClientLimits.validate(this.getSettings());
        this.primaryChannel.open(this.name);
        if (this.secureChannel != null)
            this.secureChannel.open(this.name);    
    }
    
    @Override
    public boolean isEnabled() { return true; }
    
    public boolean isPaused() { return false; }
    
    @Override
    public TransportBase asTransport() { return this; }
    
    
    protected abstract Output getOutput();
    
    protected final Output getParentOutput() {
        if (this.parent == null)
            return null;
        else {
            var parent = this.parent.asTransport();
            if (parent == null)
                return null;
            else
                return parent.getOutput();
        }
    }
    
    public final Stream getStream() {
        return this.getOutput();
    }

    public void linkFrom(TransportBase transport) {
        this.getOutput().join(transport.getOutput());
    }
    
    public void connectTo(Joint joint) {
        this.getOutput().join(joint);
    }
    
    public void bindTo(Joint joint) {
        joint.join(this.getOutput());
    }
    
    public abstract Settings getSettings();
    public abstract int getSecondaryConcurrency();
    public abstract int getPrimaryConcurrency();
    
    public int getConcurrency() {
        var cp = this.getPrimaryConcurrency();
        if (cp > 1)
            return cp;
        else
            return (this.getSecondaryConcurrency() > 1 ? 2 : 1);
    }
    
    public ResultCallback getListener() { return null; }

    public abstract void dispatch(Task task);
    
    public void dispatchWithLoader(Task task) {
        var local_cl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(this.classLoader);
            this.dispatch(task);
        }
        finally {
            Thread.currentThread().setContextClassLoader(local_cl);
        }
    }
    
    public abstract void shutdown();
    
    public abstract boolean isRunning();
    
    /* Entry points */
    public static TransportBase createDefault(InitContext context, int conc1, int conc2, Long bufSize, Defaults defaults) {
        return TransportBase.create(context, conc1, conc2, bufSize, null, null, defaults);
    }
    
    public static TransportBase create(InitContext context, int conc1, int conc2, Long bufSize, Integer permits, Long limit, Defaults defaults) {
        var guarded = InitContext.guards();
        
        if (! context.concurrent || ! context.secure) {
            assert(permits == null);
            permits = null;
        }
        if (conc1 > 0 && conc2 > conc1)
            conc2 = conc1;
        if (context.secure) {
            if (preferSecureHandler)
                return new HandlerSubscription(context, conc1, conc2, bufSize, permits, limit, defaults);
              
            if (preferSecureRetry)
                return new RetrySubscription(context, conc1, conc2, bufSize, permits, limit, 10000L, defaults);
                
            return new PlainSubscription(context, conc1, conc2, bufSize, permits, limit, defaults);
        }

        if (preferHandler)
            return new HandlerSubscription(context, conc1, conc2, bufSize, permits, limit, defaults);
          
        if (preferRetry)
            return new RetrySubscription(context, conc1, conc2, bufSize, permits, limit, 10000L, defaults);
            
        return new PlainSubscription(context, conc1, conc2, bufSize, permits, limit, defaults);
    }
    
    /* Current thread lookups */
    public static TransportBase currentSession() {
        if (Thread.currentThread() instanceof SessionEvent)
            return ((SessionEvent)Thread.currentThread()).transport();
        else
            return null;
    }
    
    public static Context currentContext() {
        if (Thread.currentThread() instanceof ContextThread)
            return ((ContextThread)Thread.currentThread()).context();
        else
            return new Context();
    }

    static ClassLoader getClassLoader(TransportBase transport) { return transport.classLoader; }
}
