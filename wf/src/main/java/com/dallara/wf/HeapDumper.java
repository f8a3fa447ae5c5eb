/*
 * Writes a HotSpot heap dump of the running JVM to a timestamped .hprof file in the logs folder
 * under the module install path. dumpHeap lazily fetches the diagnostic MXBean proxy through
 * getHotspotMBean, caches it in the shared volatile field, and then hands the dump itself to
 * ThreadPool.queueWork.
 */
package com.dallara.wf;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.log.LogFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.MBeanServer;

import org.apache.commons.logging.Log;

/**
 * 
 * This object can be used to dump the JVM's memory in a process for analyzing later with tools like Eclipse MAT (a 
 * wonderful tool).
 * 
 */
public class HeapDumper {
    private static final String HOTSPOT_BEAN_NAME =
                 "com.sun.management:type=HotSpotDiagnostic";
    private static volatile HotSpotDiagnosticMXBean hotspotMBean;
    private static final Log log = LogFactory.getLog(HeapDumper.class);
    static void dumpHeap() {
        // The context class loader must be a ModuleClassLoader, or this cast throws
        // ClassCastException.
        ModuleClassLoader mcl=(ModuleClassLoader)Thread.currentThread().getContextClassLoader();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Timestamps have one-second resolution, so two dumps within the same second get the same
        // file name.
        final String fileName = mcl.getInstallPath()+"/logs/heap_"+sdf.format(new Date())+".hprof";
        if (hotspotMBean == null) {
            if (hotspotMBean == null){
                hotspotMBean=getHotspotMBean();
            }
            // A failed lookup leaves the field null, so the dump is skipped silently and the next
            // call retries.
            if (hotspotMBean == null) {
                return;
            }
        }
        ThreadPool.queueWork(new Runnable() {
            public void run() {
                try {
                    log.info("Starting heap dump");
                    // Passing true dumps only live (reachable) objects.
                    hotspotMBean.dumpHeap(fileName, true);
                    log.info("Dumped heap to: "+fileName);
                } catch (IOException exp) {
                    // Wrapped unchecked because Runnable.run cannot throw IOException.
                    throw new RuntimeException(exp);
                }
            }
        });
    }
    
    // This method can be used to get a reference to the
    // HotSpotDiagnosticMXBean. This bean provides method to
    // trigger heap dump.
    private static HotSpotDiagnosticMXBean getHotspotMBean() {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            HotSpotDiagnosticMXBean bean =
                ManagementFactory.newPlatformMXBeanProxy(server,
                          HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);
            return bean;
        } catch (IOException exp) {
            // Returning null tells dumpHeap to skip the dump.
            log.error("Unable to get hotspot MBean to dump heap");
            return null;
        }
    }
    
}
