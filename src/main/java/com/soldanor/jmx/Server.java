/*
 * Exposes a running server to management tools: getters report memory, Java version, uptime,
 * version, edition, licence, status and configuration, and operations stop, start, block or drain
 * the server, cap sessions and devices, and block IPs or hostnames. Collaborators are attached
 * after construction through the attach methods. Until serverCore, connectionsController or
 * mpnController is attached, the methods that need it return null, false, an empty list or the
 * default status, or do nothing. attachSocket wires an accept-pause source into the SamplerHub,
 * and each takeSample then records the refresh time and drives the Sampler, whose cumulative and
 * delta values back the accept-pause getters.
 */
package com.soldanor.jmx;

import com.soldanor.init.ClientSettings;
import com.soldanor.init.Config;
import com.soldanor.init.FileClientSettings;
import com.soldanor.values.Snapshot;
import com.soldanor.values.SystemInfo;
import com.soldanor.stats.SamplerHub;
import com.soldanor.stats.Sampler;
import com.soldanor.stats.BaseMBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Server extends BaseMBean implements ServerMBean {
    
    /**
     * Set at construction so getLastRefreshTime has a value before the first takeSample; every
     * takeSample overwrites it.
     */
    private long lastRefreshMillis = System.currentTimeMillis();
    
    /**
     * The three collaborators stay null until their attach method runs, and every member that uses
     * one checks for null first.
     */
    private com.soldanor.net.ServerCore serverCore;
    private com.soldanor.net.socket.ConnectionsController connectionsController;
    private com.soldanor.mpn.MpnController mpnController;
    
    private final int samplingPeriod;
    private final Minimal minimal;
    
    private final SamplerHub samplerHub = new SamplerHub();
    /**
     * The sampler reads from the hub, so sources added to the hub by attachSocket are picked up on
     * the next takeSample.
     */
    private final Sampler sampler = new Sampler(samplerHub);
    
    private static final String defaultStatus = "".intern();

    /**
     * Construction goes only through create; the sampling period is fixed for the life of the
     * bean.
     */
    private Server(int samplingPeriod) {
        this.samplingPeriod = samplingPeriod;
        this.minimal = Minimal.create();
    }

    public static Server create(int samplingPeriod) {
        return new Server(samplingPeriod);
    }
    
    public void attachServer(com.soldanor.net.ServerCore serverCore) {
        this.serverCore = serverCore;
    }
    
    public void attachConnectionsController(com.soldanor.net.socket.ConnectionsController connectionsController) {
        this.connectionsController = connectionsController;
    }
    
    public void attachMPNController(com.soldanor.mpn.MpnController mpnController) {
        this.mpnController = mpnController;
    }
    
    public void attachSocket(com.soldanor.io.request.AbstractAcceptor socketServer) {
        // One pause source is both added to the hub and handed to the acceptor's listener, which
        // ties the socket's events to the sampled figures; each call adds another source and
        // listener.
        AcceptPauseSource pause = new AcceptPauseSource(this);
        samplerHub.add(pause);
        
        AcceptPauseListener l = new AcceptPauseListener(this, pause);
        socketServer.addListener(l);
    }
    
    // MBEAN INTERFACE METHODS
    
    @Override
    public void takeSample() {
        // The timestamp is taken before sampling, so it marks the start of the latest sample.
        lastRefreshMillis = System.currentTimeMillis();
        sampler.sample();
    }

    @Override
    public Boolean getIsFullJMXEnabled() {
        return true;
    }

    @Override
    public Long getTotalMemory() {
        return SystemInfo.getTotalMemory();
    }

    @Override
    public Long getFreeMemory() {
        return SystemInfo.getFreeMemory();
    }

    @Override
    public String getJavaVersion() {
        return SystemInfo.getJavaVersion();
    }

    @Override
    public Long getUptimeMillis() {
        if (serverCore != null) {
            // Worked example: a start time of 5,000 ms and a current time of 12,000 ms give an
            // uptime of 7,000 ms.
            long deltaMillis = System.currentTimeMillis() - serverCore.getStartTime();
            return deltaMillis;
        }
        else {
            return null;
        }
    }

    @Override
    public Date getStartupTime() {
        if (serverCore != null) {
            Date startupTime = new Date(serverCore.getStartTime());
            return startupTime;
        }
        else {
            return null;
        }
    }

    @Override
    public String getLSVersion() {
        if (serverCore != null) {
            // The raw version is passed through Snapshot.format rather than returned as is.
            String version = Snapshot.format(serverCore.getVersion());
            return version;
        }
        else {
            return null;
        }
    }
    
    @Override
    public String getLSEdition() {
        if (serverCore != null) {
            String edition = serverCore.getEdition();
            return edition;
        }
        else {
            return null;
        }
    }
    
    @Override
    public String getLSLicenseType() {
        if (serverCore != null) {
            String licenseType = serverCore.getLicenseType();
            return licenseType;
        }
        else {
            return null;
        }
    }

    @Override
    public String getLSClientId() {
        if (serverCore != null) {
            String clientId = serverCore.getClientId();
            return clientId;
        }
        else {
            return null;
        }
    }

    @Override
    public String getLocalHostIP() {
        return SystemInfo.getLocalHostIP();
    }

    @Override
    public String getLocalHostname() {
        return SystemInfo.getLocalHostname();
    }

    @Override
    public String getStatus() {
        if (serverCore != null) {
            return serverCore.getStatus();
        }
        // With no server core attached, the shared constant is returned instead of null.
        return defaultStatus;
    }


    @Override
    public Long getCumulAcceptPauseMillis() {
        return sampler.getCumulative();
    }
    
    @Override
    public Long getNewAcceptPauseMillis() {
        // The sampler gives the delta as an int; it is widened to long to fit the interface.
        int delta = sampler.getDelta();
        return (long) delta;
    }

    @Override
    public void shutdown() {
        // Delegates to minimal, so it works even before attachServer has been called.
        minimal.shutdown();
    }

    @Override
    public Boolean stop() {
        if (serverCore == null) {
            // False here means no core was attached; true below only means the call was forwarded,
            // not that the server actually stopped.
            return false;
        }
        
        serverCore.stop();
        return true;
    }

    @Override
    public Boolean block(Boolean value) {
        if (serverCore == null) {
            return false;
        }
        
        // Null counts as false, so block(null) calls serverCore.block(false).
        boolean blockValue = value != null && value;
        serverCore.block(blockValue);
        return true;
    }

    @Override
    public Boolean drainSessions(Double deltaMillis) {
        // A null delta is rejected here because passing it on would unbox it and throw
        // NullPointerException.
        if (serverCore == null || deltaMillis == null) {
            return false;
        }
        
        serverCore.drainSessions(deltaMillis);
        return true;
    }

    @Override
    public Boolean healthcheck(Boolean value) {
        if (serverCore == null) {
            return false;
        }
                
        boolean enabled = value != null && value;
        // The flag is inverted: healthcheck(true) calls setHealthcheckDisabled(false), while false
        // or null disables the health check.
        serverCore.setHealthcheckDisabled(enabled == false);
        return true;
    }

    @Override
    public Boolean start() {
        if (serverCore == null) {
            return false;
        }
        
        serverCore.start();
        return true;
    }

    @Override
    public Boolean disableIP(String ip) {
        // The controller's boolean is returned as is; false also covers a null ip or a missing
        // controller, so callers can't tell these cases apart.
        if (ip == null || connectionsController == null) {
            return false;
        }
        
        boolean anyBlocked = connectionsController.disableIP(ip);
        return anyBlocked;
    }

    @Override
    public Boolean enableIP(String ip) {
        if (ip == null || connectionsController == null) {
            return false;
        }
        
        boolean anyUnblocked = connectionsController.enableIP(ip);
        return anyUnblocked;
    }

    @Override
    public List<String> getDisabledIPsList() {
        if (connectionsController != null) {
            List<String> disabledIPs = connectionsController.getDisabledIPs();
            return disabledIPs;
        }
        // A new empty list is returned when no controller is attached, so callers can always
        // iterate the result.
        return new ArrayList<String>();
    }

    @Override
    public Boolean disableHostname(String hostname) {
        if (hostname == null || connectionsController == null) {
            return false;
        }
        
        boolean anyBlocked = connectionsController.disableHostname(hostname);
        return anyBlocked;
    }

    @Override
    public Boolean enableHostname(String hostname) {
        if (hostname == null || connectionsController == null) {
            return false;
        }
        
        boolean anyUnblocked = connectionsController.enableHostname(hostname);
        return anyUnblocked;
    }

    @Override
    public List<String> getDisabledHostnamesList() {
        if (connectionsController != null) {
            List<String> disabledHostnames = connectionsController.getDisabledHostnames();
            return disabledHostnames;
        }
        return new ArrayList<String>();
    }

    @Override
    public Integer getMaxSessions() {
        if (serverCore != null) {
            // Returning null rather than zero when no core is attached separates unknown from a
            // real limit of zero.
            int maxSessions = serverCore.getMaxSessions();
            return maxSessions;
        }
        else {
            return null;
        }
    }

    @Override
    public void setMaxSessions(Integer ncs) {
        // A null value or missing core makes the setter a silent no-op.
        if (serverCore != null && ncs != null) {
            serverCore.setMaxSessions(ncs);
        }
    }

    @Override
    public Integer getMaxMPNDevices() {
        if (mpnController != null) {
            Integer maxMPNDevices = mpnController.getMaxDevices();
            return maxMPNDevices;
        }
        return null;
    }

    @Override
    public void setMaxMPNDevices(Integer ncd) {
        // Same rule as setMaxSessions: a null value or no MPN controller leaves the limit
        // unchanged.
        if (mpnController != null && ncd != null) {
            mpnController.setMaxDevices(ncd);
        }
    }

    @Override
    public Integer getSamplingPeriodMillis() {
        return samplingPeriod;
    }

    @Override
    public Date getLastRefreshTime() {
        // A new Date is built on each call from the stored millisecond value.
        return new Date(lastRefreshMillis);
    }
    
    @Override
    public String getConfigFile(String raw) {
        return Config.getConfigFile();
    }
    
    @Override
    @Deprecated
    public String getVersionConfigFile(String raw) {
        ClientSettings cfg = Config.getSettings();

        // A path is returned only when the settings are file-backed; other ClientSettings types
        // give null.
        if (cfg instanceof FileClientSettings) {
            return ((FileClientSettings) cfg).getConfigFile();
        }
        else {
            return null;
        }
    }
    
    @Override
    public String getEditionConfigFile(String raw) {
        ClientSettings cfg = Config.getSettings();

        if (cfg instanceof FileClientSettings) {
            return ((FileClientSettings) cfg).getConfigFile();
        }
        else {
            return null;
        }
    }
    
    @Override
    public Map<String, String> getConfigAsProperties(String raw) {
        return Config.getConfigAsProperties(raw);
    }
    
    @Override
    @Deprecated
    public Map<String, String> getVersionConfigAsProperties(String raw) {
        // Unlike getConfigAsProperties, this reads the settings object directly rather than going
        // through Config's own method.
        return Config.getSettings().asProperties(raw);
    }
    
    @Override
    public Map<String, String> getEditionConfigAsProperties(String raw) {
        if (serverCore != null) {
            // Edition properties come from the server core, so they are null until attachServer
            // has run.
            return serverCore.getEditionConfig().asProperties(raw);
        }
        return null;
    }
}
